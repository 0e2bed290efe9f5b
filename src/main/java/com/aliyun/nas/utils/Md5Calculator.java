package com.aliyun.nas.utils;

import com.aliyun.nas.HelloOSS;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicLong;

public class Md5Calculator {
    /**
     * Read buffer of 1 MiB, shared by both hashing loops.
     */
    private static final int BS = 1024 * 1024;

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only turns the checked exception into
            // an unchecked one.
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] digest) {
        return HelloOSS.bytesToHex(digest).toLowerCase();
    }

    /**
     * Returns the lower-case hex md5 and the number of bytes read; the stream is closed.
     */
    public static Pair<String, Long> fileMD5(InputStream in) throws IOException {
        return fileMD5WithIoControl(in, null, null);
    }

    /**
     * As fileMD5, asking ioController for quota and adding to bytesRead after each chunk.
     */
    public static Pair<String, Long> fileMD5WithIoControl(InputStream in, IOController ioController, AtomicLong bytesRead) throws IOException {
        MessageDigest md5 = newDigest();
        byte[] buf = new byte[BS];
        long total = 0;
        try {
            int len;
            // Stops at end of stream (-1); with a 1 MiB buffer a read never returns 0.
            while ((len = in.read(buf)) > 0) {
                md5.update(buf, 0, len);
                total += len;
                // Quota is taken after the bytes are read, so any throttling delays the next read,
                // not this one.
                if (ioController != null) ioController.applyQuotaSize(len);
                if (bytesRead != null) bytesRead.addAndGet(len);
            }
        } finally {
            // The stream is closed even when a read or the quota call throws.
            in.close();
        }
        return Pair.of(toHex(md5.digest()), total);
    }

    /**
     * Copies stdin to stdout unchanged and writes the hex md5 of the bytes to md5File.
     */
    public static void calcStdInOutMd5(String md5File) throws IOException {
        MessageDigest md5 = newDigest();
        byte[] buf = new byte[BS];
        int len;
        // System.in is read to its end but never closed.
        while ((len = System.in.read(buf)) > 0) {
            md5.update(buf, 0, len);
            System.out.write(buf, 0, len);
        }
        // Stdout is flushed before the md5 file is written.
        System.out.flush();
        OutputStream os = new FileOutputStream(md5File);
        os.write(toHex(md5.digest()).getBytes("utf-8"));
        os.close();
    }
}
