/*
 * Runs the native archiver from C2JBridge on new threads and reports through an Android Handler.
 * extract_file checks the paths and the target directory, sending error codes to the handler, then
 * extracts one archive. The static zip helpers build a target string from a zip path plus the
 * source names and compress. Each one registers its handler with C2JBridge before the native call.
 */
package com.ixvodor.unzip.service;

import android.os.Handler;
import android.util.Log;

import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.entity.Constant;
import com.ixvodor.unzip.utils.DebugUtil;
import com.ixvodor.unzip.utils.Tools;

import java.io.File;
import java.util.HashMap;

import ru.dornezo.zarchiver.archiver.C2JBridge;

//多线程处理解压操作
public class ExtractFileThread {

	private String sourcePath;
	private String targetPath;
	private String ignorePath;
	private String innerMultPath;

	private Handler mHandler;
	private int state = 1;
	/** Whether this run extracts a whole archive (Config.isUnzipAll when it was made). */
	private boolean unzipAll = Config.isUnzipAll;

	public ExtractFileThread(Handler mHandler, String sourcePath,
			String ignorePath, String innerMultPath, String targetPath) {
		this.mHandler = mHandler;
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		this.ignorePath = ignorePath;
		this.innerMultPath = innerMultPath;
	}

	public void extract_file() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					// 路径为空
					if ((sourcePath == null) || (targetPath == null)
							|| (sourcePath.length() == 0)
							|| (targetPath.length() == 0)) {
						// Null or empty source or target ends the run with Constant.ERROR and no
						// extraction.
						mHandler.sendEmptyMessage(Constant.ERROR);
						return;
					}
					// The handler is given to C2JBridge before any native call in this run.
					C2JBridge.setHandler(mHandler);
					File tempFile = new File(targetPath);
					// 目标目录无法创建或不可写
					if (!tempFile.exists()) {
						// mkdirs also creates any missing parent directories.
						if (!tempFile.mkdirs()) {
							mHandler.sendEmptyMessage(Constant.PROG_DIR_CANTWRITE);
							return;
						}
					}
					if (!tempFile.canWrite()) {
						mHandler.sendEmptyMessage(Constant.PROG_DIR_CANTWRITE);
						return;
					}
					// One trailing slash is removed, e.g. "/sdcard/out/" becomes "/sdcard/out".
					targetPath = targetPath.endsWith("/") ? targetPath
							.substring(0, targetPath.length() - 1) : targetPath;
					C2JBridge.cSetStatus(0, 0);
					C2JBridge.cSetOption(1, 936);
					DebugUtil.i("0   " + sourcePath + "  " + ignorePath + "   "
							+ innerMultPath + "    " + targetPath);

					// An archive extracted whole goes to message 48, after the completion (26).
					if (C2JBridge.cExtract(0, sourcePath, ignorePath,
							innerMultPath, targetPath) && unzipAll)
						mHandler.obtainMessage(48, sourcePath).sendToTarget();
					// Runs after cExtract returns, whatever its result.
					C2JBridge.UnlockAll(0);
				} catch (Exception e) {
					// Only the top stack frame's file and line are logged; no message goes to the
					// handler.
					int line = e.getStackTrace()[0].getLineNumber();
					String name = e.getStackTrace()[0].getFileName();
					if (Constant.D)
						Log.e("eee", "ExtractFileThread: line:" + line + "  name:"
								+ name + "msg: " + e.getMessage());

				}
			}

		}.start();
	}

	public void setState(int state) {
		this.state = state;
	}

	public static void zipFileInThread(final File operateFile,
			final File currentFile, final Handler mHandler) {
		// Set on the calling thread, before the worker starts.
		C2JBridge.setHandler(mHandler);
		new Thread() {
			@Override
			public void run() {
				super.run();
				final String sourcePath = currentFile.getAbsolutePath() + "/";
				// E.g. currentFile "/sdcard/a" and operateFile "/sdcard/a/b" give "/sdcard/a/b.zip
				// /sdcard/a/b".
				final String targetPath = currentFile.getAbsolutePath() + "/"
						+ operateFile.getName() + ".zip" + " "
						+ operateFile.getAbsolutePath();
				C2JBridge.cCompres(4, targetPath, sourcePath, "", "");
			};
		}.start();
	}

	public static void zip_multData_in_thread(final File currentFile,
			final HashMap<Integer, String> multData, final Handler handler,
			final String zipFileName) {
		C2JBridge.setHandler(handler);
		new Thread() {
			@Override
			public void run() {
				super.run();
				final String sourcePath = currentFile.getAbsolutePath() + "/";
				final String targetPath = currentFile.getAbsolutePath() + "/"
						+ zipFileName + ".zip "
						+ Tools.get_zip_string(multData);
				C2JBridge.cCompres(4, targetPath, sourcePath, "", "");
				// The caller's map is emptied once compression returns.
				multData.clear();
			};
		}.start();

	}
}
