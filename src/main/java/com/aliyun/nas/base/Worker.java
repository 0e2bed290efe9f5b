/*
 * Base for pipeline stages: run wraps the subclass's work between before and after hooks, with
 * start and finish log lines. The finishedRun flag it sets last drives hasMoreData, so downstream
 * queues know when this stage has stopped producing.
 */
package com.aliyun.nas.base;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Triple;

import java.util.List;

public abstract class Worker implements Runnable, SupportPrintProgress, Callback {
    protected volatile boolean finishedRun = false;

    public abstract void initFromConfig(ConfigCenter config);

    protected String prefix() {
        return this.getClass().getSimpleName();
    }

    protected String getDescriptor() {
        return this.getClass().getSimpleName();
    }

    public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
        return null;
    }

    protected abstract void work();

    protected void actionAfterRun() {
    }

    protected void actionBeforeRun() {
    }

    @Override
    public void run() {
        finishedRun = false;
        Logger.log(getDescriptor() + " started");
        actionBeforeRun();
        work();
        actionAfterRun();
        Logger.log(getDescriptor() + " finished");
        // Set only after actionAfterRun, so output emitted in that hook still counts as pending
        // data.
        finishedRun = true;
    }

    @Override
    public boolean hasMoreData() {
        return !finishedRun;
    }
}
