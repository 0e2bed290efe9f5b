/*
 * Base for workers that feed one named queue: initFromConfig looks up the queue named by
 * "<prefix>.outQueue", registers this worker as its upstream and only then calls the subclass's
 * producerInit, so the queue is set before subclass setup runs.
 */
package com.aliyun.nas.producer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.BlockingStringQueue;
import com.aliyun.nas.base.BlockingStringQueuePool;
import com.aliyun.nas.base.Worker;

/**
 * 生产者接口，显然只用继承一下就可以了，不用额外实现接口
 */
public abstract class Producer extends Worker {
    protected BlockingStringQueue blockingStringQueue;

    @Override
    public void initFromConfig(ConfigCenter config) {
        blockingStringQueue = BlockingStringQueuePool.getBlockingStringQueueByName(config.get(prefix() + ".outQueue", ""));
        blockingStringQueue.addUpstreamCallback(this);
        producerInit(config);
    }

    protected abstract void producerInit(ConfigCenter config);

    /**
     * Retries offer until it returns true, so the caller is held while the queue refuses; an
     * InterruptedException ends the loop with only a printed stack trace.
     */
    protected void putIntoQueue(String s) {
        try {
            while (!blockingStringQueue.offer(s)) ;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
