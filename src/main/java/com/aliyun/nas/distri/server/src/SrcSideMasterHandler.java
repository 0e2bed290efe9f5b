/*
 * Routes HTTP requests to the master by the ending of the request target, so any path prefix is
 * accepted. Registration hands out slave ids 0, 1, 2, … and those ids are then used for fetching
 * tasks and shutting down. A fetch either returns the serialized task or status 404 when none is
 * available; other endpoints reply "ok" or a status line.
 */
package com.aliyun.nas.distri.server.src;

import com.aliyun.nas.distri.server.HandlerUtils;
import com.aliyun.nas.distri.task.TransferTask;
import com.aliyun.nas.utils.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class SrcSideMasterHandler extends AbstractHandler {
	SrcSideMaster master;
	public SrcSideMasterHandler(SrcSideMaster master) {
		this.master = master;
	}

	/**
	 * Atomic because Jetty may run several requests at once; each registration gets the next id
	 * starting at 0.
	 */
	AtomicInteger slaveIdGen = new AtomicInteger(0);

	// handles idc_slave_fetch_task, idc_slave_task_finished, idc_slave_register,
	// idc_slave_shutdown, manual_shutdown and master_status requests
	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
					throws IOException, ServletException {
		if (target.endsWith("idc_slave_fetch_task")) {
			// A missing or non-numeric slave_id throws NumberFormatException.
			int slaveId = Integer.parseInt(request.getParameter("slave_id"));

			TransferTask task = master.retrieveTask(slaveId);

			if(task == null) {
				// 404 with no body tells the slave that no task is available now.
				response.setStatus(404);
				return;
			}

			String taskJson = task.serialize();

			Logger.log(request.getRemoteHost() + " fetch task, slaveId = " + slaveId + ", taskId = " + task.taskId + ", DST = " + task.remoteRootDir);

			HandlerUtils.sendString(response, taskJson);
		} else if (target.endsWith("idc_slave_task_finished")) {
			String taskId = request.getParameter("task_id");
			// The id echoes the taskId that was sent in the fetched task.
			master.finishTask(Integer.parseInt(taskId));
			Logger.log("task finished: " + taskId);
			HandlerUtils.sendString(response, "ok");
		} else if (target.endsWith("idc_slave_register")) {
			String slaveIp = request.getRemoteHost();
			int slaveId = slaveIdGen.getAndIncrement();
			Logger.log("slave register: ip = " + slaveIp + ", slaveId = " + slaveId);

			master.slaveRegister(slaveId);

			HandlerUtils.sendString(response, slaveId + "");
		} else if (target.endsWith("idc_slave_shutdown")) {
			int slaveId = Integer.parseInt(request.getParameter("slave_id"));
			Logger.log("slave shutdown: " + request.getRemoteHost() + ", slaveId = " + slaveId);

			master.slaveShutdown(slaveId);

			HandlerUtils.sendString(response, "ok");
		} else if (target.endsWith("manual_shutdown")) {
			Logger.log("Receive shutdown command, prepare to shutdown slaves/master!");

			master.setStop();

			HandlerUtils.sendString(response, "ok");
		} else if (target.endsWith("master_status")) {
			// Replies "startUpTime,stopped" or "startUpTime,running".
			HandlerUtils.sendString(response, 
					master.startUpTime + "," + (master.stop ? "stopped" : "running"));
		}
	}
}
