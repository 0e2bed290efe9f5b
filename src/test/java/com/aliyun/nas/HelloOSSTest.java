/*
 * Drives HelloOSS.main through its command-line switches, swapping System.out and System.in for
 * in-memory streams to capture output or supply input. The @After hook puts back the real streams
 * even when an assertion fails midway, so later tests print normally.
 */
package com.aliyun.nas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelloOSSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PrintStream stdout = System.out;
    private final InputStream stdin = System.in;

    @After
    public void restore() {
        System.setOut(stdout);
        System.setIn(stdin);
    }

    /**
     * Captures everything main prints, decoded as UTF-8, and restores System.out straight away.
     */
    private String run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        HelloOSS.main(args);
        System.setOut(stdout);
        return out.toString("utf-8");
    }

    @Test
    public void versionAndMd5Calc() throws Exception {
        assertTrue(run("-v").contains("Version: 2.0.0"));
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), "hello\n".getBytes("utf-8"));
        // md5sum a.txt gives b1946ac92492d2347c6235b4d2611184
        assertEquals(file + ": MD% => b1946ac92492d2347c6235b4d2611184\n", run("-md5_calc", file.getPath()));
    }

    @Test
    public void md5PipeCopiesStdinAndWritesItsMd5() throws Exception {
        // 3 MiB plus 7 bytes sends the 1 MiB copy loop through three full chunks and a 7-byte
        // tail; i*31 cast to byte gives varied content rather than zeros.
        byte[] data = new byte[3 * 1024 * 1024 + 7];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        System.setIn(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        File md5File = new File(tmp.getRoot(), "out.md5");
        HelloOSS.main(new String[]{"-md5_pipe", md5File.getPath()});
        System.setOut(stdout);
        // Stdout must match the input byte for byte, and the md5 file must hold the lower-case hex
        // digest of those same bytes.
        assertArrayEquals(data, out.toByteArray());
        String expected = HelloOSS.bytesToHex(java.security.MessageDigest.getInstance("MD5").digest(data)).toLowerCase();
        assertEquals(expected, new String(Files.readAllBytes(md5File.toPath()), "utf-8").trim());
    }

    @Test
    public void genMockWritesOneGiBInFilesAtDepth() throws Exception {
        File root = tmp.newFolder("mock");
        // Four 256 MiB files make 1 GiB. Three path parts mean two digit folders plus the mock_
        // file, for example id 1 lands at 1/0/mock_1.
        run("-gen_mock", root.getPath(), String.valueOf(256 << 20), "1", "2");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        assertEquals(4, files.size());
        for (Path f : files) {
            assertEquals(256L << 20, Files.size(f));
            assertEquals(3, root.toPath().relativize(f).getNameCount());
            // Each file is deleted right after its checks, freeing the space early.
            Files.delete(f);
        }
    }

    @Test
    public void listdirPrintsAtMostNNames() throws Exception {
        File dir = tmp.newFolder("list");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            names.add("f" + i);
            new File(dir, "f" + i).createNewFile();
        }
        // With five files and a limit of 3, exactly three existing names print, in any order;
        // without a limit, all five print.
        String[] printed = run("-listdir", dir.getPath(), "3").split("\n");
        assertEquals(3, printed.length);
        for (String name : printed) assertTrue(names.contains(name));
        assertEquals(5, run("-listdir", dir.getPath()).split("\n").length);
    }

    @Test
    public void ossUploadThenDownloadRoundTrips() throws Exception {
        // Endpoint and credentials go in the system properties that getOSSClient reads, and the
        // endpoint here is a local temporary folder.
        File endpoint = tmp.newFolder("oss");
        System.setProperty("oss_endpoint", endpoint.getPath());
        System.setProperty("oss_accessKeyId", "id");
        System.setProperty("oss_accessKeySecret", "secret");
        File file = tmp.newFile("up.bin");
        // The trailing NUL and control bytes check that the round trip is byte-exact.
        byte[] data = "some bytes\0\1\2".getBytes("utf-8");
        Files.write(file.toPath(), data);
        run("-oss_upload", file.getPath(), "dir/key.bin");
        File back = new File(tmp.getRoot(), "down/back.bin");
        run("-oss_download", "dir/key.bin", back.getPath());
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }
}
