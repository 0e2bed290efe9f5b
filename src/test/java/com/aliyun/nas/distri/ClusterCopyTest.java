/*
 * Runs the tool as a source-side master and slaves in separate JVMs and checks what they copy.
 * workDir prepares each run's folder with both templates from conf, a master.conf on a free port
 * with @ replaced by the test folder, and a slave.conf aimed at that master. The chosen port stays
 * in a field that get uses for HTTP calls to the master. Plain mode runs until the master stops by
 * itself, and batch mode watches a run folder until a manual_shutdown request. The last two tests
 * call RebuildDirectory and TaskManager directly in this JVM.
 */
package com.aliyun.nas.distri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aliyun.nas.ConfigRunner;
import com.aliyun.nas.PipelineTestBase;
import com.aliyun.nas.distri.detector.RebuildDirectory;
import com.aliyun.nas.distri.task.TaskManager;
import com.aliyun.nas.distri.task.TransferTask;
import com.aliyun.nas.utils.Pair;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class ClusterCopyTest extends PipelineTestBase {
    private static final FileTime OLD = FileTime.fromMillis(1500000000000L);
    /**
     * Set by each workDir call; get, and the socket held in the start-failure test, use the latest
     * value.
     */
    private int port;

    private File workDir(String masterConf) throws Exception {
        File dir = tmp.newFolder("wd" + System.nanoTime());
        for (String tpl : new String[]{"config.scan.tpl", "config.copy.tpl"}) {
            Files.copy(Paths.get("conf", tpl), new File(dir, tpl).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        port = freePort();
        // Written after the port is chosen. The @ in masterConf becomes the test folder path plus
        // a slash, as in runConfig.
        Files.write(new File(dir, "master.conf").toPath(), ("SrcSideMaster=127.0.0.1:" + port + "\n" + masterConf
                .replace("@", tmp.getRoot() + "/")).getBytes("utf-8"));
        Files.write(new File(dir, "slave.conf").toPath(), ("SrcSideMaster=127.0.0.1:" + port + "\nOSFrom=unix\nOSTo=unix\n")
                .getBytes("utf-8"));
        return dir;
    }

    private Pair<Integer, String> get(String action) {
        return HttpClientUtils.httpGet("http://127.0.0.1:" + port + "/" + action);
    }

    /** Runs a plain-mode master and its slaves until all exit; returns whether "stopped" was seen. */
    private boolean runPlain(int slaves) throws Exception {
        File dir = workDir("Detector=Plain\nSrcDir=@src/\nDstDirs=@dst/\n");
        Process master = startTool(dir, "-src_master", "master.conf");
        Process[] slaveProcesses = new Process[slaves];
        // Slaves start right after the master with no wait; the loop below waits only for the
        // master to end.
        for (int i = 0; i < slaves; i++) slaveProcesses[i] = startTool(dir, "-src_slave", "slave.conf");
        boolean stoppedSeen = false;
        long deadline = System.currentTimeMillis() + 90000;
        // Polls every 500 ms for up to 90 s. Any 200 reply ending in ,stopped while the master
        // lives sets the result, and other replies are ignored.
        while (master.isAlive() && System.currentTimeMillis() < deadline) {
            Pair<Integer, String> status = get("master_status");
            stoppedSeen |= status.left == 200 && status.right.endsWith(",stopped");
            Thread.sleep(500);
        }
        // After the loop, each slave gets 30 s and then the master 10 s to exit; exits kills any
        // that overrun, and the assertion fails.
        for (Process slave : slaveProcesses) assertTrue("slave exits", exits(slave, 30));
        assertTrue("master exits", exits(master, 10));
        return stoppedSeen;
    }

    @Test
    public void masterAndSlaveThatCannotStartExitWithAnError() throws Exception {
        File dir = workDir("Detector=Plain\nSrcDir=@src/\nDstDirs=@dst/\n");
        write("src/f", "f");
        // Holding the chosen port keeps the master from serving on it, and the master must then
        // exit with 255. Without config.copy.tpl in its folder, the slave must do the same.
        try (ServerSocket taken = new ServerSocket(port)) {
            Process master = startTool(dir, "-src_master", "master.conf");
            assertTrue("master exits", exits(master, 30));
            assertEquals(255, master.exitValue());
        }
        assertTrue(new File(dir, "config.copy.tpl").delete());
        Process slave = startTool(dir, "-src_slave", "slave.conf");
        assertTrue("slave exits", exits(slave, 30));
        assertEquals(255, slave.exitValue());
    }

    @Test
    public void plainModeCopiesTreeMarksCompleteAndStops() throws Exception {
        // Files f0, f2 and f4 land in d0 and f1 and f3 in d1, all with time OLD, plus a relative
        // link to d0/f0.
        for (int i = 0; i < 5; i++) Files.setLastModifiedTime(write("src/d" + (i % 2) + "/f" + i, "data " + i), OLD);
        Files.createSymbolicLink(Paths.get(at("src/link")), Paths.get("d0/f0"));

        // True means the two-slave run reported stopped before the master exited.
        assertTrue(runPlain(2));
        for (int i = 0; i < 5; i++) {
            assertEquals("data " + i, read("dst/d" + (i % 2) + "/f" + i));
            assertEquals(OLD, Files.getLastModifiedTime(Paths.get(at("dst/d" + (i % 2) + "/f" + i))));
        }
        assertEquals(Paths.get("d0/f0"), Files.readSymbolicLink(Paths.get(at("dst/link"))));
        assertTrue(new File(at("dst/NAS_COMPLETE.txt")).exists());
    }

    @Test
    public void plainModeCopiesOnlyTheChangedFile() throws Exception {
        for (String name : new String[]{"a", "b", "c"}) {
            Files.setLastModifiedTime(write("src/" + name, "src" + name), OLD);
            // same size and time, other bytes: a copy would show
            Files.setLastModifiedTime(write("dst/" + name, "dst" + name), OLD);
        }
        // Rewriting b changes its size and time, so b alone should be copied, while a and c keep
        // their dst bytes.
        write("src/b", "changed b");

        // The stopped flag is not checked; only file contents matter here.
        runPlain(1);
        assertEquals("dsta", read("dst/a"));
        assertEquals("changed b", read("dst/b"));
        assertEquals("dstc", read("dst/c"));
    }

    @Test
    public void batchModeCopiesABatchOnceAndWatchesUntilManualShutdown() throws Exception {
        // Two destination roots. A run folder counts as done once RTAComplete.txt appears in it,
        // and NAS_COMPLETE.txt is then expected in its copy.
        File dir = workDir("Detector=AnnuoDetector\nSrcDir=@src/\nDstDirs=@dst1/,@dst2/\nWatchDepth=3\n"
                + "MachineCompleteFile=RTAComplete.txt\nNasimportCompleteFile=NAS_COMPLETE.txt\n");
        // a file a task, more than one slave copies between its 2 s polls, so both slaves (and roots) get tasks
        Path scan = new File(dir, "config.scan.tpl").toPath();
        // Changes only the template copied into this work folder; conf keeps batchFNs=1000.
        Files.write(scan, new String(Files.readAllBytes(scan), "utf-8").replace("batchFNs=1000", "batchFNs=1").getBytes("utf-8"));
        new File(at("src/run")).mkdirs();
        Process master = startTool(dir, "-src_master", "master.conf");
        Pair<Integer, String> status;
        // Waits until the master's HTTP server answers 200, with no time limit of its own.
        do {
            Thread.sleep(300);
            status = get("master_status");
        } while (status.left != 200);
        assertTrue(status.right.endsWith(",running"));
        // Asking for a task for a slave id that never registered gives 404, checked before any
        // slave starts.
        assertEquals(404, (int) get("idc_slave_fetch_task?slave_id=0").left);

        Process[] slaves = {startTool(dir, "-src_slave", "slave.conf"), startTool(dir, "-src_slave", "slave.conf")};
        // This run's copy is expected under bcl-2017/A00188-2017/ in each root, as the paths
        // checked below show.
        String batch = "src/run/171114_A00188_0051_AH5HKCDMXX/";
        for (int i = 0; i < 20; i++) write(batch + "Data/L" + (i % 2) + "/c" + i + ".bcl", "c" + i);
        write(batch + "RunInfo.xml", "info");
        // The 8 s wait lets several master polls see the files before the completion file is
        // written.
        Thread.sleep(8000);
        write(batch + "RTAComplete.txt", "done");
        File complete = new File(at("dst1/bcl-2017/A00188-2017/171114_A00188_0051_AH5HKCDMXX/NAS_COMPLETE.txt"));
        // Waits for the first root's marker for at most 120 polls of 500 ms, which is 60 s.
        for (int i = 0; i < 120 && !complete.exists(); i++) Thread.sleep(500);

        String copied = "dst1/bcl-2017/A00188-2017/171114_A00188_0051_AH5HKCDMXX/";
        assertTrue("both roots got tasks", new File(at(copied.replace("dst1/", "dst2/"))).exists());
        for (int i = 0; i < 20; i++) assertEquals("c" + i, read(copied + "Data/L" + (i % 2) + "/c" + i + ".bcl"));
        assertEquals("info", read(copied + "RunInfo.xml"));
        // The marker holds the run name, then a Copy_Start_time line and a Copy_End_time line.
        String[] marker = read(copied + "NAS_COMPLETE.txt").split("\n");
        assertEquals("171114_A00188_0051_AH5HKCDMXX", marker[0]);
        assertTrue(marker[1].startsWith("Copy_Start_time: ") && marker[2].startsWith("Copy_End_time: "));

        // not copied again, and the master keeps watching
        new File(at(copied + "RunInfo.xml")).delete();
        // Another 8 s of watching must not copy RunInfo.xml again, because this batch is already
        // marked done.
        Thread.sleep(8000);
        assertFalse(new File(at(copied + "RunInfo.xml")).exists());
        assertTrue(master.isAlive());

        // Registering now gets id 2, after the two running slaves. That id then exercises the
        // task-finished and shutdown endpoints, each of which answers ok.
        String extraSlave = get("idc_slave_register").right.trim();
        assertEquals("2", extraSlave);
        assertEquals("ok", get("idc_slave_task_finished?task_id=0").right);
        assertEquals("ok", get("idc_slave_shutdown?slave_id=" + extraSlave).right);
        // After manual_shutdown, both slaves and then the master must exit within 30 s each.
        assertEquals("ok", get("manual_shutdown").right);
        for (Process slave : slaves) assertTrue("slave exits", exits(slave, 30));
        assertTrue("master exits", exits(master, 30));
    }

    @Test
    public void rebuildDirectoryLinksWhatTheFirstRootLacksEvenWithNoCopyYet() throws Exception {
        write("dst2/b/f", "f");
        write("dst2/b/d/g", "g");
        // Only dst2 holds content. Afterwards dst1/b/d is a symlink and files read through dst1
        // give dst2's bytes, while dst3/b, which was absent, is not created.
        new RebuildDirectory(Arrays.asList(at("dst1/b/"), at("dst2/b/"), at("dst3/b/"))).run();
        assertEquals("f", read("dst1/b/f"));
        assertEquals("g", read("dst1/b/d/g"));
        assertTrue(Files.isSymbolicLink(Paths.get(at("dst1/b/d"))));
        assertFalse(new File(at("dst3/b")).exists());
    }

    @Test
    public void taskManagerBatchesByCountAndSizeAndDispatchesBySlaveId() throws Exception {
        // Built directly so getLastWorker can hand back the TaskManager instance. Names carry
        // ###size in bytes, with big at 2097152, and batches are limited to 2 names and 1 MB.
        ConfigRunner runner = new ConfigRunner(String.join("\n", "noVerify=1", "step1=reader",
                "reader.class=com.aliyun.nas.producer.CommaStringReader",
                "reader.CommaStringReader.filenames=a###1,b###1,c###1,big###2097152,d###1",
                "step2=tasks", "tasks.class=com.aliyun.nas.distri.task.TaskManager", "tasks.TaskManager.srcDir=/src/",
                "tasks.TaskManager.dstDirs=/dst0/,/dst1/", "tasks.TaskManager.batchFNs=2",
                "tasks.TaskManager.batchMBs=1"), new HashMap<String, String>());
        runner.run();
        TaskManager manager = (TaskManager) runner.getLastWorker();
        // The first batch holds a and b and targets /dst1/. The second holds c and big and targets
        // /dst0/. d comes alone because input ends after it.
        TransferTask first = manager.dispatchTask(3);
        assertEquals(Arrays.asList("a", "b"), first.relativePaths);
        assertEquals("/dst1/", first.remoteRootDir);
        assertEquals("/src/", first.localRootDir);
        TransferTask second = manager.dispatchTask(2);
        assertEquals(Arrays.asList("c", "big"), second.relativePaths);
        assertEquals("/dst0/", second.remoteRootDir);
        assertEquals(Arrays.asList("d"), manager.dispatchTask(0).relativePaths);
        // With all three batches handed out, a further request returns null.
        assertNull(manager.dispatchTask(0));
        assertFalse(manager.allFinished());
        // Finishing ids 0, 1 and 2 marks all three tasks done, and only then is allFinished true.
        for (int id = 0; id < 3; id++) manager.finishTask(id);
        assertTrue(manager.allFinished());
    }
}
