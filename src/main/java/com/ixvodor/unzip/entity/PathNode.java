package com.ixvodor.unzip.entity;

/**
 * One step of the path bar: the name shown and the absolute path it leads to.
 */
public class PathNode {
	private String name;
	private String path;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
