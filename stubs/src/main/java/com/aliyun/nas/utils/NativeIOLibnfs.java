/*
 * Stand-in for the native libnfs copier, which no registry serves: the NAS export at the given ip is
 * "mounted" as the local folder named by the system property nfs.export, and files are copied there
 * with Java I/O. The statistics come back as the native copier's "key:value," list, times in ms.
 */
package com.aliyun.nas.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeIOLibnfs {
    private static String export;

    public static boolean mount(String ip, int workers) {
        export = System.getProperty("nfs.export");
        return export != null && new File(export).isDirectory();
    }

    private static double msSince(long nanos) {
        return (System.nanoTime() - nanos) / 1e6;
    }

    public static String copyFileContent(String srcPath, String dstPath) {
        StringBuilder stat = new StringBuilder();
        try {
            long t = System.nanoTime();
            InputStream in = new FileInputStream(srcPath);
            stat.append("open_src_time:").append(msSince(t)).append(',');

            t = System.nanoTime();
            File dst = new File(export, dstPath);
            dst.getParentFile().mkdirs();
            stat.append("mkdir_time:").append(msSince(t)).append(',');

            t = System.nanoTime();
            OutputStream out = new FileOutputStream(dst);
            stat.append("open_dst_time:").append(msSince(t)).append(',');

            byte[] buf = new byte[1024 * 1024];
            long readNanos = 0, writeNanos = 0, bytes = 0;
            while (true) {
                t = System.nanoTime();
                int len = in.read(buf);
                readNanos += System.nanoTime() - t;
                if (len <= 0) break;
                t = System.nanoTime();
                out.write(buf, 0, len);
                writeNanos += System.nanoTime() - t;
                bytes += len;
            }
            stat.append("read_time:").append(readNanos / 1e6).append(',');
            stat.append("write_time:").append(writeNanos / 1e6).append(',');
            stat.append("write_bytes:").append(bytes).append(',');

            t = System.nanoTime();
            in.close();
            stat.append("close_src_time:").append(msSince(t)).append(',');
            t = System.nanoTime();
            out.close();
            stat.append("close_dst_time:").append(msSince(t)).append(',');
            return stat.toString();
        } catch (Exception e) {
            return "Exception:" + e.getMessage();
        }
    }
}
