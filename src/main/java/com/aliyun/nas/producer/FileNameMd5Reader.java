/*
 * Turns each line of a configured checksum list into "md5###path" and queues it. A line that
 * cannot be parsed is logged and skipped, and a file that cannot be read only prints a trace.
 */
package com.aliyun.nas.producer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.utils.IOCenter;
import com.aliyun.nas.utils.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileNameMd5Reader extends Producer {
	String md5file;

	@Override
	protected void producerInit(ConfigCenter config) {
		md5file = config.get(prefix() + ".md5File");
	}

	@Override
	public void work() {
		try (IOCenter.Reader br = IOCenter.getBufferedFileReader(md5file)) {
			String line;
			while ((line = br.readLine()) != null) {
				try {
					line = line.trim();
					// md5 is the second space-separated field, the path is inside square brackets
					int space1 = 0;
					while (space1 < line.length() && line.charAt(space1) != ' ')
						space1++;
					int space2 = space1 + 1;
					while (space2 < line.length() && line.charAt(space2) != ' ')
						space2++;
					int brick1 = space2 + 1;
					while (brick1 < line.length() && line.charAt(brick1) != '[')
						brick1++;
					int brick2 = line.length() - 1;
					while (brick2 > brick1 && line.charAt(brick2) != ']')
						brick2--;

					// For "t h1 [a\b.txt]", space1 is 1 and space2 is 4, giving md5 "h1". The
					// brackets give "a\b.txt", which is queued as "h1###a/b.txt". Missing fields
					// or a missing closing bracket make substring throw, which lands in the
					// bad-line handler.
					String md5 = line.substring(space1 + 1, space2);
					String filename = line.substring(brick1 + 1, brick2);
					filename = filename.replace('\\', '/');
					String out = md5 + "###" + filename;
					putIntoQueue(out);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.log("Bad Line: " + line);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
