package com.aliyun.nas.consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.nas.ConfigRunner;
import com.aliyun.nas.PipelineTestBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.Test;

public class ServerCopiersTest extends PipelineTestBase {

    private byte[] bytes(int size, int seed) {
        // Byte i is (i * seed) mod 256, e.g. seed 7 gives 0, 7, 14, ...; different seeds make the
        // files differ, so a mix-up shows.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * seed);
        return data;
    }

    @Test(timeout = 60000)
    public void ftpCopierFetchesSeveralFilesInARowAndSkipsAMissingOne() throws Exception {
        String[] paths = {"a.bin", "x/y/b.bin", "x/c.bin"};
        for (int i = 0; i < paths.length; i++) {
            File f = new File(at("ftp/" + paths[i]));
            f.getParentFile().mkdirs();
            // Sizes 300000 to 300002 with seeds 7 to 9 give every file its own length and content.
            Files.write(f.toPath(), bytes(300000 + i, 7 + i));
        }
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // The server listens on loopback only.
        listener.setServerAddress("127.0.0.1");
        int port = freePort();
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("demo_account");
        user.setPassword("FTP_PASSWORD_PLACEHOLDER");
        // The home folder is "ftp", so list entries are paths relative to it.
        user.setHomeDirectory(at("ftp"));
        users.save(user);
        serverFactory.setUserManager(users);
        FtpServer server = serverFactory.createServer();
        server.start();
        try {
            // The missing file sits between real ones, so the files after it show that one failed
            // fetch does not stop the run.
            write("list.txt", String.join("\n", paths[0], "x/missing.bin", paths[1], paths[2]));
            runConfig("step1=reader", "reader.class=com.aliyun.nas.producer.LineReader",
                    "reader.LineReader.filename=@list.txt", "step2=ftp", "ftp.class=com.aliyun.nas.consumer.ConsumerSet",
                    "ftp.ConsumerSet.realConsumer=com.aliyun.nas.consumer.copier.FTPFileCopier",
                    "ftp.FTPFileCopier.ftpIp=127.0.0.1", "ftp.FTPFileCopier.ftpPort=" + port,
                    "ftp.FTPFileCopier.dstDir=@dst/");
        } finally {
            // Stopped in finally so a failing run does not leave the server holding the port.
            server.stop();
        }
        for (int i = 0; i < paths.length; i++) {
            assertArrayEquals(paths[i], bytes(300000 + i, 7 + i), Files.readAllBytes(Paths.get(at("dst/" + paths[i]))));
        }
        assertFalse(new File(at("dst/x/missing.bin")).exists());
    }

    @Test
    public void nativeCopierPutsTheTreeUnderTheExportAndCountsBytes() throws Exception {
        new File(at("src")).mkdirs();
        // 3 << 20 is 3145728 bytes.
        Files.write(Paths.get(at("src/big.bin")), bytes(3 << 20, 3));
        write("src/d/e/small.txt", "small");
        new File(at("src/empty")).mkdirs();
        Files.createSymbolicLink(Paths.get(at("src/d/link")), Paths.get("e/small.txt"));
        new File(at("export")).mkdirs();
        System.setProperty("nfs.export", at("export"));
        // dstDir lies under mountPoint, so copies must appear in export/nas/.
        ConfigRunner runner = new ConfigRunner(String.join("\n", "noVerify=1", "step1=lister",
                "lister.class=com.aliyun.nas.producer.NasFileNameLister", "lister.NasFileNameLister.rootPath=" + at("src/"),
                "step2=copy", "copy.class=com.aliyun.nas.consumer.ConsumerSet", "copy.ConsumerSet.threads=2",
                "copy.ConsumerSet.realConsumer=com.aliyun.nas.consumer.nativecopier.FileCopierNativeIO",
                "copy.FileCopierNativeIO.mountPoint=" + at("export/"), "copy.FileCopierNativeIO.nasIp=127.0.0.1",
                "copy.FileCopierNativeIO.srcDir=" + at("src/"), "copy.FileCopierNativeIO.dstDir=" + at("export/nas/")),
                new HashMap<String, String>());
        runner.run();
        System.clearProperty("nfs.export");
        assertArrayEquals(bytes(3 << 20, 3), Files.readAllBytes(Paths.get(at("export/nas/big.bin"))));
        assertEquals("small", read("export/nas/d/e/small.txt"));
        assertEquals(Paths.get("e/small.txt"), Files.readSymbolicLink(Paths.get(at("export/nas/d/link"))));
        assertTrue(new File(at("export/nas/empty")).isDirectory());
        // The first progress entry of the last worker counts bytes of regular files only: 3145728
        // + 5 for "small" = 3145733; the link and the folder add nothing.
        long counted = runner.getLastWorker().getProgressInfo().get(0).c.get();
        assertEquals((3 << 20) + 5, counted);
    }

    @Test
    public void nativeCopierExitsWhenTheMountFails() throws Exception {
        write("native.conf", String.join("\n", "noVerify=1", "step1=reader",
                "reader.class=com.aliyun.nas.producer.CommaStringReader", "reader.CommaStringReader.filenames=a",
                "step2=copy", "copy.class=com.aliyun.nas.consumer.ConsumerSet",
                "copy.ConsumerSet.realConsumer=com.aliyun.nas.consumer.nativecopier.FileCopierNativeIO",
                "copy.FileCopierNativeIO.mountPoint=" + at("export/"), "copy.FileCopierNativeIO.nasIp=127.0.0.1"));
        // Run in its own JVM because a failed mount ends the whole process; only the exit code can
        // be checked from outside.
        Process process = startTool(tmp.getRoot(), "-config", "native.conf");
        assertTrue(exits(process, 30));
        assertEquals(255, process.exitValue());
    }
}
