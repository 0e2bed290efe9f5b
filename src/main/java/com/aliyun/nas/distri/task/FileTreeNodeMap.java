/*
 * Building node for listings: children keyed by name and kept sorted by the TreeMap.
 */
package com.aliyun.nas.distri.task;

import java.util.Map;
import java.util.TreeMap;

public class FileTreeNodeMap {
	String lastName = "";
	long bytes = 0;
	Map<String, FileTreeNodeMap> children = new TreeMap<String, FileTreeNodeMap>();
}
