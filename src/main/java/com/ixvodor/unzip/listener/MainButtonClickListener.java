/*
 * Dispatches clicks from the main screen's option bars by view id, working on the static Config
 * fields that hold the current directory, the pending source file and the multi-select map. Many
 * actions take two steps: a multi-select button records a mode in Config.oprateCopyorCut or
 * Config.oprateMultUnzip and shows an option bar, and a later paste or extract click reads that
 * mode and does the work. Copy and cut run on new threads and report back only through a
 * COPY_STATE message to the fragment's mainActivityHandler, which dismisses
 * mainFragment.copyProgress and shows the outcome.
 */
package com.ixvodor.unzip.listener;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.box.unzip.R;
import com.ixvodor.unzip.MainFragment;
import com.ixvodor.unzip.dialog.DialogManager;
import com.ixvodor.unzip.dialog.ZipDialog;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.entity.Constant;
import com.ixvodor.unzip.entity.ZFile;
import com.ixvodor.unzip.utils.DebugUtil;
import com.ixvodor.unzip.utils.Toast;
import com.ixvodor.unzip.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainButtonClickListener implements View.OnClickListener {

    /**
     * Taken from the fragment's activity at construction, so the listener should be built while
     * the fragment is attached.
     */
    private Context mContext;
    private MainFragment mainFragment;

    public MainButtonClickListener(MainFragment mainFragment) {
        this.mContext = mainFragment.getActivity();
        this.mainFragment = mainFragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Hides the extract bar and clears Config.isUnzipAll, which ends an extract-all run
            // started by unzip_mult_btn.
            case R.id.cancel_extract:
                mainFragment.extOptionLinearLayout.setVisibility(View.GONE);
                Config.isUnzipAll = false;
                break;
            case R.id.extract:
                // Three sources are tried in order: a multi-unzip selection, then a pending inner
                // archive path, then the single file in Config.asynProcessZFile. A multi-unzip run
                // extracts into Config.currentZFile; the other two extract into Config.currentDir.
                if (Config.oprateMultUnzip.equals("mult_unzip")) {
                    // Each selected archive goes to Tools.unzipAZFile in the order the map's
                    // keySet gives. An empty selection runs the loop zero times.
                    Iterator<Integer> iterator = Config.multSelectedZFiles.keySet().iterator();
                    while (iterator.hasNext()) {
                        int index = iterator.next();
                        ZFile aZFile = Config.multSelectedZFiles.get(index);
                        Tools.unzipAZFile(mainFragment, aZFile, Config.currentZFile);
                    }
                    // Resetting the mode makes the next extract click fall through to the other
                    // branches.
                    Config.oprateMultUnzip = "";
                    mainFragment.extOptionLinearLayout.setVisibility(View.GONE);
                    mainFragment.clear_mult(false);
                } else if (Config.innerPath != null) {
                    mainFragment.extInnerFile(Config.innerPath, Config.currentDir.getAbsolutePath(), 1);
                    // Cleared so that a later extract click does not extract the same inner path
                    // again.
                    Config.innerPath = null;
                    mainFragment.extOptionLinearLayout.setVisibility(View.GONE);
                } else {
                    // The guard tests Config.currentZFile, while the archive passed on is
                    // Config.asynProcessZFile. The bar is hidden whether or not extraction starts.
                    if (Config.currentZFile.exists()) {
                        Tools.unzipAZFile(mainFragment, Config.asynProcessZFile, Config.currentDir);
                    }
                    mainFragment.extOptionLinearLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.paste:
                // The paste bar is hidden first, so it is gone even when a check below refuses the
                // paste or no mode matches.
                mainFragment.optionLinearLayout.setVisibility(View.GONE);
                // Putting the constant first in equals keeps a null Config.oprateCopyorCut from
                // throwing. A null or unknown mode just hides the bar.
                if ("copy".equals(Config.oprateCopyorCut)) {
                    // A path error is shown instead of copying when Tools.isaSubFile holds for the
                    // source Config.asynProcessZFile and the target Config.currentZFile.
                    if (Tools.isaSubFile(Config.asynProcessZFile, Config.currentZFile)) {
                        Toast.show(mContext, R.string.path_error, 500);
                    } else {
                        // Stored on the fragment because the handler's COPY_STATE case dismisses
                        // mainFragment.copyProgress. This dialog stays cancelable, unlike the
                        // multi-copy one.
                        mainFragment.copyProgress = new ProgressDialog(mContext);
                        mainFragment.copyProgress.setTitle(R.string.copying);
                        mainFragment.copyProgress.show();
                        // The copy runs off the UI thread. Its only way back is the COPY_STATE
                        // message carrying copyFlag, which the handler turns into a dismissal, a
                        // toast and, on success, a refresh.
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Copies the pending source file into Config.currentZFile's
                                    // file, the paste target.
                                    boolean copyFlag = Tools.singleCopyFile(Config.asynProcessZFile.getFile(), Config.currentZFile.getFile());
                                    if (copyFlag) {
                                        Message msg = new Message();
                                        msg.getData().putBoolean("copyFlag", true);
                                        msg.what = Constant.COPY_STATE;
                                        mainFragment.mainActivityHandler.sendMessage(msg);
                                    } else {
                                        Message msg = new Message();
                                        msg.getData().putBoolean("copyFlag", false);
                                        msg.what = Constant.COPY_STATE;
                                        mainFragment.mainActivityHandler.sendMessage(msg);
                                    }
                                } catch (Exception e) {
                                    // With no copyFlag, message 46 reports a failure.
                                    mainFragment.mainActivityHandler.sendEmptyMessage(Constant.COPY_STATE);
                                }
                            }
                        };
                        new Thread(runnable).start();
                    }
                } else if ("cut".equals(Config.oprateCopyorCut)) {
                    // Cut follows the copy flow: the same path check, the same copying title and
                    // the same COPY_STATE reply, with Tools.singleCutFile doing the work.
                    if (Tools.isaSubFile(Config.asynProcessZFile, Config.currentZFile)) {
                        Toast.show(mContext, R.string.path_error, 500);
                    } else {
                        mainFragment.copyProgress = new ProgressDialog(mContext);
                        mainFragment.copyProgress.setTitle(R.string.copying);
                        mainFragment.copyProgress.show();
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    boolean copyFlag = Tools.singleCutFile(Config.asynProcessZFile.getFile(),
                                            Config.currentZFile.getFile());
                                    if (copyFlag) {
                                        Message msg = new Message();
                                        msg.getData().putBoolean("copyFlag", true);
                                        msg.what = Constant.COPY_STATE;
                                        mainFragment.mainActivityHandler.sendMessage(msg);
                                    } else {
                                        Message msg = new Message();
                                        msg.getData().putBoolean("copyFlag", false);
                                        msg.what = Constant.COPY_STATE;
                                        mainFragment.mainActivityHandler.sendMessage(msg);
                                    }
                                } catch (Exception e) {
                                    System.out.println(e.getMessage());
                                    mainFragment.mainActivityHandler.sendEmptyMessage(Constant.COPY_STATE);
                                }
                            }
                        };
                        thread.start();
                    }
                } else if ("mult_copy".equals(Config.oprateCopyorCut)) {
                    // An emptied selection stops the paste with a toast and leaves the mult_copy
                    // mode set.
                    if (Config.multSelectedZFiles.size() == 0) {
                        Toast.show(mContext, R.string.no_file_selected, 500);
                    } else {
                        mainFragment.copyProgress = new ProgressDialog(mContext);
                        // Only the multi-copy dialog is made non-cancelable, so it stays until
                        // COPY_STATE dismisses it.
                        mainFragment.copyProgress.setCancelable(false);
                        mainFragment.copyProgress.setTitle(R.string.copying);
                        mainFragment.copyProgress.show();
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Tools.multCopyFile returns no result, so success is reported
                                    // whenever it returns without throwing.
                                    Tools.multCopyFile(Config.multSelectedZFiles, Config.currentZFile.getFile());
                                    // Runs clear_mult on the main thread rather than on this
                                    // worker thread, as every other fragment call in this class is
                                    // made.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            mainFragment.clear_mult(false);
                                        }
                                    });
                                    Message msg = new Message();
                                    msg.getData().putBoolean("copyFlag", true);
                                    msg.what = Constant.COPY_STATE;
                                    mainFragment.mainActivityHandler.sendMessage(msg);
                                } catch (Exception e) {
                                    DebugUtil.e("ListActivity: " + e.toString());
                                    // The selection is cleared and message 46 without copyFlag
                                    // reports the failure.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            mainFragment.clear_mult(false);
                                        }
                                    });
                                    mainFragment.mainActivityHandler.sendEmptyMessage(Constant.COPY_STATE);
                                }
                            }
                        };
                        new Thread(runnable).start();
                    }
                } else if ("mult_cut".equals(Config.oprateCopyorCut)) {
                    // Multi-cut mirrors multi-copy with Tools.multCutFile, but its progress dialog
                    // is left cancelable.
                    if (Config.multSelectedZFiles.size() == 0) {
                        Toast.show(mContext, R.string.no_file_selected, 500);
                    } else {
                        mainFragment.copyProgress = new ProgressDialog(mContext);
                        mainFragment.copyProgress.setTitle(R.string.copying);
                        mainFragment.copyProgress.show();
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    Tools.multCutFile(Config.multSelectedZFiles, Config.currentZFile.getFile());
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            mainFragment.clear_mult(false);
                                        }
                                    });
                                    Message msg = new Message();
                                    msg.getData().putBoolean("copyFlag", true);
                                    msg.what = Constant.COPY_STATE;
                                    mainFragment.mainActivityHandler.sendMessage(msg);
                                } catch (Exception e) {
                                    System.out.println(e.getMessage());
                                    // The error log is written only when the Constant.D switch is
                                    // on.
                                    if (Constant.D) {
                                        Log.e("eee", "ListActivity: " + e.toString());
                                    }
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            mainFragment.clear_mult(false);
                                        }
                                    });
                                    mainFragment.mainActivityHandler.sendEmptyMessage(Constant.COPY_STATE);
                                }
                            }
                        };
                        thread.start();
                    }
                }
                break;
            case R.id.cancel_paste:
                // Drops the pending paste: the bar is hidden and the selection cleared, while
                // Config.oprateCopyorCut keeps its value.
                mainFragment.optionLinearLayout.setVisibility(View.GONE);
                mainFragment.clear_mult(false);
                break;
            case R.id.zip_btn:
                // Config.isMultZip chooses between zipping the multi-selection and zipping the
                // single file in Config.asynProcessZFile. Both branches target Config.currentDir
                // through the shared ZipDialog instance.
                if (Config.isMultZip) {
                    mainFragment.optionZip.setVisibility(View.GONE);
                    List<String> paths = new ArrayList<String>();
                    Iterator<Integer> iterator = Config.multSelectedZFiles.keySet().iterator();
                    // Only the first file's parent becomes parentPath, and the other files add
                    // just their names, so their own folders are not passed on. Example:
                    // /sdcard/a/x.txt and /sdcard/a/y.txt give parentPath /sdcard/a and the names
                    // x.txt and y.txt.
                    String parentPath = "";
                    while (iterator.hasNext()) {
                        File temFile = Config.multSelectedZFiles.get(iterator.next()).getFile();
                        if (parentPath.length() == 0) {
                            parentPath = temFile.getParentFile().getAbsolutePath();
                        }
                        paths.add(temFile.getName());
                    }
                    // The shared ZipDialog, fetched again by each shareInstance call, is given
                    // names, source folder and target folder before zipFiles is called.
                    ZipDialog.shareInstance(mContext).setFileNames(paths);
                    ZipDialog.shareInstance(mContext).setParentPath(parentPath);
                    ZipDialog.shareInstance(mContext).setZipToParentPath(Config.currentDir.getAbsolutePath());
                    ZipDialog.shareInstance(mContext).zipFiles();
                    mainFragment.show(Config.currentZFile, 4);
                    // Only the multi-zip branch clears the selection; the single-file branch has
                    // none to clear. The next "zip to" is a single file's again.
                    mainFragment.clear_mult(false);
                    Config.isMultZip = false;
                } else {
                    List<String> paths = new ArrayList<String>();
                    // Passes the single file's name and its parent folder, the same
                    // name-plus-folder form the multi branch builds.
                    paths.add(Config.asynProcessZFile.getName());
                    ZipDialog.shareInstance(mContext).setFileNames(paths);
                    ZipDialog.shareInstance(mContext).setParentPath(Config.asynProcessZFile.getParentFile().getAbsolutePath());
                    ZipDialog.shareInstance(mContext).setZipToParentPath(Config.currentDir.getAbsolutePath());
                    ZipDialog.shareInstance(mContext).zipFiles();
                    mainFragment.show(Config.currentZFile, 4);
                    mainFragment.optionZip.setVisibility(View.GONE);
                }

                break;
            case R.id.c_zip_btn:
                // Cancel hides the zip bar and clears the selection without zipping.
                mainFragment.optionZip.setVisibility(View.GONE);
                mainFragment.clear_mult(false);
                break;
            case R.id.del_mult_btn:
                // An empty selection is reported through the handler's MULT_NULL toast; otherwise
                // deletion waits for the confirmation dialog.
                if (Config.multSelectedZFiles.size() == 0) {
                    mainFragment.mainActivityHandler.sendEmptyMessage(Constant.MULT_NULL);
                } else {
                    mainFragment.showAlertDialog(DialogManager.DIALOG_DELETE);
                }
                break;
            // Records mult_copy for the later paste click and shows the paste bar.
            // Config.multSelectedZFiles must still hold the selection then, because paste reads
            // it.
            case R.id.copy_mult_btn:
                if (Config.multSelectedZFiles.size() == 0) {
                    mainFragment.mainActivityHandler.sendEmptyMessage(Constant.MULT_NULL);
                } else {
                    mainFragment.optionLinearLayout.setVisibility(View.VISIBLE);
                    Config.oprateCopyorCut = "mult_copy";
                    mainFragment.clear_mult_leave_data();
                }
                break;
            case R.id.cut_mult_btn:
                // Same as the copy button, but records mult_cut.
                if (Config.multSelectedZFiles.size() == 0) {
                    mainFragment.mainActivityHandler.sendEmptyMessage(Constant.MULT_NULL);
                } else {
                    mainFragment.optionLinearLayout.setVisibility(View.VISIBLE);
                    Config.oprateCopyorCut = "mult_cut";
                    mainFragment.clear_mult_leave_data();
                }
                break;
            case R.id.zip_mult_btn:
                // Shows the multi-zip dialog instead of zipping here.
                if (Config.multSelectedZFiles.size() == 0) {
                    mainFragment.mainActivityHandler.sendEmptyMessage(Constant.MULT_NULL);
                } else {
                    mainFragment.show_mult_zip_dialog();
                    mainFragment.clear_mult_leave_data();
                }
                break;
            case R.id.unzip_mult_btn:
                // This button has no empty-selection check, so with nothing selected the later
                // extract loop runs zero times. isUnzipAll is set here and is cleared by cancel,
                // by the failure messages or by PROG_COMPLETE.
                Config.isUnzipAll = true;
                Config.oprateMultUnzip = "mult_unzip";
                mainFragment.extOptionLinearLayout.setVisibility(View.VISIBLE);
                mainFragment.clear_mult_leave_data();
                break;
            case R.id.all_mult_btn:
                // Works as a toggle. When the map already holds as many entries as the list, every
                // item is deselected and the map emptied; otherwise mult_select_all selects them
                // all. With no list loaded, nothing happens.
                if (mainFragment.zFileList != null) {
                    if (Config.multSelectedZFiles.size() == mainFragment.zFileList.getzFiles().size()) {
                        for (int i = 0; i < mainFragment.zFileList.getzFiles().size(); i++) {
                            ZFile zFile = mainFragment.zFileList.getzFiles().get(i);
                            zFile.setSelected(false);
                        }
                        Config.multSelectedZFiles.clear();
                        mainFragment.mainFileListAdapter.notifyDataSetChanged();
                        mainFragment.allMultBtnImg.setImageResource(R.drawable.mult_n);
                        mainFragment.allMultBtnTxt.setText(R.string.select_all);
                        // After the clear, the title shows the count 0 through the selected_size
                        // format.
                        mainFragment
                                .getActivity()
                                .setTitle(mContext.getString(R.string.selected_size, Config.multSelectedZFiles.size()));
                        mainFragment.refreshMultOptionBtn();
                    } else {
                        mainFragment.mult_select_all();
                        mainFragment
                                .getActivity()
                                .setTitle(mContext.getString(R.string.selected_size, Config.multSelectedZFiles.size()));
                        mainFragment.allMultBtnImg.setImageResource(R.drawable.mult_p);
                        mainFragment.allMultBtnTxt.setText(R.string.cancel);
                        mainFragment.refreshMultOptionBtn();

                    }
                }
                break;
            default:
                break;
        }
    }
}
