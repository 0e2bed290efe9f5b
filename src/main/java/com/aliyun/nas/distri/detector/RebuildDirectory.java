/*
 * Merges several destination trees holding parts of one layout so that the first root presents
 * every entry. For each name found under some roots but missing from the first, it symlinks the
 * name in the first root to the copy in the earliest root that has it. It then recurses into names
 * present in more than one root. Link commands are collected during the walk and run through
 * SubprocessRun in batches joined by &&, with links counting the commands sent.
 */
package com.aliyun.nas.distri.detector;

import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.SubprocessRun;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 搜索并且重组软链, 通过shell命令执行
 */
public class RebuildDirectory {


    List<String> dirs;
    List<String> commands;
    long links;

    public RebuildDirectory(List<String> dirs) {
        commands = new ArrayList<String>();
        links = 0;
        this.dirs = dirs;
    }

    // 单引号包裹, 防止路径中的特殊字符被shell解释
    private static String shellQuote(String s) {
        // Example: it's becomes 'it'\''s', which closes the quote, adds an escaped quote and
        // reopens.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private void runCommands() {
        if (commands.size() == 0) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < commands.size(); i++) {
            // Joined with &&, a batch stops at its first failing ln. After a run the count grows
            // by the whole batch and the list is cleared, while an InterruptedException leaves the
            // commands queued for the next run.
            if (i > 0) sb.append(" && ");
            sb.append(commands.get(i));
        }
        try {
            SubprocessRun.run(sb.toString());
            links += commands.size();
            commands.clear();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    // NOTE: 输入的目录树必须相同, 运行之前确保已经ln
    private void travel(List<String> rootDirs) {

        // 规整一下rootDirs, 去掉软链接指向的地址
        Set<String> realPaths = new HashSet<String>();
        // Roots that resolve to the same canonical path are merged, so a root is never linked to
        // itself; a failed resolve leaves null. A root with no copy yet is left out.
        List<String> tmpList = new ArrayList<String>();
        for (String p : rootDirs) {
            String realP = null;
            try {
                realP = new File(p).getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (realPaths.contains(realP) || !new File(p).exists()) continue;
            realPaths.add(realP);
            tmpList.add(realP);
        }
        rootDirs = tmpList;

        // Fewer than two distinct existing roots leaves nothing to merge; the type of the first
        // decides whether this level holds files, which are never linked here.
        if (rootDirs.size() <= 1) return;
        if (new File(rootDirs.get(0)).isFile()) {
            // 全部为文件
            return;
        } else {
            Map<String, List<String>> sub2Dirs = new HashMap<String, List<String>>();
            for (String dir : rootDirs) {
                // Roots are walked in order, so each name's list starts with the earliest root
                // holding it; if that is not the first root, the first root lacks the name.
                for (File f : new File(dir).listFiles()) {
                    String name = f.getName();
                    if (!sub2Dirs.containsKey(name)) sub2Dirs.put(name, new ArrayList<String>());
                    sub2Dirs.get(name).add(dir);
                }
            }
            for (String sub : sub2Dirs.keySet()) {
                List<String> dirs = sub2Dirs.get(sub);
                if (!dirs.get(0).equals(rootDirs.get(0))) {
                    // Example: with roots /a and /b where only /b has x, this queues ln -sf '/b/x'
                    // '/a/x', and -f replaces whatever link is already at the target. The queue is
                    // flushed once it exceeds 300 commands.
                    commands.add(String.format("ln -sf %s %s", shellQuote(dirs.get(0) + "/" + sub), shellQuote(rootDirs.get(0) + "/" + sub)));
                    if (commands.size() > 300) runCommands();
                }
                // A name found in two or more roots is not linked; it is merged one level down by
                // the same rule.
                if (dirs.size() > 1) {
                    List<String> nextDirs = new ArrayList<String>();
                    for (String dir : dirs) nextDirs.add(dir + "/" + sub);
                    travel(nextDirs);
                }
            }
        }
    }

    public void run() {
        long start = System.currentTimeMillis();

        for (String rootDir : dirs) {
            // Every root must end with / or the process exits before anything is linked.
            if (!rootDir.endsWith("/")) {
                Logger.log("Root paths must end with /");
                System.exit(-1);
            }
        }

        // The first root shows the union, so it is made when it has no copy yet.
        new File(dirs.get(0)).mkdirs();
        travel(dirs);
        // Sends the commands left below the batch threshold.
        runCommands();
        Logger.log("total links = " + links +
                ", link time = " + (System.currentTimeMillis() - start) + " ms");
    }

    public static void main(String[] args) {
        // Merges three sample mount roots so that /nas/mnt1/ shows the union.
        RebuildDirectory rd = new RebuildDirectory(Arrays.asList("/nas/mnt1/", "/nas/mnt2/", "/nas/mnt3/"));
        rd.run();
    }

}
