/*
 * Shows extraction progress either in a horizontal ProgressDialog or, while that dialog is not
 * showing, in notification id 0. A single instance is cached statically and rebuilt whenever
 * getInstance gets a different Context. show() resets the dismissed flag and sets the title on
 * both views. setProgress may be called from any thread and posts its work to the main looper.
 * dismiss() sets a flag that makes updates still queued close everything instead of drawing.
 */
package com.ixvodor.unzip.dialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.box.unzip.R;
import com.ixvodor.unzip.MainFragment;

public class SingleProgressDialog {

	/**
	 * Static so that getInstance can compare the requested context with the one the cached
	 * instance was built for.
	 */
	private static Context mContext;

	public static SingleProgressDialog instance = null;

	private ProgressDialog dialog;

	private Notification notif;

	private NotificationManager manager;

	/**
	 * Set by dismiss() and cleared by show(). Updates already posted read it only when they run on
	 * the main thread.
	 */
	private boolean isDismiss = false;

	public SingleProgressDialog(Context context) {
		mContext = context;
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		// Tapping the notification fires this PendingIntent carrying from=notify.
		Intent contentIntent = new Intent(mContext, MainFragment.class);
		contentIntent.putExtra("from", "notify");
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0,
				contentIntent, 0);

		manager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notif = new Notification();
		notif.icon = R.drawable.ic_launcher;
		notif.tickerText = "运行中...";
		notif.contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notify_progress_layout);
		notif.contentIntent = pIntent;
	}

	public static SingleProgressDialog getInstance(Context context) {
		// A different context replaces the instance, dropping the old dialog and notification
		// objects.
		if (null == instance || mContext != context) {
			instance = new SingleProgressDialog(context);
		}

		return instance;
	}

	public void setProgress(final int value) {
		// 此方法会在非ui线程中执行
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				// A dismissed instance closes both views even if updates were still queued.
				if (isDismiss) {
					dialog.dismiss();
					manager.cancel(0);
				} else {
					if (!dialog.isShowing()) {
						// 由于在后台运行，因此无需太过于频繁地刷新通知
						if (value % 5 == 0) {
							notif.contentView.setTextViewText(
									R.id.content_view_current_prog, value + "%");
							notif.contentView.setProgressBar(
									R.id.content_view_progress, 100, value,
									false);
							manager.notify(0, notif);
						}
					} else {
						// While the dialog is visible, the notification is removed and the dialog
						// receives every value.
						manager.cancel(0);
						dialog.setProgress(value);
					}

					// At 100 or above, whichever view is active is closed and a success toast is
					// shown.
					if (value >= 100) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						} else {
							manager.cancel(0);
						}
						Toast.makeText(mContext, R.string.success,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Only the dialog title takes effect at once; the notification shows the new name on its next
	 * notify().
	 */
	public void setTitle(String value) {
		notif.contentView.setTextViewText(R.id.content_view_current_name, value);
		notif.tickerText = value;
		dialog.setTitle(value);
	}

	/**
	 * Notification 0 is cancelled in both branches, and the flag also stops updates already
	 * posted.
	 */
	public void dismiss() {
		isDismiss = true;
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
			manager.cancel(0);
		} else {
			manager.cancel(0);
		}
	}

	public ProgressDialog getDialog() {
		return dialog;
	}

	public void show(String fileName) {
		isDismiss = false;
		setTitle(fileName);
		dialog.show();
	}
}
