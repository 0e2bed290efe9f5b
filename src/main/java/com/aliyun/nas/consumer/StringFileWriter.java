/*
 * Writes every incoming string as a line to a configured file and passes the string on unchanged.
 * Lines collect in memory and are written in batches, when enough have piled up or enough time has
 * passed. Whatever is left is written when the run ends, and a counter of accepted lines is
 * exposed as progress.
 */
package com.aliyun.nas.consumer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.utils.IOCenter;
import com.aliyun.nas.utils.Triple;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class StringFileWriter extends Consumer {
	private static final int FLUSH_GAP = 10000;
	private static final int FLUSH_NUM = 5000;
	
	IOCenter.Writer bw = null;
	/**
	 * Holds lines not yet handed to the writer; flush empties it only after all its lines and the
	 * writer flush succeed.
	 */
	List<String> buffer = new ArrayList<String>();
	long lastFlushTime = 0;
	/**
	 * Counts lines when they are buffered, not when they reach the file.
	 */
	AtomicLong itemsFinished = new AtomicLong(0);
	
	@Override
	protected void consumerInit(ConfigCenter config) {
		String filename = config.get(prefix() + ".filename", null);
		boolean append = config.get(prefix() + ".append", false);
		try {
			bw = IOCenter.getBufferedFileWriter(filename, append);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * On an IOException the buffer and lastFlushTime are left unchanged, so those lines are
	 * written again by the next flush.
	 */
	private void flush()
	{
		try {
			for(String s:buffer)
				bw.writeLine(s);
			bw.flush();
			buffer.clear();
			lastFlushTime = System.currentTimeMillis();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected String processAndGetResult(String element) {
		buffer.add(element);
		
		itemsFinished.addAndGet(1);
		
		// A flush happens at 5000 buffered lines or 10000 ms since the last flush; lastFlushTime
		// starts at 0, so the very first element always triggers a flush.
		if(buffer.size()>=FLUSH_NUM || System.currentTimeMillis()-lastFlushTime>=FLUSH_GAP) flush();
		return element;
	}
	
	
	
	/**
	 * Writes the lines still in the buffer before closing, otherwise up to 4999 lines or the last
	 * 10 seconds of input would be lost.
	 */
	@Override
	protected void actionAfterRun() {
		try {
			flush();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
		HasLongValue v = new HasLongValue() {
			@Override
			public long get() {
				return itemsFinished.get();
			}
		};
		return Arrays.asList(
				new Triple<String, Double, HasLongValue>(prefix() + ".itemsFinished", 1.0, v)
				);
	}
}
