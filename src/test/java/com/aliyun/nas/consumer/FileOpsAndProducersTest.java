/*
 * Checks single-purpose pipeline units and the producers that start pipelines. Most runs read
 * names from list.txt with LineReader into a ConsumerSet running one unit, as built by
 * readListThenSet. Whatever that unit passes on goes to out.txt through the writer lines in
 * WRITE_OUT. Tests cover FileDeleter and the InodeGetter and InodeConsumer pair that rebuilds hard
 * links. They also cover HashSpliter's share of keys and the output of CommaStringReader,
 * LineReader, FileNameMd5Reader and DiskFileNameLister.
 */
package com.aliyun.nas.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.nas.PipelineTestBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class FileOpsAndProducersTest extends PipelineTestBase {
    /**
     * Only the definition of a writer named out; the caller must still add a stepN=out line.
     */
    private static final String[] WRITE_OUT = {"out.class=com.aliyun.nas.consumer.StringFileWriter",
            "out.StringFileWriter.filename=@out.txt"};

    private String[] readListThenSet(String unit, String... rest) {
        return CopyPipelinesTest.concat(new String[]{"step1=reader", "reader.class=com.aliyun.nas.producer.LineReader",
                "reader.LineReader.filename=@list.txt", "step2=set", "set.class=com.aliyun.nas.consumer.ConsumerSet",
                "set.ConsumerSet.realConsumer=" + unit}, rest);
    }

    /**
     * The Unix inode number, which is equal for two names that are hard links to one file.
     */
    private Object inode(String path) throws Exception {
        return Files.getAttribute(Paths.get(at(path)), "unix:ino");
    }

    @Test
    public void fileDeleterRemovesSourceOnlyWhereDestinationLacksIt() throws Exception {
        write("src/kept.txt", "k");
        write("dst/kept.txt", "k");
        write("src/d/gone.txt", "g");
        write("list.txt", "kept.txt\nd/gone.txt\nd/\n");
        runConfig(readListThenSet("com.aliyun.nas.consumer.FileDeleter", "set.FileDeleter.srcDir=@src/",
                "set.FileDeleter.dstDir=@dst/", "step3=out", "out.class=com.aliyun.nas.consumer.StringFileWriter",
                "out.StringFileWriter.filename=@out.txt"));
        // kept.txt also exists under dst, so its source stays. d/gone.txt has no dst counterpart,
        // so it is removed. The folder entry d/ is neither deleted nor passed to out.txt.
        assertTrue(new File(at("src/kept.txt")).exists());
        assertFalse(new File(at("src/d/gone.txt")).exists());
        assertTrue(new File(at("src/d")).isDirectory());
        assertEquals(Collections.singletonList("d/gone.txt"), sortedLines("out.txt"));
    }

    @Test
    public void inodeGetterAndConsumerRecreateHardLinks() throws Exception {
        // createLink takes the new name first and the existing file second, making h1/h2 and h3/h4
        // two hard-link pairs in src.
        Files.createLink(Paths.get(at("src/h2")), write("src/h1", "shared"));
        Files.createLink(Paths.get(at("src/h4")), write("src/h3", "kept"));
        write("dst/h1", "shared");
        write("dst/h2", "shared");
        write("dst/h4", "kept");
        write("list.txt", "h1\nh2\nh3\nh4\n");
        // InodeGetter runs per name inside the set. Its lines go to InodeConsumer as a separate
        // step, which works on the same names under dst.
        runConfig(readListThenSet("com.aliyun.nas.consumer.meta.InodeGetter", "set.InodeGetter.rootDir=@src/",
                "step3=links", "links.class=com.aliyun.nas.consumer.meta.InodeConsumer", "links.InodeConsumer.rootDir=@dst/"));
        // dst/h1 and dst/h2 began as separate files with equal content and now share one inode.
        assertEquals(inode("dst/h1"), inode("dst/h2"));
        assertEquals("shared", read("dst/h2"));
        // h3 is missing at the destination, so h4 cannot become its link and stays as it is
        assertEquals("kept", read("dst/h4"));

        // an item that fails does not stop the items after it
        write("dst/h5", "five");
        write("dst/h6", "six");
        // The first line lacks the ### separator the other two use. h5 and h6 carry the same
        // number after it, which is what links them.
        write("list.txt", "no inode here\nh5###7\nh6###7\n");
        runConfig("step1=reader", "reader.class=com.aliyun.nas.producer.LineReader", "reader.LineReader.filename=@list.txt",
                "step2=links", "links.class=com.aliyun.nas.consumer.meta.InodeConsumer", "links.InodeConsumer.rootDir=@dst/");
        assertEquals(inode("dst/h5"), inode("dst/h6"));
    }

    @Test
    public void hashSpliterPassesOnlyThisMachinesShareAndReportsProgress() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The split runs on other threads, so their exceptions are caught through the default
        // handler and must number zero. finally clears the handler so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // 127.0.0.1 is this machine's, at index 1 of 2: keys whose hash is odd ("a" 97, "c" 99)
            runConfig(CopyPipelinesTest.concat(new String[]{"step1=reader",
                    "reader.class=com.aliyun.nas.producer.CommaStringReader", "reader.CommaStringReader.filenames=a,b,c,d",
                    "step2=split", "split.class=com.aliyun.nas.consumer.HashSpliter",
                    "split.HashSpliter.slaveIps=192.0.2.7,127.0.0.1", "step3=out"}, WRITE_OUT));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertEquals(Arrays.asList("a", "c"), sortedLines("out.txt"));
        assertEquals(Collections.emptyList(), uncaught);
    }

    @Test
    public void producersEmitTheirItems() throws Exception {
        // Each comma-separated piece, slash included, passes through unchanged.
        runConfig(CopyPipelinesTest.concat(new String[]{"step1=reader",
                "reader.class=com.aliyun.nas.producer.CommaStringReader", "reader.CommaStringReader.filenames=x/1,y", "step2=out"},
                WRITE_OUT));
        assertEquals(Arrays.asList("x/1", "y"), sortedLines("out.txt"));

        write("list.txt", "first line\nsecond###line\n");
        runConfig(CopyPipelinesTest.concat(new String[]{"step1=reader", "reader.class=com.aliyun.nas.producer.LineReader",
                "reader.LineReader.filename=@list.txt", "step2=out"}, WRITE_OUT));
        assertEquals(Arrays.asList("first line", "second###line"), sortedLines("out.txt"));

        // Good lines are MD5, a hex digest and a bracketed name written with backslashes. Each
        // becomes digest###name with forward slashes, while the line bad yields nothing.
        write("md5s.txt", "MD5 0cc175b9c0f1b6a831c399e269772661 [dir\\sub\\a.txt]\nbad\n"
                + "MD5 92eb5ffee6ae2fec3ad71c777531578f [b.txt]\n");
        runConfig(CopyPipelinesTest.concat(new String[]{"step1=reader",
                "reader.class=com.aliyun.nas.producer.FileNameMd5Reader", "reader.FileNameMd5Reader.md5File=@md5s.txt",
                "step2=out"}, WRITE_OUT));
        assertEquals(Arrays.asList("0cc175b9c0f1b6a831c399e269772661###dir/sub/a.txt",
                "92eb5ffee6ae2fec3ad71c777531578f###b.txt"), sortedLines("out.txt"));

        Files.setLastModifiedTime(write("disk/old.txt", "o"), FileTime.fromMillis(1000000L));
        Files.setLastModifiedTime(write("disk/d/in.txt", "i"), FileTime.fromMillis(2000000L));
        Files.setLastModifiedTime(write("disk/new.txt", "n"), FileTime.fromMillis(3000000L));
        // old.txt at 1000000 is left out and d/in.txt at 2000000 is kept, so the lower checkpoint
        // is exclusive and the upper inclusive. new.txt at 3000000 is past the upper bound.
        runConfig(CopyPipelinesTest.concat(new String[]{"step1=lister",
                "lister.class=com.aliyun.nas.producer.DiskFileNameLister", "lister.DiskFileNameLister.rootPath=@disk/",
                "lister.DiskFileNameLister.lastTimeCheckpoint=1000000",
                "lister.DiskFileNameLister.thisTimeCheckpoint=2000000", "step2=out"}, WRITE_OUT));
        assertEquals(Collections.singletonList("d/in.txt"), sortedLines("out.txt"));
    }
}
