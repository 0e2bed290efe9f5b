/*
 * Picks one batch directory at a time under the source root and maps it to a year and machine
 * subpath under each destination root. A candidate's name must match the batch pattern, and the
 * first destination must not yet hold the NAS completion marker for it. detectNextTransferDir
 * keeps returning the same batch until its source machine marker is missing or its NAS marker
 * appears, then rescans. Among candidates, the one synced longest ago wins, so batches take turns
 * round by round. actionAfterEachRound stamps the sync time and relinks the destination trees, and
 * actionAfterAllDone writes the NAS marker that removes the batch from later scans.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AnnuoDetector implements DirDetector {

    String watchRoot;
    int watchDepth;
    List<String> dstDirs; // prefer the first dir
    String machineCplFile = null;
    String nasCplFile = null;

    /**
     * Millisecond timestamps keyed by source batch path: lastSync is refreshed after each round
     * and drives selection, while firstSync is set once, on the first return, and becomes the copy
     * start time.
     */
    Map<String, Long> lastSync = new HashMap<String, Long>();
    Map<String, Long> firstSync = new HashMap<String, Long>();

    @Override
    public void initFrom(ConfigCenter config) {
        watchRoot = config.getDir("SrcDir", "it's wroooooooooooooooooooooooooong!");
        watchDepth = config.get("WatchDepth", 3);
        dstDirs = Arrays.asList(config.get("DstDirs", "it's wroooooooooooooooooooooooooong!").split(","));
        machineCplFile = config.get("MachineCompleteFile", "it's wroooooooooooooooooooooooooong!");
        nasCplFile = config.get("NasimportCompleteFile", "it's wroooooooooooooooooooooooooong!");
    }

    /**
     * Needs exactly six leading digits, then underscore-separated parts whose third field is four
     * digits; find with ^ anchors only at the start of the name.
     */
    Pattern batchPattern = Pattern.compile("^[0-9]{6}_[\\S]+_[0-9]{4}_[\\S]+");

    private boolean isBatchName(String name) {
        return batchPattern.matcher(name).find();
    }

    /**
     * Batch currently handed out by detectNextTransferDir; it is reset and refilled through
     * travelDepth once it no longer qualifies.
     */
    String selectedBatchAbsPath = null;

    private void travelDepth(File dir, int leftDepth) {
        // With WatchDepth 3 the root and up to three levels beneath it are examined; a batch
        // directory is never descended into.
        if (leftDepth < 0) return;

        if (isBatchName(dir.getName())) {
            // 批次还不能已经拷贝完, 如果拷过了的话, NAS完成标志文件就存在了
            String tmpDir = srcPath2DstPath(dir.getAbsolutePath(), dstDirs.get(0));
            if (!new File(tmpDir + "/" + nasCplFile).exists()) {
                // Never-synced batches read as time 0, so they beat any synced one; on equal times
                // the first found in listing order stays.
                if (selectedBatchAbsPath == null) {
                    selectedBatchAbsPath = dir.getAbsolutePath();
                } else if (getLastSyncTime(dir.getAbsolutePath()) < getLastSyncTime(selectedBatchAbsPath)) {
                    // 选择上一次同步时间更老的
                    selectedBatchAbsPath = dir.getAbsolutePath();
                }
            }
        } else {
            // listFiles() returns null for an unreadable directory, which is taken as empty.
            File[] subs = dir.listFiles();
            for (File sub : subs == null ? new File[0] : subs) {
                if (sub.isDirectory()) travelDepth(sub, leftDepth - 1);
            }
        }
    }


    @Override
    public String detectNextTransferDir() {
        // Reselect when nothing is chosen, when the source lacks the machine completion file, or
        // when the first destination already has the NAS completion file. travelDepth does not
        // check the machine file, so a chosen batch without it triggers another scan on the next
        // call.
        if (selectedBatchAbsPath == null ||
                !new File(Tool.toDir(selectedBatchAbsPath) + machineCplFile).exists() ||
                new File(Tool.toDir(srcPath2DstPath(selectedBatchAbsPath, dstDirs.get(0)))
                        + nasCplFile).exists()) {
            // 上一个selected已经失效, 因此需要重新选择
            selectedBatchAbsPath = null; // reset to null
            travelDepth(new File(watchRoot), watchDepth);
        }
        // 首次保存

        if (!firstSync.containsKey(selectedBatchAbsPath))
            firstSync.put(selectedBatchAbsPath, System.currentTimeMillis());

        return selectedBatchAbsPath; // null if nothing
    }

    @Override
    public String getVerifyDir(String srcAbsDir) {
        return srcPath2DstPath(srcAbsDir, dstDirs.get(0));
    }

    /**
     * Example: .../171114_A00188_0051_AH5HKCDMXX gives year 2017 from the first two digits and
     * machine A00188 from the second underscore field, joined under dstRoot as
     * bcl-2017/A00188-2017/171114_A00188_0051_AH5HKCDMXX.
     */
    private String srcPath2DstPath(String srcAbsPath, String dstRoot) {
        String batchName = new File(srcAbsPath).getName();
        String year = "20" + batchName.substring(0, 2);
        String machine = batchName.split("_")[1];
        String targetName = String.format("bcl-%s/%s-%s/%s", year, machine, year, batchName);
        return Tool.dirAppend(dstRoot, targetName);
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
        return new File(Tool.toDir(srcAbsPath) + machineCplFile).exists();
    }

    /**
     * Unknown paths read as 0, older than any recorded time.
     */
    private long getLastSyncTime(String absPath) {
        if (!lastSync.containsKey(absPath)) return 0;
        return lastSync.get(absPath);
    }

    @Override
    public void actionAfterEachRound(String srcAbsPath) {
        // 记录同步时间
        lastSync.put(srcAbsPath, System.currentTimeMillis());

        // 重新建立软链
        RebuildDirectory rebuildDirectory = new RebuildDirectory(getDstDirs(srcAbsPath));
        // Runs synchronously over every destination root, so the first root shows the merged tree
        // before the next round starts.
        rebuildDirectory.run();
    }

    @Override
    public void actionAfterAllDone(String srcAbsPath) {
        // 写入NAS完成标志文件, complete的标志
        try {
            String dstAbsPath = srcPath2DstPath(srcAbsPath, dstDirs.get(0));
            // The marker lands only in the first destination, the same place travelDepth and
            // detectNextTransferDir look for it.
            IOCenter.Writer writer = IOCenter.getBufferedFileWriter(Tool.toDir(dstAbsPath) + nasCplFile);

            String batchName = new File(srcAbsPath).getName();

            writer.writeLine(batchName);
            writer.writeLine("Copy_Start_time: " + Tool.time2Date(firstSync.get(srcAbsPath)));
            writer.writeLine("Copy_End_time: " + Tool.time2Date(lastSync.get(srcAbsPath)));

            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException while writing the marker ends the whole process.
            System.exit(-1);
        }
    }

    @Override
    public boolean isOneTimeTransfer() {
        // Returns false: batches keep being detected after one completes, unlike the plain and
        // remote detectors.
        return false;
    }

    @Override
    public void setDst(TransferTask task) {

    }

    public static void main(String[] args) {
        AnnuoDetector detector = new AnnuoDetector();
        // Prints true for the name with a six-digit prefix and false for the second, whose prefix
        // has only five digits.
        System.out.println(detector.isBatchName("171114_A00188_0051_AH5HKCDMXX"));
        System.out.println(detector.isBatchName("17114_A00188_0051_AH5HKCDMXX"));
    }
}
