/*
 * Streams files from a source directory over one TCP connection to an address picked at random
 * from a comma-separated list of ip:port entries. The constructor wraps the consumer set's shared
 * bytesCopied counter in an IOMetrics, and consumerInit connects. processAndGetResult then writes
 * each relative path's file to that same socket's output stream, logging statistics about once a
 * minute. actionAfterRun closes the socket and logs the final statistics.
 */
package com.aliyun.nas.consumer.copier;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.base.HasLongValue;
import com.aliyun.nas.base.IOMetrics;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.consumer.ConsumerSetResources;
import com.aliyun.nas.consumer.ConsumerSetUnit;
import com.aliyun.nas.utils.FileUtils;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.Tool;
import com.aliyun.nas.utils.Triple;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class SocketWriter extends ConsumerSetUnit {
	/**
	 * One 1 MiB buffer belongs to this unit and is reused for every file it sends.
	 */
	byte buf[] = new byte[1<<20];
	String srcDir;
	/**
	 * Looked up by name from the consumer set, so every unit in the set adds to one total.
	 */
	AtomicLong bytesCopied;
	String socketIp;
	String socketPort;
	Socket socket = null;

	IOMetrics ioMetrics = null;

	public SocketWriter(final ConsumerSet cSet) {
		super(cSet);
		bytesCopied = ConsumerSetResources.getCounter(cSet, "bytesCopied");

		ioMetrics = new IOMetrics("Src2Socket", bytesCopied);
	}

	@Override
	protected void consumerInit(final ConfigCenter config) {
		srcDir = config.getDir(prefix() + ".srcDir", null);
		String [] ip_ports = config.get(prefix() + ".socketAddrs", "it's wroooooooooooooooooooooooooong!").split(",");
		// Each unit draws its own index, so with "a:1,b:2" the length is 2, id is 0 or 1, and
		// units of one set may connect to different peers.
		int id = (new Random()).nextInt(ip_ports.length);
		socketIp = ip_ports[id].split(":")[0];
		socketPort = ip_ports[id].split(":")[1];
		
		// Up to five connect attempts with no pause between them; if all fail, socket stays null
		// and every path fails.
		for(int i = 0; i < 5; i++) {
			try {
				this.socket = new Socket(socketIp, Integer.parseInt(socketPort));
				Logger.log(getDescriptor() + " connect TCP to " + ip_ports[id] + " done");
				break;
			} catch (final IOException e) {
				Logger.log(getDescriptor() + " connect TCP to " + ip_ports[id] + " failed, retry later");
				Logger.log(e.toString());
			}
		}
	}

	@Override
	protected String getDescriptor() {
		return this.getClass().getSimpleName() + "-" + tid;
	}

	@Override
	public List<Triple<String, Double, HasLongValue>> getProgressInfo() {
		final HasLongValue bytesCopiedValue = new HasLongValue() {
			@Override
			public long get() {
				return bytesCopied.get();
			}
		};
		// The divisor 1<<20 makes the progress figure read in MiB, not bytes.
		return Arrays.asList(new Triple<>(this.getClass().getSimpleName() + ".MBsCopied", (1<<20) * 1.0, bytesCopiedValue));
	}

	long printTime = System.currentTimeMillis();
	final int GAP = 60000; // 1 minute

	@Override
	protected String processAndGetResult(final String relativePath) {

		if(System.currentTimeMillis() - printTime > GAP) {
			Logger.log(this.genStatistic());
			// printTime advances by GAP instead of being reset to now, so after a five-minute
			// pause the next several calls each log until it catches up.
			printTime += GAP;
		}
		
		try {
			FileUtils
					.writeToSocket(Tool.toDir(srcDir) + relativePath, relativePath, socket.getOutputStream(), buf, ioMetrics);
		} catch (final IOException e) {
			e.printStackTrace();
			Logger.log("failed to copy: " + relativePath);
			// A null result marks this path as not copied; the same socket stays in use for later
			// paths.
			return null;
		}
		return relativePath;
	}
	
	private String genStatistic() {
		return this.getDescriptor() + ": " + ioMetrics.toString();
	}
	
	@Override
	protected void actionAfterRun() {
		try {
			// socket is null when all connect attempts in consumerInit failed.
			if (this.socket != null) this.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		Logger.log(genStatistic());	
	}

}
