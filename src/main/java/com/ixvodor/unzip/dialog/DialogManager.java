/*
 * Builds the app's dialogs on demand from an integer id, each tied to the file or directory held
 * in static Config fields and to the owning MainFragment. create() fills one AlertDialog.Builder
 * per case and returns builder.create() after the switch. The file-info and progress cases instead
 * return their own Dialog early. Button handlers report back through shared state: EditText and
 * CheckBox references are stored on the fragment, work done on worker threads reports through
 * mainActivityHandler messages, and archive prompts answer C2JBridge. Config.currentZFile, or
 * Config.createFileorFold and Config.currentDir for creation, must be set before create() is
 * called for the cases that read them.
 */
package com.ixvodor.unzip.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.box.unzip.R;
import com.ixvodor.unzip.MainFragment;
import com.ixvodor.unzip.UnpackActivity;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.entity.Constant;
import com.ixvodor.unzip.service.ExtractFileThread;
import com.ixvodor.unzip.utils.Toast;
import com.ixvodor.unzip.utils.Tools;

import java.io.File;

import ru.dornezo.zarchiver.archiver.C2JBridge;

public class DialogManager {

	/**
	 * Ids passed to create(); each one selects a case of its switch.
	 */
	public static final int DIALOG_FILE_INFO = 1;

	public static final int DIALOG_QUIT = 2;

	public static final int DIALOG_RENAME = 3;

	public static final int DIALOG_DELETE = 4;

	public static final int DIALOG_CREATE = 5;

	public static final int DIALOG_PROCESS = 6;

	public static final int DIALOG_CHOUSER = 7;

	public static final int DIALOG_VER_EXTRACT = 8;

	public static final int DIALOG_INPUT_PASSWORD = 9;

	public static final int DIALOG_ASK_OVERWRITE = 10;

	public static final int DIALOG_EXTRA_FILE = 11;

	public static final int DIALOG_APK_INSTALL = 12;

	public static final int DIALOG_EXTRA_MULT_FILE = 13;

	/**
	 * The dialogs overwrite fields on this fragment (newFileNameET, passwordView, allHandleCheck,
	 * deleteProgress) and call back into its handler, show() and option panel.
	 */
	private MainFragment mainFragment;

	/**
	 * Taken once from getActivity() at construction, so the fragment must already be attached when
	 * the manager is built. It is used for every builder, view, toast and intent, and is cast to
	 * Activity when starting UnpackActivity.
	 */
	private Context mContext;

	public DialogManager(MainFragment mainFragment) {
		this.mainFragment = mainFragment;
		this.mContext = mainFragment.getActivity();
	}

