/*
 * Lists every object key in the configured bucket page by page and queues only the keys assigned
 * to this machine, so several machines can split one bucket by key hash. producerInit must run
 * before work, which uses the client it creates and then shuts it down.
 */
package com.aliyun.nas.producer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.utils.OSSClientFactory;
import com.aliyun.nas.utils.Triple;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;

import java.util.Arrays;
import java.util.List;

public class OssKeyLister extends Producer {
	int MACHINES = 1;

	int MACHINE_ID = 0;

	long filesPutIntoQueue = 0L;

	String currentMarker = "";

	OSSClient ossClient = null;

	String bucketName;

	@Override
	protected void producerInit(ConfigCenter config) {
		MACHINES = config.get(prefix() + ".machines", 1);

		MACHINE_ID = config.get(prefix() + ".machine_id", 0);

		currentMarker = "";

		ossClient = OSSClientFactory.getOSSClientFromConfig(config);
		
		bucketName = config.getGlobal("oss_bucketName", "it's wroooooooooooooooooooooooooong!");
	}

	@Override
	protected void work() {
		try {
			while (currentMarker != null) {
				// Each request asks for up to 1000 keys with no prefix, starting after
				// currentMarker; the empty starting marker means the first page.
				ListObjectsRequest request = new ListObjectsRequest(bucketName, "", currentMarker, null, 1000);
				ObjectListing listing = ossClient.listObjects(request);
				if (listing == null)
					break;

				List<OSSObjectSummary> objectSummary = listing.getObjectSummaries();
				for (OSSObjectSummary summary : objectSummary) {
					// Adding MACHINES before the second modulo keeps negative hash codes in range.
					// With MACHINES 3 and a hash of -7, -7 % 3 is -1, and (-1 + 3) % 3 is 2, so
					// the key goes to machine 2.
					String key = summary.getKey();

					// keep only the keys assigned to this machine
					if ((((key.hashCode() % MACHINES) + MACHINES) % MACHINES) != MACHINE_ID)
						continue;

					putIntoQueue(summary.getKey());
					filesPutIntoQueue++;
				}

				// A null next marker ends the loop after the last page.
				currentMarker = listing.getNextMarker();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A listing that broke off would pass for a complete one, so the process ends.
			System.exit(-1);
		} finally {
			// The client is shut down after the listing, so work cannot be run a second time with
			// it.
			ossClient.shutdown();
		}

	}

	@Override
	public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
		final HasLongValue v = new HasLongValue() {
			public long get() {
				return filesPutIntoQueue;
			}
		};

		return Arrays.asList(new Triple<String, Double, HasLongValue>(prefix() + ".filesPutIntoQ", 1.0, v));
	}

}
