/*
 * Emits "path###size" for each relative path that exists under the root directory. It returns null
 * for paths ending in "/" or "\" and for paths that do not exist.
 */
package com.aliyun.nas.consumer.meta;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.consumer.ConsumerSetUnit;

import java.io.File;

public class FileSizeGetter extends ConsumerSetUnit {
	String dir;

	public FileSizeGetter(final ConsumerSet cSet) {
		super(cSet);
	}

	@Override
	protected void consumerInit(final ConfigCenter config) {
		dir = config.getDir(prefix() + ".rootDir", null);
	}

	@Override
	protected String processAndGetResult(String relativePath) {

		// A trailing separator marks a directory entry, which is skipped without touching the
		// disk.
		if (relativePath.endsWith("/") || relativePath.endsWith("\\")) {
			return null;
		}
		
		File f = new File(dir+relativePath);
		// For "a/b.txt" of 42 bytes the result is "a/b.txt###42".
		if(f.exists())
			return relativePath + "###" + f.length();
		else
			return null;
	}

	@Override
	public String getDescriptor() {
		return this.getClass().getSimpleName() + "-" + tid;
	}

}
