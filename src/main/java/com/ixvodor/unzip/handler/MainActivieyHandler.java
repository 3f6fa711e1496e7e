/*
 * Handles the messages that extraction, copy, delete and list code send back to the main file
 * screen, turning each message code into dialog, toast and list updates on the fragment. Most
 * cases read their inputs from the message's data bundle or msg.obj, and from the shared static
 * Config fields, chiefly currentZFile, currentDir, zipOpenFilePath and isUnzipAll. The one
 * SingleProgressDialog instance is dismissed by most end-of-work codes, and several failure codes
 * also reset isUnzipAll, which ends an extract-all run. Code that sends here must put its values
 * under the exact bundle keys each case reads.
 */
package com.ixvodor.unzip.handler;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.box.unzip.R;
import com.ixvodor.unzip.MainFragment;
import com.ixvodor.unzip.dialog.DialogManager;
import com.ixvodor.unzip.dialog.SingleProgressDialog;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.entity.Constant;
import com.ixvodor.unzip.entity.ZFile;
import com.ixvodor.unzip.utils.DebugUtil;
import com.ixvodor.unzip.utils.Toast;

import java.io.File;

/**
 * Uses the no-argument Handler constructor, so messages are handled on the Looper of the thread
 * that creates the handler.
 */
public class MainActivieyHandler extends Handler {

    private Context mContext;
    private MainFragment mainFragment;

