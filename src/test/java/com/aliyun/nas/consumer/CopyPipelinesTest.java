/*
 * Drives copy pipelines end to end and inspects the resulting destination trees. The first test
 * lists a source tree with NasFileNameLister and copies every name through a three-thread
 * ConsumerSet running FileCopierSameAttr. Its writer records what passed, and the test checks
 * contents, times, modes, link targets, empty folders and a copy that fails. The second test feeds
 * a fixed name list through LineReader into sets running FileCopierSameTime, FileCopierMock and
 * PosixFileMetaCopier in turn. concat builds each config by appending unit-specific lines to a
 * shared head.
 */
package com.aliyun.nas.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.nas.PipelineTestBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CopyPipelinesTest extends PipelineTestBase {
    /**
     * A fixed past time, far from the creation time new files get, so a preserved time can be told
     * apart from a fresh one.
     */
    private static final FileTime OLD = FileTime.fromMillis(1500000000000L);

    private long mtime(String path) throws Exception {
        return Files.getLastModifiedTime(Paths.get(at(path)), LinkOption.NOFOLLOW_LINKS).toMillis();
    }

    @Test
    public void copyWithAttributesKeepsTreeTimesModesLinksAndEmptyFolders() throws Exception {
        Path deep = write("src/a/b/deep.txt", "deep");
        write("src/top.txt", "top");
        Files.setPosixFilePermissions(deep, PosixFilePermissions.fromString("rw-r-----"));
        Files.setLastModifiedTime(deep, OLD);
        // Link targets are relative and are compared verbatim at the destination, so the link text
        // itself must be copied. src/a/up points at its own parent, so following it would lead
        // back into the tree.
        Files.createSymbolicLink(Paths.get(at("src/link")), Paths.get("top.txt"));
        Files.createSymbolicLink(Paths.get(at("src/dirlink")), Paths.get("a/b"));
        Files.createSymbolicLink(Paths.get(at("src/a/up")), Paths.get(".."));
        new File(at("src/empty")).mkdirs();
        // Set after the folder's contents exist, because adding an entry updates a folder's time.
        // dst/a still having OLD later shows the time was applied after its contents were written.
        Files.setLastModifiedTime(Paths.get(at("src/a")), OLD);
        write("src/blocked.txt", "b");
        new File(at("dst/blocked.txt")).mkdirs(); // a folder where the file would go: that copy fails

        runConfig("step1=lister", "lister.class=com.aliyun.nas.producer.NasFileNameLister",
                "lister.NasFileNameLister.rootPath=@src/", "lister.NasFileNameLister.threads=2",
                "step2=copier", "copier.class=com.aliyun.nas.consumer.ConsumerSet",
                "copier.ConsumerSet.threads=3",
                "copier.ConsumerSet.realConsumer=com.aliyun.nas.consumer.copier.FileCopierSameAttr",
                "copier.FileCopierSameAttr.srcDir=@src/", "copier.FileCopierSameAttr.dstDir=@dst/",
                "step3=writer", "writer.class=com.aliyun.nas.consumer.StringFileWriter",
                "writer.StringFileWriter.filename=@copied.txt");

        assertEquals("deep", read("dst/a/b/deep.txt"));
        assertEquals("top", read("dst/top.txt"));
        assertEquals(OLD.toMillis(), mtime("dst/a/b/deep.txt"));
        assertEquals(OLD.toMillis(), mtime("dst/a"));
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(at("dst/a/b/deep.txt")))));
        assertEquals(Paths.get("top.txt"), Files.readSymbolicLink(Paths.get(at("dst/link"))));
        assertEquals(Paths.get("a/b"), Files.readSymbolicLink(Paths.get(at("dst/dirlink"))));
        assertEquals(Paths.get(".."), Files.readSymbolicLink(Paths.get(at("dst/a/up"))));
        assertTrue(new File(at("dst/empty")).isDirectory());
        // Folders appear with a trailing slash and links as plain names. blocked.txt is absent
        // because its copy failed, and nothing below dirlink or a/up is listed, so links were not
        // followed.
        assertEquals(Arrays.asList("a/", "a/b/", "a/b/deep.txt", "a/up", "dirlink", "empty/", "link", "top.txt"), sortedLines("copied.txt"));
        // The folder already at the destination stays in place instead of being replaced by the
        // file.
        assertTrue(new File(at("dst/blocked.txt")).isDirectory());
    }

    @Test
    public void sameTimeMockAndPosixMetaCopiers() throws Exception {
        Files.setLastModifiedTime(write("src/x/f1", "one"), OLD);
        write("src/f2", "two");
        write("list.txt", "x/f1\nf2\n");
        String[] listThenSet = {"step1=reader", "reader.class=com.aliyun.nas.producer.LineReader",
                "reader.LineReader.filename=@list.txt",
                "step2=set", "set.class=com.aliyun.nas.consumer.ConsumerSet", "set.ConsumerSet.threads=2"};

        // one unit, so the folder and the link come right after another file's copy
        Files.setLastModifiedTime(Paths.get(at("src/f2")), FileTime.fromMillis(1420070400000L));
        Files.createSymbolicLink(Paths.get(at("src/flink")), Paths.get("x/f1"));
        Files.setLastModifiedTime(Paths.get(at("src/x")), FileTime.fromMillis(1400000000000L));
        // The folder x/ and the link flink come after the files, so their times are applied once
        // the copies into them are done.
        write("sametime.txt", "x/f1\nf2\nx/\nflink\n");
        runConfig("step1=reader", "reader.class=com.aliyun.nas.producer.LineReader", "reader.LineReader.filename=@sametime.txt",
                "step2=set", "set.class=com.aliyun.nas.consumer.ConsumerSet", "set.ConsumerSet.threads=1",
                "set.ConsumerSet.realConsumer=com.aliyun.nas.consumer.copier.FileCopierSameTime",
                "set.FileCopierSameTime.srcDir=@src/", "set.FileCopierSameTime.dstDir=@same/");
        assertEquals("one", read("same/x/f1"));
        assertEquals(OLD.toMillis(), mtime("same/x/f1"));
        // dst x keeps src/x's time even though x/f1 was written into it earlier in the same run.
        assertEquals(1400000000000L, mtime("same/x"));
        // Both times are read with NOFOLLOW_LINKS, so the destination link's own time must equal
        // the source link's.
        assertEquals(mtime("src/flink"), mtime("same/flink"));

        runConfig(concat(listThenSet, "set.ConsumerSet.realConsumer=com.aliyun.nas.consumer.copier.FileCopierMock",
                "set.FileCopierMock.dstDir=@mock/", "set.FileCopierMock.mockKBs=4"));
        // This copier is given no srcDir. With mockKBs=4, each file's length must be one of these
        // three byte counts.
        List<Long> sizes = Arrays.asList(2048L, 4096L, 6144L);
        assertTrue(sizes.contains(new File(at("mock/x/f1")).length()));
        assertTrue(sizes.contains(new File(at("mock/f2")).length()));

        // The destination file already exists with other bytes, which shows the meta copier
        // changes times and modes without rewriting data.
        Path existing = write("meta/x/f1", "other content");
        Files.setPosixFilePermissions(Paths.get(at("src/x/f1")), PosixFilePermissions.fromString("rwx------"));
        runConfig(concat(listThenSet, "set.ConsumerSet.realConsumer=com.aliyun.nas.consumer.copier.PosixFileMetaCopier",
                "set.PosixFileMetaCopier.srcDir=@src/", "set.PosixFileMetaCopier.dstDir=@meta/"));
        assertEquals(OLD.toMillis(), mtime("meta/x/f1"));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(existing)));
        assertEquals("other content", read("meta/x/f1"));
        // f2 has no destination file, and the meta copier does not create one.
        assertTrue(!new File(at("meta/f2")).exists());
    }

    /**
     * Returns a new array holding head followed by tail; neither input array is modified.
     */
    static String[] concat(String[] head, String... tail) {
        String[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
