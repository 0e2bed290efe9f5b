/*
 * Lists every object in one OSS bucket page by page and puts a metadata line for each one into the
 * producer's output queue. It keeps only the keys whose hash falls on this machine's index, so
 * several machines can split one bucket. producerInit must run first: it reads the machine count
 * and index, resets the marker and builds the client that work() uses and then shuts down. Each
 * listing asks for up to 1000 keys after currentMarker, and the next marker from the reply drives
 * the loop until it is null. getProgressInfo reports the running count of queued objects.
 */
package com.aliyun.nas.producer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.fileattr.BasicMeta;
import com.aliyun.nas.utils.OSSClientFactory;
import com.aliyun.nas.utils.Triple;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;

import java.util.Arrays;
import java.util.List;

public class OssMetaLister extends Producer {
    int MACHINES = 1;
    int MACHINE_ID = 0;
    long filesPutIntoQueue = 0;
    /**
     * Start point of the next listing page; empty starts from the first key, and null ends the
     * loop in work().
     */
    String currentMarker = "";
    OSSClient ossClient = null;
    String bucketName;

    @Override
    protected void producerInit(ConfigCenter config) {
        MACHINES = config.get(prefix() + ".machines", 1);
        MACHINE_ID = config.get(prefix() + ".machine_id", 0);
        currentMarker = "";
        ossClient = OSSClientFactory.getOSSClientFromConfig(config);
        bucketName = config.getGlobal("oss_bucketName","it's wroooooooooooooooooooooooooong!");
    }

    @Override
    protected void work() {
        try {
            while (currentMarker != null) {
                ListObjectsRequest request = new ListObjectsRequest(bucketName, "", currentMarker, null, 1000);
                ObjectListing listing = ossClient.listObjects(request);
                if (listing == null) return;
                List<OSSObjectSummary> objectSummary = listing.getObjectSummaries();
                for (OSSObjectSummary summary : objectSummary) {
                    String key = summary.getKey();
                    // Java's remainder can be negative, so MACHINES is added and the remainder
                    // taken again to land in 0..MACHINES-1; e.g. hash -7 with 3 machines gives (-1
                    // + 3) % 3 = 2.
                    if ((key.hashCode() % MACHINES + MACHINES) % MACHINES != MACHINE_ID) continue;
                    BasicMeta basicMeta = new BasicMeta(summary.getKey(), summary.getLastModified().getTime(), summary.getSize());
                    putIntoQueue(basicMeta.toString());
                    ++filesPutIntoQueue;
                }
                currentMarker = listing.getNextMarker();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every way out of the loop: normal end, a null listing or an exception.
            ossClient.shutdown();
        }
    }

    @Override
    public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
        // Read lazily, so each progress poll sees the count at that moment, not at the time this
        // list was built.
        HasLongValue v = new HasLongValue() {
            @Override
            public long get() {
                return filesPutIntoQueue;
            }
        };
        return Arrays.asList(new Triple<String, Double, HasLongValue>(prefix() + ".filesPutIntoQ", 1.0, v));
    }
}
