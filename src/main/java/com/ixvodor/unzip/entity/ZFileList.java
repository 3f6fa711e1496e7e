/*
 * Holds a list of ZFile entries and sorts it in place, ascending, by name, modification time, size
 * or MIME type. Every mode except name breaks ties by case-insensitive name.
 */
package com.ixvodor.unzip.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ZFileList {
	public final static int SORT_NAME = 1;
	public final static int SORT_TIME = 2;
	public final static int SORT_SIZE = 3;
	public final static int SORT_TYPE = 4;


	private List<ZFile> zFiles;
	

	public ZFileList() {
		zFiles=new ArrayList<ZFile>();
	}
	
	/**
	 * Keeps the given list itself, so add and sortWithType change the caller's list.
	 */
	public ZFileList(List<ZFile> zFiles) {
		super();
		this.zFiles = zFiles;
	}

	public List<ZFile> getzFiles() {
		return zFiles;
	}
	public void setzFiles(List<ZFile> zFiles) {
		this.zFiles = zFiles;
	}
	/**
	 * An unknown sortType yields 0 for every pair, leaving the order unchanged. SORT_SIZE compares
	 * File.length, not ZFile.getFileSize, so directory contents are not counted; SORT_TYPE puts
	 * directories ("000") before files and "zzz" types last.
	 */
	private int compareWithType(int sortType,ZFile f1, ZFile f2){//比较函数
	
		int flag = 0;
		switch (sortType){
			case SORT_NAME:
				flag = f1.getFile().getName().toLowerCase().compareTo(f2.getFile().getName().toLowerCase());
				break;
			case SORT_TIME:
				flag = Long.compare(f1.getFile().lastModified(), f2.getFile().lastModified());
				if(flag == 0 ){
					flag = f1.getFile().getName().toLowerCase().compareTo(f2.getFile().getName().toLowerCase());
				}
				break;
			case SORT_SIZE:
				flag = Long.compare(f1.getFile().length(), f2.getFile().length());
				if(flag == 0 ){
					flag = f1.getFile().getName().toLowerCase().compareTo(f2.getFile().getName().toLowerCase());
				}
				break;
			case SORT_TYPE:
				flag = f1.getMimeType().compareTo(f2.getMimeType());
				if(flag == 0 ){
					flag = f1.getFile().getName().toLowerCase().compareTo(f2.getFile().getName().toLowerCase());
				}
				break ;
		}
	
		return flag;
	}
	/**
	 * Sorts the held list in place, so anyone holding the list from getzFiles sees the new order.
	 */
	public void sortWithType(final int sortType){
		List<ZFile> temZFiles = this.zFiles;
		Collections.sort(temZFiles, new Comparator<ZFile>() {
			@Override
			public int compare(ZFile f1, ZFile f2) {
				return compareWithType(sortType,f1,f2);
			}
		});
		this.zFiles = temZFiles;
	}

	public void add(ZFile zFile) {
		this.zFiles.add(zFile);
	}

	@Override
	public String toString() {
		return "ZFileList [zFiles=" + zFiles + "]";
	}

}
