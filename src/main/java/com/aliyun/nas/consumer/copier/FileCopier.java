/*
 * Base of the copier units: for each relative path it opens a source and a destination stream,
 * pumps bytes through a shared buffer, and then runs a post-copy hook. Subclasses supply the
 * streams and may divert special paths (folders, links) away from the byte copy while still
 * getting postCopy. Timing and byte totals for each stage are kept per instance and logged about
 * every five minutes and at the end of the run.
 */
package com.aliyun.nas.consumer.copier;

import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.consumer.ConsumerSetResources;
import com.aliyun.nas.consumer.ConsumerSetUnit;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.PathCreator;
import com.aliyun.nas.utils.Tool;
import com.aliyun.nas.utils.Triple;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class FileCopier extends ConsumerSetUnit {
	/**
	 * One 1 MB buffer per instance, reused for every read and write chunk.
	 */
	byte[] buffer = new byte[1024*1024];
	AtomicLong bytesCopied;
	
	public FileCopier(ConsumerSet cSet) {
		super(cSet);
		// Fetched from ConsumerSetResources by set and key, unlike totalBytesCopied, which belongs
		// to this instance only.
		bytesCopied = ConsumerSetResources.getCounter(cSet, "bytesCopied");
	}
	
	@Override
	protected String getDescriptor() {
		return getClass().getSimpleName() + "-" + tid;
	}
	
	protected abstract InputStream getSRCInputStream(String relativePath) throws FileNotFoundException;
	
	protected abstract OutputStream getDSTOutputStream(String relativePath) throws IOException;

	@Override
	public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
		HasLongValue v = new HasLongValue() {
			@Override
			public long get() {
				return bytesCopied.get();
			}
		};
		// The second value, 1024*1024, is the number of bytes in one MB, to go with the MBsCopied
		// name.
		return Arrays.asList(
				new Triple<String, Double, HasLongValue>(getClass().getSimpleName() + ".MBsCopied", 1024.*1024, v)
				);
	}

	protected void postCopy(String relativePath) {}
	
	/**
	 * Links are checked before folders because Files.isDirectory follows links; a link to a folder
	 * is recreated as a link, not as an empty folder. Returns false for regular files so they get
	 * a byte copy.
	 */
	protected boolean processSpecial(String relativePath, String srcDir, String dstDir) throws IOException {
    	Path file = Paths.get(srcDir + relativePath);
    	if(Files.isSymbolicLink(file)) {
    		PathCreator.copySymbolicLink(relativePath, srcDir, dstDir);
    		return true;
    	}
    	if(Files.isDirectory(file)) {
    		PathCreator.ensurePathExists(Tool.toDir(dstDir+relativePath));
    		return true;
    	}
    	return false;
	}
	
	protected boolean processNotNormal(String relativePath) {
		return false;
	}
	
	long printTime = System.currentTimeMillis();
	
	@Override
	protected String processAndGetResult(String relativePath) {
		// printTime moves forward by fixed 300000 ms steps, so after a long stall the log fires on
		// several calls in a row until it catches up.
		if(System.currentTimeMillis()-printTime>300000) {
			Logger.log(genStatistic());
			printTime += 300000;
		}
		
		// Paths that a subclass handles itself skip the byte copy but still reach postCopy and
		// count as done.
		if(processNotNormal(relativePath)) {
		} else {
			InputStream fis;
			try {
				long start = System.nanoTime();
				fis = getSRCInputStream(relativePath);
				totalOpenRdTime += System.nanoTime()-start;
			} catch (FileNotFoundException e) {
				return null;
			}
			OutputStream fos = null;
			try {
				long start = System.nanoTime();
				fos = getDSTOutputStream(relativePath);
				totalOpenWrTime += System.nanoTime()-start;
				
				int len;
				while(true) {
					start = System.nanoTime();
					len = fis.read(buffer);
					if(len>0) {
						totalRdTime += System.nanoTime()-start;
						
						start = System.nanoTime();
						fos.write(buffer, 0, len);
						totalWrTime += System.nanoTime()-start;
						
						// Each chunk feeds three places: the local total for statistics, the
						// counter shown as progress, and ioController's quota.
						totalBytesCopied += len;
						bytesCopied.addAndGet(len);
						ioController.applyQuotaSize(len);
					} else {
						break;
					}
				}
				start = System.nanoTime();
				fis.close();
				totalCloseRdTime += System.nanoTime()-start;
				
				start = System.nanoTime();
				fos.close();
				totalCloseWrTime += System.nanoTime()-start;
			} catch (Exception e) {
				Logger.log("Fail to copy: " + relativePath);
				e.printStackTrace();
				close(fis);
				close(fos);
				return null;
			}
		}
		long start = System.nanoTime();
		postCopy(relativePath);
		totalPostCopy += System.nanoTime()-start;

		return relativePath;
	}
	private static void close(Closeable stream) {
		try {
			if (stream != null) stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	long totalRdTime = 0;
	long totalWrTime = 0;
	long totalOpenRdTime = 0;
	long totalOpenWrTime = 0;
	long totalCloseRdTime = 0;
	long totalCloseWrTime = 0;
	long totalPostCopy = 0;
	long totalBytesCopied = 0;
	
	private String genStatistic()
	{
		// Nanosecond totals divided by 1000000 become whole milliseconds (5,500,000 ns shows as 5
		// ms), and bytes divided by 1024 twice become whole MB.
		return getDescriptor() + ": " + 
				"SrcO = " + totalOpenRdTime/1000000 + " ms, " +
				"SrcR = " + totalRdTime/1000000 + " ms, " +
				"SrcC = " + totalCloseRdTime/1000000 + " ms, " +
				"DstO = " + totalOpenWrTime/1000000 + " ms, " +
				"DstW = " + totalWrTime/1000000 + " ms, " +
				"DstC = " + totalCloseWrTime/1000000 + " ms, " +
				"Copied = " + totalBytesCopied/1024/1024 + " MB";
	}
	
	@Override
	protected void actionAfterRun() {
		Logger.log(genStatistic());
	}
}
