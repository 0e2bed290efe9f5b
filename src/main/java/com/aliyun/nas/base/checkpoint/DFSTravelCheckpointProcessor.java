/*
 * Checkpoint tracking for a depth-first traversal in which items may finish out of order. Started
 * items sit in a sorted set, and a finished item is saved only if it is the smallest still in
 * progress and 30 s or 5000 completions have passed since the last save. On resume, shouldSkip
 * compares paths component by component against the saved one and skips those ordered before it.
 * It also logs when the smallest in-progress item has stayed unchanged for over 30 s.
 */
package com.aliyun.nas.base.checkpoint;

import com.aliyun.nas.utils.Logger;

import java.util.TreeSet;

public class DFSTravelCheckpointProcessor extends BaseCheckpointProcessor {

    TreeSet<String> elementsInProcess = new TreeSet<>();
    private long lastCPFlush = 0;
    private long countDown = 0;
    private boolean meetCP = false;

    /**
     * Static, so the value is shared by every instance.
     */
    public static String firstElement;
    private long firstStayTime;

    public DFSTravelCheckpointProcessor(Class c) {
        super(c);
    }

    synchronized private void op(String element, boolean add) {
        // A checkpoint is only written for the smallest element still in process.
        if (add) {
            elementsInProcess.add(element);
        } else {
            // countDown is reset to 5000 at each save and decremented on every completion; it
            // starts at 0, so the first completion that is the smallest pending item is saved.
            if ((System.currentTimeMillis() - lastCPFlush > 30000 || countDown <= 0) && element.equals(elementsInProcess.first())) {
                lastCPFlush = System.currentTimeMillis();
                countDown = 5000;
                flush(element);
            }
            // Removed only after the check, because the check compares against first().
            elementsInProcess.remove(element);
            countDown -= 1;
        }

        // Restarts the stall timer whenever the smallest pending item changes.
        if (elementsInProcess.size() > 0 && !elementsInProcess.first().equals(firstElement)) {
            firstElement = elementsInProcess.first();
            firstStayTime = System.currentTimeMillis();
        }

        if (firstElement != null) {
            if (System.currentTimeMillis() - firstStayTime > 30000) {
                Logger.log("first item["+firstElement+"] in " + DFSTravelCheckpointProcessor.class.getSimpleName() + " stay over time 30 seconds more");
                firstStayTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void startProcess(String s) {
        op(s, true);
    }

    @Override
    public void doneProcess(String s) {
        op(s, false);
    }

    @Override
    public boolean shouldSkip(String s) {
        // Once the exact checkpoint path has been seen, nothing more is skipped.
        if (meetCP) {
            return false;
        } else {
            if (s.equals(checkpointLastRun)) {
                meetCP = true;
                return false;
            } else {
                // Example: with checkpoint a/c, path a/b is skipped because b < c, and a/d is
                // kept; a/c/x is kept because the loop ends without finding a difference.
                String[] ss = s.split("/");
                String[] cps = checkpointLastRun.split("/");

                for (int i=0; i<ss.length && i<cps.length; ++i) {
                    if (ss[i].compareTo(cps[i]) < 0) {
                        return true;
                    } else if (ss[i].compareTo(cps[i]) > 0) {
                        return false;
                    }
                }
                return false;
            }
        }
    }
}
