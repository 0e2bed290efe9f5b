/*
 * Reads OSS object metadata for each key in a bucket and emits
 * "lastModifiedMillis###contentLength###key". The client comes from the shared config and is shut
 * down after the run.
 */
package com.aliyun.nas.consumer.meta;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.consumer.ConsumerSetUnit;
import com.aliyun.nas.utils.OSSClientFactory;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.OSSObject;

import java.io.IOException;

public class OssMetaGetter extends ConsumerSetUnit {

	OSSClient ossClient = null;
	String bucketName;

	public OssMetaGetter(final ConsumerSet cSet) {
		super(cSet);
	}

	@Override
	protected void consumerInit(final ConfigCenter config) {
		ossClient = OSSClientFactory.getOSSClientFromConfig(config);
		// Read from global settings, not this unit's prefix, so every unit uses the same bucket.
		bucketName = config.getGlobal("oss_bucketName", "it's wroooooooooooooooooooooooooong!");
	}

	@Override
	protected String processAndGetResult(final String relativePath) {
		final OSSObject ossObject = ossClient.getObject(bucketName, relativePath);
		// lastModified size path
		final String ret = ossObject.getObjectMetadata().getLastModified().getTime() + "###"
				+ ossObject.getObjectMetadata().getContentLength() + "###" + relativePath;
		try {
			// getObject opens the body stream; it is closed unread so the connection is released,
			// since only headers are needed.
			ossObject.getObjectContent().close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	protected void actionAfterRun() {
		// Shuts down the client created in consumerInit.
		ossClient.shutdown();
	}
	
	@Override
	public String getDescriptor() {
		return this.getClass().getSimpleName() + "-" + tid;
	}

}
