/*
 * Shared separator strings; the strong one is the plain one doubled.
 */
package com.aliyun.nas.base;

public class Constants {
    public static final String SEPERATOR = "###";
    public static final String STRONG_SEP = "######";
}
