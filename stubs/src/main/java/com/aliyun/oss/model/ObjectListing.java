/*
 * Stand-in for the OSS SDK's listing result: one page of object summaries and the marker of the
 * next page, null after the last one.
 */
package com.aliyun.oss.model;

import java.util.List;

public class ObjectListing {
    private final List<OSSObjectSummary> objectSummaries;
    private final String nextMarker;

    public ObjectListing(List<OSSObjectSummary> objectSummaries, String nextMarker) {
        this.objectSummaries = objectSummaries;
        this.nextMarker = nextMarker;
    }

    public List<OSSObjectSummary> getObjectSummaries() {
        return objectSummaries;
    }

    public String getNextMarker() {
        return nextMarker;
    }
}
