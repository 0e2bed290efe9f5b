/*
 * Captures a path's type, size and creation, access and modification times without following
 * links, and restores those times onto another path. Instances, including the Unix and DOS
 * subclasses, travel as Java serialized bytes through toByteArray and fromByteArray, and
 * fromByteArray accepts only those three classes. Subclasses run this constructor first and call
 * writeBasicToPath before applying their own attributes.
 */
package com.aliyun.nas.fileattr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UncheckedIOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public class FileMeta implements Serializable{
	
	public static final byte NORMAL_FILE = 0;
	public static final byte DIRECTORY = 1;
	public static final byte SYMBOLIC_LINK = 2;
	public static final byte OTHER = 3;
	
	public String relativePath;
	
    public byte fileType;    //0-普通文件， 1-目录， 2-符号链接， 3-其他
	public long createTime;  //创建时间，为从1970年1月1日起到创建时间的毫秒数
	public long lastAccess;  //最后访问时间，为从1970年1月1日起到最后访问时间的毫秒数
	public long lastModify;  //最后修改时间，为从1970年1月1日起到最后修改时间的毫秒数
	public long fileSize;    //文件大小
	
	public FileMeta(String absPath, String relativePath){
		Path file = Paths.get(absPath);
		BasicFileAttributes attr = null;
		try {
			// NOFOLLOW_LINKS describes a symlink itself, so fileType can be SYMBOLIC_LINK.
			attr = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		} catch (IOException e) {
			// A missing or unreadable path fails the whole construction, so callers never get a
			// half-filled object.
			throw new UncheckedIOException(e);
		}
		
		this.relativePath = relativePath;
		this.createTime = attr.creationTime().toMillis();
		this.lastAccess = attr.lastAccessTime().toMillis();
		this.lastModify = attr.lastModifiedTime().toMillis();			
		
		this.fileSize = attr.size();
		
		// The attributes describe the link itself, so a symlink is never reported as the file or
		// directory it points to.
		if(attr.isRegularFile())
			this.fileType = NORMAL_FILE;
		else if(attr.isDirectory())
			this.fileType = DIRECTORY;
		else if(attr.isSymbolicLink())
			this.fileType = SYMBOLIC_LINK;
		else 
			this.fileType = OTHER;
	}
	
	public void writeBasicToPath(String absPath)
	{
		Path file = Paths.get(absPath);
		try {
			// Links are skipped, so a link's own times are never restored.
			if (Files.isSymbolicLink(file)) // 符号链接跳过
			{
				return;
			}
			// setTimes takes modification, access and then creation time, and the fields are
			// passed in that order.
			Files.getFileAttributeView(file, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
					.setTimes(FileTime.fromMillis(lastModify), FileTime.fromMillis(lastAccess),
							FileTime.fromMillis(createTime));
		} catch (IOException e){
			e.printStackTrace();
		}
	}
	
    public static byte[] toByteArray(FileMeta meta){
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	try {
    		ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(meta);
			oos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null when serialization fails.
		return null;   	
    }
    
    public static FileMeta fromByteArray(byte[] data){
    	ByteArrayInputStream bais = new ByteArrayInputStream(data);
    	try {
  			ObjectInputStream ois = new ObjectInputStream(bais) {
  				@Override
  				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
  					String name = desc.getName();
  					// Any class other than the three metadata types is refused before it is
  					// loaded. The refusal is an IOException, so the method returns null.
  					if (!name.equals(FileMeta.class.getName())
  							&& !name.equals(UnixFileMeta.class.getName())
  							&& !name.equals(DosFileMeta.class.getName())) {
  						throw new InvalidClassException(name, "Unexpected class in file meta data");
  					}
  					return super.resolveClass(desc);
  				}
  			};
  			FileMeta meta = (FileMeta) ois.readObject();
  			ois.close();
  			bais.close();
  			return meta;
    	} catch (IOException e) {
  			e.printStackTrace();
    	} catch (ClassNotFoundException e) {
			e.printStackTrace();
    	}
    	// Null for refused, corrupt or unreadable data.
    	return null;
    }
}
