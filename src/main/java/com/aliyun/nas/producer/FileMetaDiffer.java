/*
 * Finds source metadata lines with no identical line in a destination metadata file. For each, it
 * queues the third field and, if an output file is set, writes the normalized line. change
 * normalizes both sides, and the source is held batchSize lines at a time in a map. The
 * destination is scanned in full once per batch to mark matches. actionAfterRun flushes and closes
 * the writer opened in producerInit.
 */
package com.aliyun.nas.producer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.utils.IOCenter;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Tool;
import com.aliyun.nas.utils.Triple;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class FileMetaDiffer extends Producer{
	String srcMetaFile;
	String dstMetaFile;
	int batchSize;
	IOCenter.Writer writer = null;
	AtomicLong itemsProcessed = new AtomicLong(0);
	
	@Override
	protected void producerInit(ConfigCenter config) {
		srcMetaFile = config.get(prefix() + ".srcMetaFile", null);
		dstMetaFile = config.get(prefix() + ".dstMetaFile", null);
		batchSize = config.get(prefix() + ".batchSize", 10000000);
		String outputFile = config.get(prefix() + ".outputFile", null);
		if (!Tool.isEmptyString(outputFile)) {
			try {
				writer = IOCenter.getBufferedFileWriter(outputFile, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}
	}

	@Override
	protected void actionAfterRun() {
		try {
		if (writer == null)
			return;
		
		writer.flush();
		writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
		final HasLongValue v = new HasLongValue() {
			public long get() {
				return itemsProcessed.get();
			}
		};

		return Arrays.asList(new Triple<String, Double, HasLongValue>(prefix() + ".itemsProcessed", 1.0, v));

	}

	/**
	 * Returns null unless the line splits into three "###" fields; a non-numeric first field
	 * throws NumberFormatException. For example, 1699999 becomes 1699000, so times that differ
	 * only below a second compare equal.
	 */
	private String change(String line) {
		String strs[] = Tool.stringSP(line, "###", 3);
		if (strs == null) return null;
		
		// truncate the modification time to whole seconds
		long lastModify = Long.parseLong(strs[0]);
		return Tool.join(lastModify / 1000 * 1000 + "", strs[1], strs[2]);
	}
	
	
	@Override
	protected void work() {
		try (IOCenter.Reader br = IOCenter.getBufferedFileReader(srcMetaFile)) {
		boolean finished = false;
		int srcLineNumber = 0;
		int batchNumber = 1;
		// If the source ends exactly on a batch boundary, one last empty batch still scans the
		// destination but queues nothing.
		while (!finished) {
			Logger.log(prefix() + " start batch " + (batchNumber++));
			Map<String, Boolean> map = new HashMap<String, Boolean>();
			
			// read batchSize rows
			for (int i = 0; i < batchSize; i++) {
				String line = br.readLine();
				if (line == null) {
					finished = true;
					break;
				}
				
				line = change(line);
				if (line != null) {
					srcLineNumber++;
					// Identical normalized lines share one map key, so a repeated source line is
					// queued once per batch.
					map.put(line,false);
				}
			}
			Logger.log(prefix() +" src finished read " + srcLineNumber);
			
			// match with dst meta file
			IOCenter.Reader dstBR = IOCenter.getBufferedFileReader(dstMetaFile);
			String line;
			int dstMetaParseFailed = 0;
			int dstRead = 0;
			while ((line = dstBR.readLine()) != null) {
				
				dstRead++;
				if (dstRead % 1000000 == 0) {
					Logger.log(prefix() + " match with dst " + dstRead);
				}
				
				// A destination line that fails to parse becomes null, which never matches because
				// null source lines are never stored.
				line = change(line);
				if (map.containsKey(line)) {
					map.put(line, true);
				}
			}
			dstBR.close();
			if (dstMetaParseFailed > 0)
				Logger.log("dst meta parse failed: " + dstMetaParseFailed);
			
			// output differences
			for(String key: map.keySet()){
				// Unmatched entries come out in HashMap iteration order, not file order.
				if(!map.get(key)){
					String[] strs = Tool.stringSP(key, "###", 3);
					putIntoQueue(strs[2]);
					
					try {
						if (writer != null)
							writer.writeLine(key);
					} catch (IOException e) {
						e.printStackTrace();
					}
					itemsProcessed.addAndGet(1);
				}
			}
		}
		
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(-1);
		}
        catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

}
