/*
 * Emits "path###inode" for each relative path under the root, reading the unix:ino attribute. The
 * format is the one InodeConsumer splits on "###". Any IOException gives null, dropping that path.
 */
package com.aliyun.nas.consumer.meta;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.consumer.ConsumerSetUnit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

public class InodeGetter extends ConsumerSetUnit {
	String dir;
	
	public InodeGetter(final ConsumerSet cSet) {
		super(cSet);
	}

	@Override
	protected void consumerInit(final ConfigCenter config) {
		dir = config.getDir(prefix() + ".rootDir", null);
	}

	@Override
	protected String processAndGetResult(String relativePath) {
		Path file = Paths.get(dir+relativePath);
		try {
			// NOFOLLOW_LINKS reports a symbolic link's own inode rather than its target's.
			long inode = (Long)Files.getAttribute(file, "unix:ino", LinkOption.NOFOLLOW_LINKS);
			return relativePath + "###" + inode;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getDescriptor() {
		return this.getClass().getSimpleName() + "-" + tid;
	}

}
