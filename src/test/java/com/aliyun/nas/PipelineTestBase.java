package com.aliyun.nas;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs pipelines from config text as -config does; "@" in a line stands for the test's folder.
 */
public abstract class PipelineTestBase {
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

    protected List<String> sortedLines(String path) throws IOException {
        List<String> lines = new ArrayList<>(Arrays.asList(read(path).split("\n")));
        lines.remove("");
        Collections.sort(lines);
        return lines;
    }
}
