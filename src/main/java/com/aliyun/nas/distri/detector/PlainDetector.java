/*
 * Treats the whole source root as one transfer whose destination is each configured root itself,
 * with no per-batch subpath. It is finished once NAS_COMPLETE.txt exists in the first destination:
 * detectNextTransferDir then returns null, and actionAfterAllDone is what writes that file.
 */
package com.aliyun.nas.distri.detector;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.distri.task.TransferTask;
import com.aliyun.nas.utils.IOCenter;
import com.aliyun.nas.utils.Tool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlainDetector implements DirDetector {

    String watchRoot;
    List<String> dstDirs;
    String nasCplFile = "NAS_COMPLETE.txt";

    @Override
    public void initFrom(ConfigCenter config) {
        watchRoot = config.getDir("SrcDir", "it's wroooooooooooooooooooooooooong!");
        dstDirs = Arrays.asList(config.get("DstDirs", "it's wroooooooooooooooooooooooooong!").split(","));
    }

    @Override
    public String detectNextTransferDir() {
        // Checked on every detection, so a rerun after completion transfers nothing until the
        // marker is removed.
        if (new File(Tool.toDir(dstDirs.get(0)) + nasCplFile).exists()) {
            return null;
        }
        return watchRoot;
    }

    @Override
    public String getVerifyDir(String srcAbsDir) {
        return srcPath2DstPath(srcAbsDir, dstDirs.get(0));
    }

    /**
     * Ignores the source path, so every source maps straight to the destination root.
     */
    private String srcPath2DstPath(String srcAbsPath, String dstRoot) {
        return dstRoot;
    }

    @Override
    public List<String> getDstDirs(String srcAbsPath) {
        List<String> tmpList = new ArrayList<String>();
        for (String dstRoot : dstDirs) {
            tmpList.add(Tool.toDir(srcPath2DstPath(srcAbsPath, dstRoot)));
        }
        return tmpList;
    }

    @Override
    public boolean machineDataDone(String srcAbsPath) {
        return true; // 无视上机阶段, 一切当做种子机器都准备好了
    }

    @Override
    public void actionAfterEachRound(String srcAbsPath) {
        // nothing
    }

    @Override
    public void actionAfterAllDone(String srcAbsPath) {
        // 写入NAS_COMPLETE.txt, complete的标志
        try {
            String dstAbsPath = srcPath2DstPath(srcAbsPath, dstDirs.get(0));
            // Only the first destination gets the marker, and detection tests only that it exists,
            // not what it holds; an IOException ends the process.
            IOCenter.Writer writer = IOCenter.getBufferedFileWriter(Tool.toDir(dstAbsPath) + nasCplFile);
            writer.writeLine("hello world");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    @Override
    public boolean isOneTimeTransfer() {
        return true;
    }

    @Override
    public void setDst(TransferTask task) {

    }
}
