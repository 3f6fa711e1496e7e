package com.ixvodor.unzip.utils;

import android.content.Context;
import android.util.Log;

import com.ixvodor.unzip.entity.Constant;

public class DebugUtil {

	public static void i(String msg) {
		if (Constant.D) Log.i("eee", msg);
	}

	public static void e(String msg) {
		if (Constant.D) Log.e("eee", msg);
	}

	public static void userToast(Context context, int resId) {
		Toast.show(context, resId, 0);
	}
}
