/*
 * Walks directory trees under rootPath with a pool of threads and queues files, symbolic links and
 * directories as paths relative to rootPath. work seeds the shared paths queue with the configured
 * folders. DiskFileTraveler threads take directories from it, queue their non-directory children
 * at once, feed subdirectories back in and record each visited directory in travelledDirs. Once
 * every thread reports idle, work stops and joins them, then queues the recorded directories.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class NasFileNameLister extends Producer {

	protected String rootPath;
	protected int threads;
	protected String validFolders;
	protected AtomicLong filesPutIntoQ = new AtomicLong(0);
	protected AtomicLong filesProcessed = new AtomicLong(0);

	@Override
	protected void producerInit(ConfigCenter config) {
		rootPath = config.getDir(prefix() + ".rootPath", null);
		threads = config.get(prefix() + ".threads", 1);
		validFolders = config.get(prefix() + ".validFolders", "");
	}

	private void output(String absPath) {
		if (absPath.length() <= rootPath.length()) return;
		String relativeFilename = absPath.substring(rootPath.length());
		putIntoQueue(relativeFilename);
		filesPutIntoQ.addAndGet(1);
		filesProcessed.addAndGet(1);
	}

	private BlockingQueue<String> paths;
	/**
	 * Each directory is appended before its children are offered to paths, so a child always sits
	 * after its parent here.
	 */
	private BlockingDeque<String> travelledDirs;

	private class DiskFileTraveler extends Thread {

		volatile boolean stopSlow;
		/**
		 * Set only after a one-second poll comes back empty; work treats all threads being set at
		 * once as the end of the walk.
		 */
		volatile boolean waitForData;

		int id;

		public DiskFileTraveler(int id) {
			this.id = id;
		}

		public void run() {
			stopSlow = false;
			waitForData = false;
			while (true) {
				// A thread leaves only when stopSlow is set and no directories remain queued.
				if (paths.size() <= 0 && stopSlow) {
					break;
				}
				try {
					String path = paths.poll(1, TimeUnit.SECONDS);
					if (null == path) {
						waitForData = true;
						continue;
					}

					waitForData = false;

					travelledDirs.addLast(Tool.getFilePath(new File(path)));

					DirectoryStream<Path> directoryStream = null;
					try {
						directoryStream = Files.newDirectoryStream(Paths.get(path));
						int count = 0;
						for (Path child : directoryStream) {
							File subFile = child.toFile();
							count++;
							if (Files.isSymbolicLink(child)) {
								// A link, to a folder too, is one entry: it is emitted as a link and not walked.
								output(subFile.getAbsolutePath().replace('\\', '/'));
							} else if (subFile.isDirectory()) {
								// The queue created in work has no capacity bound, so this offer
								// succeeds on its first try.
								while (!paths.offer(subFile.getAbsolutePath(), 10, TimeUnit.SECONDS)) {

								}
							} else {
								output(Tool.getFilePath(subFile));
							}
						}
						if (count > 10000) {
							Logger.log(getClass().getSimpleName() + "-" + id + " found big directory: " + path + ", size: " + count);
						}
					} catch (IOException e) {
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

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	protected void work() {
		paths = new LinkedBlockingQueue<String>();
		travelledDirs = new LinkedBlockingDeque<String>();

		DiskFileTraveler[] diskFileTravelers = new DiskFileTraveler[threads];
		for (int i = 0; i < threads; i++) {
			diskFileTravelers[i] = new DiskFileTraveler(i);
			diskFileTravelers[i].start();
		}

		// An empty validFolders splits into one empty name, so the default walks rootPath. A
		// configured entry that is not a directory is queued directly.
		List<String> validFolders = Arrays.asList(this.validFolders.split(","));

		Collections.sort(validFolders);

		for (String path : validFolders) {
			if ((new File(rootPath + path)).isDirectory())
				paths.offer(rootPath + path);
			else
				output(Tool.getFilePath(new File(rootPath + path)));
		}

		// wait for all threads finishes

		while (true) {
			// The loop spins without sleeping, re-reading every thread's flag until all are idle
			// at once.
			int cnt = 0;
			for (int i = 0; i < threads; i++) {
				if (diskFileTravelers[i].waitForData) {
					cnt++;
				}
			}
			if (cnt == threads) {
				break;
			}
		}
		for (int i = 0; i < threads; i++) {
			diskFileTravelers[i].stopSlow = true;
		}
		for (int i = 0; i < threads; i++) {
			try {
				diskFileTravelers[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// removeLast emits the most recently visited directory first. A child is recorded after
		// its parent, so a/b comes out before a and each directory follows everything inside it.
		// rootPath itself is dropped by output's length check.
		while (travelledDirs.size() > 0) {
			output(travelledDirs.removeLast());
		}
	}

	@Override
	public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
		final HasLongValue v = new HasLongValue() {
			public long get() {
				return filesProcessed.get();
			}
		};

		return Arrays.asList(new Triple<String, Double, HasLongValue>(prefix() + ".fileProcessed", 1.0, v));

	}

}
