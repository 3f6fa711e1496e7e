/*
 * Plain data holder for one archive listing: its path, the packateType label, physicalSize and
 * compressedSize, file and directory counts, and the ZipFileInfo records. It has no logic; fields
 * stay null or zero until their setters run.
 */
package com.ixvodor.unzip.entity;

import java.util.ArrayList;

public class ZipListInfo {
	private String packagePath;
	private String packateType;
	private long physicalSize;
	private long compressedSize;
	private long numFiles;
	private long numDirs;
	/**
	 * Stored and returned by reference, not copied, so changes made through getFileVectors reach
	 * this object; null until setFileVectors is called.
	 */
	private ArrayList<ZipFileInfo> fileVectors;

	public String getPackagePath() {
		return packagePath;
	}
	public void setPackagePath(String packagePath) {
		this.packagePath = packagePath;
	}
	public String getPackateType() {
		return packateType;
	}
	public void setPackateType(String packateType) {
		this.packateType = packateType;
	}
	public long getPhysicalSize() {
		return physicalSize;
	}
	public void setPhysicalSize(long physicalSize) {
		this.physicalSize = physicalSize;
	}
	public long getCompressedSize() {
		return compressedSize;
	}
	public void setCompressedSize(long compressedSize) {
		this.compressedSize = compressedSize;
	}
	public long getNumFiles() {
		return numFiles;
	}
	public void setNumFiles(long numFiles) {
		this.numFiles = numFiles;
	}
	public long getNumDirs() {
		return numDirs;
	}
	public void setNumDirs(long numDirs) {
		this.numDirs = numDirs;
	}
	public ArrayList<ZipFileInfo> getFileVectors() {
		return fileVectors;
	}
	public void setFileVectors(ArrayList<ZipFileInfo> fileVectors) {
		this.fileVectors = fileVectors;
	}
	@Override
	public String toString() {
		return "ZipListInfo [packagePath=" + packagePath + ", packateType="
				+ packateType + ", physicalSize=" + physicalSize
				+ ", compressedSize=" + compressedSize + ", numFiles="
				+ numFiles + ", numDirs=" + numDirs + ", fileVectors="
				+ fileVectors + "]";
	}
	
	
}
