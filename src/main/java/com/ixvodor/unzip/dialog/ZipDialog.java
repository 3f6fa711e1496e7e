/*
 * Collects the settings for a new archive in an Android dialog and passes them to the native
 * archiver through C2JBridge.cCompres. shareInstance builds one dialog per Context, and show fills
 * in a default archive name for the chosen items. The three buttons report to the IZip callback,
 * so setZipToOtherListener must be called before any button is pressed. The caller then sets the
 * destination with setZipToParentPath and calls zipFiles, which joins the options and names into
 * backslash-separated strings, compresses, optionally deletes the sources and resets the form.
 */
package com.ixvodor.unzip.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.box.unzip.R;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.utils.DebugUtil;
import com.ixvodor.unzip.utils.Tools;

import java.io.File;
import java.util.List;

import ru.dornezo.zarchiver.archiver.C2JBridge;

public class ZipDialog {
    /**
     * Static, and compared by reference in shareInstance, so passing any other Context discards
     * the old instance and its views.
     */
    public static Context mContext;

    /**
     * Static and created by initUI; every instance's hide() acts on whichever dialog was built
     * last.
     */
    public static AlertDialog zipDialog;
    public EditText zipNameET;
    public RadioButton zipTypeNormal;
    public RadioButton zipTypeQuik;
    public RadioButton zipTypeSmall;
    public EditText zipPasswordET;
    public CheckBox zipAfterDel;
    private IZip iZip;
    private String parentPath;
    private List<String> fileNames;
    /**
     * Mirrors whether zipMoreLayout is visible; it starts false because initUI hides that layout.
     */
    public boolean isShowMore= false;
    public LinearLayout zipMoreLayout;
    public ImageView zipMoreBtn;

    public static ZipDialog instance;

    /**
     * 获取实例
     *
     * @param context
     * @return
     */
    public static ZipDialog shareInstance(Context context) {
        // Views inflated from one Context are tied to it, so a new Context gets a fresh instance
        // and a freshly inflated layout.
        if (instance == null || mContext != context) {
            mContext = context;
            instance = new ZipDialog();
            instance.initUI();
        }
        return instance;
    }
    /**
     * Keeps the caller's list by reference rather than a copy, so the later clear() calls empty
     * the caller's list too.
     */
    public void show(String parentPath, List<String> fileNames) {
        this.fileNames = fileNames;
        this.parentPath = parentPath;
        DebugUtil.i( "parentPath=" + parentPath + " filenames=" + fileNames.toString());
        // An empty selection is logged and the dialog is not shown.
        if (fileNames.size() == 0) {
            DebugUtil.e( "数据错误: fileNames.size() == 0");
            return;
        }

        String zipName;
        // For one item, a folder keeps its full name and a file loses only its last extension:
        // "photo.tar.gz" becomes "photo.tar". An item that no longer exists shows nothing.
        if (fileNames.size() == 1) {
            File zipFile = new File(parentPath, fileNames.get(0));
            if(!zipFile.exists()){
                return;
            }
            zipFile.getParentFile().getAbsolutePath();
            if (zipFile.isDirectory()) {
                zipName = fileNames.get(0);
            } else {
                if (fileNames.get(0).contains(".")) {
                    zipName = fileNames.get(0).substring(0, fileNames.get(0).lastIndexOf("."));
                } else {
                    zipName = fileNames.get(0);
                }

            }

        } else {
            // For several items, the archive is named after their folder: "/sdcard/Download" gives
            // "Download".
            File zipParentFile = new File (this.parentPath);
            zipName = zipParentFile.getName();
        }
        // The extension follows the type still checked from the last use.
        zipNameET.setText(zipName + (zipTypeSmall.isChecked() ? ".7z" : ".zip"));
        // Only the base name is selected, so typing replaces it and keeps the extension: for
        // "report.zip" the selection is 0 to 6.
        Selection.setSelection(zipNameET.getEditableText(),0, zipName.length());
        // Back and outside taps cannot close the dialog, so it only closes through the buttons,
        // whose handlers do the cleanup.
        zipDialog.setCancelable(false);
        zipDialog.show();
    }
    public void hide() {
        ZipDialog.zipDialog.hide();
    }

