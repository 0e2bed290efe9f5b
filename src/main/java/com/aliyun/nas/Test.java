/*
 * main sets the file "symbol" in the working directory to a modification time of 1,000,000,000 ms
 * after the epoch; add increments the first array element in place.
 */
package com.aliyun.nas;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

public class Test {

    public static void add(Integer[] values) {
        values[0]++;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Path file = Paths.get("symbol");
        Files.setLastModifiedTime(file, FileTime.fromMillis(1000000000L));
    }
}
