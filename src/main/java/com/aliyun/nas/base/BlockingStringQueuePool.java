/*
 * Process-wide registry that hands out one BlockingStringQueue per name and creates it on first
 * request, so a producer and a consumer configured with the same queue name share it.
 */
package com.aliyun.nas.base;

import java.util.HashMap;
import java.util.Map;

public final class BlockingStringQueuePool {
    private static Map<String, BlockingStringQueue> queueMap = new HashMap<>();

    public static void clean() {
        queueMap.clear();
    }

    public synchronized static BlockingStringQueue getBlockingStringQueueByName(String name) {
        if (name == null)
            return null;

        if (!queueMap.containsKey(name)) {
            queueMap.put(name, new BlockingStringQueue(name));
        }

        return queueMap.get(name);
    }
}
