/*
 * Exercises configuration parsing and the launcher end to end: token replacement, step numbering,
 * the loop setting, and the log files of separate processes.
 */
package com.aliyun.nas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ConfigCenterTest extends PipelineTestBase {

    @Test
    public void replaceLinesAffectOnlyLinesBelowAndCallerReplacementsRewriteThem() throws Exception {
        // The line REPLACE_TOKEN=verifyDir makes later values that contain REPLACE_TOKEN read
        // verifyDir, even when the token sits inside a longer value, as below shows.
        String text = "above=TOKEN\nREPLACE_TOKEN=verifyDir\nstep3=REPLACE_TOKEN\nbelow=REPLACE_TOKEN/x";
        ConfigCenter plain = new ConfigCenter();
        plain.loadFromString(text);
        assertEquals("TOKEN", plain.get("above"));
        assertEquals("verifyDir", plain.get("step3"));
        assertEquals("verifyDir/x", plain.get("below"));

        ConfigCenter replaced = new ConfigCenter();
        // A caller-supplied entry for the same token overrides the value defined in the text, so
        // step3 reads verifyFile.
        replaced.loadFromString(text, Collections.singletonMap("REPLACE_TOKEN", "verifyFile"));
        assertEquals("verifyFile", replaced.get("step3"));
    }

    @Test
    public void stepsEndAtTheFirstMissingNumber() throws Exception {
        // Without a step2, step3's writer is never reached, so out.txt is never created.
        runConfig("step1=reader", "reader.class=com.aliyun.nas.producer.CommaStringReader",
                "reader.CommaStringReader.filenames=a,b", "step3=out",
                "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=@out.txt");
        assertFalse(new File(at("out.txt")).exists());
    }

    @Test
    public void configCommandRunsTheFileLoopTimes() throws Exception {
        write("loop.conf", String.join("\n", "noVerify=1", "loop=2", "step1=reader",
                "reader.class=com.aliyun.nas.producer.CommaStringReader", "reader.CommaStringReader.filenames=a,b",
                "step2=out", "out.class=com.aliyun.nas.consumer.StringFileWriter",
                "out.StringFileWriter.filename=" + at("out.txt"), "out.StringFileWriter.append=true"));
        // loop=2 runs the two-name reader twice into an appending writer, which gives each name
        // twice; the lines are sorted because their order is not fixed.
        HelloOSS.main(new String[]{"-config", at("loop.conf")});
        assertEquals(Arrays.asList("a", "a", "b", "b"), sortedLines("out.txt"));
    }

    @Test
    public void twoRunsInTheSameMinuteKeepBothLogs() throws Exception {
        File dir = tmp.newFolder("wd");
        // Both runs start in the same folder within seconds. Counting file.encoding lines across
        // all nas_tool.* logs shows that the second run did not overwrite the first run's log.
        assertTrue(exits(startTool(dir, "-v"), 30));
        assertTrue(exits(startTool(dir, "-v"), 30));
        int starts = 0;
        for (File log : dir.listFiles((d, name) -> name.startsWith("nas_tool."))) {
            for (String line : Files.readAllLines(log.toPath())) if (line.contains("file.encoding")) starts++;
        }
        assertEquals(2, starts);
    }
}
