/*
 * Pipeline worker that also serves as the master's task pool. work() drains "path###bytes" strings
 * from the upstream queue and closes a TransferTask when it reaches batchBytes or batchFiles. The
 * synchronized op method serializes adds from the worker thread with dispatches and finish reports
 * from HTTP threads. Tasks are handed out once, in creation order, and the destination depends on
 * slaveId.
 */
package com.aliyun.nas.distri.task;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.BlockingStringQueue;
import com.aliyun.nas.base.BlockingStringQueuePool;
import com.aliyun.nas.base.Worker;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Tool;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskManager extends Worker implements TaskPool {
	protected BlockingStringQueue upstreamQueue;

	long batchBytes;
	int batchFiles;

	final static int NOT_STARTED = 0;
	final static int STARTED = 1;
	final static int FINISHED = 2;

	final static int OP_ADD = 0;
	final static int OP_DISPATCH = 1;
	final static int OP_FINISHED = 2;

	Map<Integer, TransferTask> taskMap = new HashMap<>();
	Map<Integer, Integer> taskProgresses = new HashMap<>();

	volatile boolean stop = false;

	int nextTaskId = 0;
	int finishedTaskNumber = 0;
	String srcRoot;
	List<String> dstRoots;

	@Override
	public void initFromConfig(ConfigCenter config) {
		upstreamQueue = BlockingStringQueuePool.getBlockingStringQueueByName(config.get(prefix() + ".inQueue"));
		// Defaults are 10240 MB, i.e. 10 GiB, and 10000 files per task.
		batchBytes = config.get(prefix() + ".batchMBs", 1024*10) * 1024L * 1024L;
		batchFiles = config.get(prefix() + ".batchFNs", 10000);

		srcRoot = config.get(prefix() + ".srcDir");
		// Split by comma, matching the comma-joined value the master substitutes.
		dstRoots = Arrays.asList(config.get(prefix() + ".dstDirs", "it's wroooooooooooooooooooooooooong!").split(","));
	}

	private synchronized TransferTask op(int opName, TransferTask task, int finishedTaskId) {
		if (opName == OP_ADD) {
			// Ids run 0, 1, 2, … because finished entries stay in the map and size never shrinks.
			task.taskId = taskMap.size();
			taskMap.put(task.taskId, task);
			taskProgresses.put(task.taskId, NOT_STARTED);
		} else if (opName == OP_DISPATCH) {
			// Tasks are dispatched once each, in id order; nothing returns a task for dispatch.
			if (nextTaskId >= taskMap.size())
				return null;
			TransferTask rtv = taskMap.get(nextTaskId);
			taskProgresses.put(nextTaskId, STARTED);
			nextTaskId ++;
			return rtv;
		} else if (opName == OP_FINISHED) {
			// The entry is set to null rather than removed, freeing the task while size, and so id
			// numbering, stays the same.
			taskMap.put(finishedTaskId, null);
			taskProgresses.put(finishedTaskId, FINISHED);
			++finishedTaskNumber;
		}

		return null;
	}

	@Override
	public void setStop() {
		this.stop = true;
	}

	// given slaveId
	@Override
	public TransferTask dispatchTask(int slaveId) {
		if (stop)
			return null;

		TransferTask task = op(OP_DISPATCH, null, -1);
		if (task == null)
			return null;
		task.localRootDir = srcRoot;
		// Slaves share roots by modulo, e.g. slave 5 with 2 roots gets root 1.
		task.remoteRootDir = dstRoots.get(slaveId%dstRoots.size());
		return task;
	}

	// given taskId
	@Override
	public void finishTask(int taskId) {
		op(OP_FINISHED, null, taskId);
	}

	// tasks all finished
	@Override
	public synchronized boolean allFinished() {
		// After setStop the master's wait ends at once, even with tasks pending.
		if (stop)
			return true;

		// finishedRun is inherited from Worker; both the scan's end and a finish count equal to
		// the task count are required.
		return finishedRun && finishedTaskNumber == taskMap.size();
	}

	public int getFinishedTaskNumber() {
		return finishedTaskNumber;
	}

	TransferTask tmpTask = null;
	long tmpBytes = 0;

	private void collect() {
		if (tmpTask != null && tmpTask.relativePaths.size() > 0) {
			Logger.log(taskMap.size() + " task, " + (tmpBytes/1024.0/1024) 
					+ " MB, " + tmpTask.relativePaths.size() + " files");
			op(OP_ADD, tmpTask, -1);
			tmpTask = new TransferTask();
			tmpBytes = 0;
		}
	}

	private void add(String combi) {
		String[] strs = Tool.stringSP(combi, "###", 2);

		if (tmpTask == null) {
			tmpTask = new TransferTask();
			tmpBytes = 0;
		}

		// gather relative path and file size down
		tmpTask.relativePaths.add(strs[0]);
		// Closes at whichever limit comes first, e.g. 10000 small files make one task long before
		// 10 GiB.
		tmpBytes += Long.parseLong(strs[1]);

		// current batch is full, collect it as one task
		if (tmpBytes >= batchBytes || tmpTask.relativePaths.size() >= batchFiles) {
			collect();
		} 
	}

	@Override
	public void work() {
		try {
			for (;;) {
				String element = null;

				try {
					element = upstreamQueue.poll();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// no more data to task manager
				if (element == null && !upstreamQueue.hasMoreData()) {
					collect();
					break;
				}

				if (element != null) 
					add(element);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
