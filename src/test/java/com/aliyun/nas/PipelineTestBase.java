/*
 * Gives pipeline tests a fresh temporary folder and helpers built around it. at turns a relative
 * name into an absolute path in that folder, and write and read move UTF-8 text there. runConfig
 * puts noVerify=1 first, replaces each "@" with the folder path plus a slash, and passes the text
 * with an empty map to ConfigRunner. startTool, exits and freePort let cluster tests launch the
 * tool in separate JVMs, bound how long they run and pick a listening port. sortedLines reads
 * output as sorted lines, so results written by many threads compare in a stable order.
 */
package com.aliyun.nas;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs pipelines from config text as -config does; "@" in a line stands for the test's folder.
 */
public abstract class PipelineTestBase {
    /**
     * JUnit creates the folder before each test and deletes it afterwards, so tests never see each
     * other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected String at(String path) {
        return tmp.getRoot().getAbsolutePath() + "/" + path;
    }

    protected void runConfig(String... lines) {
        String text = "noVerify=1\n" + String.join("\n", lines).replace("@", tmp.getRoot().getAbsolutePath() + "/");
        new ConfigRunner(text, new HashMap<String, String>()).run();
    }

    protected Path write(String path, String content) throws IOException {
        Path p = new File(at(path)).toPath();
        Files.createDirectories(p.getParent());
        return Files.write(p, content.getBytes("utf-8"));
    }

    protected String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(at(path)).toPath()), "utf-8");
    }

    /**
     * Starts HelloOSS with args in its own JVM, as users do; its console goes to NAME.out in dir.
     */
    protected Process startTool(File dir, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), HelloOSS.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // The console file name drops the first character of args[0] and appends nanoTime. For
        // example, -src_master gives src_master<nanos>.out, so several processes sharing one dir
        // write separate files. args must not be empty.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, args[0].substring(1) + System.nanoTime() + ".out")).start();
    }

    protected static boolean exits(Process process, int seconds) throws InterruptedException {
        if (process.waitFor(seconds, TimeUnit.SECONDS)) return true;
        process.destroyForcibly();
        return false;
    }

    protected static int freePort() throws IOException {
        // Port 0 asks the OS for any free port. The socket closes before returning, so the caller
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    protected List<String> sortedLines(String path) throws IOException {
        List<String> lines = new ArrayList<>(Arrays.asList(read(path).split("\n")));
        // split already drops trailing empty strings, and List.remove(Object) removes only the
        // first remaining one, such as the one a leading newline leaves.
        lines.remove("");
        Collections.sort(lines);
        return lines;
    }
}
