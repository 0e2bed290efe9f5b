/*
 * Lets a queue ask a producer whether it may still emit data.
 */
package com.aliyun.nas.base;

public interface Callback {
    boolean hasMoreData();
}
