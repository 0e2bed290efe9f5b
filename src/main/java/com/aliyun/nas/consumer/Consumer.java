/*
 * Base for pipeline stages that take strings from an upstream queue, transform each one and pass
 * non-null results downstream. Queues are looked up by name through the config keys prefix.inQueue
 * and prefix.outQueue, and the consumer registers itself as a producer of its out queue. work
 * keeps polling and stops once a poll finds nothing and no upstream producer reports more data.
 */
package com.aliyun.nas.consumer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.BlockingStringQueue;
import com.aliyun.nas.base.BlockingStringQueuePool;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.base.Worker;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Triple;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Consumer extends Worker {
    protected BlockingStringQueue upstreamQueue;
    protected BlockingStringQueue downstreamQueue;

    protected AtomicLong itemsProcessed;

    /**
     * Left null here; subclasses assign the counter, and work skips counting while it is null.
     */
    public Consumer() {
        itemsProcessed = null;
    }

    @Override
    public void initFromConfig(ConfigCenter config) {
        // For a null queue name the pool returns null; a null out queue makes work discard
        // results.
        this.upstreamQueue = BlockingStringQueuePool.getBlockingStringQueueByName(config.get(this.prefix() + ".inQueue"));
        this.downstreamQueue = BlockingStringQueuePool.getBlockingStringQueueByName(config.get(this.prefix() + ".outQueue"));
        if (downstreamQueue != null) {
            // Registering here keeps the out queue's hasMoreData true until this consumer's run
            // finishes.
            downstreamQueue.addUpstreamCallback(this);
        }
        consumerInit(config);
    }

    protected abstract void consumerInit(ConfigCenter config);
    protected abstract String processAndGetResult(String element);

    @Override
    public void work() {
        try {
            while (true) {
                String element = null;
                try {
                    element = upstreamQueue.poll();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A null element can also come from an interrupted poll; the loop ends only when
                // upstream has also finished.
                if ((element == null) && (!upstreamQueue.hasMoreData()))
                    break;

                if (element != null) {
                    String result = null;
                    try {
                        result = processAndGetResult(element);
                    } catch (RuntimeException e) {
                        // One failed item is logged and dropped; the rest of the queue goes on.
                        Logger.log("Fail to process: " + element);
                        e.printStackTrace();
                    }

                    // Counted even when processing threw or returned null.
                    if (itemsProcessed != null)
                        itemsProcessed.getAndIncrement();

                    if (result != null && downstreamQueue != null) {
                        try {
                            // Retries the one-second timed offer until the full downstream queue
                            // accepts the result, which holds this consumer back while downstream
                            // is behind.
                            while (!downstreamQueue.offer(result)) {
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
        HasLongValue v = new HasLongValue() {
            @Override
            public long get() {
                // Set by every subclass: units share their set's counter, direct consumers make
                // their own in consumerInit.
                return itemsProcessed.get();
            }
        };

        return Arrays.asList(new Triple<>(prefix() + ".itemsProcessed", 1.0, v));
    }
}
