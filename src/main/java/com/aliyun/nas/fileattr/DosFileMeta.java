/*
 * Adds the four DOS flags to the basic metadata. They are read when the object is built and
 * written back after the times in writeToPath.
 */
package com.aliyun.nas.fileattr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.DosFileAttributes;

public class DosFileMeta extends FileMeta {
	boolean isReadOnly;
	boolean isHidden;
	boolean isArchive;
	boolean isSystem;

	public DosFileMeta(String absPath, String relativePath) {
		super(absPath, relativePath);
		Path file = Paths.get(absPath);
		DosFileAttributes attr = null;
		// If the attributes cannot be read, the error is printed and every flag keeps its default
		// of false.
		try {
			attr = Files.readAttributes(file, DosFileAttributes.class);
			this.isReadOnly = attr.isReadOnly();
			this.isHidden = attr.isHidden();
			this.isArchive = attr.isArchive();
			this.isSystem = attr.isSystem();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeToPath(String absPath) 
	{
		super.writeBasicToPath(absPath);	
		Path file = Paths.get(absPath);
		// The flags are set one at a time, so the first failure leaves the remaining ones unset.
		try {
			Files.setAttribute(file, "dos:readonly", isReadOnly);
			Files.setAttribute(file, "dos:hidden", isHidden);
			Files.setAttribute(file, "dos:archive", isArchive);
			Files.setAttribute(file, "dos:system", isSystem);
		} catch (IOException e){
			e.printStackTrace();
		}
	}
}
