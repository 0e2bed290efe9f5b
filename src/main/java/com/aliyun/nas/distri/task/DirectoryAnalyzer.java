/*
 * Builds a size tree of a directory and splits it into TransferTasks of about MBsPerTask each.
 * Call loadFromRootTravel or loadFromFile first, then run. The loaders either walk rootDir on disk
 * or read "path###bytes" lines. generateTasks then walks the tree and adds whole subtrees when
 * they fit the current batch, descending into a subtree only when it would push the batch over the
 * upper limit. Finished batches are collected into allTasks.
 */
package com.aliyun.nas.distri.task;

import com.aliyun.nas.utils.IOCenter;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Tool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectoryAnalyzer {
	String rootDir;
	FileTreeNode rootNode = null;
	long bytesPerTask;
	long minBytesPerTask;
	long maxBytesPerTask;
	long filesTraveled = 0;
	public List<TransferTask> allTasks = new ArrayList<>();

	public DirectoryAnalyzer(String rootDir, int MBsPerTask) {
		this.rootDir = rootDir;
		// 1024L keeps the product in long, e.g. 100 MB gives 104857600 bytes, min 102760448 and
		// max 106954752 (±2%).
		this.bytesPerTask = 1024L * 1024 * MBsPerTask;
		this.minBytesPerTask = (long)(bytesPerTask * 0.98);
		this.maxBytesPerTask = (long)(bytesPerTask * 1.02);
	}

	private FileTreeNode travel(File file) {
		FileTreeNode node = new FileTreeNode();
		String absolutePath = file.getAbsolutePath();
		Logger.log(absolutePath);
		// The path relative to rootDir, e.g. "/data/a/b" under "/data/" gives "a/b"; the root
		// itself gives "".
		node.relativePath = absolutePath.length() <= rootDir.length() ? "" : absolutePath.substring(rootDir.length());
		node.bytes = 0;
		if (file.isDirectory()) {
			// An unreadable folder lists as null and is taken as empty.
			File[] subFiles = file.listFiles();
			for (File subFile : subFiles == null ? new File[0] : subFiles) {
				FileTreeNode subNode = travel(subFile);
				node.children.add(subNode);
				node.bytes += subNode.bytes;
			}
			// Sorting by path makes the order of tasks repeatable and keeps neighbouring paths in
			// the same batch.
			Collections.sort(node.children, new Comparator<FileTreeNode>() {
				@Override
				public int compare(FileTreeNode o1, FileTreeNode o2) {
					return o1.relativePath.compareTo(o2.relativePath);
				}
			});
		} else {
			// For a directory, bytes is the sum over its whole subtree.
			node.bytes = file.length();
		}

		// Counts directories as well as files.
		if ((++filesTraveled) % 100000 == 0) {
			Logger.log(DirectoryAnalyzer.class.getSimpleName() + ": " + filesTraveled + " files meta collected!");
		}

		return node;
	}

	private TransferTask currentTask = new TransferTask();
	long currentBatchSize = 0;

	/**
	 * Does nothing on an empty batch, so the final call in run is harmless.
	 */
	private void collectTask() {
		if (currentTask.relativePaths.isEmpty())
			return;
		Logger.log(allTasks.size() + "th batch size: " + (currentBatchSize/1024.0/1024) + " MB");
		allTasks.add(currentTask);
		currentBatchSize = 0;
		currentTask = new TransferTask();
	}

	/**
	 * A leaf (file or empty directory) is always added, even when it is bigger than max, e.g. a
	 * 500 MB file joins the current batch and closes it. A child that would push the batch past
	 * max is descended into; otherwise the child's whole path, even a directory, goes in at once.
	 */
	private void generateTasks(FileTreeNode node) {
		if (node.children.size() == 0) {
			currentTask.relativePaths.add(node.relativePath);
			currentBatchSize += node.bytes;
			if (currentBatchSize >= minBytesPerTask) {
				collectTask();
			}
		} else {
			for (FileTreeNode subNode : node.children) {
				if (currentBatchSize + subNode.bytes > maxBytesPerTask) {
					generateTasks(subNode);
				} else {
					currentTask.relativePaths.add(subNode.relativePath);
					currentBatchSize += subNode.bytes;
					if (currentBatchSize >= minBytesPerTask) {
						collectTask();
					}
				}
			}
		}
	}

	public void loadFromRootTravel() {
		// Required because travel cuts rootDir.length() characters off each absolute path.
		if (!rootDir.endsWith("/")) {
			Logger.log("rootDir must end with /");
			System.exit(-1);
		}

		long time = System.currentTimeMillis();

		Logger.log(DirectoryAnalyzer.class.getSimpleName() + " read inode(meta data)");
		rootNode = travel(new File(rootDir));

		Logger.log("source data size: " + rootNode.bytes + " bytes");

		Logger.log(DirectoryAnalyzer.class.getSimpleName() + " read inode(meta data) finished, time used: "
				+ (System.currentTimeMillis() - time) + " ms");
	}

	/**
	 * Adds bytes to every node along the path and creates missing children, so each node holds its
	 * subtree total and the root holds the grand total.
	 */
	private void insert(FileTreeNodeMap node, String[] paths, long bytes, int id) {
		node.bytes += bytes;
		if (id == paths.length)
			return;
		FileTreeNodeMap son = null;
		if (!node.children.containsKey(paths[id])) {
			son = new FileTreeNodeMap();
			son.lastName = paths[id];
			node.children.put(paths[id], son);
		} else {
			son = node.children.get(paths[id]);
		}
		insert(son, paths, bytes, id+1);
	}

	/**
	 * The root has lastName "", so its children get no prefix, e.g. "a/b.txt###10" yields paths
	 * "", "a" and "a/b.txt", each with 10 bytes.
	 */
	private FileTreeNode trans(FileTreeNodeMap node, String prefix) {
		FileTreeNode fileTreeNode = new FileTreeNode();
		fileTreeNode.bytes = node.bytes;
		fileTreeNode.relativePath = prefix + node.lastName;
		for (String sonKey: node.children.keySet()) {
			fileTreeNode.children.add(trans(node.children.get(sonKey), "".equals(node.lastName) ? prefix : prefix + node.lastName + "/"));
		}
		return fileTreeNode;
	}

	public void loadFromFile(String filename) {
		try {
			IOCenter.Reader reader = IOCenter.getBufferedFileReader(filename);
			String line = null;
			FileTreeNodeMap root = new FileTreeNodeMap();
			while ((line = reader.readLine()) != null) {
				// Each line is "relative/path###bytes", split at the separator.
				String[] strs = Tool.stringSP(line, "###", 2);
				insert(root, strs[0].split("/"), Long.parseLong(strs[1]), 0);
			}
			reader.close();
			rootNode = trans(root, "");
			Logger.log(getClass().getSimpleName() + ": directory total size: " + rootNode.bytes + " bytes");
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	public void run() {
		Logger.log(DirectoryAnalyzer.class.getSimpleName() + " generate tasks");
		// The final call flushes the last partial batch.
		generateTasks(rootNode);
		collectTask();
		Logger.log(DirectoryAnalyzer.class.getSimpleName() + " generate tasks finished");
	}
}
