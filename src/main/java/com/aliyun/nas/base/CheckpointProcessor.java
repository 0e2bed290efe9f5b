/*
 * Tracks items started and finished so a resumed run can skip work done earlier.
 */
package com.aliyun.nas.base;

public interface CheckpointProcessor {
    void startProcess(String s);
    void doneProcess(String s);
    boolean shouldSkip(String relativePath);
}
