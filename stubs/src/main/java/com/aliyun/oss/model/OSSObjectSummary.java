/*
 * Stand-in for the OSS SDK's object summary: key, modification time and size of one listed object.
 */
package com.aliyun.oss.model;

import java.util.Date;

public class OSSObjectSummary {
    private final String key;
    private final Date lastModified;
    private final long size;

    public OSSObjectSummary(String key, Date lastModified, long size) {
        this.key = key;
        this.lastModified = lastModified;
        this.size = size;
    }

    public String getKey() {
        return key;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }
}
