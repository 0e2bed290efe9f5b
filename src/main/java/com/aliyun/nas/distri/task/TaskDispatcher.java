/*
 * Hands a fixed list of tasks to slaves, one destination root per slave. Each slave has a center
 * index in the list and always takes the unstarted task nearest to it. The progress array records
 * each task's state, and every method is synchronized for concurrent callers.
 */
package com.aliyun.nas.distri.task;

import java.util.List;

public class TaskDispatcher {
	final static int NOT_STARTED = 0;
	final static int STARTED = 1;
	final static int FINISHED = 2;

	List<TransferTask> tasks;
	int[] progress;
	String srcRoot;
	List<String> dstRoots;
	int[] slaveCenterIds;

	public TaskDispatcher(List<TransferTask> tasks, String srcRoot, List<String> dstRoots) {
		// calculate slave center ids
		slaveCenterIds = new int[dstRoots.size()];
		// Centers are spread evenly, e.g. 10 tasks and 3 roots give step 3 and centers 0, 3 and 9.
		int step = Math.max(1, tasks.size()/dstRoots.size());
		slaveCenterIds[0] = 0;
		slaveCenterIds[dstRoots.size() - 1] = tasks.size() - 1;
		for (int i = 1; i < dstRoots.size()-1; ++i) {
			slaveCenterIds[i] = slaveCenterIds[i-1] + step;
		} 

		this.tasks = tasks;
		this.srcRoot = srcRoot;
		this.dstRoots = dstRoots;
		progress = new int[tasks.size()];
		for (int i = 0 ; i < tasks.size(); ++i) {
			progress[i] = NOT_STARTED;
		}
	}

	public synchronized TransferTask getTask(int slaveId) {
		int dist = 1000000;
		int taskId = -1;
		for (int i = 0; i < tasks.size(); ++i) {
			// slaveId must be below dstRoots.size(); on equal distance the strict < keeps the
			// lower index.
			if (progress[i] == NOT_STARTED && Math.abs(i - slaveCenterIds[slaveId]) < dist) {
				dist = Math.abs(i - slaveCenterIds[slaveId]);
				taskId = i;
			}
		}
		if (taskId >= 0) {
			progress[taskId] = STARTED;
			TransferTask task = tasks.get(taskId);
			// The task is tagged with its list index, which finishTask takes back.
			task.taskId = taskId;
			task.localRootDir = srcRoot;
			task.remoteRootDir = dstRoots.get(slaveId);
			return task;
		} else {
			return null;
		}
	}

	public synchronized void finishTask(int taskId) {
		progress[taskId] = FINISHED;
	}

	public synchronized boolean allFinished() {
		for (int i = 0; i < tasks.size(); ++ i) {
			if (progress[i] != FINISHED)
				return false;
		}

		return true;
	}
}
