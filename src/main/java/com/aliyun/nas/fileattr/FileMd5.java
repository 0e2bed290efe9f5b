/*
 * Pairs a relative path with a content marker: an MD5 digest for regular files, the word Directory
 * for directories, and the link text for symbolic links. toString and fromString convert it to and
 * from "path###marker" text.
 */
package com.aliyun.nas.fileattr;

import com.aliyun.nas.utils.IOController;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Md5Calculator;
import com.aliyun.nas.utils.Pair;
import com.aliyun.nas.utils.Tool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

public class FileMd5 {
	public String relativePath;
	public String md5;
	
	@Override
	public String toString(){
		return this.relativePath + "###" + this.md5;
	}
	
	public static FileMd5 fromString(String str){
		String[] strs = Tool.stringSP(str, "###", 2);
		return new FileMd5(strs[0], strs[1]);
	}
	
	
	public FileMd5(String relativePath, String md5){
		this.relativePath = relativePath;
		this.md5 = md5;
	}	
	
	public static FileMd5 fromPath(String root, String relativePath, IOController ioController, AtomicLong bytesRead){
		String absPath = Tool.toDir(root) + relativePath;
		Path file = Paths.get(absPath);
		// NOFOLLOW_LINKS keeps a link to a directory out of this branch, so the link is recorded
		// by its target text below instead.
		if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS))
		{
			return new FileMd5(relativePath, "Directory");
		}
		try {
			if (Files.isSymbolicLink(file)) {
				return new FileMd5(relativePath, Files.readSymbolicLink(file).toString());
			}
			// Hashes the file's contents through Md5Calculator, passing the IO controller and the
			// shared bytesRead counter; only the digest in pair.left is kept.
			Pair<String, Long> pair = Md5Calculator.fileMD5WithIoControl(Files.newInputStream(file), ioController, bytesRead);
			return new FileMd5(relativePath, pair.left);
		} catch (IOException e) {
			Logger.log(e.toString());
			Logger.log("Failed to get md5 of: " + absPath);
		}
		// Null means the link or file could not be read; the failure is only logged.
		return null;
	}
	
}
