/*
 * Runs the pipelines that compare a source tree against a copy. listInto starts each run with
 * NasFileNameLister over a root feeding a two-thread ConsumerSet. dirMd5 uses it to chain
 * FileMd5Getter, DirMd5Calc and a writer into one digest for a whole tree. Other tests write lines
 * with one unit and read them back through LineReader into the matching verifier: FileMd5Getter
 * then FileMd5Verifier, and BasicMetaGetter then BasicMetaVerifier or BasicMetaVerifierFromFile.
 * FileMetaDiffer reads its two meta files itself. Each verifier's reported names go to a file that
 * is compared as sorted lines.
 */
package com.aliyun.nas.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.nas.PipelineTestBase;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class VerifyPipelinesTest extends PipelineTestBase {

    /**
     * root is relative to the test folder and carries its trailing slash, because it is appended
     * directly after @.
     */
    private String[] listInto(String root, String... rest) {
        return CopyPipelinesTest.concat(new String[]{"step1=lister",
                "lister.class=com.aliyun.nas.producer.NasFileNameLister", "lister.NasFileNameLister.rootPath=@" + root,
                "step2=set", "set.class=com.aliyun.nas.consumer.ConsumerSet", "set.ConsumerSet.threads=2"}, rest);
    }

    private String dirMd5(String root) throws Exception {
        runConfig(listInto(root, "set.ConsumerSet.realConsumer=com.aliyun.nas.consumer.FileMd5Getter",
                "set.FileMd5Getter.rootDir=@" + root,
                "step3=dir", "dir.class=com.aliyun.nas.consumer.DirMd5Calc",
                "step4=out", "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=@dirmd5"));
        return read("dirmd5");
    }

    @Test
    public void md5GetterThenVerifierReportsChangedAndMissingFiles() throws Exception {
        for (String root : new String[]{"src/", "dst/"}) {
            write(root + "same.txt", "same");
            write(root + "d/changed.txt", "abc");
        }
        // Both trees share same.txt. d/missing.txt exists only in src, and dst's d/changed.txt
        // differs from src's in its last byte.
        write("src/d/missing.txt", "gone");
        write("dst/d/changed.txt", "abd");

        runConfig(listInto("src/", "set.ConsumerSet.realConsumer=com.aliyun.nas.consumer.FileMd5Getter",
                "set.FileMd5Getter.rootDir=@src/",
                "step3=out", "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=@md5.txt"));
        // Getter lines take the form relative path###hex digest, which is the input the verifier
        // reads back from md5.txt.
        assertTrue(sortedLines("md5.txt").contains("same.txt###51037a4a37730f52c8732586d3aaa316"));

        runConfig("step1=reader", "reader.class=com.aliyun.nas.producer.LineReader", "reader.LineReader.filename=@md5.txt",
                "step2=set", "set.class=com.aliyun.nas.consumer.ConsumerSet", "set.ConsumerSet.threads=2",
                "set.ConsumerSet.realConsumer=com.aliyun.nas.consumer.FileMd5Verifier", "set.FileMd5Verifier.rootDir=@dst/",
                "step3=out", "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=@bad.txt");
        // Only names whose digest differs under dst or that are absent there are reported;
        // same.txt is not.
        assertEquals(Arrays.asList("d/changed.txt", "d/missing.txt"), sortedLines("bad.txt"));
    }

    @Test
    public void dirMd5IsEqualForEqualTreesAndChangesWithOneByte() throws Exception {
        for (String root : new String[]{"one/", "two/"}) {
            write(root + "a/x.txt", "xxx");
            write(root + "y.txt", "yyy");
        }
        String one = dirMd5("one/");
        // Trimmed of whitespace, the output is 32 characters, the hex length of one MD5.
        assertEquals(32, one.trim().length());
        assertEquals(one, dirMd5("two/"));
        write("two/a/x.txt", "xxy");
        // Trees under one/ and two/ gave equal digests, so the root name does not enter the
        // digest, while one changed byte deep inside does.
        assertNotEquals(one, dirMd5("two/"));
    }

    @Test
    public void basicMetaVerifiersAndFileSizeGetter() throws Exception {
        FileTime old = FileTime.fromMillis(1500000000000L);
        // same.txt matches in time and content. d/newer.txt has the old time in src and a current
        // time and larger size in dst. d/missing.txt has no dst copy.
        Files.setLastModifiedTime(write("src/same.txt", "same"), old);
        Files.setLastModifiedTime(write("dst/same.txt", "same"), old);
        Files.setLastModifiedTime(write("src/d/newer.txt", "old"), old);
        write("dst/d/newer.txt", "newer content");
        write("src/d/missing.txt", "m");

        runConfig(listInto("src/", "set.ConsumerSet.realConsumer=com.aliyun.nas.consumer.meta.BasicMetaGetter",
                "set.BasicMetaGetter.rootDir=@src/",
                "step3=out", "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=@meta.txt"));
        String[] verify = {"step1=reader", "reader.class=com.aliyun.nas.producer.LineReader",
                "reader.LineReader.filename=@meta.txt",
                "step2=set", "set.class=com.aliyun.nas.consumer.ConsumerSet",
                "set.ConsumerSet.realConsumer=com.aliyun.nas.consumer.meta.BasicMetaVerifier",
                "set.BasicMetaVerifier.rootDir=@dst/",
                "step3=out", "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=@diff.txt"};

        // With overrideNewer=false, a destination newer than its source is accepted, so only the
        // missing file is reported. With true it is reported as well.
        runConfig(CopyPipelinesTest.concat(verify, "set.BasicMetaVerifier.overrideNewer=false"));
        assertEquals(Collections.singletonList("d/missing.txt"), sortedLines("diff.txt"));
        runConfig(CopyPipelinesTest.concat(verify, "set.BasicMetaVerifier.overrideNewer=true"));
        assertEquals(Arrays.asList("d/missing.txt", "d/newer.txt"), sortedLines("diff.txt"));

        // the same meta lines checked against a meta file of the destination
        write("dstmeta.txt", "same.txt###1500000000000###4\nd/newer.txt###1500000000000###5\n");
        // Destination lines here are path###time###size. same.txt matches, d/newer.txt has size 5
        // against src's 3, and d/ and d/missing.txt have no line, so all three of those are
        // reported.
        runConfig("step1=reader", "reader.class=com.aliyun.nas.producer.LineReader", "reader.LineReader.filename=@meta.txt",
                "step2=v", "v.class=com.aliyun.nas.consumer.meta.BasicMetaVerifierFromFile",
                "v.BasicMetaVerifierFromFile.filename=@dstmeta.txt",
                "step3=out", "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=@diff2.txt");
        assertEquals(Arrays.asList("d/", "d/missing.txt", "d/newer.txt"), sortedLines("diff2.txt"));

        runConfig(listInto("src/", "set.ConsumerSet.realConsumer=com.aliyun.nas.consumer.meta.FileSizeGetter",
                "set.FileSizeGetter.rootDir=@src/",
                "step3=out", "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=@sizes.txt"));
        // Sizes are the byte counts of m, old and same, and the folder d/ gets no line.
        assertEquals(Arrays.asList("d/missing.txt###1", "d/newer.txt###3", "same.txt###4"), sortedLines("sizes.txt"));
    }

    @Test
    public void fileMetaDifferEmitsOnlyRealDifferencesAcrossBatches() throws Exception {
        // Meta lines here put time, then size, then path. same.txt (123 vs 456 in the last digits)
        // and ms_only.txt (999 vs 001) differ only below the second and are not reported.
        // resized.txt (6 vs 9) and only_src.txt, which has no destination line, are reported, and
        // bad line is skipped.
        write("srcmeta.txt", "1500000000123###4###same.txt\n1500000000000###5###only_src.txt\n"
                + "1500000000000###6###resized.txt\n1500000000999###7###ms_only.txt\nbad line\n");
        write("dstmeta.txt", "1500000000456###4###same.txt\n1500000000000###9###resized.txt\n"
                + "1500000000001###7###ms_only.txt\n");
        // batchSize=2 makes the five source lines arrive in several batches, and the expected
        // differences stay the same.
        runConfig("step1=differ", "differ.class=com.aliyun.nas.producer.FileMetaDiffer",
                "differ.FileMetaDiffer.srcMetaFile=@srcmeta.txt", "differ.FileMetaDiffer.dstMetaFile=@dstmeta.txt",
                "differ.FileMetaDiffer.batchSize=2",
                "step2=out", "out.class=com.aliyun.nas.consumer.StringFileWriter", "out.StringFileWriter.filename=@diff.txt");
        assertEquals(Arrays.asList("only_src.txt", "resized.txt"), sortedLines("diff.txt"));
    }
}
