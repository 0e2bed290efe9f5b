/*
 * Chooses how metadata is read and written from one process-wide mode, where bit 2 means the
 * source is Windows and bit 1 means the destination is Windows. setFrom and setTo must run before
 * any reading or writing. The mode must not change between getMetaFromSrc and setMetaToDst.
 */
package com.aliyun.nas.fileattr;

public class MetaManager 
{
	public static int Unix2Unix = 0;
	public static int Unix2Windows = 1;
	public static int Windows2Unix = 2;
	public static int Windows2Windows = 3;
	public static int mode = Unix2Unix;
	
	public static void setFrom(String os) {
		if ("windows".equalsIgnoreCase(os)) {
			// E.g. starting from 0, setFrom("windows") gives 2, then setTo("windows") gives 3,
			// which is Windows2Windows.
			mode = mode | 2;
		} else if ("unix".equalsIgnoreCase(os)) {
			mode = mode & 1;
		}
		else 
			throw new RuntimeException("Unsupported Platform");
	}
	
	public static void setTo(String os) {
		if ("windows".equalsIgnoreCase(os)) {
			mode = mode | 1;
		} else if ("unix".equalsIgnoreCase(os)) {
			mode = mode & 2;
		}
		else 
			throw new RuntimeException("Unsupported Platform");
	}
	
	public static FileMeta getMetaFromSrc(String absPath, String relativePath)
	{
		if(mode == Unix2Unix || mode == Unix2Windows) {
			return new UnixFileMeta(absPath, relativePath);
		} else {
			return new DosFileMeta(absPath, relativePath);
		}
	}

	public static void setMetaToDst(String absPath, FileMeta meta)
	{
		// The casts rely on getMetaFromSrc having built the matching subclass; across platforms
		// only the times are written.
		if (mode == Unix2Unix)
		{
			((UnixFileMeta)meta).writeToPath(absPath);
		}
		else if (mode == Unix2Windows || mode == Windows2Unix) 
		{
			meta.writeBasicToPath(absPath);
		} 
		else if (mode == Windows2Windows) 
		{
			((DosFileMeta)meta).writeToPath(absPath);
		}
	}
}
