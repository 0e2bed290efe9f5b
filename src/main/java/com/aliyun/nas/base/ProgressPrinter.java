/*
 * Background thread that about every ten seconds logs each registered metric as the rate since the
 * last report, the average rate since start and the running total, each divided by the metric's
 * scale factor. Metrics must be added before the thread starts, because run seeds the
 * previous-sample map only for keys present then. shutdown sets the stop flag and joins, and the
 * loop then writes one final report.
 */
package com.aliyun.nas.base;

import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressPrinter extends Thread {
    /**
     * Volatile so the sampling loop sees the write made by shutdown from another thread.
     */
    volatile boolean stop = false;
    Map<String, HasLongValue> vars;
    Map<String, Double> divFactor;
    /**
     * Keeps insertion order for output; a repeated name is listed twice, but the maps hold one
     * entry for it.
     */
    List<String> keys;
    long start;

    public ProgressPrinter() {
        this.vars = new HashMap<>();
        this.divFactor = new HashMap<>();
        this.keys = new ArrayList<>();
    }

    public void add(List<Triple<String, Double, HasLongValue>> metrics) {
        if (metrics != null) {
            for (Triple<String, Double, HasLongValue> t : metrics) {
                this.keys.add(t.a);
                this.vars.put(t.a, t.c);
                this.divFactor.put(t.a, t.b);
            }
        }
    }

    public void shutdown() {
        stop = true;
        try {
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    Map<String, Long> last = new HashMap<>();
    double lastT = 0;

    private void output() {
        // Example: a byte counter at 52,428,800 after 10 s with factor 1,048,576 prints tot 50.0
        // and tot_avg 5.0.
        double t = (System.currentTimeMillis() - start) / 1000.0;
        String stat = String.format("time: %5.3f seconds, (last_avg, tot_avg, tot)", t);
        for (String key : keys) {
            stat += String.format(", %s(%6.1f, %6.1f, %6.1f)", key,
                    (vars.get(key).get() - last.get(key)) / (t - lastT) / divFactor.get(key),
                    (vars.get(key).get()) / t / divFactor.get(key),
                    (vars.get(key).get()) / divFactor.get(key));
        }

        for (String key : vars.keySet()) {
            last.put(key, vars.get(key).get());
        }
        lastT = t;

        Logger.log(stat);
    }

    @Override
    public void run() {
        this.start = System.currentTimeMillis();
        for (String key : vars.keySet()) {
            last.put(key, 0L);
        }

        long loop = 1;
        while (!stop) {
            try {
                Thread.sleep(100);
                // With 100 ms sleeps, every 100th pass is about ten seconds.
                if (loop % 100 == 0)
                    output();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            loop += 1;
        }

        // final progress
        output();
    }
}
