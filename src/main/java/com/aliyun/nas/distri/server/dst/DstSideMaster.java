/*
 * Master process for the destination side. It starts an embedded Jetty HTTP server, whose handler
 * serves the slaves and the fetching side, and then idles until its stop flag is set. It then
 * waits until every registered slave has reported shutdown before stopping the HTTP server, so
 * slaves can still reach it while they drain their connections.
 */
package com.aliyun.nas.distri.server.dst;

import com.aliyun.nas.distri.NetUtils;
import com.aliyun.nas.distri.PortsCenter;
import com.aliyun.nas.distri.server.MasterServer;
import com.aliyun.nas.fileattr.BasicMeta;
import com.aliyun.nas.utils.Logger;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;

public class DstSideMaster extends MasterServer {
    /**
     * Metadata of copied files pushed by slaves, removed by idc_master_fetch_copied requests.
     */
    public BlockingQueue<BasicMeta> finishedFiles = new LinkedBlockingQueue<>();
    /**
     * Socket addresses of slaves as "ip:port" strings: appended on registration and read as a
     * whole when listed.
     */
    public List<String> ecsSlaveTcpInfos;
    Server httpServer;

    public DstSideMaster(String configFile) {
        super();
        ecsSlaveTcpInfos = new CopyOnWriteArrayList<>();
        httpServer = null;
    }

    @Override
    public void run() {
        // The process exits when the port is already taken or the server fails to start.
        if (!NetUtils.isPortUsing(PortsCenter.ECS_MASTER_HTTP_PORT)) {
            httpServer = new Server(PortsCenter.ECS_MASTER_HTTP_PORT);
            httpServer.setHandler(new DstSideMasterHandler(this));
            for (Connector c : httpServer.getConnectors()) {
                // Both header limits are raised to 10 MiB because pushes carry whole URL-encoded
                // metadata batches in the query string, which counts toward the request header
                // size.
                c.getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration().setRequestHeaderSize( 10*1024*1024 );
                c.getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration().setResponseHeaderSize( 10*1024*1024 );
            }
            try {
                httpServer.start();
            } catch (Exception e) {
                e.printStackTrace();

                System.exit(-1);
            }
        } else {
            Logger.log("port is in use: 21000");
            System.exit(-1);
        }

        while (true) {
            // The handler's manual_shutdown sets this flag; the check runs every two seconds.
            if (stop) {
                break;
            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Logger.log("Wait all slaves shutdown......");

        // If no slave ever registered, this loop ends at once.
        while (!slaveAllShutdown()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            httpServer.stop();
            // join blocks until the server's threads have finished after stop.
            httpServer.join();
            Logger.log("Shutdown master server successfully");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
