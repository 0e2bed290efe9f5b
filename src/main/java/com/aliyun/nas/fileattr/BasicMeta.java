/*
 * Holds a file's relative path, modification time and size as strings, builds entries from the
 * file system or from text, and compares them field by field. The text form joins the three fields
 * with "###" and joins list entries with "######"; fromString and StringToList reverse toString
 * and ListToString. fromPath marks links and directories with negative times in place of real
 * values.
 */
package com.aliyun.nas.fileattr;

import com.aliyun.nas.utils.Tool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BasicMeta
{
	public String relativePath;
	public String lastModify; //  全部转成String
	public String filesize;
	public BasicMeta(String relativePath, long lastModify, long filesize)
	{
		this.relativePath = relativePath;
		// Drops the millisecond part so times compare at second precision, e.g. 1511249141789
		// becomes 1511249141000.
		this.lastModify = lastModify / 1000 * 1000 + ""; // 将时间精度截断到秒
		this.filesize = filesize + "";
	}

	public BasicMeta(String relativePath, String lastModify, String filesize)
	{
		this.relativePath = relativePath;
		this.lastModify = lastModify;
		this.filesize = filesize;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof BasicMeta)) return false;
		BasicMeta meta = (BasicMeta) obj;
		// Equal only when all three strings match, so a file whose size or second-truncated time
		// changed no longer equals its old entry.
		return lastModify.equals(meta.lastModify)  &&
				filesize.equals(meta.filesize)  &&
				relativePath.equals(meta.relativePath);
	}

	@Override
	public String toString()
	{
		return relativePath + "###" + lastModify + "###" + filesize;
	}

	public static BasicMeta fromString(String combinedMeta)
	{
		String[] strs = Tool.stringSP(combinedMeta, "###", 3);
		return new BasicMeta(strs[0], strs[1], strs[2]);
	}

	public static BasicMeta fromPath(String rootDir, String relativePath)
	{
		// Root and relative path are joined by plain concatenation, so rootDir must end with a
		// separator.
		Path path = Paths.get(rootDir + relativePath);
		if (Files.isSymbolicLink(path)){
			try {
				// A link is recorded with time -1 and, in the size slot, the absolute path of its
				// target; the link itself is not followed.
				return new BasicMeta(relativePath, -1+"", Files.readSymbolicLink(path).toFile().getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else if(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			// Directories get time -2 and the size text dir.
			return  new BasicMeta(relativePath, -2+"", "dir");
		}else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
		{
			File f = path.toFile();
			if (f.exists())
			{
				return new BasicMeta(relativePath, f.lastModified(), f.length());
			}
			else
			{
				// file not exist
				return null;
			}
		}
		else
		{
			// path is not a file
			return null;
		}
	}

	public static String ListToString(List<BasicMeta> list)
	{
		List<String> tmp = new LinkedList<>();
		for (BasicMeta meta : list)
		{
			tmp.add(meta.toString());
		}
		return Tool.join("######", tmp);
	}

	public static List<BasicMeta> StringToList(String str)
	{
		List<BasicMeta> rtv = new ArrayList<>();
		// Empty input gives an empty list rather than a list holding one bad entry.
		if (Tool.isEmptyString(str))
			return rtv;
		String[] strs = str.split("######");
		for (String s : strs)
		{
			rtv.add(fromString(s));
		}
		return rtv;
	}
	public static void  main(String[] args) {
		BasicMeta.StringToList("E00487-2017/171010_E00487_0237_BHCNMLCCXY/0/41/97.txt###1511249141000###0$#%^%#$E00487-2017/171010_E00487_0237_BHCNMLCCXY/0/42/88.txt###1511249141000###0");
	}
}
