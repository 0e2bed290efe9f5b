package com.aliyun.nas.consumer.meta;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.Consumer;
import com.aliyun.nas.utils.Tool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Recreates hard links: the first path seen for an inode is kept, later paths with that inode
 * become links to it.
 */
public class InodeConsumer extends Consumer {
	protected String rootDir;
	/**
	 * Map is unsynchronised and lives for the whole run, so it grows with every distinct inode.
	 */
	Map<Long,String> inode2path = new HashMap<>();
	
	@Override
	protected void consumerInit(final ConfigCenter config) {
		itemsProcessed = new AtomicLong(0);
		rootDir = config.getDir(prefix() + ".rootDir", "it's wroooooooooooooooooooooooooong!");
	}

	@Override
	protected String processAndGetResult(String element) {
		// Expects path###inode as produced by InodeGetter.
		String[] strs = Tool.stringSP(element, "###", 2);
		String relativePath = strs[0];
		long inode = Long.parseLong(strs[1]);
		if (inode2path.containsKey(inode)) {
			try {
				// The link is made beside the existing file, then renamed over it, so a failed link
				// leaves the file in place.
				Path tmpLink = Paths.get(rootDir + relativePath + ".link.tmp");
				Files.createLink(tmpLink, Paths.get(rootDir + inode2path.get(inode)));
				Files.move(tmpLink, Paths.get(rootDir+relativePath), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return relativePath;
		} else {
			// can't find its inode, new a mapping
			inode2path.put(inode, relativePath);
			return null;
		}
	}

}
