/*
 * Stand-in for the OSS SDK's object: the content stream of a file in the local folder that stands
 * for the bucket, with its metadata.
 */
package com.aliyun.oss.model;

import java.io.InputStream;

public class OSSObject {
    private final InputStream objectContent;
    private final ObjectMetadata objectMetadata;

    public OSSObject(InputStream objectContent, ObjectMetadata objectMetadata) {
        this.objectContent = objectContent;
        this.objectMetadata = objectMetadata;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }

    public ObjectMetadata getObjectMetadata() {
        return objectMetadata;
    }
}