    /**
     * Resets the name, password and delete option but not the type buttons, so the last type
     * chosen carries over to the next show().
     */
    public void clearUI(){
        fileNames.clear();
        zipNameET.setText("");
        zipPasswordET.setText("");
        zipAfterDel.setChecked(false);
    }

    /**
     * 初始化对话操作框
     */
    private void initUI() {
        AlertDialog.Builder zipDialogBuilder = new AlertDialog.Builder(
                mContext);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.zip_dialog, null);

        zipNameET = (EditText) layout.findViewById(R.id.zip_name);
        zipTypeNormal = (RadioButton) layout.findViewById(R.id.zip_type_normal);
        zipTypeQuik = (RadioButton) layout.findViewById(R.id.zip_type_quik);
        zipTypeSmall = (RadioButton) layout.findViewById(R.id.zip_type_small);
        zipPasswordET = (EditText) layout.findViewById(R.id.zip_password);
        zipAfterDel = (CheckBox) layout.findViewById(R.id.zip_after_del);

        zipMoreLayout = (LinearLayout) layout.findViewById(R.id.zip_more_option);
        zipMoreLayout.setVisibility(View.GONE);

        zipMoreBtn = (ImageView)layout.findViewById(R.id.more_btn);

        // Both checking and unchecking fire this; only the newly checked type acts. "backup.7z"
        // becomes "backup.zip", and "backup" with no dot becomes "backup.zip".
        zipTypeNormal.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String zipName = zipNameET.getText().toString();
                    if (zipName != null && !zipName.endsWith(".zip")) {
                        // 名称无扩展名时保留整个名称
                        int dotIndex = zipName.lastIndexOf(".");
                        String baseName = dotIndex >= 0 ? zipName.substring(0, dotIndex) : zipName;
                        zipNameET.setText(baseName + ".zip");
                        Selection.setSelection(zipNameET.getEditableText(), 0, baseName.length());
                    }
                }
            }
        });
        // Quick shares the .zip extension with Normal, so switching between those two leaves the
        // name unchanged.
        zipTypeQuik.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String zipName = zipNameET.getText().toString();
                    if (zipName != null && !zipName.endsWith(".zip")) {
                        int dotIndex = zipName.lastIndexOf(".");
                        String baseName = dotIndex >= 0 ? zipName.substring(0, dotIndex) : zipName;
                        zipNameET.setText(baseName + ".zip");
                        Selection.setSelection(zipNameET.getEditableText(), 0, baseName.length());
                    }
                }
            }
        });
        // "backup.zip" becomes "backup.7z", with "backup" selected.
        zipTypeSmall.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String zipName = zipNameET.getText().toString();
                    if (zipName != null && !zipName.endsWith(".7z")) {
                        int dotIndex = zipName.lastIndexOf(".");
                        String baseName = dotIndex >= 0 ? zipName.substring(0, dotIndex) : zipName;
                        zipNameET.setText(baseName + ".7z");
                        Selection.setSelection(zipNameET.getEditableText(), 0, baseName.length());
                    }
                }
            }
        });

        // Toggles the extra options and keeps isShowMore in step with their visibility.
        zipMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isShowMore){
                    zipMoreLayout.setVisibility(View.GONE);
                }else{
                    zipMoreLayout.setVisibility(View.VISIBLE);
                }
                isShowMore = !isShowMore;
            }
        });

        zipDialogBuilder.setView(layout);
        zipDialogBuilder.setTitle(mContext.getText(R.string.zip_file));
        // Cancel is the only button that resets the form and Config.isMultZip here.
        zipDialogBuilder.setNegativeButton(mContext.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        iZip.onZipCancelListener();
                        clearUI();
                        Config.isMultZip = false;
                    }
                });
        // The form is not cleared here because zipFiles still has to read it, and zipFiles clears
        // it when it finishes.
        zipDialogBuilder.setPositiveButton(mContext.getText(R.string.zip),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        iZip.onZipToThisListener();
                    }
                });
        zipDialogBuilder.setNeutralButton(mContext.getText(R.string.zip_to),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Copies the current file into Config.asynProcessZFile before the
                        // callback, which can then read it from there.
                        Config.asynProcessZFile.setFile(Config.currentZFile.getFile());
                        iZip.onZipToOtherListener();
                    }
                });
        zipDialog = zipDialogBuilder.create();
    }

    /**
     * The same IZip object receives all three button events, not only "zip to".
     */
    public void setZipToOtherListener(IZip iZip) {
        this.iZip = iZip;
    }


    /**
     * 压缩操作
     */
    public void zipFiles() {
        // Reads the form and builds the arguments for cCompres. The name is checked before the
        // destination.
        String zipTypeTmp = "";
        String zipPasswordTmp = zipPasswordET.getText().toString();
        String zipName = zipNameET.getText().toString();
        String zipType = "";
        if (zipName.trim().length() == 0) {
            DebugUtil.userToast(mContext, R.string.filename_empty);
            return;
        }

        // Each type becomes 7-Zip style switches, archive type and level, joined by backslashes.
        // If no type is checked, the string stays empty.
        if (zipTypeNormal.isChecked()) {
            zipTypeTmp = "-tzip\\-mx=3";
        } else if (zipTypeQuik.isChecked()) {
            zipTypeTmp = "-tzip\\-mx=1";
        } else if (zipTypeSmall.isChecked()) {
            zipTypeTmp = "-t7z\\-mx=5";
        }
        zipType = zipTypeTmp;
        int code = 0;

        // The destination must be set with setZipToParentPath first; otherwise the call logs an
        // error and returns without clearing the form.
        if (zipToParentPath == null || zipToParentPath.length() == 0) {
            DebugUtil.e("数据错误: zipToParentPath == null || zipToParentPath.length() == 0");
            return;
        }

        // The destination and name are joined into a full path: "/sdcard/out" plus "a.zip" gives
        // "/sdcard/out/a.zip".
        zipName = zipToParentPath + "/" + zipName;

        // 设置密码
        if (zipPasswordTmp.trim().length() != 0) {
            // The password becomes one more switch: "-tzip\-mx=3" with "abc" gives
            // "-tzip\-mx=3\-pabc".
            zipType = zipType + "\\-p" + zipPasswordTmp;
        }
        // The file list begins with a backslash and joins names with backslashes: ["a", "b"] gives
        // "\a\b".
        String zipFileStr = "\\";

        int zipFilesSize = fileNames.size();
        if (zipFilesSize == 0) {
            DebugUtil.e("数据错误: zipFilesSize == 0");
            return;
        }

        for (int i = 0; i < zipFilesSize; i++) {
            if (i == zipFilesSize - 1) {
                zipFileStr += fileNames.get(i);
            } else {
                zipFileStr += fileNames.get(i) + "\\";
            }

        }


        // The names are relative to parentPath, which is passed last. Sources are removed from
        // parentPath only when cCompres made the archive.
        if (C2JBridge.cCompres(code, zipName, zipType, zipFileStr, parentPath) && zipAfterDel.isChecked()) {
            for (String fileName : fileNames) {
                Tools.delete(new File(parentPath, fileName));
            }
        }
        // The form is cleared after every compress call, whatever it returned, but not after the
        // early returns above.
        clearUI();
    }


    /**
     * Folder that the archive is written to. zipFiles needs it and returns early while it is null
     * or empty.
     */
    private String zipToParentPath;

    public void setZipToParentPath(String zipToParentPath) {
        this.zipToParentPath = zipToParentPath;
    }

    public void clearFilePaths() {
        fileNames.clear();
    }

    /**
     * Replaces the stored reference, so later clear() calls empty this new list.
     */
    public void setFileNames(List<String> fileNames) {
        this.fileNames = fileNames;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }
}
