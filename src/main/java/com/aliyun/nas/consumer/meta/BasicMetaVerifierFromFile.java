/*
 * Loads a file of BasicMeta lines into a map keyed by relative path, then checks each incoming
 * line against the stored line for its path. It returns the relative path when that path is absent
 * from the file or its line differs, and null on an exact match.
 */
package com.aliyun.nas.consumer.meta;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.Consumer;
import com.aliyun.nas.fileattr.BasicMeta;
import com.aliyun.nas.utils.IOCenter;
import com.aliyun.nas.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class BasicMetaVerifierFromFile extends Consumer {

	String filename;
	/**
	 * If the file lists a path twice, the later line replaces the earlier one.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	@Override
	protected void consumerInit(final ConfigCenter config) {
		filename = config.get(prefix() + ".filename", null);
		itemsProcessed = new AtomicLong(0);
		load();
	}

	protected void load() {
		Logger.log(prefix() + " start to load data from " + filename);
		try (final IOCenter.Reader br = IOCenter.getBufferedFileReader(filename)) {
			String line;
			while ((line = br.readLine()) != null) {
				try {
					// Blank lines are skipped; lines that fail to parse are logged and left out of
					// the map.
					if (line.length() == 0) {
						continue;
					}
					final BasicMeta meta = BasicMeta.fromString(line);
					map.put(meta.relativePath, line);
				} catch (final Exception e) {
					e.printStackTrace();
					Logger.log("Failed to parse line = " + line);
				}
			}
			Logger.log(prefix() + " finished load, items = " + map.size());
		} catch (final IOException e) {
			e.printStackTrace();
			// Without the reference data nothing can be checked, so a read failure ends the
			// process.
			System.exit(-1);
		}
	}

	@Override
	protected String processAndGetResult(final String combinedData) {

		final BasicMeta meta = BasicMeta.fromString(combinedData);

		// The comparison is on whole strings, so any difference in time or size, even a single
		// digit, returns the path.
		if (combinedData.equals(map.get(meta.relativePath))) {
			return null;
		} else {
			return meta.relativePath;
		}
	}

}
