/*
 * Collects log lines from any thread in a queue and writes them from one daemon thread to files
 * named by prefix and the minute of opening. startLogService sets the prefix and starts the
 * writer; stopLogService asks it to stop and waits until it has drained the queue. log(String)
 * adds a timestamp, while log(Object) and log() queue their text bare.
 */
package com.aliyun.nas.utils;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Logger {
    private static SimpleDateFormat formatter = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ");
    private static SimpleDateFormat logFileFormatter = new SimpleDateFormat("yyyy-MM-dd.HH:mm");
    public static String LogFilePrefix = "nas_tool";

    static LogWriter logWriter = null;
    /**
     * A LinkedBlockingQueue with no capacity given, so put does not wait for space in normal use.
     */
    static BlockingQueue<String> msgs = new LinkedBlockingQueue<>();

    public static void startLogService(String prefix) {
        LogFilePrefix = prefix;
        logWriter = new LogWriter();
        logWriter.setDaemon(true);
        logWriter.start();
    }

    public static void stopLogService() {
        // Returns at once if the service was never started; otherwise waits for the writer thread,
        // which exits only after a poll finds the queue empty for a full second.
        if (logWriter == null) return;
        logWriter.stop = true;
        try {
            logWriter.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void restartLogService(String prefix) {
        stopLogService();
        startLogService(prefix);
    }

    private static void put(String line) {
        try {
            msgs.put(line);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized keeps the shared SimpleDateFormat in use by one thread at a time, since that
     * class is not thread-safe.
     */
    public static synchronized void log(String line) {
        String time = formatter.format(new Date(System.currentTimeMillis()));
        put(time + line);
    }

    public static void log(Object obj) {
        put(obj.toString());
    }

    public static void log() {
        put("\n");
    }

    static FileWriter fileWriter = null;

    static class LogWriter extends Thread {
        volatile boolean stop = false;
        final int BYTES_PER_LOG_FILE = 1024 * 1024 * 10;
        /**
         * Starting at the limit forces a new file to be opened for the first line.
         */
        int currentBytes = BYTES_PER_LOG_FILE;

        @Override
        public void run() {
            while (true) {
                try {
                    String line = msgs.poll(1, TimeUnit.SECONDS);
                    // stop is checked only when a poll comes back empty, so lines queued before
                    // stopLogService are still written.
                    if (line == null && stop) {
                        if (fileWriter != null) {
                            fileWriter.close();
                        }
                        return;
                    }
                    if (line == null) continue;
                    // Files open in append mode, so two rotations within the same minute write to
                    // the same file name.
                    if (currentBytes >= BYTES_PER_LOG_FILE) {
                        if (fileWriter != null) {
                            fileWriter.close();
                        }
                        fileWriter = new FileWriter(LogFilePrefix + "." + logFileFormatter.format(new Date(System.currentTimeMillis())) + ".log", true);
                        currentBytes = 0;
                    }
                    fileWriter.write(line);
                    fileWriter.write("\n");
                    fileWriter.flush();
                    // Counts characters of the line, not encoded bytes, and leaves out the
                    // newline.
                    currentBytes += line.length();
                } catch (Exception e) {
                    // Any error is printed, and the loop goes on with the next line.
                    e.printStackTrace();
                }
            }
        }
    }
}
