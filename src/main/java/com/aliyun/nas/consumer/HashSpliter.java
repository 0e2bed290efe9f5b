/*
 * Splits a stream of strings across hosts: each host keeps only the elements whose hash bucket
 * equals its own position in a configured comma-separated address list. All hosts must use the
 * same list order, so each element belongs to exactly one host.
 */
package com.aliyun.nas.consumer;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.distri.NetUtils;
import com.aliyun.nas.utils.Logger;

import java.util.concurrent.atomic.AtomicLong;

public class HashSpliter extends Consumer {
	int slaveNumber;
	int slaveId;
	
	@Override
	protected void consumerInit(ConfigCenter config) {
		itemsProcessed = new AtomicLong(0);
		// The local index is the first list entry that NetUtils.containsIp accepts; slaveNumber is
		// the list length, which is also the number of hash buckets.
		String[] ips = config.get(prefix() + ".slaveIps", "it's wroooooooooooooooooooooooooong!").split(",");
		slaveNumber = ips.length;
		slaveId = -1;
		for(int i=0;i<ips.length;i++) {
			if(NetUtils.containsIp(ips[i]) ) {
				slaveId = i;
				break;
			}
		}
		Logger.log("SlaveId: " + slaveId);
		if (slaveId < 0) {
			// This machine holds none of the addresses, so it has no share to take.
			System.exit(-1);
		}
	}
	
	@Override
	protected String processAndGetResult(String element) {
		// Java's % can give a negative result, so the added slaveNumber and second modulo keep the
		// bucket in 0..slaveNumber-1; a hashCode of -7 with 3 slaves gives -7%3 = -1, then
		// (-1+3)%3 = 2.
		if((element.hashCode()%slaveNumber+slaveNumber)%slaveNumber == slaveId)
			return element;
		return null;
	}
}
