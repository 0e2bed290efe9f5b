/*
 * Integer codes for a task's lifecycle: not started, running, finished.
 */
package com.aliyun.nas.base;

public class Status {
    public static final int NOT_STARTED = 0;
    public static final int RUNNING = 1;
    public static final int FINISHED = 2;
}
