/*
 * Contract the master uses to hand out, finish and await transfer tasks.
 */
package com.aliyun.nas.distri.task;

public interface TaskPool {
	public TransferTask dispatchTask(int slaveId);
	public void finishTask(int taskId);
	public boolean allFinished();
	public int getFinishedTaskNumber();
	public void setStop();
}
