/*
 * Maps each relative path under the configured root to the string form of its BasicMeta. That
 * string is the input BasicMetaVerifier parses.
 */
package com.aliyun.nas.consumer.meta;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.consumer.ConsumerSetUnit;
import com.aliyun.nas.fileattr.BasicMeta;

public class BasicMetaGetter extends ConsumerSetUnit {
	String dir;

	public BasicMetaGetter(final ConsumerSet cSet) {
		super(cSet);
	}

	@Override
	protected void consumerInit(final ConfigCenter config) {
		dir = config.getDir(prefix() + ".rootDir", null);
	}

	@Override
	protected String processAndGetResult(final String relativePath) {
		final BasicMeta meta = BasicMeta.fromPath(dir, relativePath);
		// Returns null when fromPath yields no metadata, so nothing is emitted for that path.
		if (meta == null) {
			return null;
		}
		return meta.toString();
	}

	@Override
	public String getDescriptor() {
		return this.getClass().getSimpleName() + "-" + tid;
	}

}
