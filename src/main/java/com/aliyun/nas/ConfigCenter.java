/*
 * Holds key=value configuration text in a map and serves typed lookups from it. Text first passes
 * through processReplace, where lines starting with REPLACE define substitutions for the lines
 * after them, and then loadFromString splits each line at its first '='. The typed getters put the
 * mutable prefix in front of the key, fall back to the default when a value is missing or empty,
 * and log a key's value the first time it is read or whenever it changes. Keys ending in inQueue
 * or outQueue are answered from the public fields instead of the map, so callers must set prefix
 * and those fields before each lookup.
 */
package com.aliyun.nas;

import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Tool;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class ConfigCenter {
    public static final String WRONG = "it's wroooooooooooooooooooooooooong!";
    Map<String, String> properties = new HashMap<>();
    public String prefix = "";
    public String inQueue;
    public String outQueue;

    /**
     * A REPLACE line is split on '=', and the assert requires exactly one '='. The whole left
     * part, including the word REPLACE, becomes the token, and the right part becomes its
     * replacement. Only the lines after it are rewritten. For example, "REPLACE_ROOT=/mnt"
     * followed by "a.dir=REPLACE_ROOT/x" gives "a.dir=/mnt/x". The REPLACE line itself stays in
     * the output and is later loaded as an ordinary property.
     */
    private String processReplace(String content) {
        Map<String, String> rep = new HashMap<>();
        StringBuilder out = new StringBuilder();
        for (String line : content.split("\n")) {
            line = line.trim();
            if (line.startsWith("REPLACE")) {
                String[] strs = line.split("=");
                assert strs.length == 2;
                rep.put(strs[0], strs[1]);
            } else {
                for (String key : rep.keySet()) {
                    line = line.replace(key, rep.get(key));
                }
            }
            out.append(line + "\n");
        }
        return out.toString();
    }

    /**
     * Splitting at the first '=' lets a value contain '='. Lines without '=' are skipped, a later
     * duplicate key overwrites an earlier one, and properties build up across calls.
     */
    public void loadFromString(String content) throws IOException {
        content = processReplace(content);
        for (String line : content.split("\n")) {
            line = line.trim();
            if (line.indexOf('=') < 0) {
                continue;
            }
            int id = line.indexOf('=');
            properties.put(line.substring(0, id), line.substring(id + 1));
        }
    }

    /**
     * The caller's map is applied to the whole text before any REPLACE lines are handled.
     */
    public void loadFromString(String content, Map<String, String> replaceMap) throws IOException {
        for (String key : replaceMap.keySet()) {
            content = content.replace(key, replaceMap.get(key));
        }
        loadFromString(content);
    }

    /**
     * Matches raw keys; the current prefix is not applied.
     */
    public Map<String, String> getSubMap(String keyPrefix) {
        Map<String, String> map = new HashMap<>();
        for (String key : properties.keySet()) {
            if (key.startsWith(keyPrefix)) {
                map.put(key, properties.get(key));
            }
        }
        return map;
    }

    /**
     * A single read fills a buffer of 3 << 20 = 3,145,728 bytes, and only what that read returns
     * is parsed. An empty file makes read return -1, so new String throws, and that failure or any
     * other ends the process.
     */
    public void load(String configFile) {
        byte[] bytes = new byte[3 << 20];
        try (FileInputStream in = new FileInputStream(configFile)) {
            int len = in.read(bytes);
            loadFromString(new String(bytes, 0, len));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Holds the last value logged for each full key, so that repeated lookups stay quiet.
     */
    private Map<String, Object> hasPrint = new HashMap<>();

    private boolean equal(Object obj1, Object obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    /**
     * Returns val unchanged, so every getter can wrap its result in this call.
     */
    private <T> T log(String realKey, T val) {
        if (!hasPrint.containsKey(realKey) || !equal(val, hasPrint.get(realKey))) {
            Logger.log(realKey + " => " + val);
            hasPrint.put(realKey, val);
        }
        return val;
    }


    /**
     * The suffix test catches prefixed keys such as "copy.inQueue", whose values the runner sets
     * per step.
     */
    private String getFromProperties(String key) {
        if (key.endsWith("inQueue"))
           return this.inQueue;
        if(key.endsWith("outQueue"))
           return this.outQueue;
        return this.properties.get(key);
    }

    /**
     * Reads noVerify with no prefix. Any answer other than "yes", in any case, exits with status
     * 0.
     */
    public void verify() {
        if (getGlobal("noVerify", "0").equals("1")) {
            return;
        }
        System.out.print("Please check the arguments, input Yes to continue: ");
        Scanner scanner = new Scanner(System.in);
        if ("Yes".equalsIgnoreCase(scanner.nextLine())) {
            return;
        }
        System.exit(0);
    }

    public String get(String key) {
        return get(key, null);
    }

    /**
     * Bypasses both the prefix and the inQueue/outQueue override.
     */
    public String getGlobal(String key, String defaultV) {
        String val = properties.get(key);
        return log(key, isEmptyString(val) ? defaultV : val);
    }

    /**
     * A value that is present but not numeric throws NumberFormatException; only null or "" falls
     * back to defaultV.
     */
    public int get(String key, int defaultV) {
        key = prefix + key;
        String val = getFromProperties(key);
        return log(key, isEmptyString(val) ? defaultV : Integer.parseInt(val));
    }

    public long get(String key, long defaultV) {
        key = prefix + key;
        String val = getFromProperties(key);
        return log(key, isEmptyString(val) ? defaultV : Long.parseLong(val));
    }

    public String get(String key, String defaultV) {
        key = prefix + key;
        String val = getFromProperties(key);
        return log(key, isEmptyString(val) ? defaultV : val);
    }

    /**
     * Same lookup as get, but nothing is logged; it is used for probing keys such as the step
     * list.
     */
    public String getSilent(String key, String defaultV) {
        key = prefix + key;
        String val = getFromProperties(key);
        return isEmptyString(val) ? defaultV : val;
    }

    public boolean get(String key, boolean defaultV) {
        key = prefix + key;
        String val = getFromProperties(key);
        return log(key, isEmptyString(val) ? defaultV : Boolean.parseBoolean(val));
    }

    /**
     * The default value also passes through Tool.toDir.
     */
    public String getDir(String key, String defaultV) {
        key = prefix + key;
        String val = getFromProperties(key);
        val = isEmptyString(val) ? defaultV : val;
        return log(key, Tool.toDir(val));
    }

    public boolean isEmptyString(String str) {
        return (str == null || "".equals(str));
    }

}
