/*
 * Slave process for the destination side. It reads its master address, destination directory and
 * network type from a config file. It opens a TCP listening socket on the first free port from the
 * base slave port upward and registers that ip:port with the master. It then accepts connections
 * in a loop, handing each one to its own SocketToNasWriter thread, while a MasterStatusTracer sets
 * stop when the master stops or restarts. On stop it waits for the writers, closes the socket and
 * reports its shutdown, which the master waits for.
 */
package com.aliyun.nas.distri.server.dst;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.distri.HttpClientUtils;
import com.aliyun.nas.distri.NetUtils;
import com.aliyun.nas.distri.PortsCenter;
import com.aliyun.nas.distri.server.AbstractServer;
import com.aliyun.nas.distri.server.MasterStatusTracer;
import com.aliyun.nas.distri.server.SocketToNasWriter;
import com.aliyun.nas.fileattr.MetaManager;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Pair;
import com.aliyun.nas.utils.PathCreator;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DstSideSlave extends AbstractServer {
    ServerSocket serverSocket;
    String selfIp;
    int socketPort;
    String ecsSideMasterIp;
    String nasDir;

    public DstSideSlave(String configFile) {
        super();
        serverSocket = null;

        ConfigCenter config = new ConfigCenter();
        config.load(configFile);

        ecsSideMasterIp = config.get("DstSideMaster", "it's wroooooooooooooooooooooooooong!");
        nasDir = config.getDir("DstDir", "it's wroooooooooooooooooooooooooong!");
        PathCreator.ensurePathExists(nasDir);

        // "vpc" in any case selects the inner address toward the master; any other value, or none,
        // selects the public address.
        if ("vpc".equalsIgnoreCase(config.get("NetworkType"))) {
            selfIp = NetUtils.getInnerV4IP(ecsSideMasterIp);
            Logger.log("Use VPC IP: " + selfIp);
        } else {
            selfIp = NetUtils.getV4IP();
            Logger.log("Use Public IP: " + selfIp);
        }

        MetaManager.setFrom(config.get("OSFrom", "it's wroooooooooooooooooooooooooong!"));
        MetaManager.setTo(config.get("OSTo", "it's wroooooooooooooooooooooooooong!"));
    }

    @Override
    public void run() {
        socketPort = PortsCenter.ECS_SLAVE_TCP_PORT;
        // Probes ports upward from the base: with the base and base+1 busy, it binds base+2. If
        // binding fails, the same port is tried again.
        while (serverSocket == null) {
            if (NetUtils.isPortUsing(socketPort)) {
                socketPort++;
                continue;
            }

            try {
                serverSocket = new ServerSocket(socketPort);
                Logger.log(DstSideSlave.class.getSimpleName() + " started in socket port: " + socketPort);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        MasterStatusTracer tracer = null;
        Pair<Integer, String> res = HttpClientUtils.httpGet(ecsSideMasterIp, PortsCenter.ECS_MASTER_HTTP_PORT, "ecs_slave_register", "tcp_ip=" + selfIp + "&tcp_port=" + socketPort, 10000);
        // The master's reply is this slave's id, which is sent back when the slave shuts down.
        int slaveId = Integer.parseInt(res.right.trim());

        // The tracer starts only after registration, so the master it watches already knows this
        // slave.
        tracer = new MasterStatusTracer(this, ecsSideMasterIp, PortsCenter.ECS_MASTER_HTTP_PORT);
        tracer.start();

        try {
            // A 10-second accept timeout lets the loop check stop at least that often, even when
            // no client connects.
            serverSocket.setSoTimeout(10 * 1000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        List<SocketToNasWriter> socketToNasWriterList = new LinkedList<>();
        while (true) {
            if (stop) {
                break;
            }

            List<SocketToNasWriter> toRemove = new ArrayList<>();
            // Drops writers that have terminated, so the list keeps only those that may still be
            // running.
            for (int i = 0; i < socketToNasWriterList.size(); i ++) {
                if (socketToNasWriterList.get(i).getState() == Thread.State.TERMINATED) {
                    toRemove.add(socketToNasWriterList.get(i));
                    Logger.log(socketToNasWriterList.get(i).getDescriptor()+" will be removed from List");
                }
            }
            socketToNasWriterList.removeAll(toRemove);

            try {
                Socket socket = serverSocket.accept();
                if (socket != null) {
                    System.out.println("Some tcp client connected!");
                    SocketToNasWriter writer = new SocketToNasWriter(socket, nasDir, ecsSideMasterIp);
                    writer.start();
                    socketToNasWriterList.add(writer);
                }
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Logger.log("Join all SocketToNasWriter");
        // Joining waits for in-flight transfers, including their metadata pushes and finished
        // reports.
        for (SocketToNasWriter writer : socketToNasWriterList) {
            try {
                writer.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reported last, so the master keeps its HTTP server up until this slave's writers are
        // done.
        HttpClientUtils.httpGet(ecsSideMasterIp, PortsCenter.ECS_MASTER_HTTP_PORT, "ecs_slave_shutdown", "slave_id=" + slaveId, 10000);
    }
}
