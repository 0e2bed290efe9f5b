/*
 * A one-method interface that maps a value of type T to a result of type R.
 */
package com.aliyun.nas.utils;

public interface Function<T,R> {
    R apply(T t);
}
