/*
 * Builds a pipeline of Worker stages from a ConfigCenter and runs each stage on its own thread.
 * init reads step1, step2 and so on up to the first missing entry, creates each step's class by
 * name, then links neighbouring steps through queue names and lets each worker read its settings
 * under that step's prefix. run asks for confirmation, starts progress printing and every thread,
 * waits for them all, then stops the printer. Both constructors clear the two static holders
 * before init.
 */
package com.aliyun.nas;

import com.aliyun.nas.base.BlockingStringQueuePool;
import com.aliyun.nas.base.ProgressPrinter;
import com.aliyun.nas.base.Worker;
import com.aliyun.nas.consumer.ConsumerSetResources;
import com.aliyun.nas.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigRunner extends Thread {
    ConfigCenter config;
    List<Worker> workers = new ArrayList<>();
    List<Thread> threads = new ArrayList<>();
    ProgressPrinter progressPrinter = new ProgressPrinter();

    public ConfigRunner(ConfigCenter config) {
        BlockingStringQueuePool.clean();
        ConsumerSetResources.clean();
        this.config = config;
        init();
    }

    public ConfigRunner(String configContent, Map<String, String> replaceMap) {
        BlockingStringQueuePool.clean();
        ConsumerSetResources.clean();
        config = new ConfigCenter();
        try {
            config.loadFromString(configContent, replaceMap);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }
        init();
    }

    /**
     * Throws if the config defined no steps.
     */
    public Worker getLastWorker() {
        return workers.get(workers.size() - 1);
    }

    private void init() {
        try {
            // With an empty prefix, the step keys are read bare.
            this.config.prefix = "";
            Logger.log("--------------------------run from config------------------------");
            List<String> steps = new ArrayList<>();
            // Stops at the first gap. With step1 and step3 defined, only step1 runs.
            for (int i = 1; ; i++) {
                String step = config.getSilent("step" + i, null);
                if (step == null) {
                    break;
                }
                steps.add(step);
            }
            for (int stepIndex = 0; stepIndex < steps.size(); stepIndex++) {
                this.config.prefix = steps.get(stepIndex) + ".";
                // Reads "<step>.class". If it is missing, the WRONG text reaches Class.forName,
                // which fails, and the process exits.
                Worker worker = (Worker) Class.forName(this.config.getSilent("class", ConfigCenter.WRONG)).newInstance();
                workers.add(worker);
                threads.add(new Thread(worker));
            }

            for (int stepIndex = 0; stepIndex < steps.size(); stepIndex++) {
                // With three steps, step 0 reads "queue--1" and writes queue-0, step 1 reads
                // queue-0 and writes queue-1, and step 2 reads queue-1 with no output queue.
                this.config.inQueue = "queue-" + (stepIndex - 1);
                this.config.outQueue = (stepIndex + 1 < steps.size()) ? ("queue-" + stepIndex) : null;
                this.config.prefix = steps.get(stepIndex) + ".";
                // All workers share one config, so prefix and the queue fields must be set just
                // before each worker reads its settings.
                workers.get(stepIndex).initFromConfig(config);
                progressPrinter.add(workers.get(stepIndex).getProgressInfo());
                Logger.log();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    @Override
    public void run() {
        config.verify();
        progressPrinter.start();
        for (Thread t : threads) {
            t.start();
        }
        // Joins in start order. An interrupted join is logged, and the loop moves on to the next
        // thread.
        for (int i = 0; i < workers.size(); i++) {
            try {
                threads.get(i).join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        progressPrinter.shutdown();

    }
}
