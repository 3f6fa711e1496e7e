package com.ixvodor.unzip.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.ixvodor.unzip.MainFragment;
import com.ixvodor.unzip.dialog.SingleProgressDialog;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.entity.ZFile;
import com.ixvodor.unzip.entity.ZFileList;
import com.ixvodor.unzip.service.ExtractFileThread;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Tools {

	public static boolean isSDcardOK() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The folder's entries, hidden ones only while Config.isShowHideFile is set.
	 */
	public static ZFileList getZFileList(ZFile dir, Context context) {
		ZFileList zFileList = new ZFileList();
		File[] files = dir.getFile().listFiles();
		if (files != null) {
			for (File file : files) {
				if (Config.isShowHideFile || !file.isHidden())
					zFileList.add(new ZFile(file, false));
			}
		}
		return zFileList;
	}

	/**
	 * Deletes a file or a whole folder.
	 */
	public static boolean delete(File file) {
		return new ZFile(file, false).delete();
	}

	/**
	 * True when target is source itself or lies inside it.
	 */
	public static boolean isaSubFile(ZFile source, ZFile target) {
		String sourcePath = source.getAbsolutePath();
		String targetPath = target.getAbsolutePath();
		return targetPath.equals(sourcePath) || targetPath.startsWith(sourcePath + "/");
	}

	/**
	 * Copies a file or a whole folder into the folder targetDir.
	 */
	public static boolean singleCopyFile(File source, File targetDir) {
		return copy(source, new File(targetDir, source.getName()));
	}

	private static boolean copy(File from, File to) {
		if (from.isDirectory()) {
			if (!to.isDirectory() && !to.mkdirs())
				return false;
			for (File file : from.listFiles()) {
				if (!copy(file, new File(to, file.getName())))
					return false;
			}
			return true;
		}
		try {
			// A file copied onto itself would be emptied by opening it for writing.
			if (to.getCanonicalFile().equals(from.getCanonicalFile()))
				return false;
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			return true;
		} catch (IOException e) {
			DebugUtil.e("copy: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Moves a file or a whole folder into the folder targetDir, by copying where renaming fails.
	 */
	public static boolean singleCutFile(File source, File targetDir) {
		return source.renameTo(new File(targetDir, source.getName()))
				|| (singleCopyFile(source, targetDir) && delete(source));
	}

	public static void multCopyFile(HashMap<Integer, ZFile> zFiles, File targetDir) {
		for (ZFile zFile : zFiles.values()) {
			singleCopyFile(zFile.getFile(), targetDir);
		}
	}

	public static void multCutFile(HashMap<Integer, ZFile> zFiles, File targetDir) {
		for (ZFile zFile : zFiles.values()) {
			singleCutFile(zFile.getFile(), targetDir);
		}
	}

	public static void mult_delete(HashMap<Integer, ZFile> zFiles) {
		for (ZFile zFile : zFiles.values()) {
			delete(zFile.getFile());
		}
	}

	/**
	 * True when something is selected and every selected entry is an archive.
	 */
	public static boolean isAllCompressFile(HashMap<Integer, ZFile> zFiles) {
		for (ZFile zFile : zFiles.values()) {
			if (!zFile.isCompressedFile())
				return false;
		}
		return zFiles.size() > 0;
	}

	public static boolean createFold(File dir, String name) {
		return name.length() > 0 && new File(dir, name).mkdir();
	}

	public static boolean createFile(File dir, String name) {
		try {
			return name.length() > 0 && new File(dir, name).createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Extracts the whole archive into targetDir, with the progress dialog, as DIALOG_VER_EXTRACT
	 * does.
	 */
	public static void unzipAZFile(MainFragment mainFragment, ZFile zipFile, ZFile targetDir) {
		SingleProgressDialog.getInstance(mainFragment.getActivity()).show(zipFile.getName());
		new ExtractFileThread(mainFragment.mainActivityHandler, zipFile.getAbsolutePath(), "", "",
				targetDir.getAbsolutePath()).extract_file();
	}

	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * {total, used} bytes of external storage.
	 */
	@SuppressWarnings("deprecation")
	public static long[] getSdcardTotalAndUseSize() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = statFs.getBlockSize();
		long total = statFs.getBlockCount() * blockSize;
		return new long[] { total, total - statFs.getAvailableBlocks() * blockSize };
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String get_zip_string(HashMap<Integer, String> multData) {
		StringBuilder builder = new StringBuilder();
		for (String path : multData.values()) {
			builder.append(path).append(" ");
		}
		return builder.toString().trim();
	}

	public static String formatFileSize(long size) {
		return ZFile.formatFileSize(size);
	}

	/**
	 * An archive entry's time, given in seconds.
	 */
	public static String formatTime(long seconds) {
		return ZFile.formatTime(seconds * 1000);
	}

	/**
	 * {MIME type, icon id} by the name's extension, as ZFile decides them.
	 */
	public static List<Object> getMimeAndImg(String path) {
		ZFile zFile = new ZFile(path);
		return Arrays.<Object>asList(zFile.getMimeTypeByExt(zFile.getExt()),
				zFile.getIconByExt(zFile.getExt()));
	}

	/**
	 * Sorts archive rows by "item_" + sortType, then by name; folders ("000/DIR") come first.
	 */
	public static List<HashMap<String, Object>> sortList(List<HashMap<String, Object>> list, final String sortType) {
		Collections.sort(list, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
				int flag = String.valueOf(m1.get("item_" + sortType)).compareTo(String.valueOf(m2.get("item_" + sortType)));
				if (flag == 0)
					flag = String.valueOf(m1.get("item_name")).toLowerCase().compareTo(String.valueOf(m2.get("item_name")).toLowerCase());
				return flag;
			}
		});
		return list;
	}

	public static boolean isAdRemoved(Context context) {
		return new SharedPreferencesHelper(context, Config.preferenceFileName).getBooleanValue("ad_removed");
	}

	public static void removeAD(Context context) {
		new SharedPreferencesHelper(context, Config.preferenceFileName).putBooleanValue("ad_removed", true);
	}

	public static String getUmengParam(Context context, String key) {
		return MobclickAgent.getConfigParams(context, key);
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
