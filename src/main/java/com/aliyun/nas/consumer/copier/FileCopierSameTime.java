package com.aliyun.nas.consumer.copier;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.consumer.ConsumerSet;
import com.aliyun.nas.utils.PathCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopierSameTime extends FileCopier {
	String srcDir;
	String dstDir;
	long lastModify;
	
	public FileCopierSameTime(ConsumerSet cSet) {
		super(cSet);
	}
	
    @Override
    protected void consumerInit(ConfigCenter config) {
    	srcDir = config.getDir(prefix() + ".srcDir", null);
    	dstDir = config.getDir(prefix() + ".dstDir", null);
    }
    
    @Override
    protected boolean processNotNormal(String relativePath) {
		try {
	    	return processSpecial(relativePath, srcDir, dstDir);
		} catch(IOException e) {
			e.printStackTrace();
		}
    	return false;
    };
    
    @Override
    protected InputStream getSRCInputStream(String relativePath) throws FileNotFoundException {
    	lastModify = new File(srcDir + relativePath).lastModified();
    	return new FileInputStream(srcDir + relativePath);
    }
    
    @Override
    protected OutputStream getDSTOutputStream(String relativePath) throws IOException {
		PathCreator.ensurePathExists(dstDir + relativePath);
		return new FileOutputStream(dstDir + relativePath);
    }
    
    @Override
    protected void postCopy(String relativePath) {
    	new File(dstDir + relativePath).setLastModified(lastModify);
    }
}
