/*
 * Moves one file at a time between local disk and an OSS bucket. Each call opens its own client
 * from system properties and shuts it down in a finally block, even when the transfer throws.
 */
package com.aliyun.nas.utils;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.OSSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OSSStorageUtil {

    public static void uploadLocalFileToOSS(String localFile, String bucketName, String key) {
        OSSClient ossClient = OSSClientFactory.getOSSClient();
        try {
            ossClient.putObject(bucketName, key, new File(localFile));
            Logger.log("Uploaded " + localFile + " to " + bucketName + "/" + key);
        } finally {
            ossClient.shutdown();
        }
    }

    public static void downloadOSSFileToLocal(String bucketName, String key, String localFile) throws IOException {
        OSSClient ossClient = OSSClientFactory.getOSSClient();
        try {
            OSSObject ossObject = ossClient.getObject(bucketName, key);
            // The parent folders of localFile are made before the FileOutputStream opens it,
            // because that constructor fails when the folder is missing.
            PathCreator.ensurePathExists(localFile);
            InputStream in = ossObject.getObjectContent();
            OutputStream out = new FileOutputStream(localFile);
            // The copy runs in 1 MiB chunks, so an object never has to fit in memory whole.
            byte[] buf = new byte[1024 * 1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            Logger.log("Downloaded " + bucketName + "/" + key + " to " + localFile);
        } finally {
            ossClient.shutdown();
        }
    }
}
