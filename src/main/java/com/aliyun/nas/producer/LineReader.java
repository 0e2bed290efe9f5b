/*
 * Queues every line of one configured file unchanged, in file order, and counts them for progress.
 * If the file cannot be opened or read, the process ends.
 */
package com.aliyun.nas.producer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.utils.IOCenter;
import com.aliyun.nas.utils.Triple;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class LineReader extends Producer {
	String filename;
	AtomicLong itemsProcessed;

	@Override
	protected void producerInit(ConfigCenter config) {
		filename = config.get(prefix() + ".filename");
		itemsProcessed = new AtomicLong(0);
	}

	@Override
	public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
		// The counter is read on each call, so the reported progress is live while work runs.
		final HasLongValue v = new HasLongValue() {
			public long get() {
				return itemsProcessed.get();
			}
		};

		return Arrays.asList(new Triple<String, Double, HasLongValue>(prefix() + ".itemsProcessed", 1.0, v));

	}

	@Override
	public void work() {
		try (IOCenter.Reader br = IOCenter.getBufferedFileReader(filename)) {
			String line;
			while ((line = br.readLine()) != null) {
				// Lines are neither trimmed nor filtered, so a blank line is queued as an empty
				// item.
				putIntoQueue(line);
				itemsProcessed.addAndGet(1);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

	}

}
