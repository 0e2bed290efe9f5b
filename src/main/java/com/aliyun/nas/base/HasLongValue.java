/*
 * Supplies a live long reading, such as a counter sampled for progress output.
 */
package com.aliyun.nas.base;

public interface HasLongValue {
    long get();
}
