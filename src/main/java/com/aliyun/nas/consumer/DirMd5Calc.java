/*
 * Collects every incoming string in sorted order. After the input ends, it hashes their UTF-8
 * bytes joined with no separator and sends the left value of the MD5 result downstream. Sorting
 * makes the digest independent of arrival order, and a duplicate string counts only once.
 */
package com.aliyun.nas.consumer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Md5Calculator;
import com.aliyun.nas.utils.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

public class DirMd5Calc extends Consumer {
    TreeSet<String> filemd5s = new TreeSet<>();

    @Override
    protected void consumerInit(ConfigCenter config) {
        itemsProcessed = new AtomicLong(0);
    }

    @Override
    protected String processAndGetResult(String element) {
        filemd5s.add(element);
        return null;
    }

    @Override
    protected void actionAfterRun() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (String str : filemd5s) {
                baos.write(str.getBytes("utf-8"));
            }
            baos.flush();

            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            Pair<String, Long> pair = Md5Calculator.fileMD5(bais);
            while(!this.downstreamQueue.offer(pair.left)) ;
        } catch (Exception e) {
            Logger.log(e.toString());
        }
    }
}
