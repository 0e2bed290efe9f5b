/*
 * Logs file system changes under the configured root folders to an append-only file until a signal
 * file asks it to stop. initFromConfig reads the comma-separated roots, the output file and the
 * signal file, and opens the output for appending. work() then sets one recursive JNotify watch
 * per root for create, delete, modify and rename events, and each event becomes one line of fields
 * joined by "###". Every 30 seconds the main thread reads the first line of the signal file; on
 * "quit" or "exit" it removes the watches, then flushes and closes the output.
 */
package com.aliyun.nas.utils;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.Worker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;

public class JNotifyWorker extends Worker {
    IOCenter.Writer bw = null;
    List<String> rootDirs;
    String signalFile;

    @Override
    public void initFromConfig(ConfigCenter config) {
        rootDirs = Arrays.asList(config.get(prefix() + ".rootDirs").split(","));
        String outputFile = config.get(prefix() + ".outputFile");
        signalFile = config.get(prefix() + ".signalFile");
        try {
            bw = IOCenter.getBufferedFileWriter(outputFile, true); // 持续添加就够了
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    @Override
    public void work() {
        Logger.log("Start listening at " + System.currentTimeMillis() + " ......");
        try {
            sample(rootDirs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sample(List<String> paths) throws InterruptedException, IOException {
        int mask = JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_MODIFIED | JNotify.FILE_RENAMED;
        List<Integer> watchIDs = new ArrayList<>();
        for (String path : paths) {
            // The true argument asks JNotify to watch the whole subtree; each root gets its own
            // listener and therefore its own flush timer.
            int watchID = JNotify.addWatch(path, mask, true, new MyJNotifyListener());
            watchIDs.add(watchID);
        }
        while (true) {
            Thread.sleep(30000);
            // A missing or unreadable signal file raises an IOException that only continues the
            // wait, so the file need not exist when listening starts.
            try (IOCenter.Reader br = IOCenter.getBufferedFileReader(signalFile)) {
                String line = br.readLine();
                // An empty signal file keeps the watch running.
                if (line == null) continue;
                line = line.trim();
                if ("quit".equalsIgnoreCase(line) || "exit".equalsIgnoreCase(line)) break;
            } catch (IOException e) {
                continue;
            }
        }
        // Watches are removed before the writer is flushed and closed, so new events stop arriving
        // first.
        for (int id : watchIDs) {
            JNotify.removeWatch(id);
        }
        bw.flush();
        bw.close();
        System.err.println("已停止监听");
    }

    public class MyJNotifyListener implements JNotifyListener {
        final String SEP = "###";
        /**
         * Starts at 0, so the first event flushes at once; after that the shared writer is flushed
         * on the first event more than 2 seconds after the last flush, and lines in between wait
         * in the buffer until then or until the final flush.
         */
        long lastFlush = 0;

        private void checkFlush() throws IOException {
            if (System.currentTimeMillis() - lastFlush > 2000) {
                bw.flush();
                lastFlush = System.currentTimeMillis();
            }
        }

        private void print(String op, int wd, String rootPath, String name) {
            try {
                // Line layout is "<millis>###<op>###<watch id>###<root>###<name>"; exceptions are
                // only printed, so one failed write does not stop later events.
                bw.writeLine(System.currentTimeMillis() + SEP + op + SEP + wd + SEP + rootPath + SEP + name);
                checkFlush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void print(String op, int wd, String rootPath, String name1, String name2) {
            try {
                // Renames add a fifth field, the old name followed by the new one.
                bw.writeLine(System.currentTimeMillis() + SEP + op + SEP + wd + SEP + rootPath + SEP + name1 + SEP + name2);
                checkFlush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void fileCreated(int wd, String rootPath, String name) {
            print("create", wd, rootPath, name);
        }

        @Override
        public void fileDeleted(int wd, String rootPath, String name) {
            print("delete", wd, rootPath, name);
        }

        @Override
        public void fileModified(int wd, String rootPath, String name) {
            print("modified", wd, rootPath, name);
        }

        @Override
        public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
            // rootPath和watchID一一对应的，所以已经足够
            print("rename", wd, rootPath, oldName, newName);
        }
    }
}
