/*
 * Copies files whose paths are read from an FTP server into a local destination directory. A
 * single FTP client is used for every transfer, and connect replaces it when a transfer fails. The
 * first flag records whether a finished transfer still needs completing before the next one.
 */
package com.aliyun.nas.consumer.copier;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.utils.Logger;
import com.aliyun.nas.utils.PathCreator;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

@Deprecated
public class FTPFileCopier extends FileCopier {
	final static int RETRY = 3;
	FTPClient ftpClient;
	boolean first;
	String dstDir;
	String ftpIp;
	int ftpPort;
	
	public FTPFileCopier(ConsumerSet cSet) {
		super(cSet);
	}
	@Override
	protected void consumerInit(ConfigCenter config) {
		dstDir = config.getDir(prefix() + ".dstDir", null);
		ftpIp = config.get(prefix() + ".ftpIp", "203.0.113.8");
		ftpPort = config.get(prefix() + ".ftpPort", 8787);
		connect();
	}
	
	/**
	 * Builds a new client, logs in with a fixed account, and switches to binary, passive mode at
	 * the root directory. Failures are only printed and logged, never thrown, so a later transfer
	 * on a dead client fails and triggers another connect.
	 */
	private void connect()
	{
		try {
			ftpClient = new FTPClient();
			ftpClient.connect(ftpIp, ftpPort);//connect FTP
			ftpClient.login("demo_account", "FTP_PASSWORD_PLACEHOLDER");// login FTP
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);

			ftpClient.enterLocalPassiveMode();
			ftpClient.changeWorkingDirectory("/");
			first = true;
			
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
			{
				Logger.log("未连接到FTP，用户名或密码错误。");
			    ftpClient.disconnect();
			}else{
				Logger.log("FTP连接成功。");
			} 
		} catch (SocketException e) {
			e.printStackTrace();
			Logger.log("FTP的IP地址可能错误，请正确配置。");
		} catch (IOException e) {
			e.printStackTrace();
			Logger.log("FTP的端口错误,请正确配置。");
		}
	}
	@Override
	protected InputStream getSRCInputStream(String relativePath) throws FileNotFoundException {
		// Up to three attempts: an IOException reconnects and tries again, a missing file is
		// thrown at once, and after three failures null is returned.
		for(int i=0;i<RETRY;i++)
		try {
			// Commons Net requires completePendingCommand after each retrieveFileStream transfer
			// before the next command; first skips it right after connecting, when nothing is
			// pending.
			if(!first) ftpClient.completePendingCommand(); 
			first = false;
			
			// The path's GBK bytes are reinterpreted as ISO-8859-1, giving one char per byte for
			// the FTP command.
			String ftpPath = new String(relativePath.getBytes("GBK"), "iso-8859-1");
			InputStream is = ftpClient.retrieveFileStream(ftpPath);
			if(is == null) {
				first = true; // no transfer is pending, so the next call has nothing to complete
				throw new FileNotFoundException("ftpClient.getReplyCode: " + ftpClient.getReplyCode());
			}
			return is;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			connect();
		}
		Logger.log("Failed to get source inputstreawm after 3 retries");
		return null;
	}
	/**
	 * Creates any missing folders for the target, then opens it, truncating an existing file.
	 */
	@Override
	protected OutputStream getDSTOutputStream(String relativePath) throws IOException {
		PathCreator.ensurePathExists(dstDir + relativePath);
		return new FileOutputStream(dstDir + relativePath);
	}
}
