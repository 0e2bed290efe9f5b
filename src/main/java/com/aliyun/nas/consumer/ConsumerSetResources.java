/*
 * Process-wide store of objects shared by the units of one ConsumerSet, keyed by the set instance
 * together with a name, so different sets get separate entries. getResource and getCounter create
 * the entry from the supplied default on first use and return the stored object afterwards. Stores
 * and lookups go through one synchronized method.
 */
package com.aliyun.nas.consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ConsumerSetResources {
    static final int PUT = 0;
    static final int GET = 1;

    static Map<List, Object> resources = new HashMap<>();

    public static void clean() {
        resources.clear();
    }

    synchronized private static Object op(int opName, ConsumerSet cSet, String objectName, Object obj) {
        // A two-element list works as a key because list equality compares its elements, here the
        // set instance and the name.
        List key = new ArrayList();
        key.add(cSet);
        key.add(objectName);

        if (opName == PUT) {
            resources.put(key, obj);
        } else if (opName == GET) {
            if (!resources.containsKey(key)) {
                resources.put(key, obj);
            }

            return resources.get(key);
        }

        return null;
    }

    public static void setResource(ConsumerSet cSet, String objectName, Object obj) {
        op(PUT, cSet, objectName, obj);
    }

    public static Object getResource(ConsumerSet cSet, String objectName, Object defaultO) {
        return op(GET, cSet, objectName, defaultO);
    }

    public static AtomicLong getCounter(ConsumerSet cSet, String objectName) {
        // Example: the first call for THREAD_ID stores a new zero counter; later calls from the
        // same set return that same counter, which gives units ids 0, 1, 2.
        return (AtomicLong) op(GET, cSet, objectName, new AtomicLong(0));
    }
}
