/*
 * Bounded, named string queue that links pipeline workers; it also answers hasMoreData by asking
 * the workers registered as its upstream sources.
 */
package com.aliyun.nas.base;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingStringQueue implements Callback {
    String name;
    List<Callback> upstreamCallbacks = new ArrayList<>();
    BlockingQueue<String> blockingQueue;

    public BlockingStringQueue(String name) {
        this.name = name;
        // 0.5e6 cast to int gives a capacity of 500000 strings; when the queue is full, offer
        // waits up to one second and then returns false.
        this.blockingQueue = new LinkedBlockingQueue<>((int) 0.5e6);
    }

    public int size() {
        return blockingQueue.size();
    }

    public void addUpstreamCallback(Callback callback) {
        upstreamCallbacks.add(callback);
    }

    public boolean offer(String element) throws InterruptedException {
        return blockingQueue.offer(element, 1, TimeUnit.SECONDS);
    }

    public String poll() throws InterruptedException {
        // Returns null after 100 ms with nothing queued, so a consumer can loop and recheck
        // hasMoreData.
        return blockingQueue.poll(100, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean hasMoreData() {
        // True while any upstream callback still reports more data; with no callbacks registered
        // it is false.
        for (Callback callback : upstreamCallbacks) {
            if (callback.hasMoreData())
                return true;
        }
        return false;
    }
}
