/*
 * Checks the file-watch command in a child process and the reader that turns its recorded events
 * into paths for a pipeline. The first test waits for the watcher's log before changing files,
 * then stops it with a signal file. The second test feeds a hand-written event file and checks
 * which paths come out.
 */
package com.aliyun.nas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;

public class JNotifyJobsTest extends PipelineTestBase {

    /**
     * Rereads every .log file on each call, so polling sees lines written after the process
     * started.
     */
    private boolean logSays(File dir, String text) throws Exception {
        for (File log : dir.listFiles((d, name) -> name.endsWith(".log"))) {
            if (new String(Files.readAllBytes(log.toPath()), "utf-8").contains(text)) return true;
        }
        return false;
    }

    @Test
    public void jnotifyCommandRecordsEventsUntilSignalled() throws Exception {
        // the jnotify jar carries its native library for Linux x86-64 only
        Assume.assumeTrue(Arrays.asList("amd64", "x86_64").contains(System.getProperty("os.arch")));
        File dir = tmp.newFolder("wd");
        File watched = tmp.newFolder("watched");
        Process process = startTool(dir, "-jnotify", watched.getPath());
        // Polls up to 100 times at 100 ms, about ten seconds, for the start line, then allows one
        // more second before changing anything.
        for (int i = 0; i < 100 && !logSays(dir, "Start listening"); i++) Thread.sleep(100);
        Thread.sleep(1000);

        File file = new File(watched, "a.txt");
        Files.write(file.toPath(), "one".getBytes("utf-8"));
        // The 300 ms gaps space out the create, modify, rename and delete.
        Thread.sleep(300);
        Files.write(file.toPath(), "two".getBytes("utf-8"));
        Thread.sleep(300);
        File renamed = new File(watched, "b.txt");
        assertTrue(file.renameTo(renamed));
        Thread.sleep(300);
        assertTrue(renamed.delete());
        // Writing quit to jnotify.signal in the working folder ends the watcher, and the check
        // below waits for that exit.
        Files.write(new File(dir, "jnotify.signal").toPath(), "quit\n".getBytes("utf-8"));

        assertTrue(exits(process, 60));
        String output = new String(Files.readAllBytes(new File(dir, "jnotify.output").toPath()), "utf-8");
        for (String event : new String[]{"###create###", "###modified###", "###rename###", "###delete###"}) {
            assertTrue(event + " in " + output, output.contains(event));
        }
        // A rename line carries the old and new names joined by ###.
        assertTrue(output.contains("a.txt###b.txt"));
    }

    @Test
    public void outputReaderQueuesChangedPathsThatStillExistAsFiles() throws Exception {
        File dir = tmp.newFolder("wd");
        File root = new File(dir, "F:/SCPublish");
        new File(root, "sub").mkdirs();
        for (String name : new String[]{"a.txt", "sub/b.txt", "new.txt"}) new File(root, name).createNewFile();
        Files.write(new File(dir, "jnotify.output").toPath(), String.join("\n",
                "1###create###1###F:/SCPublish/###a.txt",
                "2###modified###1###F:\\SCPublish\\###sub\\b.txt",
                "3###delete###1###F:/SCPublish/###c.txt",
                "4###create###1###F:/SCPublish/###sub",
                "5###rename###1###F:/SCPublish/###old.txt###new.txt", "", "7###create###1",
                "6###modified###1###F:/SCPublish/###a.txt").getBytes("utf-8"));
        Files.write(new File(dir, "reader.conf").toPath(), String.join("\n", "noVerify=1", "step1=reader",
                "reader.class=com.aliyun.nas.producer.JNotifyOutputReader", "reader.JNotifyOutputReader.jnotifyFile=jnotify.output",
                "step2=out", "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=out.txt")
                .getBytes("utf-8"));
        assertTrue(exits(startTool(dir, "-config", "reader.conf"), 30));
        // Lines come out in sorted order rather than event order, since sub/b.txt was listed
        // before new.txt.
        assertEquals(Arrays.asList("a.txt", "new.txt", "sub/b.txt"), Files.readAllLines(new File(dir, "out.txt").toPath()));
    }
}
