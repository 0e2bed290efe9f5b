/*
 * ConsumerSetUnit that takes each relative path and deletes the file under the source directory
 * when it exists there but not under the destination directory, then passes the deleted path
 * downstream. Both checks look at links themselves rather than their targets, and paths are built
 * by appending relativePath directly to each directory string.
 */
package com.aliyun.nas.consumer;

import com.aliyun.nas.ConfigCenter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

public class FileDeleter extends ConsumerSetUnit {
    String srcDir;
    String dstDir;

    public FileDeleter(ConsumerSet cSet) {
        super(cSet);
    }

    @Override
    protected String getDescriptor() {
        return this.getClass().getSimpleName()+"-"+tid;
    }

    @Override
    protected void consumerInit(ConfigCenter config) {
        srcDir = config.getDir(prefix() + ".srcDir", "it's wroooooooooooooooooooooooooong!");
        dstDir = config.getDir(prefix() + ".dstDir", "it's wroooooooooooooooooooooooooong!");
    }

    @Override
    protected String processAndGetResult(String relativePath) {
        if (relativePath.endsWith("/")) {
            // Entries ending in a slash produce nothing.
            return null;
        }

        // delete src file and output deleted relativePath if and only if src exists and dst not exists.
        if (Files.exists(Paths.get(srcDir + relativePath), LinkOption.NOFOLLOW_LINKS) &&
                (!Files.exists(Paths.get(dstDir + relativePath), LinkOption.NOFOLLOW_LINKS))) {
            try {
                Files.deleteIfExists(Paths.get(srcDir + relativePath));
                return relativePath;
            } catch (IOException e) {
                // A failed delete is printed and yields null, so nothing goes downstream.
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }
}
