/*
 * Runs OSS pipeline steps against an endpoint that is a local folder, where each object is a file
 * under oss/bucket/. The helpers combine the shared credential lines with a key-listing step1 or a
 * ConsumerSet step2 that feeds a file writer at step3. Objects get a fixed modification time so
 * meta lines can be asserted exactly.
 */
package com.aliyun.nas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class OssJobsTest extends PipelineTestBase {
    /**
     * The 789 ms part shows whether a step keeps milliseconds or truncates to seconds:
     * 1500000000789 becomes 1500000000000.
     */
    private static final FileTime OLD = FileTime.fromMillis(1500000000789L);
    private static final String[] GLOBALS = {"oss_endpoint=@oss", "oss_accessKeyId=id", "oss_accessKeySecret=secret",
            "oss_bucketName=bucket"};
    private static final String[] KEYS = {"step1=keys", "keys.class=com.aliyun.nas.producer.OssKeyLister"};

    private String[] config(String[] head, String... tail) {
        List<String> all = new ArrayList<>(Arrays.asList(GLOBALS));
        all.addAll(Arrays.asList(head));
        all.addAll(Arrays.asList(tail));
        return all.toArray(new String[0]);
    }

    /**
     * Wraps unit as ConsumerSet's two-thread realConsumer, whose settings are keyed
     * set.<SimpleName>, as in set.OssCopier.dstDir.
     */
    private String[] unitThenOut(String unit, String... settings) {
        List<String> all = new ArrayList<>(Arrays.asList("step2=set", "set.class=com.aliyun.nas.consumer.ConsumerSet",
                "set.ConsumerSet.threads=2", "set.ConsumerSet.realConsumer=" + unit));
        all.addAll(Arrays.asList(settings));
        all.addAll(Arrays.asList("step3=out", "out.class=com.aliyun.nas.consumer.StringFileWriter",
                "out.StringFileWriter.filename=@out.txt"));
        return all.toArray(new String[0]);
    }

    private void object(String key, String content) throws Exception {
        Files.setLastModifiedTime(write("oss/bucket/" + key, content), OLD);
    }

    @Test
    public void keyListerPagesThroughAllKeysAndSplitsThemOverMachines() throws Exception {
        Set<String> keys = new HashSet<>();
        // 1203 keys exceed one OSS listing page of at most 1000, so they are all seen only if
        // later pages are read.
        for (int i = 0; i < 1203; i++) {
            String key = "d" + (i % 7) + "/k" + i;
            keys.add(key);
            write("oss/bucket/" + key, "");
        }
        runConfig(config(KEYS, "step2=out", "out.class=com.aliyun.nas.consumer.StringFileWriter",
                "out.StringFileWriter.filename=@out.txt"));
        List<String> all = sortedLines("out.txt");
        assertEquals(1203, all.size());
        assertEquals(keys, new HashSet<>(all));

        List<String> shares = new ArrayList<>();
        // Each of three machine shares lies between 300 and 500 keys (an even split is 401), and
        // together the shares equal the full list with nothing lost or repeated.
        for (int machine = 0; machine < 3; machine++) {
            runConfig(config(KEYS, "keys.OssKeyLister.machines=3", "keys.OssKeyLister.machine_id=" + machine,
                    "step2=out", "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=@out.txt"));
            List<String> share = sortedLines("out.txt");
            assertTrue(share.size() > 300 && share.size() < 500);
            shares.addAll(share);
        }
        Collections.sort(shares);
        assertEquals(all, shares);
    }

    @Test
    public void listingAMissingBucketEndsTheRunWithAnError() throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList("noVerify=1", "oss_endpoint=@oss", "oss_accessKeyId=id",
                "oss_accessKeySecret=secret", "oss_bucketName=missing"));
        lines.addAll(Arrays.asList(KEYS));
        lines.addAll(Arrays.asList("step2=out", "out.class=com.aliyun.nas.consumer.StringFileWriter",
                "out.StringFileWriter.filename=@out.txt"));
        new File(at("oss")).mkdirs();
        // Every @ becomes the absolute temporary root plus /. The tool runs as a child process so
        // its exit status can be read, and the missing bucket has no folder under oss.
        write("missing.conf", String.join("\n", lines).replace("@", tmp.getRoot().getAbsolutePath() + "/"));
        Process run = startTool(tmp.getRoot(), "-config", at("missing.conf"));
        assertTrue(exits(run, 30));
        assertEquals(255, run.exitValue());
    }

    @Test
    public void metaListerEmitsBasicMetaLinesInSeconds() throws Exception {
        object("a/x.txt", "xyz");
        object("b.txt", "");
        runConfig(config(new String[]{"step1=meta", "meta.class=com.aliyun.nas.producer.OssMetaLister",
                "step2=out", "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=@out.txt"}));
        // Lines are key###mtime###size with the time truncated to whole seconds, so OLD's 789 ms
        // are dropped.
        assertEquals(Arrays.asList("a/x.txt###1500000000000###3", "b.txt###1500000000000###0"), sortedLines("out.txt"));
    }

    @Test
    public void copierWritesObjectsWithTheirTimesAndRefusesKeysLeavingDstDir() throws Exception {
        object("a/x.txt", "xyz");
        object("b.txt", "bbb");
        write("oss/escape.txt", "outside");
        // The third key resolves to oss/escape.txt inside the bucket, but joined to dstDir it
        // gives copy/sub/../../escape.txt, which is escape.txt in the temporary root; that file
        // must not appear.
        write("keys.txt", "a/x.txt\nb.txt\nsub/../../escape.txt\n");
        runConfig(config(new String[]{"step1=reader", "reader.class=com.aliyun.nas.producer.LineReader",
                "reader.LineReader.filename=@keys.txt"}, unitThenOut("com.aliyun.nas.consumer.copier.OssCopier",
                "set.OssCopier.dstDir=@copy/")));
        assertEquals("xyz", read("copy/a/x.txt"));
        // The copy keeps the object's modification time to the millisecond.
        assertEquals(OLD.toMillis(), new File(at("copy/a/x.txt")).lastModified());
        assertEquals("bbb", read("copy/b.txt"));
        assertFalse(new File(at("escape.txt")).exists());
    }

    @Test
    public void metaGetterOutputFeedsFileMetaDiffer() throws Exception {
        object("same.txt", "s");
        object("d/changed.txt", "new");
        runConfig(config(KEYS, unitThenOut("com.aliyun.nas.consumer.meta.OssMetaGetter")));
        // Lines are mtime###size###key in milliseconds, the same layout as the nas_meta lines
        // written below.
        assertEquals(Arrays.asList("1500000000789###1###same.txt", "1500000000789###3###d/changed.txt"),
                sortedLines("out.txt"));
        Files.move(Paths.get(at("out.txt")), Paths.get(at("oss_meta.txt")));

        // same.txt differs only by 789 ms and is not reported, while d/changed.txt, at 3 bytes
        // against 2, is.
        write("nas_meta.txt", "1500000000000###1###same.txt\n1500000000000###2###d/changed.txt\n");
        runConfig("step1=differ", "differ.class=com.aliyun.nas.producer.FileMetaDiffer",
                "differ.FileMetaDiffer.srcMetaFile=@oss_meta.txt", "differ.FileMetaDiffer.dstMetaFile=@nas_meta.txt",
                "step2=out", "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=@diff.txt");
        assertEquals(Collections.singletonList("d/changed.txt"), sortedLines("diff.txt"));
    }

    @Test
    public void fileNameConsumerHandsOnContentsSkipsFoldersAndStopsWhenDrained() throws Exception {
        object("a.txt", "aaa");
        object("d/b.txt", "bb");
        // No configuration is loaded here, so the endpoint and bucket go into the properties
        // getOSSClient reads.
        System.setProperty("oss_endpoint", at("oss"));
        System.setProperty("oss_bucketName", "bucket");
        final Map<String, String> seen = new TreeMap<>();
        // d/ is a folder key, and the result below shows it never reaches process.
        LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>(Arrays.asList("a.txt", "d/", "d/b.txt"));
        OSSFileNameConsumer consumer = new OSSFileNameConsumer(queue) {
            @Override
            protected void process(String fileName, InputStream inputStream) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[64];
                    for (int len; (len = inputStream.read(buf)) > 0; ) out.write(buf, 0, len);
                    inputStream.close();
                    seen.put(fileName, out.toString("utf-8"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        consumer.start();
        // stop is set while keys are still queued, yet the assertions expect the queue emptied
        // before the thread ends within the 30 second join.
        consumer.stop = true;
        consumer.join(30000);
        assertFalse(consumer.isAlive());
        assertEquals("{a.txt=aaa, d/b.txt=bb}", seen.toString());
        assertTrue(queue.isEmpty());
    }
}
