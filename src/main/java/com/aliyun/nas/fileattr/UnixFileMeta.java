/*
 * Adds owner uid, gid and permission mode to the basic metadata, read from the path itself without
 * following links, and writes them back after the times.
 */
package com.aliyun.nas.fileattr;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UnixFileMeta extends FileMeta {
    public int uid;
    public int gid;
    public int mode;

    public UnixFileMeta(String absPath, String relativePath) {
        super(absPath, relativePath);
        Path file = Paths.get(absPath);
        try {
            this.uid = (Integer) Files.getAttribute(file, "unix:uid", LinkOption.NOFOLLOW_LINKS);
            this.gid = (Integer) Files.getAttribute(file, "unix:gid", LinkOption.NOFOLLOW_LINKS);
            this.mode = (Integer) Files.getAttribute(file, "unix:mode", LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            // As in the parent class, a failed read aborts construction instead of leaving zero
            // ids.
            throw new UncheckedIOException(e);
        }
    }

    public void writeToPath(String absPath) 
    {
    	super.writeBasicToPath(absPath);
    	Path file = Paths.get(absPath);
        // Checked before anything is changed, so the mode step below knows whether the path is a
        // link.
        boolean isSymbolicLink = Files.isSymbolicLink(file);
        try {
            // A failure here, such as a lack of privilege, also skips the gid and the mode.
            Files.setAttribute(file, "unix:uid", this.uid, LinkOption.NOFOLLOW_LINKS);  //需要系统权限
            Files.setAttribute(file, "unix:gid", this.gid, LinkOption.NOFOLLOW_LINKS); 
        	// Owners are set on links too, but the mode is set only on other paths.
        	if (!isSymbolicLink) {
				Files.setAttribute(file, "unix:mode", this.mode, LinkOption.NOFOLLOW_LINKS);
			}
        } catch (IOException e){
            e.printStackTrace();
        }
    }
}
