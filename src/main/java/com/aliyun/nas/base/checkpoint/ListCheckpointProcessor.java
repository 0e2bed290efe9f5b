/*
 * Checkpointing for items that arrive in a fixed list order. Every completion is counted, and the
 * latest one is saved after 10 s or 5000 completions. On resume, each item is skipped until the
 * saved item itself turns up, and that item is processed again.
 */
package com.aliyun.nas.base.checkpoint;

import com.aliyun.nas.utils.Logger;

public class ListCheckpointProcessor extends BaseCheckpointProcessor {

    public ListCheckpointProcessor(Class c) {
        super(c);
    }

    @Override
    public void startProcess(String s) {
    }

    long lastFlush = 0;
    long doneCount = 0;

    @Override
    public void doneProcess(String s) {
        doneCount += 1;
        if ((System.currentTimeMillis() - lastFlush > 10000) || doneCount >= 5000) {
            flush(s);
            lastFlush = System.currentTimeMillis();
            doneCount = 0;
        }
    }

    boolean meetCP = false;
    boolean firstFound = false;

    @Override
    public boolean shouldSkip(String s) {
        if (meetCP) {
            return false;
        } else {
            // An empty checkpoint means there is nothing to skip.
            if (checkpointLastRun.length() == 0)
                meetCP = true;
            if (s.equals(checkpointLastRun)) {
                meetCP = true;
            }
            if (!firstFound && meetCP) {
                Logger.log(getClass().getSimpleName() + ": first found: " + s);
                firstFound = true;
            }
            return !meetCP;
        }
    }
}
