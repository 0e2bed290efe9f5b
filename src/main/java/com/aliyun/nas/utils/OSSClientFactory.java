/*
 * Builds OSS clients from either the JVM system properties or a ConfigCenter's global settings.
 * Only the system-property path also records the bucket name, in the shared static field.
 */
package com.aliyun.nas.utils;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.oss.OSSClient;

public class OSSClientFactory {
    /**
     * Set as a side effect of every getOSSClient call, so it stays null until the first call and
     * whenever the oss_bucketName property is unset.
     */
    public static String bucketName;

    /**
     * Reads oss_endpoint, oss_accessKeyId, oss_accessKeySecret and oss_bucketName from the
     * system properties.
     */
    public static OSSClient getOSSClient() {
        bucketName = System.getProperty("oss_bucketName");
        return new OSSClient(System.getProperty("oss_endpoint"),
                System.getProperty("oss_accessKeyId"),
                System.getProperty("oss_accessKeySecret"));
    }

    public static OSSClient getOSSClientFromConfig(ConfigCenter config) {
        return new OSSClient(config.getGlobal("oss_endpoint", null),
                config.getGlobal("oss_accessKeyId", null),
                config.getGlobal("oss_accessKeySecret", null));
    }
}