	/**
	 * Each call builds a fresh dialog. Any view stored on the fragment is therefore replaced by
	 * the one from the latest call, and handlers read whatever Config holds at click time rather
	 * than at creation.
	 */
	public Dialog create(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		Dialog dialog = null;
		switch (id) {
		case DIALOG_FILE_INFO:
			// A plain themed Dialog with an inflated layout is used instead of the builder, which
			// is why this case returns before the shared builder.create() at the end.
			dialog = new Dialog(mContext, R.style.MyTheme_unpackDialog);
			LinearLayout infoView = (LinearLayout) LinearLayout.inflate(
					mContext, R.layout.dialog_file_info, null);
			((TextView) infoView.findViewById(R.id.info_location))
					.setText(Config.currentZFile.getAbsolutePath());

			// The size is formatted on a worker thread and posted back to the main looper, because
			// views may only be changed on the UI thread. The dialog can appear before the size
			// text is filled in.
			new Thread() {

				String fileSize = "";

				public void run() {
					super.run();

					fileSize = Config.currentZFile.getFileSizeWithFormat();

					new Handler(Looper.getMainLooper()).post(new Runnable() {

						public void run() {
							((TextView) infoView.findViewById(R.id.info_size))
									.setText(fileSize);

						}
					});
				}
			}.start();

			((TextView) infoView.findViewById(R.id.info_date))
					.setText(Config.currentZFile.getFormatTime());

			// The hidden, readable and writable rows are set to yes only when the check is true;
			// otherwise they keep the layout's default text.
			if (Config.currentZFile.isHidden()) {
				((TextView) infoView.findViewById(R.id.info_hide))
						.setText(R.string.yes);
			}
			if (Config.currentZFile.canRead()) {
				((TextView) infoView.findViewById(R.id.info_read))
						.setText(R.string.yes);
			}
			if (Config.currentZFile.canWrite()) {
				((TextView) infoView.findViewById(R.id.info_write))
						.setText(R.string.yes);

			}
			dialog.setContentView(infoView);
			return dialog;
		case DIALOG_QUIT:
			break;
		case DIALOG_RENAME:
			builder.setTitle(R.string.input_new_file_name);
			// Stored on the fragment so the positive handler can read what the user typed. It
			// starts filled with the current name.
			mainFragment.newFileNameET = new EditText(mContext);
			mainFragment.newFileNameET.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mainFragment.newFileNameET.setText(Config.currentZFile.getName());
			builder.setView(mainFragment.newFileNameET);
			builder.setPositiveButton(R.string.verify,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Nothing happens when the name is unchanged. Otherwise an existing
							// sibling with the new name blocks the rename with a toast; for
							// example, renaming /sdcard/a.zip to b.zip checks /sdcard/b.zip first.
							if (!Config.currentZFile.getName().equals(
									mainFragment.newFileNameET.getText()
											.toString())) {
								if (new File(Config.currentZFile.getParent()
										+ "/"
										+ mainFragment.newFileNameET.getText()
												.toString()).exists()) {
									Toast.show(
											mContext,
											mContext.getString(R.string.filename_already_used),
											1);
								} else {
									// On success the listing is redrawn through the fragment's
									// show(); on failure only a toast appears.
									if (Config.currentZFile.renameFile(mainFragment.newFileNameET
											.getText().toString())) {
										Toast.show(mContext, R.string.success,
												0);
										mainFragment
												.show(Config.currentZFile,
														4);
									} else {
										Toast.show(mContext, R.string.fail,
												0);
									}
								}
							}
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		case DIALOG_DELETE:
			builder.setMessage(R.string.delete_or_not);
			builder.setPositiveButton(R.string.verify,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The non-cancelable progress dialog is kept on the fragment so that
							// code outside this listener can reach it after the worker thread
							// reports.
							mainFragment.deleteProgress = new ProgressDialog(
									mContext);
							mainFragment.deleteProgress.setCancelable(false);
							mainFragment.deleteProgress.show();
							mainFragment.deleteProgress
									.setTitle(R.string.deleting);
							// Deletion runs off the UI thread, and its outcome reaches the UI only
							// as a DELETE_STATE Message to mainActivityHandler.
							new Thread(new Runnable() {

								@Override
								public void run() {
									// In multi-select mode the selection is cleared and message 45
									// with "delete"=true is always sent. A single delete sends it
									// with delete()'s result.
									if (Config.isMultOprate) {
										Tools.mult_delete(Config.multSelectedZFiles);
										// Cleared after deleting so the next multi-selection
										// starts empty.
										Config.multSelectedZFiles.clear();
										Message msg = new Message();
										msg.what = Constant.DELETE_STATE;
										msg.getData().putBoolean("delete", true);
										mainFragment.mainActivityHandler
												.sendMessage(msg);
									} else {
										boolean result = Config.currentZFile
												.delete();
										Message msg = new Message();
										msg.what = Constant.DELETE_STATE;
										msg.getData().putBoolean("delete",
												result);
										mainFragment.mainActivityHandler
												.sendMessage(msg);
									}
								}
							}).start();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		case DIALOG_CREATE:
			final EditText editText;
			// Config.createFileorFold picks the title here and the action in the handler. Any
			// other value leaves the title unset, and the handler then reports failure because
			// result stays false.
			if ("fold".equals(Config.createFileorFold)) {
				builder.setTitle(R.string.input_new_folder_name);
			} else if ("file".equals(Config.createFileorFold)) {
				builder.setTitle(R.string.input_new_file_name);
			}
			editText = new EditText(mContext);
			editText.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			builder.setView(editText);
			builder.setPositiveButton(R.string.verify,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							boolean result = false;
							if ("fold".equals(Config.createFileorFold)) {
								// The new entry is created inside Config.currentDir as read at
								// click time, using the typed text as its name.
								result = Tools.createFold(
										Config.currentDir.getFile(),
										editText.getText().toString());
							} else if ("file".equals(Config.createFileorFold)) {
								result = Tools.createFile(
										Config.currentDir.getFile(),
										editText.getText().toString());
							}
							if (result) {
								Toast.show(mContext, R.string.success,
										0);
								mainFragment.show(Config.currentDir,
										4);
							} else {
								Toast.show(mContext, R.string.fail,
										0);
							}
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		case DIALOG_PROCESS:
			// Returned directly with only the horizontal style set, bypassing the builder.
			ProgressDialog progressDialog = new ProgressDialog(mContext);
			dialog = progressDialog;
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			return dialog;
		case DIALOG_CHOUSER:
			builder.setTitle(R.string.select_file_type);
			builder.setItems(R.array.dialogchoiser,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The list position picks a MIME wildcard for the same file, and the
							// system chooser then lists apps that can open it. A position outside
							// 0 to 3 leaves the intent with no data.
							Intent i = new Intent(Intent.ACTION_VIEW);
							switch (which) {
							// 点击“文本”执行
							case 0:
								i.setDataAndType(
										Uri.fromFile(Config.currentZFile.getFile()),
										"text/*");
								break;
							// 点击“图片”执行
							case 1:
								i.setDataAndType(
										Uri.fromFile(Config.currentZFile.getFile()),
										"image/*");
								break;
							// 点击“音频”执行
							case 2:
								i.setDataAndType(
										Uri.fromFile(Config.currentZFile.getFile()),
										"audio/*");
								break;
							// 点击“视频”执行
							case 3:
								i.setDataAndType(
										Uri.fromFile(Config.currentZFile.getFile()),
										"video/*");
								break;
							}
							mContext.startActivity(Intent.createChooser(i,
									mContext.getString(R.string.select_option)));
						}
					});
			break;
		case DIALOG_VER_EXTRACT:
			builder.setMessage(R.string.unzip_to_current_directory);
			builder.setPositiveButton(R.string.verify,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Both extract buttons mark a full extraction and copy the current
							// file into Config.asynProcessZFile before acting.
							Config.isUnzipAll = true;
							Config.asynProcessZFile.setFile(Config.currentZFile
									.getFile());
							String sourcePath = Config.currentZFile
									.getAbsolutePath();
							// The target is the archive path cut at its last dot plus a slash; for
							// example, /sdcard/a.zip gives /sdcard/a/.
							String targetPath = sourcePath.substring(0,
									sourcePath.lastIndexOf('.'))
									+ "/";
							// The shared progress dialog is shown, titled with the archive name,
							// before extraction starts, so that progress updates have a visible
							// dialog to drive.
							SingleProgressDialog.getInstance(mContext).show(
									Config.currentZFile.getName());
							new ExtractFileThread(
									mainFragment.mainActivityHandler,
									sourcePath, "", "", targetPath)
									.extract_file();
						}
					});
			builder.setNeutralButton(R.string.unzip_to,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Config.isUnzipAll = true;
							Config.asynProcessZFile.setFile(Config.currentZFile
									.getFile());
							// Instead of extracting here, this button reveals the fragment's
							// option panel and leaves the next step to it.
							mainFragment.extOptionLinearLayout
									.setVisibility(View.VISIBLE);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		case DIALOG_INPUT_PASSWORD:
			// Not cancelable, so back presses and outside touches cannot close it without one of
			// the two button handlers running.
			builder.setCancelable(false);
			builder.setTitle(R.string.please_input_password);
			mainFragment.passwordView = new EditText(mContext);
			mainFragment.passwordView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			builder.setView(mainFragment.passwordView);
			builder.setPositiveButton(R.string.verify,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The typed text is handed to the bridge so the pending archive
							// operation can continue.
							C2JBridge.SetPassword(0,
									mainFragment.passwordView.getText().toString());
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling closes the shared progress dialog, releases the bridge's
							// waiting password request and empties Config.zipOpenFilePath.
							SingleProgressDialog.getInstance(mContext)
									.dismiss();
							dialog.dismiss();
							C2JBridge.clearPasswordHold();
							Config.zipOpenFilePath = "";
						}
					});
			break;
		case DIALOG_ASK_OVERWRITE:
			// Not cancelable, so the bridge always receives an answer from one of the two buttons.
			builder.setCancelable(false);
			builder.setTitle(R.string.already_exists_overwrite);
			LinearLayout boxCon = new LinearLayout(mContext);
			boxCon.setBackgroundColor(Color.WHITE);
			// Stored on the fragment; its state at click time picks which of two codes each button
			// passes to SetOverwrite.
			mainFragment.allHandleCheck = new CheckBox(mContext);
			mainFragment.allHandleCheck.setTextColor(Color.BLACK);
			mainFragment.allHandleCheck.setText(R.string.all);
			boxCon.addView(mainFragment.allHandleCheck);
			builder.setView(boxCon);
			builder.setPositiveButton(R.string.override,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mainFragment.allHandleCheck.isChecked()) {
								C2JBridge.SetOverwrite(0, 17);
							} else {
								C2JBridge.SetOverwrite(0, 1);
							}
							// Overwriting reshows the shared progress dialog titled with the file
							// name, while skipping only answers the bridge.
							SingleProgressDialog.getInstance(mContext).show(
									Config.currentZFile.getName());
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.skip,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mainFragment.allHandleCheck.isChecked()) {
								C2JBridge.SetOverwrite(0, 18);
							} else {
								C2JBridge.SetOverwrite(0, 2);
							}
							dialog.dismiss();
						}
					});
			break;
		case DIALOG_EXTRA_FILE:
			builder.setMessage(R.string.select_option);
			builder.setPositiveButton(R.string.open,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Opening is delegated to the file object, with the fragment passed
							// in.
							Config.currentZFile.open(mainFragment);
						}
					});
			builder.setNeutralButton(R.string.unzip_to,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Config.asynProcessZFile.setFile(Config.currentZFile
									.getFile());
							mainFragment.extOptionLinearLayout
									.setVisibility(View.VISIBLE);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		case DIALOG_APK_INSTALL:
			builder.setMessage(R.string.select_option);
			builder.setPositiveButton(R.string.install,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Asks the system, through a chooser, to handle the file as an Android
							// package archive.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Uri uri = Uri.fromFile(Config.currentZFile.getFile());
							intent.setDataAndType(uri, "application/vnd.android.package-archive");
							mContext.startActivity(Intent.createChooser(intent,
									mContext.getString(R.string.select_option)));
						}
					});
			builder.setNeutralButton(R.string.view,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Opens UnpackActivity with the file's path in the "filePath" extra.
							// mContext must be an Activity for the cast to succeed and for the
							// result to come back to it.
							Intent intent = new Intent(mContext, UnpackActivity.class);
							intent.putExtra("filePath", Config.currentZFile.getAbsolutePath());
							((Activity) mContext).startActivityForResult(intent, 0);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
			break;
		case DIALOG_EXTRA_MULT_FILE:
			// The message counts the files in Config.multSelectedZFiles at the moment the dialog
			// is built.
			builder.setMessage("确认解压" + Config.multSelectedZFiles.size() + "个文件？");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		}
		dialog = builder.create();
		return dialog;
	}
}
