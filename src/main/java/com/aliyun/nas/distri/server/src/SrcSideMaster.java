/*
 * Runs the source-side control loop. An HTTP server lets slaves fetch and finish tasks while the
 * main loop repeatedly asks the configured detector for a source directory. For each directory, it
 * runs the scan pipeline built from a template and waits until that round's task pool reports all
 * finished. After each round it calls the detector's hooks. The shared taskPool field is replaced
 * each round and read by handler threads through retrieveTask and finishTask. After the loop ends,
 * the master waits for slaves to shut down and then stops the server.
 */
package com.aliyun.nas.distri.server.src;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.ConfigRunner;
import com.aliyun.nas.distri.detector.AnnuoDetector;
import com.aliyun.nas.distri.detector.DetectorForRemote;
import com.aliyun.nas.distri.detector.DirDetector;
import com.aliyun.nas.distri.detector.PlainDetector;
import com.aliyun.nas.distri.server.MasterServer;
import com.aliyun.nas.distri.task.TaskManager;
import com.aliyun.nas.distri.task.TaskPool;
import com.aliyun.nas.distri.task.TransferTask;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Tool;

import java.util.Map;

import org.eclipse.jetty.server.Server;

public class SrcSideMaster extends MasterServer {
	Server server = null;
	int port;

	DirDetector dirDetector;
	TaskPool taskPool = null;
	String scanTpl;
	Map<String, String> replaceMap = null;

	public SrcSideMaster(String configFile) {
		ConfigCenter config = new ConfigCenter();
		config.load(configFile);

		// Substitutions from the REPLACE_SCAN section; they are passed to every scan ConfigRunner.
		replaceMap = config.getSubMap("REPLACE_SCAN");

		String[] masterAddrs = config.get("SrcSideMaster").split(":");
		this.port = Integer.parseInt(masterAddrs[1]);

		// The match ignores case, and any other or missing value falls back to PlainDetector.
		if ("AnnuoDetector".equalsIgnoreCase(config.get("Detector")))
			dirDetector = new AnnuoDetector();
		else if ("Remote".equalsIgnoreCase(config.get("Detector")))
			dirDetector = new DetectorForRemote();
		else
			dirDetector = new PlainDetector();
		dirDetector.initFrom(config);

		try {
			// The scan template is read once and reused each round; startup exits if it cannot be
			// read.
			scanTpl = Tool.readConfigContent("config.scan.tpl");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Stopping the current pool also makes it refuse dispatches and report allFinished, so a round
	 * in progress stops waiting.
	 */
	public void setStop() {
		super.setStop();
		if (taskPool != null)
			taskPool.setStop();
	}

	/**
	 * scan src dir, compare with dst dir and find difference, <br/>
	 * transfer those file difference, return whether difference found and transferred. <br/>
	 * 扫描本地源目录，跟远程目录对比，找到差异之后推送给slave→dst机器 <br/>
	 * @return true 本次同步找到了差异，false 本次对比未找到差异
	 */
	private boolean scanAndTransferChangedFiles(String srcDir, String dstDirs, String verifyDir) {
		System.out.println("\n\n\n\n");
		Logger.log("===================>>>>>>>>>>> start sync " + srcDir);

		// String.replace swaps every occurrence of each placeholder in a fresh copy, so scanTpl
		// itself stays intact for later rounds.
		String config = scanTpl;
		config = config.replace("SRC_DIR", srcDir);
		config = config.replace("DST_DIRS", dstDirs);
		config = config.replace("VERIFY_DST_DIR", verifyDir);
		ConfigRunner runner = new ConfigRunner(config, replaceMap);
		runner.start();
		// The template's last worker must be a TaskManager, otherwise this cast throws
		// ClassCastException.
		TaskManager taskManager = (TaskManager)runner.getLastWorker();

		Logger.log("Start to scan files, will dispatch task after scan finished !!!");

		try {
			// taskPool is assigned only after the scan joins, so slaves get no task from this
			// round while scanning runs.
			runner.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		taskPool = taskManager;

		// Polls every 100 ms until every created task is reported finished or the pool is stopped.
		while (!taskPool.allFinished()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Logger.log("===================>>>>>>>>>>> finished sync " + srcDir);

		// A round counts as having changes when at least one task was finished.
		return taskPool.getFinishedTaskNumber() > 0;
	}

	/**
	 * Called from HTTP handler threads; before the first round there is no pool, so slaves get
	 * nothing.
	 */
	public TransferTask retrieveTask(int slave_id) {
		if (taskPool == null)
			return null;

		TransferTask task = taskPool.dispatchTask(slave_id);
		if (task != null)
			dirDetector.setDst(task);
		return task;
	}

	public void finishTask(int taskId) {
		taskPool.finishTask(taskId);
	}

	@Override
	public void run() {
		// Jetty server on the configured port, with every request routed to SrcSideMasterHandler.
		server = new Server(port);
		server.setHandler(new SrcSideMasterHandler(this));
		try {
			server.start();
		} catch (Exception e) {
			e.printStackTrace();
			// No slave could fetch a task, so the master would wait for ever.
			System.exit(-1);
		}

		Logger.log(SrcSideMaster.class.getSimpleName() + " started");

		while (!stop) {
			// 找到需要同步的源目录
			String srcAbsPath = dirDetector.detectNextTransferDir();
			boolean hasNew = false;
			if (srcAbsPath != null ) {
				// Completion is checked before the scan, so it describes the data present when
				// this round began.
				boolean srcCpl = dirDetector.machineDataDone(srcAbsPath);
				// Destination directories are comma-joined to match the comma split in
				// TaskManager.
				hasNew = scanAndTransferChangedFiles(srcAbsPath, Tool.join(",", dirDetector.getDstDirs(srcAbsPath)), dirDetector.getVerifyDir(srcAbsPath));

				dirDetector.actionAfterEachRound(srcAbsPath);

				// 机器数据收完了，且本次对比未发现差异，说明同步完成
				if (srcCpl && !hasNew) {
					Logger.log("Data from machine is complete, and transfer finished!");
					dirDetector.actionAfterAllDone(srcAbsPath);

					// For a continuous transfer the loop keeps going and rescans later.
					if (dirDetector.isOneTimeTransfer())
						break;
				}  
			} 

			try {
				// Waits 6 s between rounds, including when the detector returned no directory.
				Thread.sleep(1000*6);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Logger.log("Wait all slaves shutdown......");
		// Set here too because the loop can end by break, and master_status then reports stopped.
		stop = true;
		// Polls once a second until slaveAllShutdown reports true.
		while (!slaveAllShutdown()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		try {
			Logger.log("Shutdown master server now......");
			// stop asks Jetty to shut down, and join below waits for its threads to end.
			server.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			server.join();
			Logger.log("Shutdown master server successfully");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
