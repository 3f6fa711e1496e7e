/*
 * Wraps a java.io.File with a selection flag and adds the helpers a file browser needs: size or
 * item-count labels, modification-time text, extension-based MIME types and icons, archive
 * detection, recursive size and delete, rename and breadcrumb paths. Most lookups start from
 * getExt, so getMimeType, getIconByExt, getIcon, isCompressedFile and open all judge a file by the
 * same lowercase extension. open chains these checks to choose between dialogs, UnpackActivity and
 * a system chooser. Besides the file, the only state is the selection flag and splitPathData,
 * which splitPath rebuilds on every call.
 */
package com.ixvodor.unzip.entity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.box.unzip.R;
import com.ixvodor.unzip.MainFragment;
import com.ixvodor.unzip.UnpackActivity;
import com.ixvodor.unzip.dialog.DialogManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ZFile {
	/**
	 * Most methods use this without a null check, so an instance from the no-argument constructor
	 * throws NullPointerException on them until setFile is called; getIcon is the one method that
	 * checks for null.
	 */
	private File file;
	private boolean isSelected;
	private List<PathNode> splitPathData;
	public ZFile() {
		super();
	}
	public ZFile(File file, boolean isSelected) {
		super();
		this.file = file;
		this.isSelected = isSelected;
	}
	public ZFile(String path) {
		file = new File(path);
	}
	public File getFile() {
		return file;
	}
	
	public void setFile(File file) {
		this.file = file;
	}

	public void setFile(String path) {
		this.file=new File(path);
	}

	public boolean isFile(){
		return file.isFile();
	}
	
	public boolean isDirectory(){
		return file.isDirectory();
	}
	
	public File getParentFile(){
		return file.getParentFile();
	}
	
	public File getAbsoluteFile(){
		return file.getAbsoluteFile();
	}
	
	public String getName(){
		return file.getName();
	}
	
	public boolean isHidden(){
		return file.isHidden();
	}
	
	public boolean canRead(){
		return file.canRead();
	}
	
	public boolean canWrite(){
		return file.canWrite();
	}
	
	public String getParent(){
		return file.getParent();
	}
	
	public String getAbsolutePath(){
		return file.getAbsolutePath();
	}

	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	

	/**
	 * Directories report direct children only, not a recursive count: 0 gives the empty text, 1
	 * gives "1" plus the item text, and 3 gives "3" plus the items text. No separator is added, so
	 * any spacing must come from the string resources.
	 */
	public String getCountOrSize(Context context){
		String countOrSize = "";
		if (this.file.isDirectory()) {
			int listlen = this.file.list() == null ? 0: this.file.list().length;
			if (listlen == 0)
				countOrSize = context.getText(R.string.empty).toString();
			else if (listlen == 1) {
				countOrSize = listlen + context.getText(R.string.item).toString();
			} else {
				countOrSize = listlen + context.getText(R.string.items).toString();
			}
		} else {
			countOrSize = FormetFileSize(this.file.length());
		}
		return countOrSize;
	}

	public String getFormatTime(){
		return formatTime(file.lastModified());
	}
	/**
	 * Judges only by the lowercase extension, never by contents, so "Data.ZIP" counts and a
	 * directory never does, whatever its name.
	 */
	public boolean isCompressedFile(){
		boolean isCompressedFile = false;
		String fileExt = getExt();
		if(!file.isDirectory()){
			if("zip".equals(fileExt)||"wim".equals(fileExt)||"rar".equals(fileExt)||"tar".equals(fileExt)
					||"iso".equals(fileExt)||"gz".equals(fileExt)||"7z".equals(fileExt)||"cab".equals(fileExt)
					||"bz2".equals(fileExt)||"tgz".equals(fileExt)){
				isCompressedFile = true;
			}
		}
		return isCompressedFile;
	}

	/**
	 * Expects the lowercase extension from getExt, since matching is exact and case-sensitive, and
	 * a non-null argument, since equals is called on it. Any extension not listed returns the
	 * marker "zzz", which open reads as an unknown type.
	 */
	public String getMimeTypeByExt(String ext){
		if(ext.equals("txt")){
			return "text/plain";
		}else if(ext.equals("doc")){
			return "application/msword";
		}else if(ext.equals("html")){
			return "text/html";
		}else if(ext.equals("htm")){
			return "text/html";
		}else if(ext.equals("bmp")){
			return "image/x-ms-bmp";
		}else if(ext.equals("gif")){
			return "image/gif";
		}else if(ext.equals("jpeg") || ext.equals("jpg")){
			return "image/jpeg";
		}else if(ext.equals("pdf")){
			return "application/pdf";
		}else if(ext.equals("png")){
			return "image/png";
		}else if(ext.equals("ppt") || ext.equals("pps")){
			return "application/vnd.ms-powerpoint";
		}else if(ext.equals("xls")){
			return "application/vnd.ms-excel";
		}else if(ext.equals("zip")){
			return "application/x-gzip";
		}else if (ext.equals("tar")) {
			return "application/x-tar";
		}else if (ext.equals("rar")||ext.equals("wim")||ext.equals("7z")) {
			return "application/octet-stream";
		}else if (ext.equals("tgz")) {
			return "application/x-tar";
		}else if(ext.equals("cab")){
			return "application/vnd.cab-com-archive";
		}else if(ext.equals("iso")){
			return "application/iso";
		}else if(ext.equals("xml")){
			return "text/xml";
		}else if(ext.equals("pdf")){
			return "application/pdf";
		}else if(ext.equals("chm")){
			return "application/mshelp";
		}else if(ext.equals("avi")){
			return "video/x-msvideo";
		}else if(ext.equals("mp4")){
			return "video/mp4";
		}else if(ext.equals("wma")){
			return "video/wma";
		}else if(ext.equals("3gp")){
			return "video/3gp";
		}else if(ext.equals("mp3")){
			return "audio/x-mpeg";
		}else if(ext.equals("wav")){
			return "audio/x-wav";
		}else if(ext.equals("apk")){
			return "application/vnd.android.package-archive";
		}else{
			return "zzz";
		}
	}

	
	/**
	 * Same extension table as getMimeTypeByExt but returning drawable ids, with several archive,
	 * image and media extensions sharing one icon; a null or empty ext returns R.drawable.no
	 * before any comparison.
	 */
	public int getIconByExt(String ext){
		int rtValue = R.drawable.no;
		if(ext==null || ext.length()==0)
			return rtValue;

		if(ext.equals("txt")){
			rtValue = R.drawable.txt;
		}else if(ext.equals("doc")){
			rtValue = R.drawable.doc;
		}else if(ext.equals("html")){
			rtValue = R.drawable.html;
		}else if(ext.equals("htm")){
			rtValue = R.drawable.html;
		}else if(ext.equals("bmp")){
			rtValue = R.drawable.jpg;
		}else if(ext.equals("gif")){
			rtValue = R.drawable.jpg;
		}else if(ext.equals("jpeg") || ext.equals("jpg")){
			rtValue = R.drawable.jpg;
		}else if(ext.equals("pdf")){
			rtValue = R.drawable.pdf;
		}else if(ext.equals("png")){
			rtValue = R.drawable.jpg;
		}else if(ext.equals("ppt") || ext.equals("pps")){
			rtValue = R.drawable.ppt;
		}else if(ext.equals("xls")){
			rtValue = R.drawable.xls;
		}else if(ext.equals("zip")){
			rtValue = R.drawable.zip;
		}else if (ext.equals("tar")) {
			rtValue = R.drawable.zip;
		}else if (ext.equals("rar")||ext.equals("wim")||ext.equals("7z")) {
			rtValue = R.drawable.zip;
		}else if (ext.equals("tgz")) {
			rtValue = R.drawable.zip;
		}else if(ext.equals("cab")){
			rtValue = R.drawable.zip;
		}else if(ext.equals("iso")){
			rtValue = R.drawable.zip;
		}else if(ext.equals("xml")){
			rtValue = R.drawable.xml;
		}else if(ext.equals("pdf")){
			rtValue = R.drawable.pdf;
		}else if(ext.equals("chm")){
			rtValue = R.drawable.chm;
		}else if(ext.equals("avi")||ext.equals("mp4")||ext.equals("wma")||ext.equals("3gp")){
			rtValue = R.drawable.avi;
		}else if(ext.equals("mp3")||ext.equals("wav")){
			rtValue = R.drawable.mp3;
		}else if(ext.equals("apk")){
			rtValue = R.drawable.apk;
		}else{
			rtValue = R.drawable.no;
		}

		return rtValue;

	}
	/**
	 * Directories get the marker "000"; because digits sort before the lowercase letters every
	 * listed type starts with, ZFileList's SORT_TYPE puts directories first and "zzz" files last.
	 */
	public String getMimeType(){
		String rt;
		if(file.isDirectory()){
			rt = "000";
		}else{
			rt = getMimeTypeByExt(getExt());
		}
		return rt;
	}

	/**
	 * Returns an Integer drawable id in most cases but a Drawable for .apk files, so callers must
	 * check the runtime type; that Drawable is null when the archive cannot be parsed.
	 */
	public Object getIcon(Context context){
		if(file==null){
			return R.drawable.no;
		}else{
			if(file.isDirectory()){
				return R.drawable.dir;
			}else{
				String ext = getExt();
				if("apk".equals(ext)){
					return loadUninstallApkIcon(context);
				}else{
					return getIconByExt(ext);
				}
			}
		}
	}

	/**
	 * Takes the text after the last dot and lowercases it, e.g. "Backup.TAR.GZ" gives "gz", so
	 * double extensions resolve by their last part; a name with no dot, or ending in a dot, gives
	 * an empty string.
	 */
	public String getExt() {
		String ext="";
		String fileName=file.getName();
		if (fileName.contains(".")) {
			ext=fileName.substring(fileName.lastIndexOf('.')+1);
		}
		return ext.toLowerCase();
	}

	/**
	 * Checks run in order: an empty MIME, or an unlisted one that is no archive, shows dialog 7,
	 * apk shows dialog 12, archives open UnpackActivity, and everything else goes to a chooser.
	 * Directories fall through without any action.
	 */
	public void open(MainFragment mainFragment){
		// This check does not return: after show(this, 4) the file is still dispatched by the
		// checks below.
		if(Config.zipOpenFilePath.length() == 0 ){
			mainFragment.show(this, 4);
		}
		if (!isDirectory()) {
			String type=getMimeType();
			// "zzz" is the fallback of an unlisted extension, so the type is asked for unless it
			// is an archive such as .gz or .bz2.
			if(type==null || type.length()==0 || "zzz".equals(type) && !isCompressedFile()) {
				new DialogManager(mainFragment).create(DialogManager.DIALOG_CHOUSER).show();
			}else if ("application/vnd.android.package-archive".equals(type)){
				new DialogManager(mainFragment).create(DialogManager.DIALOG_APK_INSTALL).show();
			} else if(isCompressedFile()) {
				// The archive's absolute path goes in the "filePath" extra, and the host activity
				// starts UnpackActivity for a result with request code 0.
				Intent intent = new Intent(mainFragment.getActivity(), UnpackActivity.class);
				intent.putExtra("filePath", this.getFile().getAbsolutePath());
				mainFragment.getActivity().startActivityForResult(intent,0);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory("android.intent.category.DEFAULT");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.fromFile(this.getFile());
					intent.setDataAndType(uri, type);
				mainFragment
						.getActivity()
						.startActivity(
								Intent.createChooser(intent,
										mainFragment.getActivity()
												.getString(R.string.select_option)));
			}
		}
	}
	
	public boolean exists() {
		return this.file.exists();
	}
	/**
	 * Parses the uninstalled archive with getPackageArchiveInfo, then points sourceDir and
	 * publicSourceDir at the file so loadIcon reads the icon from this archive. Returns null when
	 * the PackageManager, the package info or its application info is missing.
	 */
	private Drawable loadUninstallApkIcon(Context mContext) {

		Drawable icon = null;
		PackageManager pm = mContext.getPackageManager();
		if(pm == null){
			return null;
		}
		PackageInfo pi = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_ACTIVITIES);
		if(pi != null){
			ApplicationInfo appInfo = pi.applicationInfo;
			if(appInfo != null){
				appInfo.sourceDir = file.getAbsolutePath();
				appInfo.publicSourceDir = file.getAbsolutePath();
				icon = appInfo.loadIcon(pm);
			}
		}

		return icon;
	}
	/**
	 * Divides by powers of 1024 and appends B, K, M or G with two decimals, e.g. 1536 gives
	 * "1.50K"; rounding can reach the next threshold, as 1048575 gives "1024.00K". Zero is
	 * special-cased because "#.00" would format it as ".00".
	 */
	private String FormetFileSize(long fileS) {// 转换文件大小
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS == 0) {
			fileSizeString = "0B";
		} else if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}
	
	/**
	 * Formats epoch milliseconds as yyyy-MM-dd HH:mm in the default time zone, with a new
	 * formatter per call. A null t throws on unboxing, and the 0 File.lastModified returns for a
	 * missing file prints as the epoch.
	 */
	public static String formatTime(Long t) {
		Date lastModify = new Date(t.longValue());
		java.text.SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm");
		String sTime = dateFormat.format(lastModify);

		return sTime;
	}
	/**
	 * Collects nodes from this file upward, then reverses them so the list runs root first; e.g.
	 * /sdcard/a gives the root label for "/", then sdcard, then a, each with its absolute path.
	 */
	public List<PathNode> splitPath(Context context) {
		splitPathData = new ArrayList<PathNode>();
		splitPath(context, file);
		Collections.reverse(splitPathData);
		return splitPathData;
	}
	private void splitPath(Context context, File tFile) {
		if (tFile != null) {
			PathNode pathNode = new PathNode();
			// Only the filesystem root is relabeled, since its getName() is empty; recursion ends
			// when getParentFile returns null.
			pathNode.setName(tFile.getAbsolutePath().equals("/") ? context
					.getResources().getString(R.string.root) : tFile.getName());
			pathNode.setPath(tFile.getAbsolutePath());
			splitPathData.add(pathNode);
			splitPath(context, tFile.getParentFile());
		}
	}
	
	public long getFileSize() {
		
		long fileSize = 0;
		if (file.isDirectory()) {
			fileSize = getDirSize(file);
		} else {
			fileSize = file.length();
		}

		return fileSize;
	}
	public String getFileSizeWithFormat() {
		return formatFileSize(getFileSize());
	}

	/**
	 * Adds the lengths of all regular files below f, recursing into subdirectories; directory
	 * entries themselves add nothing.
	 */
	public long getDirSize(File f) {

		long size = 0;
	
		File flist[] = f.listFiles();
		// unreadable directories count as empty
		if (flist == null) {
			return size;
		}
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getDirSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}

	public static String formatFileSize(long fileS) {// 转换文件大小
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS == 0) {
			fileSizeString = "0B";
		} else if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}

	public boolean delete() {
		return delete(file);
	}
	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory. The first child that
	 * fails stops the walk and returns false, leaving earlier deletions done and the rest in
	 * place.
	 */
	private boolean delete(File file){
		if (file.isDirectory() && file.list() != null) {
			File[] fileArr = file.listFiles();
			for (File subFile : fileArr) {
				if (!delete(subFile) ) {
					return false;
				}
			}
		} 
		return file.delete();
		
	}
	/**
	 * newName is resolved against the current parent; this.file is not updated, so getFile still
	 * names the old path after a successful rename.
	 */
	public boolean renameFile(String newName) {
		return file.renameTo(new File(file.getParentFile(), newName));
	}
	@Override
	public String toString() {
		return "ZFile [file=" + file + ", isSelected=" + isSelected
				+ ", splitPathData=" + splitPathData + "]";
	}

}
