/*
 * Stand-in for the OSS SDK's client, which this project cannot use here: the endpoint names a local
 * folder, each bucket is a folder in it and each object a file at its key; listing a bucket whose
 * folder is missing fails. The access key pair is accepted and not checked.
 */
package com.aliyun.oss;

import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class OSSClient {
    private final File endpoint;

    public OSSClient(String endpoint, String accessKeyId, String accessKeySecret) {
        this.endpoint = new File(endpoint);
    }

    private File objectFile(String bucketName, String key) {
        return new File(new File(endpoint, bucketName), key);
    }

    public OSSObject getObject(String bucketName, String key) {
        File file = objectFile(bucketName, key);
        try {
            return new OSSObject(new FileInputStream(file), new ObjectMetadata(new Date(file.lastModified()), file.length()));
        } catch (IOException e) {
            // A missing object throws UncheckedIOException here, where the SDK throws OSSException
            // with code NoSuchKey.
            throw new UncheckedIOException("NoSuchKey: " + bucketName + "/" + key, e);
        }
    }

    public void putObject(String bucketName, String key, File file) {
        File target = objectFile(bucketName, key);
        target.getParentFile().mkdirs();
        try {
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void collectKeys(File dir, String prefix, TreeSet<String> keys) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                collectKeys(f, prefix + f.getName() + "/", keys);
            } else {
                keys.add(prefix + f.getName());
            }
        }
    }

    /**
     * Keys in order after the marker that start with the prefix, at most maxKeys of them; the next
     * marker is null once no key is left.
     */
    public ObjectListing listObjects(ListObjectsRequest request) {
        if (!new File(endpoint, request.bucketName).isDirectory()) {
            throw new IllegalStateException("NoSuchBucket: " + request.bucketName);
        }
        TreeSet<String> keys = new TreeSet<>();
        collectKeys(new File(endpoint, request.bucketName), "", keys);
        List<OSSObjectSummary> summaries = new ArrayList<>();
        String nextMarker = null;
        String marker = request.marker == null ? "" : request.marker;
        for (String key : keys.tailSet(marker, false)) {
            // The delimiter is ignored here, so no common prefixes come back, unlike OSS, which
            // groups keys under the delimiter.
            if (!key.startsWith(request.prefix == null ? "" : request.prefix)) continue;
            if (summaries.size() == request.maxKeys) {
                nextMarker = summaries.get(summaries.size() - 1).getKey();
                break;
            }
            File file = objectFile(request.bucketName, key);
            summaries.add(new OSSObjectSummary(key, new Date(file.lastModified()), file.length()));
        }
        return new ObjectListing(summaries, nextMarker);
    }

    public void shutdown() {
    }
}
