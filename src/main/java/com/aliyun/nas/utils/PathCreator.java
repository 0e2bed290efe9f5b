package com.aliyun.nas.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PathCreator {

    /**
     * A path ending in "/" is a folder and is made itself; otherwise only its parent folders are.
     */
    public static void ensurePathExists(String path) {
        // Made absolute first, so a bare file name gets the working folder as parent instead of
        // null.
        File dir = path.endsWith("/") ? new File(path) : new File(path).getAbsoluteFile().getParentFile();
        // The second isDirectory accepts a folder made by someone else meanwhile. Failure is only
        // logged, never thrown.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            Logger.log("Failed to create directory: " + dir);
        }
    }

    /**
     * Replaces whatever stands at linkPath with a symbolic link to target.
     */
    public static void createSymbolicLink(String linkPath, String target) throws IOException {
        ensurePathExists(linkPath);
        Path link = Paths.get(linkPath);
        // NOFOLLOW_LINKS lets a dangling link be found and removed too.
        if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
            Files.delete(link);
        }
        Files.createSymbolicLink(link, Paths.get(target));
    }

    public static void copySymbolicLink(String relativePath, String srcDir, String dstDir) throws IOException {
        // Paths are joined by plain concatenation, so srcDir and dstDir must end with "/". The
        // target is copied as stored, relative or not.
        Path target = Files.readSymbolicLink(Paths.get(srcDir + relativePath));
        createSymbolicLink(dstDir + relativePath, target.toString());
    }
}