    /**
     * The context is taken from getActivity() once. The handler must therefore be built while the
     * fragment is attached, or mContext stays null for the handler's whole life.
     */
    public MainActivieyHandler(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
        this.mContext = mainFragment.getActivity();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Constant.SHOW_DIALOG_VER_EXTRACT:
                // While multi-select is on, the request is dropped. Otherwise the path under
                // filePath, as MyClickListener sends it, becomes Config.currentZFile and the
                // extract dialog is shown.
                if (!Config.isMultOprate) {
                    Config.currentZFile.setFile(msg.getData().getString("filePath"));
                    mainFragment.showAlertDialog(DialogManager.DIALOG_VER_EXTRACT);
                }
                break;
            case Constant.PROGRESS_COMPLETE:
                // Redraws the list for Config.currentZFile, then dismisses the progress dialog and
                // confirms the extraction.
                mainFragment.show(Config.currentZFile, 4);
                SingleProgressDialog.getInstance(mContext).dismiss();
                Toast.show(mContext, R.string.extract_complete, 1);
                break;
            case Constant.PROG_PERCENT_REFRESH:
                // The key is spelled prog_precent, and senders must match it. A missing key reads
                // as 0, so the bar is set to zero.
                int progPrecent = msg.getData().getInt("prog_precent");
                SingleProgressDialog.getInstance(mContext).setProgress(progPrecent);
                break;
            case Constant.PROG_TEXT_REFRESH:
                // A missing prog_text key yields null as the title.
                String progText = msg.getData().getString("prog_text");
                SingleProgressDialog.getInstance(mContext).setTitle(progText);
                break;
            case Constant.PROG_COMPLETE:
                DebugUtil.i("on commmmmplete=============");
                SingleProgressDialog.getInstance(mContext).dismiss();
                // A pending zipOpenFilePath wins. That file is opened and the method returns, so
                // the flag reset and the directory refresh below are skipped.
                if (Config.zipOpenFilePath.length() > 0) {
                    ZFile zipOpenFile = new ZFile(Config.zipOpenFilePath);
                    if (zipOpenFile.exists()) {
                        zipOpenFile.open(mainFragment);
                    }
                    Config.zipOpenFilePath = "";
                    return;
                }
                // An extract-all run ends here; its extraction threads took the flag when they
                // were made, and each hands its archive to message 48.
                Config.isUnzipAll = false;
                mainFragment.show(Config.currentDir, 4);
                break;
            // When auto-delete is on, msg.obj must hold the archive path as a String, or the cast
            // throws ClassCastException. With the preference off, obj is never read.
            case 48:
                // An archive extracted whole is deleted only when the auto-delete preference is on.
                if (mainFragment.preferencesHelper.getBooleanValue("is_autodel")) {
                    new ZFile((String) msg.obj).delete();
                    mainFragment.show(Config.currentDir, 4);
                }
                break;
            case Constant.PROG_INPUT_PASSWORD:
                mainFragment.showAlertDialog(DialogManager.DIALOG_INPUT_PASSWORD);
                break;
            case Constant.PROG_ASK_OVERWRITE:
                // The dismissal is posted to the main looper instead of done inline, so the
                // progress dialog is dismissed on the main thread whichever thread this handler
                // runs on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SingleProgressDialog.getInstance(mContext).dismiss();
                    }
                });
                Dialog dialog = new DialogManager(mainFragment).create(DialogManager.DIALOG_ASK_OVERWRITE);
                // Example: for the filename a.txt, the title is a.txt wrapped in double quotes,
                // followed by the already_exists_overwrite text.
                dialog.setTitle("\"" + msg.getData().getString("filename") + "\"" + mContext.getString(R.string.already_exists_overwrite));
                dialog.show();
                break;
            case Constant.PROG_DIR_CANTWRITE:
                // An unwritable target, a wrong password and a corrupt file each end the progress,
                // reset isUnzipAll and show their own message. The generic ERROR case below leaves
                // isUnzipAll as it is.
                SingleProgressDialog.getInstance(mContext).dismiss();
                Config.isUnzipAll = false;
                Toast.show(mContext, R.string.unwritable, 1);
                break;
            case Constant.PASSWORD_ERROR:
                SingleProgressDialog.getInstance(mContext).dismiss();
                Config.isUnzipAll = false;
                Toast.show(mContext, R.string.password_error, 1);
                break;
            case Constant.FILE_ERROR:
                SingleProgressDialog.getInstance(mContext).dismiss();
                Config.isUnzipAll = false;
                Toast.show(mContext, R.string.file_corrupt, 1);
                break;
            case Constant.CLOSE_PROG:
            // Both codes share the open-after-work path: a pending zipOpenFilePath is opened if it
            // exists and then cleared. Unlike PROG_COMPLETE, nothing is refreshed when the path is
            // empty.
            case Constant.OPEN_INNER_COMPLETE:
                SingleProgressDialog.getInstance(mContext).dismiss();
                // The ZFile is built before the length check, so it is built for an empty path
                // too. Existence is tested on a plain java.io.File of the same path.
                ZFile zipOpenFile2 = new ZFile(Config.zipOpenFilePath);
                if (Config.zipOpenFilePath.length() > 0) {
                    if (new File(Config.zipOpenFilePath).exists()) {
                        zipOpenFile2.open(mainFragment);
                    }
                    // The path is cleared even when the file no longer exists, so a later message
                    // does not try it again.
                    Config.zipOpenFilePath = "";
                }
                break;
            case Constant.ERROR:
                SingleProgressDialog.getInstance(mContext).dismiss();
                Toast.show(mContext, R.string.fail, 1);
                break;
            case Constant.REFRESH_UI:
                // The path under the key path replaces Config.currentZFile, which is then listed.
                String path = msg.getData().getString("path");
                Config.currentZFile.setFile(path);
                mainFragment.show(Config.currentZFile, 4);
                break;
            case Constant.DELETE_STATE:
                // A missing delete key reads as false and takes the failure branch. The delete
                // progress dialog is dismissed either way, but the list is refreshed only on
                // success.
                if (msg.getData().getBoolean("delete")) {
                    mainFragment.deleteProgress.dismiss();
                    mainFragment.show(Config.currentZFile, 4);
                    Toast.show(mContext, R.string.success, 0);
                } else {
                    mainFragment.deleteProgress.dismiss();
                    Toast.show(mContext, R.string.fail, 0);
                }
                break;
            case Constant.COPY_STATE:
                // The dialog is dismissed on both outcomes. An absent or false copyFlag gives the
                // fail toast and no refresh.
                mainFragment.copyProgress.dismiss();
                if (msg.getData().getBoolean("copyFlag")) {
                    Toast.show(mContext, R.string.success, 0);
                    mainFragment.show(Config.currentZFile, 4);
                } else {
                    Toast.show(mContext, R.string.fail, 0);
                }
                break;
            case Constant.MULT_NULL:
                Toast.show(mContext, R.string.no_file_selected, 0);
                break;
            // Code 100 shows the extract dialog without the multi-select check and leaves
            // Config.currentZFile as it was.
            case 100:
                mainFragment.showAlertDialog(DialogManager.DIALOG_VER_EXTRACT);
                break;
        }
    }
}
