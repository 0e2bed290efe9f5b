/*
 * Copies local files from a source folder to a destination folder, then sets each destination
 * entry's last-modified time to match the source. Folders and links are created by the base class
 * helper, and only the modified time is carried over.
 */
package com.aliyun.nas.consumer.copier;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.utils.PathCreator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;

public class FileCopierSameTime extends FileCopier {
	String srcDir;
	String dstDir;
	
	public FileCopierSameTime(ConsumerSet cSet) {
		super(cSet);
	}
	
    @Override
    protected void consumerInit(ConfigCenter config) {
    	srcDir = config.getDir(prefix() + ".srcDir", null);
    	dstDir = config.getDir(prefix() + ".dstDir", null);
    }
    
    /**
     * If the check throws, the path is treated as a regular file and copied byte by byte.
     */
    @Override
    protected boolean processNotNormal(String relativePath) {
		try {
	    	return processSpecial(relativePath, srcDir, dstDir);
		} catch(IOException e) {
			e.printStackTrace();
		}
    	return false;
    };
    
    /**
     * Both paths are plain concatenations, so srcDir and dstDir must already end with a separator,
     * as getDir is expected to provide.
     */
    @Override
    protected InputStream getSRCInputStream(String relativePath) throws FileNotFoundException {
    	return new FileInputStream(srcDir + relativePath);
    }
    
    @Override
    protected OutputStream getDSTOutputStream(String relativePath) throws IOException {
		PathCreator.ensurePathExists(dstDir + relativePath);
		return new FileOutputStream(dstDir + relativePath);
    }
    
    @Override
    protected void postCopy(String relativePath) {
    	try {
    		// Each entry, folders and links too, takes its own source time; a link is stamped itself, not its target.
    		FileTime time = Files.getLastModifiedTime(Paths.get(srcDir + relativePath), LinkOption.NOFOLLOW_LINKS);
    		// Passing null for the access and creation times leaves those values on the
    		// destination unchanged.
    		Files.getFileAttributeView(Paths.get(dstDir + relativePath), BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setTimes(time, null, null);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
}
