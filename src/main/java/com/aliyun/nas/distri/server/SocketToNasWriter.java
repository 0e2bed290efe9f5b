/*
 * Thread that serves one accepted TCP connection. It registers the connection with the master and
 * reads files from the socket into the destination directory one after another, keeping a metadata
 * record for each file written. When the stream ends, it pushes those records to the master in
 * size-limited batches, then reports the connection finished and closes the socket. The master
 * uses the finished reports to tell whether any connection is still open.
 */
package com.aliyun.nas.distri.server;

import com.aliyun.nas.base.IOMetrics;
import com.aliyun.nas.distri.HttpClientUtils;
import com.aliyun.nas.distri.PortsCenter;
import com.aliyun.nas.fileattr.BasicMeta;
import com.aliyun.nas.utils.FileUtils;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Pair;
import com.aliyun.nas.utils.Tool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.util.UrlEncoded;

public class SocketToNasWriter extends Thread {

    /**
     * Shared counter that numbers writers from 0 for their log descriptors.
     */
    static AtomicInteger ID = new AtomicInteger(0);
    /**
     * One 1 MiB buffer, reused for every file read on this connection; each writer has its own.
     */
    private final byte[] buf = new byte[1024 * 1024];
    Socket socket;
    String nasDir;
    String ecsSideMasterIp;
    List<BasicMeta> metaList;
    IOMetrics ioMetrics;
    int instanceId;

    public SocketToNasWriter(Socket socket, String nasDir, String ecsMasterIp) {
        metaList = new ArrayList<>();
        ioMetrics = new IOMetrics("Socket2Nas");
        this.socket = socket;
        this.nasDir = nasDir;
        ecsSideMasterIp = ecsMasterIp;
        instanceId = ID.getAndIncrement();
    }

    public String getDescriptor() {
        return SocketToNasWriter.class.getSimpleName()+"-"+instanceId;
    }

    public void run() {
        Logger.log(getDescriptor()+" start");
        Pair<Integer, String> tcpId = HttpClientUtils.httpGet(ecsSideMasterIp, PortsCenter.ECS_MASTER_HTTP_PORT, "tcp_connection_register", "", 3);
        // A failed registration still reads and closes the connection; only its finish is not reported.
        String id = tcpId == null ? null : tcpId.right.trim();
        Logger.log("tcp_connection_register id = " + id);
        try {
            BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
            while (true) {
                String relativePath;
                try {
                    // A null return ends the stream; any other value is the path, relative to
                    // nasDir, of the file just written.
                    relativePath = FileUtils.readFromSocket(bis, nasDir, buf, ioMetrics);
                } catch (IOException | RuntimeException e) {
                    // A broken transfer ends the connection, and what was written before it is still pushed.
                    e.printStackTrace();
                    relativePath = null;
                }
                if (relativePath == null) {
                    Logger.log("id = " + id + " finished write");
                    List<BasicMeta> tmpList = new LinkedList<>();
                    int len = 0;
                    int j;
                    // Records are grouped until their text lengths, plus six separator characters
                    // each, pass 100,000 or the last record is reached. With 40,000-character
                    // records, the first batch closes after the third one (120,018). An empty list
                    // sends nothing.
                    for (j = 0; j < metaList.size(); j++) {
                        tmpList.add(metaList.get(j));
                        len += metaList.get(j).toString().length() + "######".length();
                        if (len > 100 * 1000 || j + 1 == metaList.size()) {
                            String str = BasicMeta.ListToString(tmpList);
                            if (!Tool.isEmptyString(str)) {
                                // The batch travels URL-encoded in one query parameter, which the
                                // master decodes in its ecs_slave_push_copied branch.
                                Pair<Integer, String> res = HttpClientUtils.httpGet(ecsSideMasterIp, PortsCenter.ECS_MASTER_HTTP_PORT, "ecs_slave_push_copied", "copied="+ UrlEncoded.encodeString(str,Charset.forName("UTF-8")), 3);
                                // A failed push is only logged, and its records are not sent
                                // again.
                                if (res != null && res.left == 200) {
                                    Logger.log("Push finished file meta to ecs master, str.length = " + str.length());
                                } else {
                                    Logger.log("[Exception] Failed to push finished file meta to ecs master");
                                }
                            }
                            // Resetting both the list and the count starts the next batch from
                            // zero.
                            tmpList.clear();
                            len = 0;
                        }
                    }
                    break;
                }
                // The record is built after the file has been fully written, so it reflects the
                // file on disk.
                metaList.add(BasicMeta.fromPath(nasDir, relativePath));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This runs after the push completes, so the records are already queued at the master
        // before the connection counts as finished.
        if (id != null)
            HttpClientUtils.httpGet(ecsSideMasterIp, PortsCenter.ECS_MASTER_HTTP_PORT, "tcp_connection_finished", "tcp_id=" + id, 3);
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Logs the transfer metrics gathered by readFromSocket for this connection.
        Logger.log(getDescriptor() + ": " + ioMetrics.toString());
    }
}
