/*
 * Tree node with a path under the root, its subtree bytes and its children.
 */
package com.aliyun.nas.distri.task;

import java.util.ArrayList;
import java.util.List;

public class FileTreeNode {
	String relativePath = "";
	long bytes = 0;
	List<FileTreeNode> children = new ArrayList<FileTreeNode>(1);
}
