/*
 * ConsumerSetUnit that turns each relative path under the configured root into a FileMd5 record
 * and sends its string form downstream, dropping paths for which fromPath gives null. It passes
 * the set's IOController to fromPath, and bytes read are added to a counter shared by every unit
 * of the set.
 */
package com.aliyun.nas.consumer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.fileattr.FileMd5;
import com.aliyun.nas.utils.Triple;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FileMd5Getter extends ConsumerSetUnit {
    private AtomicLong bytesProcessed;
    private String rootDir;

    public FileMd5Getter(ConsumerSet cSet) {
        super(cSet);
        this.bytesProcessed = ConsumerSetResources.getCounter(cSet, "bytesProcessed");
    }

    @Override
    protected void consumerInit(ConfigCenter config) {
        rootDir = config.getDir(prefix() + ".rootDir", null);
    }

    @Override
    protected String getDescriptor() {
        return this.getClass().getSimpleName()+"-"+tid;
    }

    @Override
    protected String processAndGetResult(String relativePath) {
        FileMd5 md5 = FileMd5.fromPath(rootDir, relativePath, ioController, bytesProcessed);
        return md5 == null ? null : md5.toString();
    }

    @Override
    public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
        HasLongValue v = new HasLongValue() {
            @Override
            public long get() {
                return bytesProcessed.get();
            }
        };

        // Dividing the byte counter by 1,048,576 makes ProgressPrinter report MB; this replaces
        // the inherited items-processed metric.
        return Arrays.asList(new Triple<String, Double, HasLongValue>(prefix() + ".MBsRead", 1.0*1024*1024, v));
    }
}
