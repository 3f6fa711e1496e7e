package com.ixvodor.unzip.utils;

import android.content.Context;

public class Toast {

	public static void show(Context context, int resId, int duration) {
		android.widget.Toast.makeText(context, resId, duration).show();
	}

	public static void show(Context context, String text, int duration) {
		android.widget.Toast.makeText(context, text, duration).show();
	}
}
