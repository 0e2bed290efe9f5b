/*
 * Exercises the remote copy path whole and in parts. Four tool processes copy a source tree to a
 * destination, and the framed socket format that FileUtils writes is read back. The destination
 * master's HTTP endpoints track connections and pass on copied metadata, while SocketToNasWriter
 * and MasterStatusTracer must survive cut connections and a late master. Files live in the
 * temporary tree that write and at resolve, and each test checks the copies, their modification
 * times and the meta lines reported.
 */
package com.aliyun.nas.distri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.nas.HelloOSS;
import com.aliyun.nas.PipelineTestBase;
import com.aliyun.nas.base.IOMetrics;
import com.aliyun.nas.distri.server.AbstractServer;
import com.aliyun.nas.distri.server.MasterStatusTracer;
import com.aliyun.nas.distri.server.SocketToNasWriter;
import com.aliyun.nas.distri.server.dst.DstSideMaster;
import com.aliyun.nas.distri.server.dst.DstSideMasterHandler;
import com.aliyun.nas.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

public class RemoteCopyTest extends PipelineTestBase {
    /**
     * Modification time set on sources; it reappears as the middle field 1500000000000 of meta
     * lines, so copies must keep it to the millisecond.
     */
    private static final FileTime OLD = FileTime.fromMillis(1500000000000L);

    /**
     * Joins the lines with newline and no trailing one, writes them as UTF-8 into dir, and gives
     * an empty file for a single empty line.
     */
    private void conf(File dir, String name, String... lines) throws IOException {
        Files.write(new File(dir, name).toPath(), String.join("\n", lines).getBytes("utf-8"));
    }

