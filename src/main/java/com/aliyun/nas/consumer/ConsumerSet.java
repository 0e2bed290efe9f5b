/*
 * Runs a configured number of copies of one ConsumerSetUnit class as a single pipeline stage, each
 * copy on its own thread. initFromConfig reads the thread count and class name and stores a shared
 * IOController for the set. Only then does it build the units by reflection, through a constructor
 * that takes the ConsumerSet. work starts all threads and returns after joining them, so the set's
 * own finish comes only after every unit ends.
 */
package com.aliyun.nas.consumer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.base.Worker;
import com.aliyun.nas.utils.IOController;
import com.aliyun.nas.utils.Triple;

import java.lang.reflect.Constructor;
import java.util.List;

public class ConsumerSet extends Worker {
    public static final String IOCONTROLLER = "IOCONTROLLER";

    protected int threads;
    protected String realConsumerName;
    protected ConsumerSetUnit[] realConsumers;

    @Override
    public void initFromConfig(ConfigCenter config) {
        threads = config.get(this.prefix() + ".threads", 1);
        realConsumerName = config.get(this.prefix() + ".realConsumer", null);

        int quotaMBs = config.get(this.prefix() + ".IOController.quotaMBs", 1000);
        String strategy = config.get(this.prefix() + ".IOController.strategy", "");
        // Must come before initConsumers: each unit's constructor reads this resource, and a
        // missing entry would be filled with null.
        ConsumerSetResources.setResource(this, IOCONTROLLER, new IOController(quotaMBs, strategy));

        initConsumers(config);
    }

    protected void initConsumers(ConfigCenter config) {
        try {
            // The named class must be a ConsumerSetUnit with a public constructor taking a
            // ConsumerSet; any failure here ends the process with status -1.
            Constructor constructor
                    = Class.forName(realConsumerName).getConstructor(ConsumerSet.class);
            realConsumers = new ConsumerSetUnit[threads];

            for (int i = 0; i < threads; i ++) {
                realConsumers[i] = (ConsumerSetUnit) constructor.newInstance(this);
                realConsumers[i].initFromConfig(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    @Override
    public void work() {
        Thread[] threads = new Thread[realConsumers.length];
        for (int i=0; i<realConsumers.length; ++i) {
            threads[i] = new Thread(realConsumers[i]);
            threads[i].start();
        }

        for (Thread t: threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
        // Units share the set's counters, so the first unit's metrics stand for the whole set;
        // this needs at least one unit.
        return realConsumers[0].getProgressInfo();
    }
}
