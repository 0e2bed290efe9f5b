/*
 * Stand-in for the OSS SDK's listing request, read by the stand-in OSSClient.
 */
package com.aliyun.oss.model;

public class ListObjectsRequest {
    public final String bucketName;
    public final String prefix;
    public final String marker;
    public final String delimiter;
    public final int maxKeys;

    public ListObjectsRequest(String bucketName, String prefix, String marker, String delimiter, Integer maxKeys) {
        this.bucketName = bucketName;
        this.prefix = prefix;
        this.marker = marker;
        this.delimiter = delimiter;
        // No 0 to 1000 range check on maxKeys here, unlike the SDK.
        this.maxKeys = maxKeys;
    }
}
