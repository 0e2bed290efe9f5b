/*
 * Tracks items still in progress and writes the smallest one to a text file named after the given
 * class when it finishes, so every item before it is done and a restart can resume from it through
 * getCheckpoint. Callers mark each item with inProcess and later with finish. A finish writes the
 * file only when that item is the first of the sorted set and either 30 seconds or 5000 finishes
 * have passed since the last write.
 */
package com.aliyun.nas.utils;

import java.io.FileNotFoundException;
import java.util.TreeSet;

/**
 * Checkpoint机制，用于处理所有类型的checkpoint操作
 * 输入必须依赖Comparable操作进行排序，持久文件存入文本
 */
public class CheckpointProcessor<T extends Comparable> {
    /**
     * Sorted by compareTo, so first() is the smallest unfinished item; items that compare equal
     * share one entry.
     */
    TreeSet<T> elementsInProcess = new TreeSet<>();
    private long lastCPFlush = 0;
    /**
     * Starts at 0, so the first finish of the set's smallest item writes the file at once.
     */
    private long countDown = 0;
    private String logFilename;

    public CheckpointProcessor(Class c) {
        this.logFilename = c.getSimpleName() + ".checkpoint";
    }

    private String prefix() {
        return CheckpointProcessor.class.getSimpleName();
    }

    public String getCheckpoint() {
        IOCenter.Reader br = null;
        try {
            br = IOCenter.getBufferedFileReader(logFilename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try (IOCenter.Reader reader = br) {
            // A missing file leaves the reader null, and that failure, like an empty file where
            // readLine gives null, lands in the catch and yields an empty string.
            return reader.readLine().trim();
        } catch (Exception e) {
            Logger.log("Read checkpoint error, return empty string");
            return "";
        }
    }

    private synchronized void op(T element, boolean add) {
        if (add) {
            elementsInProcess.add(element);
        } else {
            // Only the smallest tracked item may be written: writing a larger one while a smaller
            // one is still in process would let a resume skip the smaller one.
            if ((System.currentTimeMillis() - lastCPFlush > 30 * 1000 || countDown <= 0) && element.equals(elementsInProcess.first())) {
                // 30秒或5000次完成后写一次
                lastCPFlush = System.currentTimeMillis();
                countDown = 5000;
                IOCenter.Writer br = null;
                try {
                    br = IOCenter.getBufferedFileWriter(logFilename);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    br.writeLine(element.toString());
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed checkpoint write stops the whole process.
                    System.exit(-1);
                }
            }
            // Removal comes after the check, so first() still includes this element while it is
            // compared.
            elementsInProcess.remove(element);
            --countDown;
        }
    }

    public void inProcess(T element) {
        op(element, true);
    }

    public synchronized void finish(T element) {
        op(element, false);
    }
}
