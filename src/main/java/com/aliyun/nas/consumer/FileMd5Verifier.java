/*
 * ConsumerSetUnit that parses each incoming FileMd5 string and recomputes the record for the same
 * relative path under its own root. It passes the relative path downstream only when the
 * recomputed record is null or its string form differs. Matching files produce nothing, so the
 * output holds only mismatched or missing paths.
 */
package com.aliyun.nas.consumer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.fileattr.FileMd5;
import com.aliyun.nas.utils.Triple;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FileMd5Verifier extends ConsumerSetUnit {
    private AtomicLong bytesProcessed;
    private String rootDir;

    public FileMd5Verifier(ConsumerSet cSet) {
        super(cSet);
        this.bytesProcessed = ConsumerSetResources.getCounter(cSet, "bytesProcessed");
    }

    @Override
    protected void consumerInit(ConfigCenter config) {
        rootDir = config.getDir(this.prefix() + ".rootDir", null);
    }

    @Override
    protected String getDescriptor() {
        return this.prefix() + "-" + tid;
    }

    @Override
    protected String processAndGetResult(String element) {
        FileMd5 src_md5 = FileMd5.fromString(element);
        FileMd5 dst_md5 = FileMd5.fromPath(rootDir, src_md5.relativePath, ioController, bytesProcessed);
        // Records are compared by their full string forms.
        if (dst_md5 != null && src_md5.toString().equals(dst_md5.toString()))
            return null;
        else
            return src_md5.relativePath;
    }

    @Override
    public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
        HasLongValue v = new HasLongValue() {
            @Override
            public long get() {
                return bytesProcessed.get();
            }
        };

        // Same MB scaling as the getter, reported under the name MBsVerified.
        return Arrays.asList(new Triple<String, Double, HasLongValue>(prefix() + ".MBsVerified", 1.0*1024*1024, v));
    }
}
