/*
 * Drives a one-shot transfer of the whole source directory to a remote cluster, coordinated by a
 * master reached over HTTP. detectNextTransferDir starts a background thread that repeatedly pulls
 * copied-file metadata from the master and appends it to a local verify file. actionAfterEachRound
 * then blocks, polling the master every 10 seconds until it reports all connections done, and
 * signals the thread and waits for it to drain. setDst asks the master for its slave list and
 * stores it as the task's remote root, and actionAfterAllDone asks the master to shut down.
 * detectNextTransferDir has to run before actionAfterEachRound, because the thread field is only
 * set there.
 */
package com.aliyun.nas.distri.detector;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.distri.HttpClientUtils;
import com.aliyun.nas.distri.PortsCenter;
import com.aliyun.nas.distri.task.TransferTask;
import com.aliyun.nas.fileattr.BasicMeta;
import com.aliyun.nas.utils.IOCenter;
import com.aliyun.nas.utils.Pair;
import com.aliyun.nas.utils.Tool;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * 到ECS集群的发送器
 */
public class DetectorForRemote implements DirDetector {

    private static final String VERIFY_FILE = "meta_verify_file";
    String srcDir; // usually a dir
    String ecsMasterHttpIp;

    String ecsIpPorts = null;

    @Override
    public void initFrom(ConfigCenter config) {
        srcDir = config.getDir("SrcDir", "it's wroooooooooooooooooooooooooong!");
        ecsMasterHttpIp = config.get("DstSideMaster", "it's wroooooooooooooooooooooooooong!");
    }

    @Override
    public String detectNextTransferDir() {
            // Each call starts a fresh fetcher and overwrites the field, so the later join waits
            // only for the latest one.
            metaGetter = new CopiedBasicMetaGetter(VERIFY_FILE);
            metaGetter.start();
        return srcDir;
    }

    @Override
    public String getVerifyDir(String srcAbsDir) {
        try {
            // Opening in append mode and closing at once creates the verify file if absent without
            // clearing metadata already written; a failure is swallowed and the name is still
            // returned.
            IOCenter.Writer writer = IOCenter.getBufferedFileWriter(VERIFY_FILE, true);
            writer.close();
        } catch (Exception e) {
            // ignore
        }
        return VERIFY_FILE;
    }

    @Override
    public List<String> getDstDirs(String srcAbsPath) {
        return Arrays.asList("MOOOOOOOOOOOOOOOOCK");
    }

    @Override
    public boolean machineDataDone(String srcAbsPath) {
        return true;
    }

    @Override
    public void actionAfterEachRound(String srcAbsPath) {
        // 无限循环, 直到master返回所有连接已完成
        while (true) {
            Pair<Integer, String> res = HttpClientUtils.httpGet(ecsMasterHttpIp, PortsCenter.ECS_MASTER_HTTP_PORT, "tcp_connection_all_done", "", 3);

            // The reply body must be Yes, ignoring case and surrounding whitespace; any other
            // status or body means waiting 10 seconds and asking again, with no limit on attempts.
            if (res.left == HttpURLConnection.HTTP_OK && "Yes".equalsIgnoreCase(res.right.trim())) {
                // 上述表达式为真, 则整个传输已完毕
                metaGetter.tcpTransferFinished = true;
                try {
                    metaGetter.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            }

            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void actionAfterAllDone(String srcAbsPath) {
        // 通知master关闭
        HttpClientUtils.httpGet(ecsMasterHttpIp, PortsCenter.ECS_MASTER_HTTP_PORT, "manual_shutdown", "", 3);
    }

    @Override
    public boolean isOneTimeTransfer() {
        return true;
    }

    @Override
    public void setDst(TransferTask task) {
        Pair<Integer, String> res = HttpClientUtils.httpGet(ecsMasterHttpIp, PortsCenter.ECS_MASTER_HTTP_PORT, "idc_master_fetch_ecs_slaves", "", 3);

        // On a failed request ecsIpPorts keeps its previous value, which is null before any
        // success.
        if (res.left == HttpURLConnection.HTTP_OK) {
            ecsIpPorts = res.right.trim();
        }

        task.remoteRootDir = ecsIpPorts;
    }

    CopiedBasicMetaGetter metaGetter;

    class CopiedBasicMetaGetter extends Thread {
        String filename;

        /**
         * volatile so the fetcher thread sees the write made from actionAfterEachRound on another
         * thread.
         */
        volatile boolean tcpTransferFinished = false;
        public CopiedBasicMetaGetter(String basicMetaStoreFile) {
            this.filename = basicMetaStoreFile;
        }
        @Override
        public void run() {
            while (true) {
                Pair<Integer, String> res = HttpClientUtils.httpGet(ecsMasterHttpIp, PortsCenter.ECS_MASTER_HTTP_PORT, "idc_master_fetch_copied", "", 1);
                try {
                    // A non-empty reply is appended to the file and the next batch is fetched
                    // without sleeping. An empty reply ends the loop once the transfer is marked
                    // finished, and otherwise the thread sleeps 10 seconds, as it also does after
                    // a non-OK status.
                    if (res.left == HttpURLConnection.HTTP_OK) {
                        if (!Tool.isEmptyString(res.right.trim())) {
                            List<BasicMeta> metaList = BasicMeta.StringToList(res.right.trim());
                            IOCenter.Writer writer = IOCenter.getBufferedFileWriter(filename, true);
                            for (BasicMeta meta : metaList) writer.writeLine(meta.toString());
                            writer.flush();
                            writer.close();
                            // 有数据时立即拉取下一批
                            continue;
                        } else {
                            if (tcpTransferFinished) break;
                        }
                    }
                    Thread.sleep(10000);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
