package com.aliyun.nas.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * Writes random files of one size until the wanted GiBs are written, each depth folder levels
 * below the root, spread over up to ten folders a level.
 */
public class MockDataGen {
    private static final int BS = 1024 * 1024;
    private Random random = new Random();

    public void gen(String rootDir, int fileSize, int depth, int gbs) throws IOException {
        // 1024L keeps the product in long: with int, gbs 2 would already overflow 2^31.
        long totalBytes = gbs * 1024L * 1024 * 1024;
        byte[] buf = new byte[BS];
        long written = 0;
        // Whole files are counted, so the total is rounded up to a multiple of fileSize. fileSize
        // must be positive, or written never grows.
        for (long id = 0; written < totalBytes; id++) {
            StringBuilder path = new StringBuilder(Tool.toDir(rootDir));
            long rest = id;
            for (int level = 0; level < depth; level++) {
                // One decimal digit of id per level, lowest first: id 123, depth 2 gives
                // "3/2/mock_123".
                path.append(rest % 10).append('/');
                rest /= 10;
            }
            path.append("mock_").append(id);
            PathCreator.ensurePathExists(path.toString());
            OutputStream os = new FileOutputStream(path.toString());
            for (long left = fileSize; left > 0; left -= BS) {
                random.nextBytes(buf);
                os.write(buf, 0, (int) Math.min(left, BS));
            }
            os.close();
            written += fileSize;
        }
        Logger.log("Mock files generated under " + rootDir + ", bytes: " + written);
    }
}
