/*
 * Copier that writes generated data instead of reading real sources, for load testing the
 * destination side. Each path gets one of three zero-filled buffers picked at random and is
 * written under the configured destination folder.
 */
package com.aliyun.nas.consumer.copier;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.utils.PathCreator;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class FileCopierMock extends FileCopier {
	String dstDir;
	List<byte[]> mockData;
	int curId;
	
	Random random = new Random();
	
	public FileCopierMock(ConsumerSet cSet) {
		super(cSet);
	}
	@Override
	protected void consumerInit(ConfigCenter config) {
		dstDir = config.getDir(prefix() + ".dstDir", null);
		int avgKBs = config.get(prefix() + ".mockKBs", 1024);
		// Sizes are avg-avg/2, avg and avg+avg/2 KB (512, 1024 and 1536 KB for the default 1024),
		// so their mean is exactly avgKBs even when it is odd.
		byte[] bytes1 = new byte[(avgKBs - avgKBs/2)*1024];
		byte[] bytes2 = new byte[avgKBs*1024];
		byte[] bytes3 = new byte[(avgKBs + avgKBs/2)*1024];
		mockData = Arrays.asList(bytes1, bytes2, bytes3);
	}

	@Override
	protected InputStream getSRCInputStream(String relativePath) throws FileNotFoundException {
		curId = random.nextInt(mockData.size());
		return new ByteArrayInputStream(mockData.get(curId));
	}

	@Override
	protected OutputStream getDSTOutputStream(String relativePath) throws IOException {
		PathCreator.ensurePathExists(dstDir + relativePath);
		return new FileOutputStream(dstDir + relativePath);
	}
}
