/*
 * Sends files over a byte stream and rebuilds them on the other side. writeToSocket sends one
 * record per path: a 4-byte length and the serialized metadata, then exactly fileSize content
 * bytes for a regular file, a 4-byte length and the link target for a symbolic link, or nothing
 * more for a directory. readFromSocket reads one record in the same order, rejects paths that
 * resolve outside the destination folder, recreates the file, folder or link, applies the metadata
 * and returns the relative path, or null when the stream ends cleanly between records. Both sides
 * add their open, read, write and close times and byte counts to the given IOMetrics.
 */
package com.aliyun.nas.utils;

import com.aliyun.nas.base.IOMetrics;
import com.aliyun.nas.fileattr.FileMeta;
import com.aliyun.nas.fileattr.MetaManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtils {
    private static final String CS = "utf-8";
    /**
     * One MiB; readFromSocket asserts that its buffer is at least this large.
     */
    private static final int BS = 1024 * 1024;

    public static void writeToSocket(String absPath, String relativePath, OutputStream os, byte[] buf, IOMetrics metrics) throws IOException {
        // Metadata is read once before any content, and its fileSize fixes how many content bytes
        // go out even if the file grows or shrinks meanwhile.
        FileMeta srcMeta = MetaManager.getMetaFromSrc(absPath, relativePath);
        byte[] data = FileMeta.toByteArray(srcMeta);
        os.write(TypeUtils.intToBytes(data.length));
        os.write(data);
        long start;
        if (srcMeta.fileType == FileMeta.NORMAL_FILE) {
            start = System.nanoTime();
            FileInputStream fis = new FileInputStream(new File(absPath));
            metrics.openTime += System.nanoTime() - start;
            long filesize = srcMeta.fileSize;
            boolean fileChanged = false;
            try {
                while (filesize > 0) {
                    start = System.nanoTime();
                    int len = fis.read(buf);
                    // If the file ended early, the rest of the declared size is padded from
                    // whatever the buffer still holds, so the receiver still gets exactly fileSize
                    // bytes; e.g. declared 10 bytes, file now 4: the first read gives 4, then -1
                    // becomes the buffer length and is cut to the 6 remaining.
                    if (len < 0) {
                        len = buf.length;
                        fileChanged = true;
                    }
                    // A read longer than what is left means the file grew; it is cut to the
                    // declared size so the next record's bytes stay aligned.
                    if (len > filesize) {
                        len = (int) filesize;
                        fileChanged = true;
                    }
                    metrics.readTime += System.nanoTime() - start;
                    metrics.bytes.addAndGet(len);
                    start = System.nanoTime();
                    os.write(buf, 0, len);

                    filesize -= len;
                    metrics.writeTime += System.nanoTime() - start;
                }
            } finally {
                start = System.nanoTime();
                fis.close();
                metrics.closeTime += System.nanoTime() - start;
            }
            if (fileChanged) {
                Logger.log("File content changed [" + relativePath + "]");
            }
        } else if (srcMeta.fileType == FileMeta.SYMBOLIC_LINK) {
            String value = Files.readSymbolicLink(Paths.get(absPath)).toString();
            byte[] valuebytes = value.getBytes(FileUtils.CS);
            os.write(TypeUtils.intToBytes(valuebytes.length));
            os.write(valuebytes);
        } else if (srcMeta.fileType == FileMeta.DIRECTORY) {
        }
        os.flush();
    }

    /**
     * Thrown by readBytes when the stream ends before any byte of a field, i.e. cleanly between
     * records.
     */
    static class ReachEndException extends RuntimeException {
    }

    /**
     * Thrown when the stream ends partway through a field.
     */
    static class BrokenDataException extends RuntimeException {
    }

    private static void checkInsideDir(String dstDir, String dstAbsPath) throws IOException {
        // Both paths are made absolute and normalized, so ".." segments in the received path are
        // resolved before the prefix test.
        Path base = Paths.get(Tool.toDir(dstDir)).toAbsolutePath().normalize();
        Path target = Paths.get(dstAbsPath).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IOException("Path outside destination directory [" + dstAbsPath + "]");
        }
        // A folder on the way may be a link written earlier: it must lead inside the destination too.
        for (Path p = target.getParent(); p.startsWith(base) && !p.equals(base); p = p.getParent()) {
            // toRealPath follows links, so a folder link made by an earlier record is judged by
            // where it really leads; if its target does not exist, toRealPath throws an
            // IOException and the record is refused.
            if (Files.isSymbolicLink(p) && !p.toRealPath().startsWith(base.toRealPath())) {
                throw new IOException("Path outside destination directory [" + dstAbsPath + "]");
            }
        }
    }

    private static byte[] readBytes(BufferedInputStream bis, int len) throws IOException {
        byte[] buf = new byte[len];
        int last = 0, tmp;
        // One read may return fewer bytes than asked, so it loops until len bytes are in.
        while (last < len) {
            tmp = bis.read(buf, last, len - last);
            if (tmp < 0) {
                if (last == 0) {
                    // 说明一条信息刚好读完
                    throw new ReachEndException();
                } else {
                    // 说明读到文件尾了
                    throw new BrokenDataException();
                }
            }
            last += tmp;
        }
        return buf;
    }

    public static String readFromSocket(BufferedInputStream bis, String dstDir, byte[] buf, IOMetrics metrics) throws IOException {
        long start = System.nanoTime();
        int metaLen;
        try {
            // Only this first field turns a clean end of stream into a null result; the same
            // exception from a later field is not caught here and reaches the caller.
            metaLen = TypeUtils.bytesToInt(readBytes(bis, 4));
        } catch (ReachEndException e) {
            return null;
        }
        FileMeta srcMeta = FileMeta.fromByteArray(readBytes(bis, metaLen));
        // The received relative path is appended as sent, which is why checkInsideDir runs before
        // anything is created.
        String dstAbsPath = Tool.toDir(dstDir) + srcMeta.relativePath;
        checkInsideDir(dstDir, dstAbsPath);
        metrics.readTime += System.nanoTime() - start;
        if (srcMeta.fileType == FileMeta.NORMAL_FILE) {
            start = System.nanoTime();
            PathCreator.ensurePathExists(dstAbsPath);
            FileOutputStream fos = new FileOutputStream(dstAbsPath);
            metrics.openTime += System.nanoTime() - start;
            long bytesToRead = srcMeta.fileSize;
            assert (buf.length >= BS);
            try {
                while (bytesToRead > 0) {
                    start = System.nanoTime();
                    // Never asks for more than the declared size still needs, so bytes of the next
                    // record are not consumed; e.g. 3,000,000 bytes with a 1 MiB buffer are read
                    // as 1048576, 1048576, then 902848 at most.
                    int len = bis.read(buf, 0, (int) (bytesToRead > buf.length ? buf.length : bytesToRead));
                    metrics.readTime += System.nanoTime() - start;
                    metrics.bytes.addAndGet(len);
                    // The stream ended before fileSize bytes arrived, so the record is cut short.
                    if (len < 0) {
                        throw new IOException("Data inconsistent");
                    }
                    start = System.nanoTime();
                    fos.write(buf, 0, len);
                    bytesToRead -= len;
                    metrics.writeTime += System.nanoTime() - start;
                }
            } finally {
                start = System.nanoTime();
                fos.close();
                metrics.closeTime += System.nanoTime() - start;
            }
        } else if (srcMeta.fileType == FileMeta.DIRECTORY) {
            // A directory record carries no body; only the folder path is made.
            PathCreator.ensurePathExists(Tool.toDir(dstAbsPath));
        } else if (srcMeta.fileType == FileMeta.SYMBOLIC_LINK) {
            // A link record carries a 4-byte length and the UTF-8 link target after the metadata,
            // in the order writeToSocket sends them.
            int valueLen = TypeUtils.bytesToInt(readBytes(bis, 4));
            String value = new String(readBytes(bis, valueLen), CS);
            PathCreator.createSymbolicLink(dstAbsPath, value);
        }
        // Runs for all three kinds, after the entry exists at its destination path.
        MetaManager.setMetaToDst(Tool.toDir(dstDir) + srcMeta.relativePath, srcMeta);
        return srcMeta.relativePath;
    }
}
