package com.aliyun.nas.utils;

import com.aliyun.nas.base.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class Tool {

    /**
     * Appends "/" when missing, so a name can be concatenated directly; null stays null.
     */
    public static String toDir(String dir) {
        // "a" becomes "a/", "a/" stays as is.
        if (dir == null || dir.endsWith("/")) return dir;
        return dir + "/";
    }

    public static String dirAppend(String dir, String name) {
        return toDir(dir) + name;
    }

    /**
     * Absolute path with "/" separators; a directory ends with "/".
     */
    public static String getFilePath(File file) {
        // Backslash separators become "/" so callers handle one form.
        String path = file.getAbsolutePath().replace('\\', '/');
        return file.isDirectory() ? toDir(path) : path;
    }

    /**
     * Splits at sep into at most n fields, the last keeping any further sep; null when fewer than n.
     */
    public static String[] stringSP(String str, String sep, int n) {
        // Example with sep "#": ("a#b#c", 2) gives ["a", "b#c"]; ("a", 2) gives null. n must be at
        // least 1.
        String[] strs = new String[n];
        int start = 0;
        for (int i = 0; i < n - 1; i++) {
            int id = str.indexOf(sep, start);
            if (id < 0) return null;
            strs[i] = str.substring(start, id);
            start = id + sep.length();
        }
        strs[n - 1] = str.substring(start);
        return strs;
    }

    public static String join(String... values) {
        return join(Constants.SEPERATOR, Arrays.asList(values));
    }

    public static String join(String sep, Collection<String> items) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // An empty collection gives "".
        for (String item : items) {
            if (!first) sb.append(sep);
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    public static boolean isEmptyString(String str) {
        return str == null || "".equals(str);
    }

    public static String getHourMin(long millis) {
        // SimpleDateFormat is not thread-safe, so a new one is made per call. Time is shown in the
        // default time zone.
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }

    public static String time2Date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    public static String readConfigContent(String filename) throws IOException {
        // Reads the whole file into memory.
        return new String(Files.readAllBytes(Paths.get(filename)), "utf-8");
    }

    /**
     * Lines are kept as they are: IOCenter already writes and reads UTF-8.
     */
    public static String writeStringToDisk(String str) {
        return str;
    }

    public static String readStringToDisk(String line) {
        return line;
    }
}
