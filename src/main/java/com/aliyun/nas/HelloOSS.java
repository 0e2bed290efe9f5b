/*
 * Command-line entry point. It starts logging, reports the SunRPC slot-table setting, then
 * dispatches on the first argument to one of several modes: source- or destination-side master and
 * slave servers, MD5 tools, object-storage upload and download, config-driven pipelines, folder
 * watching, directory listing, socket and HTTP tests, and mock data generation. Each mode reads
 * its remaining arguments by position, and most of them need args[1]. When the chosen mode
 * returns, the total run time is logged and logging is stopped.
 */
package com.aliyun.nas;

import com.aliyun.nas.distri.HttpClientUtils;
import com.aliyun.nas.distri.NetUtils;
import com.aliyun.nas.distri.PortsCenter;
import com.aliyun.nas.distri.server.dst.DstSideMaster;
import com.aliyun.nas.distri.server.dst.DstSideSlave;
import com.aliyun.nas.distri.server.src.SrcSideMaster;
import com.aliyun.nas.distri.server.src.SrcSideSlave;
import com.aliyun.nas.utils.JNotifyWorker;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Md5Calculator;
import com.aliyun.nas.utils.MockDataGen;
import com.aliyun.nas.utils.OSSStorageUtil;
import com.aliyun.nas.utils.Pair;
import com.aliyun.nas.utils.SubprocessRun;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HelloOSS {
    public static final String VERSION = "2.0.0";
    public static final String RELEASE_DATE = "2017.12.08";

    private static void printVersion() {
        System.out.println("Version: " + VERSION);
        System.out.println("Release Date: " + RELEASE_DATE);
    }

    /**
     * Hex digits indexed by nibble value, 0 to 15.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte gives two characters, high nibble first. Masking with 0xFF stops sign extension
     * from producing a negative index; byte -1 becomes 255, which gives "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static void printHelp() {
        System.out.println("java -jar nasimport-v0.1.jar -md5_calc local_file");
        System.out.println("java -jar nasimport-v0.1.jar -oss_upload local_file");
        System.out.println("java -jar nasimport-v0.1.jar -oss_download oss_key local_file");
        System.out.println("java -jar nasimport-v0.1.jar -gen_mock /dst/(rootDir) 200000(FileSize) 1(GBs)");
        System.out.println("java -Djava.library.path=./jnotify-lib-0.94/ -jar nasimport-v0.1.jar -jnotify path1,path2,path3");
    }

    /**
     * args[1] is the directory, and the optional args[2] caps the number of entries, 100 by
     * default. Each name is encoded in file.encoding, logged as hex, then written as raw bytes, so
     * the bytes can be compared with what the terminal shows. The count goes down before the test,
     * so a cap of 3 stops after three entries, and a cap of 0 or less never reaches zero and lists
     * everything.
     */
    private static void listdir(String[] args) throws IOException {
        Path path = Paths.get(args[1]);
        int n = (args.length >= 3) ? Integer.parseInt(args[2]) : 100;
        String defaultEncoding = System.getProperty("file.encoding");
        DirectoryStream<Path> stream = Files.newDirectoryStream(path);
        for (Path file : stream) {
            String name = file.getFileName().toString();
            try {
                byte[] bytes = name.getBytes(defaultEncoding);
                Logger.log("Hex: " + bytesToHex(bytes));
                System.out.write(bytes);
                System.out.write("\n".getBytes(defaultEncoding));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (--n == 0) {
                break;
            }
        }
        stream.close();
    }

    public static void main(String[] args) throws Exception {
        Logger.startLogService("nas_tool");
        Logger.log("file.encoding: " + System.getProperty("file.encoding") + "!!!!!");
        Logger.log("sun.jnu.encoding: " + System.getProperty("sun.jnu.encoding"));
        try {
            // Any failure here, such as a missing file or non-numeric output, only logs that the
            // setting is unsupported. Values of 2 or less get tuning advice.
            String sunRpc = SubprocessRun.runAndGetOutput("cat /proc/sys/sunrpc/tcp_slot_table_entries");
            if (Integer.parseInt(sunRpc) <= 2)
                Logger.log("SunRPC value is too small, run {sysctl -w sunrpc.tcp_slot_table_entries=128} to set, and remount NAS");
            else
                Logger.log("sunrpc: " + sunRpc);
        } catch (Exception e) {
            Logger.log("NOT Support sunrpc setting, ignore");
        }
        if (args.length == 0) {
            printHelp();
            return;
        }
        // Taken after the argument check, so printing the help is not timed.
        long startTime = System.currentTimeMillis();
        switch (args[0]) {
            case "-src_master": {
                // Both source-side roles restart logging under their own names.
                Logger.restartLogService("master");
                SrcSideMaster master = new SrcSideMaster(args[1]);
                master.run();
                break;
            }
            case "-src_slave": {
                Logger.restartLogService("slave");
                SrcSideSlave slave = new SrcSideSlave(args[1]);
                slave.run();
                break;
            }
            case "-dst_slave": {
                DstSideSlave ecsSlave = new DstSideSlave(args[1]);
                ecsSlave.run();
                break;
            }
            case "-dst_master": {
                DstSideMaster ecsMaster = new DstSideMaster(args[1]);
                ecsMaster.run();
                break;
            }
            case "-md5_pipe": {
                Md5Calculator.calcStdInOutMd5(args[1]);
                break;
            }
            case "-md5_calc": {
                Pair<String, Long> pair = Md5Calculator.fileMD5(new FileInputStream(args[1]));
                // Prints the left part of the pair that fileMD5 returns.
                System.out.println(args[1] + ": MD% => " + pair.left);
                break;
            }
            case "-oss_upload":
            case "-up":
            case "-upload": {
                // The object key is args[2] if given, otherwise the local file's name.
                OSSStorageUtil.uploadLocalFileToOSS(args[1],
                        "data-migration-meta-sample",
                        args.length >= 3 ? args[2] : new File(args[1]).getName());
                break;
            }
            case "-oss_download":
            case "-dl":
            case "-download": {
                // Downloads key args[1] to args[2], or to a local path equal to the key.
                OSSStorageUtil.downloadOSSFileToLocal(
                        "data-migration-meta-sample",
                        args[1],
                        args.length >= 3 ? args[2] : args[1]);
                break;
            }
            case "-config":
            case "-cc":
            case "-ccc": {
                // This first instance only supplies the loop count, read with an empty prefix.
                // Each round reloads the file into a new ConfigCenter, so prefix, queue fields and
                // properties start fresh. run is called directly, so the rounds run one after
                // another on this thread.
                ConfigCenter tmp = new ConfigCenter();
                tmp.load(args[1]);
                int loop = tmp.get("loop", 1);
                for (int i = 0; i < loop; i++) {
                    System.out.println("\n\n\n\n");
                    Logger.log("Round " + i + " started");
                    ConfigCenter config = new ConfigCenter();
                    config.load(args[1]);
                    ConfigRunner runner = new ConfigRunner(config);
                    runner.run();
                }
                break;
            }
            case "-jnotify": {
                // Watches the folders until jnotify.signal in the working folder says quit or exit.
                ConfigCenter config = new ConfigCenter();
                // Builds the watcher's three settings in memory. Per the help text, args[1] is a
                // comma-separated list of paths.
                config.loadFromString("JNotifyWorker.rootDirs=" + args[1] + "\nJNotifyWorker.outputFile=jnotify.output"
                        + "\nJNotifyWorker.signalFile=jnotify.signal");
                JNotifyWorker worker = new JNotifyWorker();
                worker.initFromConfig(config);
                worker.run();
                break;
            }
            case "-listdir": {
                listdir(args);
                break;
            }
            case "-nettest": {
                NetUtils.main();
                break;
            }
            case "-socket_server": {
                // Listens on the fixed port that -socket_client connects to.
                ServerSocket serverSocket = new ServerSocket(32543);
                // Serves forever, one read of up to 1024 bytes per connection, so this case never
                // reaches break; a connection closed without data prints an empty message.
                while (true) {
                    Socket socket = serverSocket.accept(); //Listens for a connection to be made to this socket and accepts it
                    byte buffer[] = new byte[1024];
                    if (socket != null) {
                        System.out.println("与客户端连接成功！");
                        int len = socket.getInputStream().read(buffer);
                        System.out.println("receive: " + new String(buffer, 0, Math.max(len, 0)));
                        socket.close();
                    }
                }
            }
            case "-socket_client": {
                // Connects to the same fixed port as -socket_server and sends one short message.
                Socket socket = new Socket(args[1], 32543);
                socket.getOutputStream().write("hello world".getBytes());
                socket.close();
                break;
            }
            case "-get_v4_ip": {
                System.out.println(NetUtils.getV4IP());
                break;
            }
            case "-http_put": {
                // Posts a fixed test payload to the local master's HTTP port.
                HttpClientUtils.httpPost("127.0.0.1", PortsCenter.ECS_MASTER_HTTP_PORT, "ecs_slave_copied", "zzzzzzzzzzzzzz");
                break;
            }
            case "-v":
                printVersion();
                break;
            case "-gen_mock": {
                // Command-line order is root, file size, size in GB and an optional depth, with
                // depth 4 by default. gen takes depth third and the GB count last.
                MockDataGen gen = new MockDataGen();
                int depth = 4;
                if (args.length > 4) {
                    depth = Integer.parseInt(args[4]);
                }
                gen.gen(args[1], Integer.parseInt(args[2]), depth, Integer.parseInt(args[3]));
                break;
            }
            default:
                // An unknown option prints the help, and the run time is still logged below.
                printHelp();
        }
        Logger.log("Total run time: " + (System.currentTimeMillis() - startTime) + " ms");
        Logger.stopLogService();
    }
}
