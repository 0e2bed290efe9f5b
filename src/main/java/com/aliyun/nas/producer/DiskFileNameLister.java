/*
 * Walks directory trees under rootPath and queues each file modified inside a time window, as a
 * path relative to rootPath. work passes each configured folder to add in sorted order. add
 * recurses depth-first through children sorted by name and hands matches to output, which strips
 * the root, queues and counts. When outputPath is set, each directory is also queued, before its
 * contents.
 */
package com.aliyun.nas.producer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Tool;
import com.aliyun.nas.utils.Triple;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@Deprecated
public class DiskFileNameLister extends Producer {

	protected String rootPath;
	protected long lastTimeCheckpoint;
	protected long thisTimeCheckpoint;
	protected List<String> invalidPrefixes = new ArrayList<String>();
	protected String validFolders;
	protected AtomicLong filesPutIntoQ = new AtomicLong(0);
	protected AtomicLong filesVisited = new AtomicLong(0);

	/**
	 * Only the first queued path is logged, as a marker of where the walk begins.
	 */
	private boolean firstItemFound = false;

	private boolean outputPath = false;

	@Override
	protected void producerInit(ConfigCenter config) {
		rootPath = config.getDir(prefix() + ".rootPath", null);
		outputPath = config.get(prefix() + ".outputPath", false);
		lastTimeCheckpoint = config.get(prefix() + ".lastTimeCheckpoint", 0L);
		thisTimeCheckpoint = config.get(prefix() + ".thisTimeCheckpoint", Long.MAX_VALUE);
		
		if("yes".equalsIgnoreCase(config.get(prefix() + ".noCheckpoint"))){
		}

		validFolders = config.get(prefix() + ".validFolders", "");
	}

	private void output(String absPath) {

		// The first rootPath.length() characters are cut off without comparing them to rootPath.
		String relativeFilename = absPath.substring(rootPath.length());

		if (!firstItemFound) {
			firstItemFound = true;
			Logger.log(DiskFileNameLister.class.getSimpleName() + " first item: " + relativeFilename);
		}

		putIntoQueue(relativeFilename);
		filesPutIntoQ.addAndGet(1);

	}

	protected void add(String absPath) {
		// Entries of invalidPrefixes are compared with the end of the path, and a match skips the
		// entry and everything below it.
		for (String name : invalidPrefixes) {
			if (absPath.endsWith(name))
				return;
		}

		File f = new File(absPath);

		if (f.isDirectory()) {
			// The length check keeps rootPath itself from being queued as an empty relative path.
			if (outputPath && absPath.length() > rootPath.length()) {
				output(absPath);

			}
			List<String> names = new ArrayList<String>();

			DirectoryStream<Path> directoryStream = null;
			try {
				directoryStream = Files.newDirectoryStream(Paths.get(absPath));
				for (Path path : directoryStream) {
					names.add(Tool.getFilePath(path.toFile()));
				}
			} catch (IOException e) {
				// A listing failure is printed, and the walk goes on with whatever names were read
				// before it.
				e.printStackTrace();
			} finally {
				try {
					if (directoryStream != null) {
						directoryStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (names.size() > 100000) {
				Logger.log(absPath + " has children: " + names.size());
			}
			Collections.sort(names);

			for (String child : names) {
				add(child);
			}

		} else {

			filesVisited.addAndGet(1);

			// The window is open below and closed above: with bounds 1000 and 2000, times 1001 to
			// 2000 pass and 1000 does not. File.lastModified gives 0 for a missing file, so under
			// the default lower bound of 0 such entries are never queued.
			if (f.lastModified() > lastTimeCheckpoint && f.lastModified() <= thisTimeCheckpoint) {

				output(Tool.getFilePath(f));

			}
		}
	}

	@Override
	public void work() {
		// An empty validFolders splits into one empty name, so the default walks rootPath itself.
		List<String> validFolders = Arrays.asList(this.validFolders.split(","));

		Collections.sort(validFolders);

		for (String path : validFolders) {
			add(rootPath + path);
		}

	}

	@Override
	public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
		final HasLongValue v = new HasLongValue() {
			public long get() {
				return filesVisited.get();
			}
		};

		return Arrays.asList(new Triple<String, Double, HasLongValue>(prefix() + ".fileVisited", 1.0, v));

	}

}
