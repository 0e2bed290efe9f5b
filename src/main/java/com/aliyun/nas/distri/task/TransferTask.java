/*
 * Describes one sync job as a task number, local and remote root directories and the relative
 * paths of the files to sync, and converts it to JSON text and back with flexjson. main builds a
 * sample task, logs its JSON and parses that JSON again.
 */
package com.aliyun.nas.distri.task;

import com.aliyun.nas.utils.Logger;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TransferTask {
	public int taskId;             //任务号
	public List<String>  relativePaths;   //需要同步的文件的相对路径列表
	public String localRootDir;    //本地存储的根目录
	public String remoteRootDir;   //远程存储的根目录
	
	/**
	 * Starts with an empty list, so a task that is given no paths still has a non-null list.
	 */
	public TransferTask() {
		relativePaths = new LinkedList<String>();
	}
	
	public String serialize(){
		JSONSerializer serializer = new JSONSerializer();
		// flexjson leaves collections out unless they are included, so without this include the
		// path list would be missing from the JSON.
		return serializer.include("relativePaths").serialize(this);
	}
	
	public static TransferTask deserialize(String taskString){
		JSONDeserializer<TransferTask> deserializer = new JSONDeserializer<TransferTask>();
		return deserializer.deserialize(taskString, TransferTask.class);
	}	
	
	public static void   main(String[] args) {
		TransferTask task = new TransferTask();
		task.taskId = 3;
		task.localRootDir = "local sss";
		task.relativePaths = new ArrayList <String>();
		task.relativePaths.add("fdsafdsafsa");
		Logger.log(task.serialize());
		task = TransferTask.deserialize(task.serialize());
	}
}
