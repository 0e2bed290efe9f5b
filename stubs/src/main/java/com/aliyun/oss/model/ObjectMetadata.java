/*
 * Stand-in for the OSS SDK's object metadata: the modification time and length of the local file.
 */
package com.aliyun.oss.model;

import java.util.Date;

public class ObjectMetadata {
    private final Date lastModified;
    private final long contentLength;

    public ObjectMetadata(Date lastModified, long contentLength) {
        this.lastModified = lastModified;
        this.contentLength = contentLength;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public long getContentLength() {
        return contentLength;
    }
}
