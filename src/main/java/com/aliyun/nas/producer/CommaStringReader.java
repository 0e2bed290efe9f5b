/*
 * Splits one configured comma-separated string into items, then queues and counts each one in
 * order. producerInit must run before work or getProgressInfo, because both read fields that it
 * sets.
 */
package com.aliyun.nas.producer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.utils.Triple;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CommaStringReader extends Producer {
	String commaString;

	AtomicLong itemsProcessed;

	@Override
	protected void producerInit(ConfigCenter config) {
		commaString = config.get(prefix() + ".filenames", "it's wroooooooooooooooooooooooooong!");

		itemsProcessed = new AtomicLong(0);
	}

	@Override
	public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
		final HasLongValue v = new HasLongValue() {
			public long get() {
				return itemsProcessed.get();
			}
		};

		return Arrays.asList(new Triple<String, Double, HasLongValue>(prefix() + ".itemsProcessed", 1.0, v));

	}

	@Override
	public void work() {
		// String.split drops trailing empty pieces, so "a,b," queues two items while "a,,b" queues
		// three, the middle one empty.
		String files[] = commaString.split(",");
		for (String filename : files) {
			putIntoQueue(filename);
			itemsProcessed.addAndGet(1);
		}

	}

}
