/*
 * Makes the back action exit only when pressed twice within two seconds. It then deletes the
 * external cache directory, finishes the activity and ends the process.
 */
package com.ixvodor.unzip.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.box.unzip.R;

public class ExitUtils {
	private static final int EXIT_GAP_TIME = 2000;
	private static long preExitTimestamp = 0;

	private ExitUtils() {
	}

	public static void quit(Context context) {
		// 间隔内再次按下则清除缓存并退出
		if (System.currentTimeMillis() - preExitTimestamp > EXIT_GAP_TIME) {
			// First press, or a press more than 2000 ms after the last one: e.g. presses at 10,000
			// and 11,500 ms differ by 1,500, so the second one exits.
			Toast.show(context, R.string.press_again_to_quit, 0);
			preExitTimestamp = System.currentTimeMillis();
		} else {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// 外部存储可用
				if (context.getExternalCacheDir() != null) {
					Tools.delete(context.getExternalCacheDir());
				}
			}

			((Activity) context).finish();
			// Ends the whole process right after finishing the activity.
			System.exit(0);
		}

	}

}
