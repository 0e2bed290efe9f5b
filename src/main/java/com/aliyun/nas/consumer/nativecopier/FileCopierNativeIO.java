/*
 * Copies files from a source directory to a destination on a NAS through a native NFS library, one
 * relative path per call, as one unit of a consumer set. The first unit to initialise mounts the
 * NFS export for the whole process, and later units reuse that mount. Each path first goes through
 * processSpecial, which recreates symbolic links and directories. Other entries go to the native
 * copier, whose comma-separated statistics are parsed into per-unit totals and a counter taken
 * from the set's resources. After the run, the totals are logged as one summary line.
 */
package com.aliyun.nas.consumer.nativecopier;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.consumer.ConsumerSetResources;
import com.aliyun.nas.consumer.ConsumerSetUnit;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.NativeIOLibnfs;
import com.aliyun.nas.utils.PathCreator;
import com.aliyun.nas.utils.Tool;
import com.aliyun.nas.utils.Triple;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FileCopierNativeIO extends ConsumerSetUnit {

	/**
	 * Obtained from the consumer set's resources under the name bytesCopied; write_bytes values
	 * add to it and getProgressInfo reads it.
	 */
	AtomicLong bytesCopied;

	public FileCopierNativeIO(ConsumerSet cSet) {
		super(cSet);
		bytesCopied = ConsumerSetResources.getCounter(cSet, "bytesCopied");
	}

	String ip;
	int workers;
	String srcDir;
	String dstDir;
	String mountPoint;

	// the native NFS mount is done only once, by the first initialized unit
	static AtomicLong unitsInitialized = new AtomicLong(0);
	/**
	 * Reads settings under this unit's prefix; srcDir and dstDir default to null. It runs on every
	 * unit, but the static counter lets only the first caller mount, and if that mount fails the
	 * whole JVM exits with -1.
	 */
	@Override
	protected void consumerInit(ConfigCenter config) {
		srcDir = config.getDir(prefix() + ".srcDir", null);
		dstDir = config.getDir(prefix() + ".dstDir", null);

		// One trailing slash or backslash is removed so that cutting the mount point off a
		// destination path keeps that path's leading separator: /mnt/nas/ becomes /mnt/nas, and
		// /mnt/nas/a/b.txt then yields /a/b.txt for the native call.
		mountPoint = config.get(prefix() + ".mountPoint", "it's wroooooooooooooooooooooooooong!");
		if (mountPoint.endsWith("/") || mountPoint.endsWith("\\"))
			mountPoint = mountPoint.substring(0, mountPoint.length() - 1);

		ip = config.get(prefix() + ".nasIp", "it's wroooooooooooooooooooooooooong!");
		workers = config.get(prefix() + ".workers", 32);
		if (unitsInitialized.incrementAndGet() == 1) {
			if (NativeIOLibnfs.mount(ip, workers))
				System.out.println("Mount sucessfully");
			else {
				System.out.println("Mount failed");
				System.exit(-1);
			}
		}

	}

	@Override
	protected String getDescriptor() {
		return getClass().getSimpleName() + "-" + tid;
	}

	@Override
	public List<Triple<String, Double, HasLongValue>> getProgressInfo() {

		HasLongValue v = new HasLongValue() {

			@Override
			public long get() {
				return bytesCopied.get();
			}
		};
		// Reports the live counter under the name ending .MBsCopied with a scale of 1024*1024,
		// matching the MB in its label.
		return Arrays.asList(new Triple<>(getClass().getSimpleName() + ".MBsCopied", 1024.0 * 1024.0, v));
	}

	/**
	 * Returns true when the path needs no content copy: a symbolic link is recreated as a link,
	 * and a directory is created under dstDir. The link test comes first because Files.isDirectory
	 * follows links, so a link to a directory would otherwise be made into a real directory.
	 */
	protected boolean processSpecial(String relativePath, String srcDir, String dstDir) throws IOException {
		Path file = Paths.get(srcDir + relativePath);
		if (Files.isSymbolicLink(file)) {
			PathCreator.copySymbolicLink(relativePath, srcDir, dstDir);
			return true;
		}

		if (Files.isDirectory(file)) {
			PathCreator.ensurePathExists(Tool.toDir(dstDir + relativePath));
			return true;
		}
		return false;

	}

	/**
	 * Per-unit totals fed by processAndGetResult. Timing fields hold each reported value times
	 * 1e6, truncated to long by the compound assignment, and totalBytesCopied holds raw bytes.
	 * They are plain fields, not atomics like bytesCopied.
	 */
	long totalRdTime = 0;
	long totalWrTime = 0;
	long totalOpenRdTime = 0;
	long totalOpenWrTime = 0;
	long totalCloseRdTime = 0;
	long totalCloseWrTime = 0;
	long totalBytesCopied = 0;
	long totalMkdirTime = 0;
	long totalChownTime = 0;
	long totalSmtTime = 0;
	long totalSetAttrTime = 0;
	/**
	 * Returns relativePath on success and null on failure. An IOException while handling a link or
	 * directory fails the path without calling the native copier.
	 */
	@Override
	protected String processAndGetResult(String relativePath) {
		try {
			if (processSpecial(relativePath, srcDir, dstDir))
				return relativePath;
		} catch (IOException e) {
			Logger.log("Fail to copy: " + relativePath + ", " + e);
			return null;
		}
		// the native copier returns "key:value" pairs separated by commas
		String statistic = NativeIOLibnfs.copyFileContent(srcDir + relativePath,
				(dstDir + relativePath).substring(mountPoint.length()));
		boolean failed = false;
		// Each non-blank item is split at ':' into key and value; keys match case-insensitively
		// and unknown keys are ignored. A key containing Exception marks the path failed, but
		// parsing goes on, so statistics from the same call are still counted. Example:
		// read_time:0.0025 adds 2500 to totalRdTime.
		for (String item : statistic.split(",")) {
			if (item.trim().length() != 0) {
				String[] strs = item.trim().split(":");
				if (strs[0].contains("Exception")) {
					Logger.log("Exception: " + strs[1]);
					failed = true;
				} else if ("read_time".equalsIgnoreCase(strs[0])) {
					totalRdTime += Double.parseDouble(strs[1]) * 1e6;
				} else if ("write_time".equalsIgnoreCase(strs[0])) {
					totalWrTime += Double.parseDouble(strs[1]) * 1e6;
				} else if ("write_bytes".equalsIgnoreCase(strs[0])) {
					// The byte count goes both to this unit's summary total and to the progress
					// counter.
					totalBytesCopied += Long.parseLong(strs[1]);
					bytesCopied.addAndGet(Long.parseLong(strs[1]));
				} else if ("open_src_time".equalsIgnoreCase(strs[0])) {
					totalOpenRdTime += Double.parseDouble(strs[1]) * 1e6;
				} else if ("open_dst_time".equalsIgnoreCase(strs[0])) {
					totalOpenWrTime += Double.parseDouble(strs[1]) * 1e6;
				} else if ("close_src_time".equalsIgnoreCase(strs[0])) {
					totalCloseRdTime += Double.parseDouble(strs[1]) * 1e6;
				} else if ("close_dst_time".equalsIgnoreCase(strs[0])) {
					totalCloseWrTime += Double.parseDouble(strs[1]) * 1e6;
				}  else if ("mkdir_time".equalsIgnoreCase(strs[0])) {
					totalMkdirTime += Double.parseDouble(strs[1]) * 1e6;
				} else if ("chown_time".equalsIgnoreCase(strs[0])) {
					totalChownTime += Double.parseDouble(strs[1]) * 1e6;
				} else if ("smt_time".equalsIgnoreCase(strs[0])) {
					totalSmtTime += Double.parseDouble(strs[1]) * 1e6;
				} else if ("setattr_time".equalsIgnoreCase(strs[0])) {
					totalSetAttrTime += Double.parseDouble(strs[1]) * 1e6;
				}
			}
		}
		return failed ? null : relativePath;
	}

	/**
	 * Each time total is divided by 1000000, and the byte total by 1024 twice, all in integer
	 * division, so values below one unit print as 0.
	 */
	private String genStatistic() {
		return getDescriptor() + ": SrcO = " + totalOpenRdTime / 1000000 + " ms, " + "SrcR = " + totalRdTime / 1000000
				+ " ms, SrcC = " + totalCloseRdTime / 1000000 + " ms, " + "DstO = " + totalOpenWrTime / 1000000
				+ " ms, DstW = " + totalWrTime / 1000000 + " ms, DstC = " + totalCloseWrTime / 1000000 + " ms, "
					+ "Mkdir = " + totalMkdirTime / 1000000
				+ " ms, Chown = " + totalChownTime / 1000000 + " ms, Smt = " + totalSmtTime / 1000000
				+ " ms, SetAttr = " + totalSetAttrTime / 1000000 + " ms, Copied = "
				+ totalBytesCopied / 1024 / 1024 + " MB";
	}

	@Override
	protected void actionAfterRun() {
		Logger.log(genStatistic());
	}
}
