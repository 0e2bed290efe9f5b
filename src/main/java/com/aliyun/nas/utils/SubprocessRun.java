/*
 * All three public methods go through exec and differ only in what they keep: the output, nothing
 * at all, or the exit status, which becomes an IOException when it is non-zero.
 */
package com.aliyun.nas.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command line through /bin/sh, so redirections and && work.
 */
public class SubprocessRun {

    private static Pair<Integer, String> exec(String cmd) throws IOException, InterruptedException {
        // Stderr is discarded, so only stdout fills the pipe that is read below.
        Process process = new ProcessBuilder("/bin/sh", "-c", cmd)
                .redirectError(ProcessBuilder.Redirect.to(new File("/dev/null")))
                .start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        // The wait happens only after stdout reaches end of stream, so a child that writes more
        // than the pipe holds is drained rather than left blocked.
        int code = process.waitFor();
        // Output is trimmed, which drops a command's trailing newline.
        return Pair.of(code, out.toString("utf-8").trim());
    }

    public static String runAndGetOutput(String cmd) throws IOException, InterruptedException {
        return exec(cmd).right;
    }

    public static void runNoCheck(String cmd) throws IOException, InterruptedException {
        exec(cmd);
    }

    public static void run(String cmd) throws IOException, InterruptedException {
        int code = exec(cmd).left;
        if (code != 0) {
            throw new IOException("Exit code " + code + ": " + cmd);
        }
    }
}
