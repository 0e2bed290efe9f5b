/*
 * Checks source metadata lines against the file at the same relative path under rootDir. It
 * returns the relative path when the destination should be rewritten and counts each such path in
 * a counter shared across the set. Returning null means the path needs no work.
 */
package com.aliyun.nas.consumer.meta;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.consumer.ConsumerSetResources;
import com.aliyun.nas.consumer.ConsumerSetUnit;
import com.aliyun.nas.fileattr.BasicMeta;
import com.aliyun.nas.utils.Triple;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class BasicMetaVerifier extends ConsumerSetUnit {
	protected String rootDir;
	protected AtomicLong itemsNotPass;
	protected boolean overrideNewer; // override file in dst even if dst is not older than src

	public BasicMetaVerifier(final ConsumerSet cSet) {
		super(cSet);
		itemsNotPass = ConsumerSetResources.getCounter(cSet, "itemsNotPass");
	}

	@Override
	protected void consumerInit(final ConfigCenter config) {
		rootDir = config.getDir(prefix() + ".rootDir", "it's wroooooooooooooooooooooooooong!");
		overrideNewer = config.get(prefix() + ".overrideNewer", true);
	}

	@Override
	protected String getDescriptor() {
		return prefix() + "-" + tid;
	}

	@Override
	protected String processAndGetResult(final String combinedData) {

		// combinedData is a BasicMeta string, as BasicMetaGetter produces.
		final BasicMeta srcMeta = BasicMeta.fromString(combinedData);
		BasicMeta dstMeta = BasicMeta.fromPath(rootDir, srcMeta.relativePath);
		// A file that RebuildDirectory linked in from another root is checked through its target.
		if (dstMeta != null && dstMeta.lastModify.equals("-1") && !srcMeta.lastModify.equals("-1")) {
			// File.lastModified and length read through a link, so the target's real time and size
			// replace the "-1" placeholder; a non-file target counts as missing.
			final File target = new File(rootDir + srcMeta.relativePath);
			dstMeta = target.isFile() ? new BasicMeta(srcMeta.relativePath, target.lastModified(), target.length()) : null;
		}
		// Equal metadata means the destination is already current.
		if (srcMeta.equals(dstMeta)) {
			return null;
		} else if (overrideNewer || dstMeta == null || Long.parseLong(srcMeta.lastModify) > Long.parseLong(dstMeta.lastModify)) {
			itemsNotPass.addAndGet(1);
			return srcMeta.relativePath;
		} else {
			// need not update dst, cause it is not older than src
			return null;
		}

	}

	@Override
	public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
		final HasLongValue itemsNotPassValue = new HasLongValue() {
			@Override
			public long get() {
				return itemsNotPass.get();
			}
		};

		final HasLongValue itemsVerifiedValue = new HasLongValue() {
			@Override
			public long get() {
				return itemsProcessed.get();
			}
		};

		// Both scales are 1.0, so the entries show raw item counts; itemsVerified counts every
		// processed item, passing or not.
		return Arrays.asList(
				new Triple<>(prefix() + ".itemsVerified", 1.0, itemsVerifiedValue),
				new Triple<>(prefix() + ".itemsNotPass", 1.0, itemsNotPassValue));
	}

}
