/*
 * Background thread that watches a master over HTTP and sets the watched server's stop flag when
 * the master restarts or reports that it is stopping. It first polls master_status until any reply
 * arrives and keeps the startup time from the first comma-separated field. Every ten seconds after
 * that it polls again. A different startup time, or a second field containing "stop", ends the
 * thread.
 */
package com.aliyun.nas.distri.server;

import com.aliyun.nas.distri.HttpClientUtils;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Pair;

public class MasterStatusTracer extends Thread {
    AbstractServer slaveServer;
    long masterStartUpTime;
    String masterIp;
    int masterPort;

    public MasterStatusTracer(AbstractServer slaveServer, String masterIp, int masterPort) {
        this.slaveServer = slaveServer;
        this.masterIp = masterIp;
        this.masterPort = masterPort;
    }

    @Override
    public void run() {
        Pair<Integer, String> res = null;
        // Waits until the master answers once, as the slave's registration does.
        while (res == null) res = HttpClientUtils.httpGet(masterIp, masterPort, "master_status", "", 3);
        // A reply such as "12345,running" yields 12345; the master sends its own construction time
        // here, so a new master process sends a new value.
        masterStartUpTime = Long.parseLong(res.right.trim().split(",")[0]);
        Logger.log("master start up time: " + masterIp + ":" + masterPort + ", time: " + masterStartUpTime);
        while (true) {
            Pair<Integer, String> pair = HttpClientUtils.httpGet(masterIp, masterPort, "master_status", "", 1);
            // Failed or non-200 polls are ignored, so an unreachable master never stops the slave.
            if (pair != null && pair.left == 200) {
                String[] strs = pair.right.trim().split(",");
                // The master reports "stopped" once its flag is set, which matches the indexOf
                // check.
                if (Long.parseLong(strs[0]) != masterStartUpTime || strs[1].indexOf("stop") >= 0) {
                    slaveServer.stop = true;
                    Logger.log(MasterStatusTracer.class.getSimpleName() + ": master prepare to stop, set stop=true in slaveServer");
                    return;
                }
            }

            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // An interruption is only logged, and polling goes on.
                e.printStackTrace();
            }
        }
    }
}
