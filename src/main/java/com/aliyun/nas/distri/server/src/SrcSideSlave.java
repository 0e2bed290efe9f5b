/*
 * Runs one copy worker on the source side. It registers with the master to get a slave id, then
 * loops fetching tasks over HTTP. For each task, it runs a copy pipeline built from a template,
 * reports the task finished and flushes the page cache. When stop is set, it tells the master it
 * is shutting down. Its settings come from the same config file as the master: the master address,
 * REPLACE_COPY substitutions and the source and target OS for file metadata.
 */
package com.aliyun.nas.distri.server.src;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.ConfigRunner;
import com.aliyun.nas.distri.HttpClientUtils;
import com.aliyun.nas.distri.server.AbstractServer;
import com.aliyun.nas.distri.server.MasterStatusTracer;
import com.aliyun.nas.distri.task.TransferTask;
import com.aliyun.nas.fileattr.MetaManager;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Pair;
import com.aliyun.nas.utils.SubprocessRun;
import com.aliyun.nas.utils.Tool;

import java.util.Map;

public class SrcSideSlave extends AbstractServer {
	String masterIp;
	int masterPort;
	String configTpl;
	Map<String, String> replaceMap = null;

	public SrcSideSlave(String configFile) {
		ConfigCenter config = new ConfigCenter();
		config.load(configFile);

		replaceMap = config.getSubMap("REPLACE_COPY");

		// Same "SrcSideMaster" host:port value the master reads; here both parts are used.
		String[] masterAddrs = config.get("SrcSideMaster").split(":");
		this.masterIp = masterAddrs[0];
		this.masterPort = Integer.parseInt(masterAddrs[1]);

		// Both default to "unix" when the keys are absent.
		MetaManager.setFrom(config.get("OSFrom", "unix"));
		MetaManager.setTo(config.get("OSTo", "unix"));
	}

	@Override
	public void run() {
		try {
			// Read at the start of run; the process exits if the template is missing.
			configTpl = Tool.readConfigContent("config.copy.tpl");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}

		Logger.log(SrcSideSlave.class.getSimpleName() + " started!");

		Pair<Integer, String> pair = HttpClientUtils.httpGet(masterIp, masterPort, "idc_slave_register", "", 10000);
		// The registration reply body is the slave id, trimmed of whitespace before parsing.
		int slaveId = Integer.parseInt(pair.right.trim());

		MasterStatusTracer tracer = new MasterStatusTracer(this, masterIp, masterPort);
		tracer.start();

		while (!stop) {
			TransferTask task = null;
			try {
				// A failed fetch waits 1 s before retrying, while a null task below retries at
				// once.
				task = HttpClientUtils.fetchTask(masterIp, masterPort, slaveId);
			} catch (Exception e) {
				try {
					Thread.sleep(1000);
					continue;
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					continue;
				}
			}

			// no task available from master
			if (task == null)
				continue;

			try {
				String config = configTpl;
				config = config.replace("SRC_DIR", task.localRootDir);
				config = config.replace("DST_DIR", task.remoteRootDir);
				// Files go in as one comma-separated list of paths relative to the task's source
				// root.
				config = config.replace("COMMA_STRING_FILE_NAMES", Tool.join(",", task.relativePaths));
				ConfigRunner runner = new ConfigRunner(config, replaceMap);
				// run() runs the copy pipeline on this thread, so the finish report below waits
				// for the copy.
				runner.run();

				// An exception in the copy skips this report, so the master keeps that task
				// unfinished.
				HttpClientUtils.httpGet(masterIp, masterPort, "idc_slave_task_finished", "task_id=" + task.taskId, 10000);

				// release memory cache
				long start = System.currentTimeMillis();
				try {
					// Failures here are ignored and never affect the task result.
					SubprocessRun.runNoCheck("sync");
					SubprocessRun.runNoCheck("echo 3 > /proc/sys/vm/drop_caches");
					SubprocessRun.runNoCheck("sync");
					Logger.log("flush page cache time: " + (System.currentTimeMillis() - start) + " ms");
				} catch (Exception e) {
				}


			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Sent once after the loop exits, so the master can count this slave as shut down.
		HttpClientUtils.httpGet(masterIp, masterPort, "idc_slave_shutdown", "slave_id=" + slaveId, 10000);
	}
}
