/*
 * One worker thread of a ConsumerSet; its constructor takes a sequential id, the shared
 * processed-items counter and the set's IOController from the set's resources.
 */
package com.aliyun.nas.consumer;

import com.aliyun.nas.utils.IOController;

public abstract class ConsumerSetUnit extends Consumer {
    protected int tid;
    protected IOController ioController;

    public ConsumerSetUnit(ConsumerSet cSet) {
        tid = (int) ConsumerSetResources.getCounter(cSet, "THREAD_ID").getAndIncrement();
        this.itemsProcessed = ConsumerSetResources.getCounter(cSet,"itemsProcessed");
        ioController = (IOController) ConsumerSetResources.getResource(cSet, ConsumerSet.IOCONTROLLER, null);
    }
}
