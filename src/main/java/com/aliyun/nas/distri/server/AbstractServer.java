/*
 * Base for long-running servers: keeps the creation time in milliseconds and a volatile stop flag
 * that other threads set to end run.
 */
package com.aliyun.nas.distri.server;

public abstract class AbstractServer {
    public volatile boolean stop;
    public long startUpTime;

    public AbstractServer() {
        startUpTime = System.currentTimeMillis();
        stop = false;
    }

    public void setStop() {
        this.stop = true;
    }

    abstract public void run();
}
