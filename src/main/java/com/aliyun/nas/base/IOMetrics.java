/*
 * Accumulates I/O timings and a byte count under one name and formats them for logging; toString
 * divides the timing fields by 1,000,000 and prints milliseconds, so they hold nanoseconds.
 */
package com.aliyun.nas.base;

import java.util.concurrent.atomic.AtomicLong;

public class IOMetrics {
    String name;
    public long openTime;
    public long readTime;
    public long writeTime;
    public long closeTime;

    public AtomicLong bytes;

    public IOMetrics(String name) {
        this.name = name;
        this.openTime = 0;
        this.readTime = 0;
        this.writeTime = 0;
        this.closeTime = 0;
        this.bytes = new AtomicLong(0);
    }

    /**
     * Keeps the given counter itself, so several metrics objects can add to one byte total.
     */
    public IOMetrics(String name, AtomicLong bytes) {
        this.name = name;
        this.openTime = 0;
        this.readTime = 0;
        this.writeTime = 0;
        this.closeTime = 0;
        this.bytes = bytes;
    }

    public String toString() {
        // Integer division truncates: 1,572,864 bytes prints as 1 MB, and 999,999 ns prints as 0
        // ms.
        return String.format("%s: Open %d ms, Read %d ms, Write %d ms, Close %d ms, Data %d MB",
                name,
                openTime / 1000000,
                readTime / 1000000,
                writeTime / 1000000,
                closeTime / 1000000,
                bytes.get() / 1024 / 1024);
    }
}
