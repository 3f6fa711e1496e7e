/*
 * Downloads an APK from a remotely configured URL into the app's external cache, then opens the
 * system package installer on it. The download button's taps go through the downState field: 0
 * starts a worker thread, 1 is ignored, 2 installs the saved file. The worker thread streams bytes
 * and posts message codes to mHandler, which resizes the progress view and relabels the button on
 * the UI thread. allFileSize and downLoadFileSize are written by the worker and read by the
 * handler. A second button opens a market details page, and tapping the GIF toggles its playback.
 */
package com.ixvodor.unzip;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.box.unzip.R;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.utils.Tools;
import com.ixvodor.unzip.view.GifMovieView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class RecActivity extends ActionBarActivity {
	private Context mContext = this;
	private String url = "";
	private String targetPath = "";
	/**
	 * 0 means idle, 1 means a download is running and 2 means the file is saved; message 3 puts it
	 * back to 0 so the user can retry.
	 */
	private int downState = 0;
	private Button downloadBtn;
	private View progressView;
	/**
	 * Set from the response's Content-Length, and greater than zero whenever progress messages are
	 * sent.
	 */
	private long allFileSize;
	private long downLoadFileSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rec);
		// If the parameter comes back null or empty, the worker thread returns at once without
		// downloading.
		url = Tools.getUmengParam(mContext, "ddurl");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Config.actionBarColor));
		getSupportActionBar().setTitle(R.string.gift);
		// Without external storage targetPath stays empty, and a download then fails.
		File cacheDir = mContext.getExternalCacheDir();
		if (cacheDir != null)
			targetPath = cacheDir.getAbsolutePath() + "/dd_rec.apk";
		Log.i("eee", "targetpath == " + targetPath);
		final GifMovieView ddMain = (GifMovieView) findViewById(R.id.dd_gif);
		ddMain.setMovieResource(R.drawable.dd_main);
		ddMain.setPaused(true);
		ddMain.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ddMain.setPaused(!ddMain.isPaused());
			}
		});
		downloadBtn = (Button) findViewById(R.id.download_btn);
		Button downloadStoreBtn = (Button) findViewById(R.id.download_store_btn);
		progressView = findViewById(R.id.progress_view);
		downloadBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Tools.isNetworkConnected(mContext)) {
					Toast.makeText(mContext, R.string.network_fail,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (downState == 1)
					return;
				if (downState == 2) {
					installApk();
					return;
				}
				// Set before the thread starts, so a second tap starts no second download.
				downState = 1;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (url == null || url.length() == 0)
								return;
							// Any exception, including the IOException thrown when no length is
							// given, ends up as message 3, which returns the UI to idle.
							downloadFile(url, targetPath);
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(3);
						}
					}
				}).start();
			}
		});
		downloadStoreBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The catch covers the case where no app can handle the market URI.
					Uri uri = Uri
							.parse("market://details?id=com.boxstudio.sign");  
					Intent it = new Intent(Intent.ACTION_VIEW, uri);  
					startActivity(it);
				} catch (Exception e) {
					Toast.makeText(mContext, R.string.no_market, 500).show();
				}
			}
		});
	}

	/**
	 * Called both when the user taps the button in state 2 and automatically by message 2, so both
	 * paths open the same file at targetPath.
	 */
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(targetPath));
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Runs on the worker thread and blocks until the whole body has been written to savePath,
	 * replacing any earlier file. It posts message 0 once, message 1 after each chunk and message
	 * 2 at the end.
	 */
	public void downloadFile(String url, String savePath) throws Exception {
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		allFileSize = conn.getContentLength();
		if (allFileSize > 0 && is != null) {
			FileOutputStream fos = new FileOutputStream(savePath);
			try {
				// Each read of up to 1024 bytes posts one progress message, so a 1 MiB body posts
				// at least 1024.
				byte[] buf = new byte[1024];
				downLoadFileSize = 0;
				mHandler.sendEmptyMessage(0);
				while (true) {
					int numread = is.read(buf);
					if (numread == -1) {
						break;
					}
					fos.write(buf, 0, numread);
					downLoadFileSize += numread;
					Message msg = Message.obtain();
					mHandler.sendEmptyMessage(1);
				}
				// Reached only at end of stream; an exception thrown during a read skips it and is
				// caught in run.
				mHandler.sendEmptyMessage(2);
			} finally {
				// Errors while closing are swallowed, so a completed download still counts as a
				// success.
				try {
					fos.close();
					is.close();
				} catch (Exception ex) {
				}
			}
		} else {
			// Without a length no progress can be shown: the download is reported as failed.
			if (is != null)
				is.close();
			throw new IOException("No content length: " + url);
		}

	}
	
	// what: 0 = download started, 1 = progress update, 2 = download finished, 3 = download failed
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				downState = 1;
				ViewGroup.LayoutParams params = progressView.getLayoutParams();
				params.width = 0;
				progressView.setLayoutParams(params);
				downloadBtn.setText(mContext.getResources().getString(
						R.string.downloading));
				break;
			case 1:
				ViewGroup.LayoutParams params1 = progressView.getLayoutParams();
				// Multiplying before dividing keeps long precision: for 512 of 2048 bytes,
				// 512*250/2048 gives 62, so the bar grows from 0 to 250 dip.
				params1.width = Tools.dip2px(mContext, downLoadFileSize * 250
						/ allFileSize);
				progressView.setLayoutParams(params1);
				break;
			case 2:
				downState = 2;
				downloadBtn.setText(R.string.installnow);
				// Installation starts immediately; if the installer is dismissed, the button now
				// reads install and opens it again.
				installApk();
				break;
			case 3:
				downState = 0;
				downloadBtn.setText(R.string.download);
				Toast.makeText(mContext, R.string.fail, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home arrow closes this screen.
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
