/*
 * Checks library pieces directly, without a pipeline run: both checkpoint processors, the
 * time-based I/O throttle, the size-based task splitter and the dispatcher. The empty nested
 * classes only name checkpoints, and their checkpoint files in the working folder are deleted
 * after each test so progress does not leak between tests.
 */
package com.aliyun.nas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aliyun.nas.base.checkpoint.DFSTravelCheckpointProcessor;
import com.aliyun.nas.base.checkpoint.ListCheckpointProcessor;
import com.aliyun.nas.distri.task.DirectoryAnalyzer;
import com.aliyun.nas.distri.task.TaskDispatcher;
import com.aliyun.nas.distri.task.TransferTask;
import com.aliyun.nas.utils.IOController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LibraryPartsTest extends PipelineTestBase {
    static class DfsRun {
    }

    static class ListRun {
    }

    @After
    public void removeCheckpoints() {
        new File("DfsRun.checkpoint").delete();
        new File("ListRun.checkpoint").delete();
    }

    @Test
    public void checkpointProcessorsSkipWhatASavedCheckpointCovers() {
        // a/b and a/c are started but only a/b is finished; a new processor for the same class
        // resumes from that saved state.
        DFSTravelCheckpointProcessor dfs = new DFSTravelCheckpointProcessor(DfsRun.class);
        dfs.startProcess("a/b");
        dfs.startProcess("a/c");
        dfs.doneProcess("a/b");
        DFSTravelCheckpointProcessor resumed = new DFSTravelCheckpointProcessor(DfsRun.class);
        // a/a is skipped but a, the unfinished a/c and a/b are not, and the final a/a check shows
        // skipping stops once any path is let through.
        assertTrue(resumed.shouldSkip("a/a"));
        assertFalse(resumed.shouldSkip("a"));
        assertFalse(resumed.shouldSkip("a/c"));
        assertFalse(resumed.shouldSkip("a/b"));
        assertFalse(resumed.shouldSkip("a/a"));

        ListCheckpointProcessor list = new ListCheckpointProcessor(ListRun.class);
        // A fresh processor skips nothing. After x3 is done, the resumed one skips names up to x3
        // and then passes even x1.
        assertFalse(list.shouldSkip("x1"));
        list.doneProcess("x3");
        ListCheckpointProcessor resumedList = new ListCheckpointProcessor(ListRun.class);
        assertTrue(resumedList.shouldSkip("x1"));
        assertTrue(resumedList.shouldSkip("x2"));
        assertFalse(resumedList.shouldSkip("x3"));
        assertFalse(resumedList.shouldSkip("x1"));
    }

    @Test
    public void ioControllerTakesTheStrategyOfTheCurrentTime() {
        // the first rule covers one minute twelve hours away, the second the whole day at 10%
        String farAway = new SimpleDateFormat("HH").format(new Date(System.currentTimeMillis() + 12 * 3600 * 1000L));
        // farAway is the hour twelve hours from now, so the first rule's one-minute window cannot
        // match and the all-day 10% rule applies.
        IOController controller = new IOController(10, farAway + ":00," + farAway + ":01,100#00:00,24:00,10");
        long start = System.nanoTime();
        // Of the 2 MiB requested, the first MiB is granted at once and the second waits about a
        // second, hence the 0.8 to 3 second window.
        controller.applyQuotaSize(2L << 20);
        double seconds = (System.nanoTime() - start) / 1e9;
        // 1 MiB a second, with one second's quota available at once
        assertTrue("took " + seconds, seconds > 0.8 && seconds < 3);
    }

    @Test
    public void directoryAnalyzerSplitsTasksNearMBsPerTask() throws Exception {
        StringBuilder sizes = new StringBuilder();
        for (String dir : new String[]{"d1", "d2"}) {
            // Each folder holds six 1 MiB files, written as path###size lines.
            for (int i = 1; i <= 6; i++) sizes.append(dir).append("/f").append(i).append("###1048576\n");
        }
        // an empty file after the last full task
        write("sizes.txt", sizes.append("d2/zero###0\n").toString());
        // At 3 per task, each run of three 1 MiB files fills one task, which makes four tasks; the
        // zero-byte file then gets a fifth task.
        DirectoryAnalyzer analyzer = new DirectoryAnalyzer("/src/", 3);
        analyzer.loadFromFile(at("sizes.txt"));
        analyzer.run();
        List<List<String>> tasks = new ArrayList<>();
        for (TransferTask task : analyzer.allTasks) tasks.add(task.relativePaths);
        assertEquals(Arrays.asList(Arrays.asList("d1/f1", "d1/f2", "d1/f3"), Arrays.asList("d1/f4", "d1/f5", "d1/f6"),
                Arrays.asList("d2/f1", "d2/f2", "d2/f3"), Arrays.asList("d2/f4", "d2/f5", "d2/f6"), Arrays.asList("d2/zero")), tasks);
    }

    @Test
    public void taskDispatcherHandsEachSlaveTheFreeTaskNearestItsCentre() {
        List<TransferTask> tasks = new ArrayList<>();
        for (int i = 0; i < 4; i++) tasks.add(new TransferTask());
        TaskDispatcher dispatcher = new TaskDispatcher(tasks, "/src/", Arrays.asList("/dst0/", "/dst1/"));
        // Slave 1 first gets task 3 with /dst1/. Then slave 0 gets 0, slave 1 gets 2 and slave 0
        // gets 1, and a fifth request returns null.
        TransferTask first = dispatcher.getTask(1);
        assertEquals(3, first.taskId);
        assertEquals("/dst1/", first.remoteRootDir);
        assertEquals(0, dispatcher.getTask(0).taskId);
        assertEquals(2, dispatcher.getTask(1).taskId);
        assertEquals(1, dispatcher.getTask(0).taskId);
        assertNull(dispatcher.getTask(0));
        // allFinished holds once all four ids are finished.
        for (int i = 0; i < 4; i++) dispatcher.finishTask(i);
        assertTrue(dispatcher.allFinished());
    }
}
