/*
 * Copies POSIX metadata (owner, group, permissions and times) from each source entry to the entry
 * at the same relative path under the destination, without copying any content. Paths missing on
 * either side are dropped by returning null; any other I/O error stops the process.
 */
package com.aliyun.nas.consumer.copier;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.consumer.ConsumerSetUnit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;

public class PosixFileMetaCopier extends ConsumerSetUnit {
	String srcDir;
	String dstDir;
	
	public PosixFileMetaCopier(ConsumerSet cSet) {
		super(cSet);
	}

	@Override
	protected void consumerInit(ConfigCenter config) {
		srcDir = config.getDir(prefix() + ".srcDir", null);
		dstDir = config.getDir(prefix() + ".dstDir", null);
	}
	
	@Override
	protected String getDescriptor() {
		return getClass().getSimpleName() + "-" + tid;
	}
	
	@Override
	protected String processAndGetResult(String relativePath) {
		try {
			Path srcP = Paths.get(srcDir + relativePath);
			// File.exists follows links, so a link whose target is missing counts as absent and
			// the path is skipped.
			if(!srcP.toFile().exists()) return null;
			PosixFileAttributes attrs = Files.readAttributes(srcP, PosixFileAttributes.class);
			Path dstP = Paths.get(dstDir + relativePath);
			if(!dstP.toFile().exists()) return null;
			
			// Owner and group are set before the permission bits, and the times are set last so
			// that the earlier changes do not alter them.
			Files.getFileAttributeView(dstP, PosixFileAttributeView.class).setOwner(attrs.owner());
			Files.getFileAttributeView(dstP, PosixFileAttributeView.class).setGroup(attrs.group());
			Files.getFileAttributeView(dstP, PosixFileAttributeView.class).setPermissions(attrs.permissions());
			Files.getFileAttributeView(dstP, PosixFileAttributeView.class).setTimes(attrs.lastModifiedTime(), attrs.lastAccessTime(), attrs.creationTime());
			return relativePath;
		} catch (IOException e) {
			// Any failure, for example lacking the rights to change the owner, ends the whole
			// process instead of skipping just this path.
			e.printStackTrace();
			System.exit(-1);
			return null;
		} 
	}
}
