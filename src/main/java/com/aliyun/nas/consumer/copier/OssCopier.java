/*
 * Downloads objects from one OSS bucket into a local destination folder, keeping each object's
 * last-modified time on the written file. Keys ending in "/" are skipped as folders. ossObject and
 * lastModify are set while the source is opened and read again in postCopy, so those two calls
 * must happen in that order for the same key.
 */
package com.aliyun.nas.consumer.copier;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.utils.OSSClientFactory;
import com.aliyun.nas.utils.PathCreator;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.OSSObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

public class OssCopier extends FileCopier {
	OSSClient ossClient = null;
	/**
	 * Holds the object opened by the most recent getSRCInputStream call, for postCopy to close.
	 */
	OSSObject ossObject = null;
	long lastModify;
	String bucketName;
	String dstDir;
	
	public OssCopier(ConsumerSet cSet) {
		super(cSet);
	}
	
	@Override
	protected void consumerInit(ConfigCenter config) {
		ossClient = OSSClientFactory.getOSSClientFromConfig(config);
		bucketName = config.getGlobal("oss_bucketName", "it's wroooooooooooooooooooooooooong!");
		dstDir = config.getDir(prefix() + ".dstDir", "it's wroooooooooooooooooooooooooong!");
	}
	
	@Override
	protected boolean processNotNormal(String relativePath) {
		// Keys ending in "/" skip the download but still go through postCopy.
		if(relativePath.endsWith("/")) return true;
		return false;
	}
	
	@Override
	protected InputStream getSRCInputStream(String relativePath) throws FileNotFoundException {
		ossObject = ossClient.getObject(bucketName, relativePath);
		lastModify = ossObject.getObjectMetadata().getLastModified().getTime();
		return ossObject.getObjectContent();
	}
	
	@Override
	protected OutputStream getDSTOutputStream(String relativePath) throws IOException {
		// Rejecting the key here throws an IOException, which the base class logs as a failed copy
		// before returning null.
		if(!isInsideDstDir(relativePath))
			throw new IOException("Object key resolves outside destination directory: " + relativePath);
		PathCreator.ensurePathExists(dstDir + relativePath);
		return new FileOutputStream(dstDir + relativePath);
    }
	
	@Override
    protected void postCopy(String relativePath) {
		if(isInsideDstDir(relativePath)) {
			File file = new File(dstDir + relativePath);
	    	file.setLastModified(lastModify);
		}
    	try {
			ossObject.getObjectContent().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Normalizing removes ".." parts before the prefix check: with dstDir "/data/dst/" the key
	 * "../x" becomes "/data/x", which is outside. Path.startsWith compares whole name parts, so
	 * "/data/dst2" does not count as inside "/data/dst".
	 */
	private boolean isInsideDstDir(String relativePath) {
		Path base = Paths.get(dstDir).toAbsolutePath().normalize();
		Path target = Paths.get(dstDir + relativePath).toAbsolutePath().normalize();
		return target.startsWith(base);
	}
	
	/**
	 * Logs the final statistics first, then shuts down the OSS client, which no later call may
	 * use.
	 */
	@Override
	protected void actionAfterRun() {
		super.actionAfterRun();
		ossClient.shutdown();
	}
	
}
