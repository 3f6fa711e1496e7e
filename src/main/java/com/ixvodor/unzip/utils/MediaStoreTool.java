/*
 * Queries Android's MediaStore by file category or by title. Each category maps to a content URI
 * and a selection string; the two together give file lists or a count and total size. Zip, Apk,
 * Theme and Doc share the Files table and differ only in their selection.
 */
package com.ixvodor.unzip.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ixvodor.unzip.entity.ZFile;
import com.ixvodor.unzip.entity.ZFileList;

import java.util.HashSet;
import java.util.Iterator;

public class MediaStoreTool {
	private static String volumeName = "external";

	public static String sZipFileMimeType = "application/zip";

	/**
	 * The duplicate adds collapse, leaving four distinct types.
	 */
	public static HashSet<String> sDocMimeTypesSet = new HashSet<String>() {
		{
			add("text/plain");
			add("text/plain");
			add("application/pdf");
			add("application/msword");
			add("application/vnd.ms-excel");
			add("application/vnd.ms-excel");
		}
	};

	/**
	 * Returns {count, total bytes} for the category.
	 */
	public static long[] getCountAndSizeByCategory(Context context,
			FileCategory fc) {
		Uri contentUri = getFileCategoryUri(fc);
		return getCountAndSizeByCategory(context, fc, contentUri);
	}

	public static ZFileList getZFileListByCategory(Context context,
			FileCategory category) {
		Uri contentUri = getFileCategoryUri(category);
		String[] projection = { MediaStore.Files.FileColumns.DATA };
		Cursor c = context.getContentResolver().query(contentUri, projection,
				buildSelectionByCategory(category), null, null);
		ZFileList mDatas = new ZFileList();
		// A null cursor gives an empty list.
		if (c != null) {
			while (c.moveToNext()) {
				String data = c.getString(0);
				mDatas.add(new ZFile(data));
			}
			c.close();
		}
		return mDatas;
	}

	public static ZFileList getZFileListBySearchKey(Context context,
			String key) {
		// Stays null if the query returns no cursor, unlike the category lookup.
		ZFileList mDatas = null;
		Uri contentUri = MediaStore.Files.getContentUri(volumeName);
		String[] projection = { MediaStore.Files.FileColumns.DATA };
		String where = "title LIKE ?";
		// The key is matched as a substring; % or _ inside it also act as LIKE wildcards.
		String[] whereArgs = { "%" + key + "%" };
		Cursor c = context.getContentResolver().query(contentUri, projection,
				where, whereArgs, null);
		if (c != null) {
			mDatas = new ZFileList();
			while (c.moveToNext()) {
				String data = c.getString(0);
				mDatas.add(new ZFile(data));
			}
			c.close();
		}
		return mDatas;
	}

	public static Uri getFileCategoryUri(FileCategory fc) {
		Uri contentUri = null;
		switch (fc) {
		case Music:
			contentUri = MediaStore.Audio.Media.getContentUri(volumeName);
			break;
		case Video:
			contentUri = MediaStore.Video.Media.getContentUri(volumeName);
			break;
		case Picture:
			contentUri = MediaStore.Images.Media.getContentUri(volumeName);
			break;
		case Zip:
		case Apk:
		case Theme:
		case Doc:
			// Below SDK 11 the file table URI is parsed from a literal.
			if (Tools.getAndroidSDKVersion() < 11)
				contentUri = Uri.parse("content://media/external/file");
			else
				contentUri = MediaStore.Files.getContentUri(volumeName);

			Log.i("eee", contentUri.getPath() + "===" + contentUri.toString());
			break;
		// All, Custom, Other and Favorite get a null URI.
		default:
			break;
		}

		return contentUri;
	}

	public enum FileCategory {
		All, Music, Video, Picture, Theme, Doc, Zip, Apk, Custom, Other, Favorite
	}

	private static long[] getCountAndSizeByCategory(Context context,
			FileCategory fc, Uri uri) {
		long[] result = new long[2];
		try {
			// Aggregate columns return a single row holding count and byte sum.
			String[] projection = { "COUNT(*)", "SUM(_size)" };
			Cursor c = context.getContentResolver().query(uri, projection,
					buildSelectionByCategory(fc), null, null);
			if (c == null) {
				Log.e("eee", "fail to query uri:" + uri);
				// A null cursor, or any exception, leaves the result at {0, 0}.
				return result;
			} else {
				if (c.moveToNext()) {
					result[0] = c.getLong(0);
					result[1] = c.getLong(1);
					c.close();
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	/* 根据文件类别构建Selection用于查询 */
	private static String buildSelectionByCategory(FileCategory fc) {
		String selection = null;
		switch (fc) {
		case Theme:
			selection = "_data LIKE '%.mtz'";
			break;
		case Apk:
			selection = "_data LIKE '%.apk'";
			break;
		case Doc:
			selection = buildDocSelection();
			break;
		case Zip:
			selection = "(mime_type == '" + sZipFileMimeType + "')";
			break;
		// Music, Video, Picture and the rest get no filter, so their whole table is read.
		default:
			selection = null;
		}

		return selection;
	}

	private static String buildDocSelection() {
		StringBuilder selection = new StringBuilder();
		for (Iterator<String> iter = sDocMimeTypesSet.iterator(); iter
				.hasNext();) {
			String mimeType = iter.next();
			selection.append("(mime_type=='" + mimeType + "') OR ");
		}
		// Cuts after the last ')', e.g. "(mime_type=='a') OR (mime_type=='b') OR " becomes
		// "(mime_type=='a') OR (mime_type=='b')".
		return selection.substring(0, selection.lastIndexOf(")") + 1);
	}
}
