/*
 * Reads a "###"-separated change log, collects the affected paths relative to a fixed root
 * directory, and queues those that still exist as regular files. The TreeSet removes duplicates,
 * so a file changed many times is queued once. Paths come out in sorted order, and only after the
 * whole log has been read.
 */
package com.aliyun.nas.producer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.utils.IOCenter;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Triple;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

public class JNotifyOutputReader extends Producer {

	String jnotifyFile;

	AtomicLong itemsProcessed = new AtomicLong(0);

	@Override
	protected void producerInit(ConfigCenter config) {
		jnotifyFile = config.get(prefix() + ".jnotifyFile");
	}

	@Override
	public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
		final HasLongValue v = new HasLongValue() {
			public long get() {
				return itemsProcessed.get();
			}
		};

		return Arrays.asList(new Triple<String, Double, HasLongValue>(prefix() + ".itemProcesssed", 1.0, v));

	}

	@Override
	public void work() {
		TreeSet<String> set = new TreeSet<String>();
		try (IOCenter.Reader br = IOCenter.getBufferedFileReader(jnotifyFile)) {
			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				String strs[] = line.split("###");
				// Fields 3 and 4 together form the absolute path, so a line needs at least five
				// fields.
				if (strs.length < 5) {
					Logger.log("Bad Line: " + line);
					continue;
				}
				String absPath = strs[3] + strs[4];
				absPath = absPath.replace('\\', '/');
				// Only the length of the root prefix is removed; the path itself is not compared
				// with it.
				set.add(absPath.substring("F:/SCPublish/".length()));
				
				// A rename line with a sixth field also adds the path made from fields 3 and 5, so
				// both names get checked.
				if(strs[1].equals("rename") && strs.length > 5){
					absPath = strs[3] + strs[5];
					absPath = absPath.replace('\\', '/');
					set.add(absPath.substring("F:/SCPublish/".length()));
				}
			}
			
			Logger.log("Parse JNoitify output finished, total relative path " + set.size());
			
			Iterator<String> iterator = set.iterator();
			
			int skipped = 0;
			
			while(iterator.hasNext()){
				String tmp = iterator.next();

				if (skipped > 0) {
					Logger.log("skipped " + skipped);
					skipped = 0;
				}

				// ignore files not exists
				File f = new File("F:/SCPublish/" + tmp);
				// Existence is checked at queue time, so paths deleted or replaced by directories
				// since the log was written are dropped.
				if (!f.exists() || f.isDirectory()) {
					continue;
				}
				
				putIntoQueue(tmp);
				itemsProcessed.addAndGet(1);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
