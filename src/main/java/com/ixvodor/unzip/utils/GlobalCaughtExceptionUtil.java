package com.ixvodor.unzip.utils;

import android.content.Context;

public class GlobalCaughtExceptionUtil implements Thread.UncaughtExceptionHandler {
	private Context context = null;

	public GlobalCaughtExceptionUtil(Context c) {
		context = c;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		throwable.printStackTrace();
		android.widget.Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\u02e3\ufffd\ufffd\ufffd",
				android.widget.Toast.LENGTH_LONG).show();

	}

}
