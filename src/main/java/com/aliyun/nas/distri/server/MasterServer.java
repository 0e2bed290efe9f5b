/*
 * Gives a server a thread-safe table of slave states, keyed by slave id, so the master can tell
 * when every registered slave has shut down.
 */
package com.aliyun.nas.distri.server;

import java.util.concurrent.ConcurrentHashMap;

public abstract class MasterServer extends AbstractServer {
    /**
     * A value of 1 means registered and 2 means shut down; a later call overwrites the earlier
     * state for the same id.
     */
    ConcurrentHashMap<Integer, Integer> slaveStatus;

    public MasterServer() {
        super();
        slaveStatus = new ConcurrentHashMap<>();
    }

    public void slaveRegister(int slaveId) {
        slaveStatus.put(slaveId, 1);
    }

    public void slaveShutdown(int slaveId) {
        slaveStatus.put(slaveId, 2);
    }

    /**
     * Returns true when no slave has registered at all, because the loop then never runs.
     */
    public boolean slaveAllShutdown() {
        for (int slaveId : slaveStatus.keySet()) {
            if (slaveStatus.get(slaveId) != 2) {
                return false;
            }
        }
        return true;
    }
}
