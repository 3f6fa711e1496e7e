package ru.dornezo.zarchiver.archiver;

/**
 * One archive entry as the native code reports it. Entries order by path; a probe with
 * rem_folder set compares equal to every entry under its path, so a binary search finds them.
 */
public class FileInfo implements Comparable<FileInfo> {
	public String Path;
	public long Size;
	public int Date;
	public boolean Dir;
	public boolean Enc;
	public boolean rem_folder = false;

	public FileInfo(String path, long size, int date, boolean dir, boolean enc) {
		Path = path;
		Size = size;
		Date = date;
		Dir = dir;
		Enc = enc;
	}

	public String getPath() {
		return Path;
	}

	public long getSize() {
		return Size;
	}

	public int getDate() {
		return Date;
	}

	@Override
	public int compareTo(FileInfo other) {
		if (rem_folder && other.Path.startsWith(Path) || other.rem_folder && Path.startsWith(other.Path))
			return 0;
		return Path.compareTo(other.Path);
	}
}
