/*
 * Copies local files from a source folder to a destination folder and then carries the source
 * metadata over through MetaManager. Folders and links are created directly by the base class
 * helper instead of being copied byte by byte.
 */
package com.aliyun.nas.consumer.copier;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.fileattr.FileMeta;
import com.aliyun.nas.fileattr.MetaManager;
import com.aliyun.nas.utils.PathCreator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;

public class FileCopierSameAttr extends FileCopier {
	String srcDir;
	String dstDir;
	PosixFileAttributes tmpAttrs;
	
	public FileCopierSameAttr(ConsumerSet cSet) {
		super(cSet);
	}
	@Override
	protected void consumerInit(ConfigCenter config) {
		srcDir = config.getDir(prefix() + ".srcDir", null);
		dstDir = config.getDir(prefix() + ".dstDir", null);
	}
	
	/**
	 * An IOException is printed and treated as a regular file, so the path goes on to the normal
	 * byte copy.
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
	
	@Override
	protected InputStream getSRCInputStream(String relativePath) throws FileNotFoundException {
		Path srcP = Paths.get(srcDir + relativePath);
		try {
			// A NoSuchFileException becomes FileNotFoundException, which makes the base class drop
			// the path; other read errors are only printed and the file is still opened.
			tmpAttrs = Files.readAttributes(srcP, PosixFileAttributes.class);
		} catch (NoSuchFileException e) {
			throw new FileNotFoundException();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new FileInputStream(srcDir + relativePath);
	}
	
	@Override
	protected OutputStream getDSTOutputStream(String relativePath) throws IOException {
		PathCreator.ensurePathExists(dstDir + relativePath);
		return new FileOutputStream(dstDir + relativePath);
	}
	
	/**
	 * Runs after the byte copy and for folders and links as well, reading metadata from the source
	 * path and applying it to the same relative destination path.
	 */
	@Override
	protected void postCopy(String relativePath) {
		FileMeta srcMeta = MetaManager.getMetaFromSrc(srcDir + relativePath, relativePath);
		MetaManager.setMetaToDst(dstDir + relativePath, srcMeta);
	}
}
