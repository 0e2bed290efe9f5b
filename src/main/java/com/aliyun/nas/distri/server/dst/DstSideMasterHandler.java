/*
 * HTTP handler that picks a branch by the suffix of the request path and serves the master's
 * endpoints. Slave registration and shutdown update the master's slave table. Pushed metadata goes
 * into the master's queue, and each fetch takes up to 10,000 records from it. Connection ids move
 * from 0 (open) to 1 (finished), and tcp_connection_all_done reports whether any connection is
 * still open.
 */
package com.aliyun.nas.distri.server.dst;

import com.aliyun.nas.distri.server.HandlerUtils;
import com.aliyun.nas.fileattr.BasicMeta;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Tool;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.UrlEncoded;

public class DstSideMasterHandler extends AbstractHandler {
    DstSideMaster ecsSideMaster;
    AtomicInteger slaveIdGen;
    AtomicInteger tcpConnectionId;
    ConcurrentHashMap<Integer, Integer> tcpConnectionState;

    public DstSideMasterHandler(DstSideMaster ecsSideMaster) {
        this.slaveIdGen = new AtomicInteger(0);
        this.tcpConnectionId = new AtomicInteger(0);
        tcpConnectionState = new ConcurrentHashMap<>();
        this.ecsSideMaster = ecsSideMaster;
    }

    @Override
    public void handle(String target, Request baseRequest,
                       HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Matching is by suffix, and the first branch that matches wins; a path that matches no
        // branch leaves the response untouched.
        if (target.endsWith("ecs_slave_register")) {
            String tcpIp = request.getParameter("tcp_ip");
            String tcpPort = request.getParameter("tcp_port");
            ecsSideMaster.ecsSlaveTcpInfos.add(tcpIp + ":" + tcpPort);
            // Ids start at 0 and grow by one per call, so the same address registering twice is
            // listed twice and gets two ids.
            int slaveId = slaveIdGen.getAndIncrement();
            ecsSideMaster.slaveRegister(slaveId);
            Logger.log("ecs_slave_register ip = " + tcpIp + ", port = " + tcpPort);
            HandlerUtils.sendString(response, slaveId + "");
        } else if (target.endsWith("ecs_slave_push_copied")) {
            String param = request.getParameter("copied");
            // Undoes the URL encoding that the writer applies to the batch before sending it.
            List<BasicMeta> metaList = BasicMeta.StringToList(UrlEncoded.decodeString(param,0,param.length(),Charset.forName("UTF-8")));
            for (BasicMeta meta : metaList) {
                try {
                    ecsSideMaster.finishedFiles.put(meta);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.log("ecs_slave_push_copied items = " + metaList.size());
            HandlerUtils.sendString(response, "ok");
        } else if (target.endsWith("idc_master_fetch_copied")) {
            List<BasicMeta> toReturn = new LinkedList<>();
            // Returns at most 10,000 records per call: with 25,000 queued, three fetches return
            // 10,000, 10,000 and 5,000, and a fourth returns an empty list.
            int BATCH = 10000;
            while (BATCH > 0) {
                BasicMeta meta = ecsSideMaster.finishedFiles.poll();
                if (meta == null) {
                    break;
                }
                toReturn.add(meta);
                BATCH--;
            }
            Logger.log("idc_master_fetch_copied items = " + toReturn.size());
            HandlerUtils.sendString(response, BasicMeta.ListToString(toReturn));
        } else if (target.endsWith("idc_master_fetch_ecs_slaves")) {
            // The "ip:port" entries are joined by commas.
            String rtv = Tool.join(",", ecsSideMaster.ecsSlaveTcpInfos);
            Logger.log("idc_master_fetch_ecs_slaves return: " + rtv);
            HandlerUtils.sendString(response, rtv);
        } else if (target.endsWith("manual_shutdown")) {
            // This only sets the flag; the master's run loop then waits for the slaves before
            // stopping the server.
            ecsSideMaster.stop = true;
            Logger.log("Receive shutdown command, will shutdown Master");
            HandlerUtils.sendString(response, "ok");
        } else if (target.endsWith("master_status")) {
            // Answers with "startup,running" or "startup,stopped", the format that
            // MasterStatusTracer splits on the comma.
            HandlerUtils.sendString(response, ecsSideMaster.startUpTime + "," + (ecsSideMaster.stop ? "stopped" : "running"));
        } else if (target.endsWith("ecs_slave_shutdown")) {
            Logger.log("ecs_slave_shutdown: " + request.getRemoteHost() + ":" + request.getParameter("port"));
            // The port parameter is only logged; the slave id decides which entry is marked shut
            // down.
            int slaveId = Integer.parseInt(request.getParameter("slave_id"));
            ecsSideMaster.slaveShutdown(slaveId);
            HandlerUtils.sendString(response, "ok");
        } else if (target.endsWith("get_ip")) {
            HandlerUtils.sendString(response, request.getRemoteHost());
        } else if (target.endsWith("tcp_connection_register")) {
            int id = tcpConnectionId.getAndIncrement();
            // 0 marks an open connection until tcp_connection_finished sets it to 1.
            tcpConnectionState.put(id, 0);
            Logger.log("tcp_connection_register id = " + id);
            HandlerUtils.sendString(response, id + "");
        } else if (target.endsWith("tcp_connection_finished")) {
            int id = Integer.parseInt(request.getParameter("tcp_id"));
            tcpConnectionState.put(id, 1);
            Logger.log("tcp_connection_finished id = " + id);
            HandlerUtils.sendString(response, "ok");
        } else if (target.endsWith("tcp_connection_all_done")) {
            // An empty table, or one where every connection is finished, gives "Yes".
            boolean allDone = true;
            for (int id : tcpConnectionState.keySet()) {
                if (tcpConnectionState.get(id) == 0) {
                    allDone = false;
                }
            }
            if (allDone) {
                // Only finished connections go: one registered since the scan stays pending.
                tcpConnectionState.values().removeAll(Collections.singleton(1));
            }
            Logger.log("tcp_connection_all_done all done: " + allDone);
            HandlerUtils.sendString(response, allDone ? "Yes" : "No");
        }
    }
}
