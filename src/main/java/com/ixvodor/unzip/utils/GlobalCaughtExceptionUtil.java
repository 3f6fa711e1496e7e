package com.ixvodor.unzip.utils;

import android.content.Context;

public class GlobalCaughtExceptionUtil implements Thread.UncaughtExceptionHandler {
	private Context context = null;
	// The handler that was installed before, which ends the process; never another of these.
	private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	public GlobalCaughtExceptionUtil(Context c) {
		context = c;
		if (defaultHandler instanceof GlobalCaughtExceptionUtil)
			defaultHandler = ((GlobalCaughtExceptionUtil) defaultHandler).defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		throwable.printStackTrace();
		// A thread without a looper can't show the toast; the exception goes on either way.
		try {
			android.widget.Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\u02e3\ufffd\ufffd\ufffd",
					android.widget.Toast.LENGTH_LONG).show();
		} finally {
			if (defaultHandler != null)
				defaultHandler.uncaughtException(thread, throwable);
		}

	}

}
