/*
 * Abstract thread that takes object names from a shared queue, opens each object from the
 * configured bucket and hands its content stream to process. It polls with a 10-second timeout and
 * ends only when the stop flag is set and a poll comes back empty, so producers should set stop
 * after their last put.
 */
package com.aliyun.nas;

import com.aliyun.nas.utils.OSSClientFactory;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.OSSObject;

import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class OSSFileNameConsumer extends Thread {
    BlockingQueue<String> fileNames;
    /**
     * volatile, so that this thread sees a stop flag set from another thread.
     */
    public volatile boolean stop = false;

    public OSSFileNameConsumer(BlockingQueue<String> fileNames) {
        this.fileNames = fileNames;
    }

    protected abstract void process(String fileName, InputStream inputStream);

    @Override
    public void run() {
        // One client per thread, shut down in the finally block even if process throws.
        OSSClient ossClient = OSSClientFactory.getOSSClient();
        try {
            while (true) {
                String filename = null;
                try {
                    filename = fileNames.poll(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (filename == null && stop) return;
                // keep waiting on timeout; skip directory entries
                if (filename == null || filename.endsWith("/")) continue;
                OSSObject ossObject = ossClient.getObject(OSSClientFactory.bucketName, filename);
                InputStream inputStream = ossObject.getObjectContent();
                process(filename, inputStream);
            }
        } finally {
            ossClient.shutdown();
        }
    }
}