    @Test
    public void fourProcessesStreamTheTreeAndAllExit() throws Exception {
        File dir = tmp.newFolder("wd");
        // Puts the scan and copy templates into the folder the processes run in; REPLACE_EXISTING
        // lets the copy overwrite a file already there.
        for (String tpl : new String[]{"config.scan.tpl", "config.copy.tpl"}) {
            Files.copy(Paths.get("conf", tpl), new File(dir, tpl).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.setLastModifiedTime(write("src/a/b/c/deep.txt", "deep"), OLD);
        // An empty file checks that a zero-length copy is still created and gets its time.
        Files.setLastModifiedTime(write("src/a/empty.txt", ""), OLD);
        write("src/top.txt", "top");
        Files.createSymbolicLink(Paths.get(at("src/link")), Paths.get("top.txt"));
        // Only the source master and slave configs name this port; the destination side is given
        // just an address.
        int port = freePort();
        conf(dir, "dst-master.conf", "");
        conf(dir, "dst-slave.conf", "DstSideMaster=127.0.0.1", "DstDir=" + at("dst/"), "NetworkType=vpc",
                "OSFrom=unix", "OSTo=unix");
        conf(dir, "master.conf", "SrcSideMaster=127.0.0.1:" + port, "Detector=Remote", "DstSideMaster=127.0.0.1",
                "SrcDir=" + at("src/"), "REPLACE_SCAN_VERIFY=verifyFile");
        conf(dir, "slave.conf", "SrcSideMaster=127.0.0.1:" + port, "OSFrom=unix", "OSTo=unix",
                "REPLACE_COPY_STEP=copyRemote");

        Process dstMaster = startTool(dir, "-dst_master", "dst-master.conf");
        // The destination master is started alone and given 1500 ms before the other three
        // processes start.
        Thread.sleep(1500);
        Process[] processes = {dstMaster, startTool(dir, "-dst_slave", "dst-slave.conf"),
                startTool(dir, "-src_master", "master.conf"), startTool(dir, "-src_slave", "slave.conf")};
        // Every one of the four processes must pass exits with the limit 120; one left running
        // fails the test.
        for (Process process : processes) assertTrue(exits(process, 120));

        assertEquals("deep", read("dst/a/b/c/deep.txt"));
        assertEquals(OLD, Files.getLastModifiedTime(Paths.get(at("dst/a/b/c/deep.txt"))));
        assertEquals(0, new File(at("dst/a/empty.txt")).length());
        assertEquals(OLD, Files.getLastModifiedTime(Paths.get(at("dst/a/empty.txt"))));
        assertEquals(Paths.get("top.txt"), Files.readSymbolicLink(Paths.get(at("dst/link"))));
        List<String> verified = Files.readAllLines(new File(dir, "meta_verify_file").toPath());
        // Meta lines join path, time in ms and size with ###, so deep.txt with 4 bytes gives
        // a/b/c/deep.txt###1500000000000###4.
        assertEquals(4, verified.size());
        assertTrue(verified.contains("a/b/c/deep.txt###1500000000000###4"));
        assertTrue(verified.contains("a/empty.txt###1500000000000###0"));
    }

    @Test
    public void socketFramesRoundTripFileFolderAndLinkAndRefuseEscapes() throws Exception {
        Files.setLastModifiedTime(write("src/d/f.bin", "payload"), OLD);
        Files.createSymbolicLink(Paths.get(at("src/d/l")), Paths.get("f.bin"));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buf = new byte[1 << 20];
        // Folder paths end in /; the second argument is the path the frame carries, which the
        // reader places under its destination.
        for (String path : new String[]{"d/", "d/f.bin", "d/l"}) {
            FileUtils.writeToSocket(at("src/" + path), path, stream, buf, new IOMetrics("w"));
        }
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(stream.toByteArray()));
        IOMetrics metrics = new IOMetrics("r");
        assertEquals("d/", FileUtils.readFromSocket(in, at("dst"), buf, metrics));
        assertEquals("d/f.bin", FileUtils.readFromSocket(in, at("dst"), buf, metrics));
        assertEquals("d/l", FileUtils.readFromSocket(in, at("dst"), buf, metrics));
        // Once the stream is used up, readFromSocket returns null instead of throwing.
        assertEquals(null, FileUtils.readFromSocket(in, at("dst"), buf, metrics));
        assertEquals("payload", read("dst/d/f.bin"));
        assertEquals(OLD, Files.getLastModifiedTime(Paths.get(at("dst/d/f.bin"))));
        assertEquals(Paths.get("f.bin"), Files.readSymbolicLink(Paths.get(at("dst/d/l"))));

        stream.reset();
        // The carried path is chosen apart from the source file, so a path climbing out with ..
        // can be framed.
        FileUtils.writeToSocket(at("src/d/f.bin"), "../escaped.bin", stream, buf, new IOMetrics("w"));
        try {
            FileUtils.readFromSocket(new BufferedInputStream(new ByteArrayInputStream(stream.toByteArray())),
                    at("dst"), buf, metrics);
            fail("a path leaving the destination is refused");
        } catch (IOException expected) {
            // NOFOLLOW_LINKS makes even a link left at that spot count as an escape.
            assertTrue(!Files.exists(Paths.get(at("escaped.bin")), LinkOption.NOFOLLOW_LINKS));
        }

        // a link written earlier that leads out of the destination takes no file beneath it
        Files.createSymbolicLink(Paths.get(at("src/out")), tmp.newFolder("outside").toPath());
        stream.reset();
        FileUtils.writeToSocket(at("src/out"), "out", stream, buf, new IOMetrics("w"));
        // The second frame targets a path beneath the link the first frame creates.
        FileUtils.writeToSocket(at("src/d/f.bin"), "out/f.bin", stream, buf, new IOMetrics("w"));
        in = new BufferedInputStream(new ByteArrayInputStream(stream.toByteArray()));
        assertEquals("out", FileUtils.readFromSocket(in, at("dst"), buf, metrics));
        try {
            FileUtils.readFromSocket(in, at("dst"), buf, metrics);
            fail("a file beneath a link out of the destination is refused");
        } catch (IOException expected) {
            assertTrue(!new File(at("outside/f.bin")).exists());
        }
    }

    @Test
    public void dstMasterTracksConnectionsAndHandsOnCopiedMeta() throws Exception {
        Server server = new Server(0);
        server.setHandler(new DstSideMasterHandler(new DstSideMaster("unused")));
        server.start();
        String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        try {
            // Registration hands out ids from 0 in call order.
            assertEquals("0", HttpClientUtils.httpGet(base + "tcp_connection_register").right);
            assertEquals("1", HttpClientUtils.httpGet(base + "tcp_connection_register").right);
            HttpClientUtils.httpGet(base + "tcp_connection_finished?tcp_id=0");
            // all_done answers No while any registered id is unfinished and Yes once both are.
            assertEquals("No", HttpClientUtils.httpGet(base + "tcp_connection_all_done").right);
            HttpClientUtils.httpGet(base + "tcp_connection_finished?tcp_id=1");
            assertEquals("Yes", HttpClientUtils.httpGet(base + "tcp_connection_all_done").right);

            // The line holds a space, a slash, empty fields and a negative number, so it is
            // URL-encoded and must come back unchanged.
            String copied = "a b/x.txt###1500000000000###3######y###-2###dir";
            assertEquals("ok", HttpClientUtils.httpGet(base + "ecs_slave_push_copied?copied="
                    + URLEncoder.encode(copied, "utf-8")).right);
            assertEquals(copied, HttpClientUtils.httpGet(base + "idc_master_fetch_copied").right);
            // A fetch drains what was pushed; the second one gets an empty body.
            assertEquals("", HttpClientUtils.httpGet(base + "idc_master_fetch_copied").right);

            // -get_v4_ip asks the address service that checkip.url names
            System.setProperty("checkip.url", base + "get_ip");
            // System.out is swapped to capture the printed address; the finally block restores it
            // and clears the property so later code sees neither change.
            PrintStream stdout = System.out;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            System.setOut(new PrintStream(out, true));
            try {
                HelloOSS.main(new String[]{"-get_v4_ip"});
            } finally {
                System.setOut(stdout);
                System.clearProperty("checkip.url");
            }
            assertEquals("127.0.0.1", out.toString("utf-8").trim());
        } finally {
            server.stop();
        }
    }

    @Test
    public void dstSideWritersAndTracerLiveThroughFailures() throws Exception {
        DstSideMaster dstMaster = new DstSideMaster("unused");
        // The writer built below is given only an address, yet its reports are fetched from this
        // port, so the server must listen on 21000.
        Server server = new Server(21000);
        server.setHandler(new DstSideMasterHandler(dstMaster));
        server.start();
        try {
            // a connection that breaks off inside its second file still reports the first one
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Files.setLastModifiedTime(write("src/one.txt", "one"), OLD);
            write("src/two.txt", "two two");
            FileUtils.writeToSocket(at("src/one.txt"), "one.txt", stream, new byte[1 << 20], new IOMetrics("w"));
            FileUtils.writeToSocket(at("src/two.txt"), "two.txt", stream, new byte[1 << 20], new IOMetrics("w"));
            try (ServerSocket listener = new ServerSocket(0)) {
                try (Socket peer = new Socket("127.0.0.1", listener.getLocalPort())) {
                    // Sends all but the last 3 bytes, cutting two.txt (7 bytes) inside its
                    // content; the first file's frame is whole.
                    peer.getOutputStream().write(stream.toByteArray(), 0, stream.size() - 3);
                    // Accepted after the write; the bytes wait in the socket buffers until the
                    // writer reads them.
                    SocketToNasWriter writer = new SocketToNasWriter(listener.accept(), at("dst/"), "127.0.0.1");
                    // Shutting down output gives the writer end of stream right after the cut
                    // bytes.
                    peer.shutdownOutput();
                    // Runs on the test thread, so the assertions below see everything it reported.
                    writer.run();
                }
            }
            // Only the whole first file is reported, with its time and 3-byte size; the cut second
            // file is not.
            assertEquals("one.txt###1500000000000###3", HttpClientUtils.httpGet("http://127.0.0.1:21000/idc_master_fetch_copied").right);
            // The broken connection still counts as finished.
            assertEquals("Yes", HttpClientUtils.httpGet("http://127.0.0.1:21000/tcp_connection_all_done").right);
        } finally {
            server.stop();
        }

        // a tracer that starts before its master is up waits for it, then sees it stop
        int port = freePort();
        // An empty run is enough; only its stop field is watched.
        AbstractServer slave = new AbstractServer() {
            public void run() {
            }
        };
        new MasterStatusTracer(slave, "127.0.0.1", port).start();
        // For 8000 ms nothing listens on the port, so the tracer must keep trying instead of
        // giving up.
        Thread.sleep(8000);
        Server late = new Server(port);
        late.setHandler(new DstSideMasterHandler(dstMaster));
        late.start();
        try {
            // Stopping the master must reach the slave through the tracer; polling allows up to
            // 100 × 200 ms = 20 s.
            dstMaster.stop = true;
            for (int i = 0; i < 100 && !slave.stop; i++) Thread.sleep(200);
            assertTrue(slave.stop);
        } finally {
            late.stop();
        }
    }

    @Test
    public void socketClientSaysHelloToSocketServer() throws Exception {
        File dir = tmp.newFolder("sock");
        Process server = startTool(dir, "-socket_server");
        try {
            Path output = null;
            for (int i = 0; i < 50; i++) {
                Thread.sleep(200);
                try {
                    // A client that connects and sends nothing comes before the hello; its
                    // IOException also means the server is not listening yet.
                    new Socket("127.0.0.1", 32543).close(); // a client that sends nothing
                    HelloOSS.main(new String[]{"-socket_client", "127.0.0.1"});
                    break;
                } catch (IOException notYetListening) {
                    // the server is still starting
                }
            }
            for (int i = 0; i < 50; i++) {
                // The server's output lands in a file ending in .out in dir, polled up to 50 times
                // at 200 ms.
                File[] outs = dir.listFiles((d, name) -> name.endsWith(".out"));
                output = outs[0].toPath();
                if (new String(Files.readAllBytes(output), "utf-8").contains("receive: hello world")) return;
                Thread.sleep(200);
            }
            // The failure message is the output read last, showing what the server printed
            // instead.
            fail(new String(Files.readAllBytes(output), "utf-8"));
        } finally {
            // The server process is killed however the test ends.
            server.destroyForcibly();
        }
    }
}
