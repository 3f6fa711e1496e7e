/*
 * Shows one folder of the device's storage as a list, builds a tappable path bar above it, and
 * runs file actions (open, copy, cut, delete, rename, details, zip, extract) from a long-press
 * menu or from multi-select mode. State is shared through static Config fields: currentZFile is
 * the item acted on, currentDir is the folder shown, and asynProcessZFile is the source held for a
 * later paste, zip or extract. onActivityCreated must run first, because it builds the handler,
 * points C2JBridge at it, finds the views and makes the first show() call. Each show() lists the
 * folder off the UI thread and keeps a scroll position per folder path. Extraction goes through
 * ExtractFileThread, which reports back through mainActivityHandler.
 */
package com.ixvodor.unzip;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.box.unzip.R;
import com.ixvodor.unzip.adapter.MainFileListAdapter;
import com.ixvodor.unzip.dialog.DialogManager;
import com.ixvodor.unzip.dialog.IZip;
import com.ixvodor.unzip.dialog.SingleProgressDialog;
import com.ixvodor.unzip.dialog.ZipDialog;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.entity.Constant;
import com.ixvodor.unzip.entity.PathNode;
import com.ixvodor.unzip.entity.ZFile;
import com.ixvodor.unzip.entity.ZFileList;
import com.ixvodor.unzip.handler.MainActivieyHandler;
import com.ixvodor.unzip.listener.MainButtonClickListener;
import com.ixvodor.unzip.listener.MainListItemClickListener;
import com.ixvodor.unzip.service.ExtractFileThread;
import com.ixvodor.unzip.utils.DebugUtil;
import com.ixvodor.unzip.utils.ExitUtils;
import com.ixvodor.unzip.utils.SharedPreferencesHelper;
import com.ixvodor.unzip.utils.Toast;
import com.ixvodor.unzip.utils.Tools;
import com.ixvodor.unzip.view.ConerImageView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.archiver.C2JBridge;

/**
 * The listeners, dialog manager and handler are given this fragment, and its public views and
 * fields are set here in onActivityCreated and show().
 */
@SuppressLint("NewApi")
public class MainFragment extends Fragment {

    public MainActivieyHandler mainActivityHandler;
    public MainFileListAdapter mainFileListAdapter;
    /**
     * Written on the worker thread of each show() call and read on the UI thread after that.
     * Selection code treats list positions as indexes into the latest listing.
     */
    public ZFileList zFileList;
    public LinearLayout delMultBtn;
    public LinearLayout copyMultBtn;
    public LinearLayout cutMultBtn;
    public LinearLayout zipMultBtn;
    public LinearLayout unzipMultBtn;
    public LinearLayout allMultBtn;
    public ImageView allMultBtnImg;
    public TextView allMultBtnTxt;
    public ProgressDialog copyProgress;
    public ProgressDialog deleteProgress;
    public SharedPreferencesHelper preferencesHelper;
    public EditText newFileNameET;
    public CheckBox allHandleCheck;
    public EditText passwordView;
    public LinearLayout optionLinearLayout;
    public LinearLayout optionMult;
    public LinearLayout extOptionLinearLayout;
    public LinearLayout optionZip;
    private Context mContext = null;
    /**
     * Lets the anonymous classes and the inner receiver pass this fragment along without writing
     * MainFragment.this.
     */
    private MainFragment mainFragment = this;
    private Button zipButton;
    private Button pasteButton;
    private Button extractButton;
    private Button cZipButton;
    private Button cpasteButton;
    private Button cExtractButton;
    private AdView adView;
    private ListView filesListView;
    private SdcardStateChanageReceiver sdcardStateReceiver;
    /**
     * Maps a folder's absolute path to {first visible position, top offset in pixels}. Entries are
     * only added or overwritten, so a folder visited again opens where it was left.
     */
    private HashMap<String, Integer[]> pathCache = new HashMap<String, Integer[]>();
    /**
     * The folder whose listing is on screen.
     */
    private String shownPath;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Made before C2JBridge.setHandler, before ExtractFileThread and before every adapter
        // below, since all of them take this handler.
        mainActivityHandler = new MainActivieyHandler(this);
        mContext = getActivity();

        // C2JBridge gets a fresh ZArchiver tied to the activity each time the activity is created.
        C2JBridge.init(new ZArchiver(mContext));

        // redirect zarchiver handle messages to our activity
        C2JBridge.setHandler(mainActivityHandler);

        // Registered on the activity here and unregistered in onDestroy. The "file" data scheme is
        // needed because media broadcasts carry the mount point as a file URI, and a filter with
        // no scheme would not match intents that carry data.
        sdcardStateReceiver = new SdcardStateChanageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addDataScheme("file");
        mContext.registerReceiver(sdcardStateReceiver, intentFilter);


        preferencesHelper = new SharedPreferencesHelper(mContext, "setting");
        // An empty value means no start folder was saved. With a card present it falls back to the
        // external storage root, for example "/storage/emulated/0".
        Config.initDir = preferencesHelper.getValue("initDir");
        if (Config.initDir.length() == 0 && Tools.isSDcardOK())
            Config.initDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();


        optionLinearLayout = (LinearLayout) getActivity().findViewById(R.id.option);
        extOptionLinearLayout = (LinearLayout) getActivity().findViewById(R.id.option_extract);
        optionZip = (LinearLayout) getActivity().findViewById(R.id.option_zip);
        zipButton = (Button) getActivity().findViewById(R.id.zip_btn);
        zipButton.setOnClickListener(new MainButtonClickListener(this));
        cZipButton = (Button) getActivity().findViewById(R.id.c_zip_btn);
        cZipButton.setOnClickListener(new MainButtonClickListener(this));
        pasteButton = (Button) getActivity().findViewById(R.id.paste);
        extractButton = (Button) getActivity().findViewById(R.id.extract);
        pasteButton.setOnClickListener(new MainButtonClickListener(this));
        extractButton.setOnClickListener(new MainButtonClickListener(this));
        cpasteButton = (Button) getActivity().findViewById(R.id.cancel_paste);
        cExtractButton = (Button) getActivity().findViewById(R.id.cancel_extract);
        cpasteButton.setOnClickListener(new MainButtonClickListener(this));
        cExtractButton.setOnClickListener(new MainButtonClickListener(this));


        optionMult = (LinearLayout) getActivity().findViewById(R.id.option_mult);
        delMultBtn = (LinearLayout) getActivity().findViewById(R.id.del_mult_btn);
        copyMultBtn = (LinearLayout) getActivity().findViewById(R.id.copy_mult_btn);
        cutMultBtn = (LinearLayout) getActivity().findViewById(R.id.cut_mult_btn);
        zipMultBtn = (LinearLayout) getActivity().findViewById(R.id.zip_mult_btn);
        allMultBtn = (LinearLayout) getActivity().findViewById(R.id.all_mult_btn);
        unzipMultBtn = (LinearLayout) getActivity().findViewById(R.id.unzip_mult_btn);
        allMultBtnImg = (ImageView) allMultBtn.findViewById(R.id.all_mult_btn_img);
        allMultBtnTxt = (TextView) allMultBtn.findViewById(R.id.all_mult_btn_txt);
        delMultBtn.setOnClickListener(new MainButtonClickListener(this));
        copyMultBtn.setOnClickListener(new MainButtonClickListener(this));
        cutMultBtn.setOnClickListener(new MainButtonClickListener(this));
        zipMultBtn.setOnClickListener(new MainButtonClickListener(this));
        allMultBtn.setOnClickListener(new MainButtonClickListener(this));
        unzipMultBtn.setOnClickListener(new MainButtonClickListener(this));


        // With no card, any start folder except "/" counts as unreachable, and that includes an
        // empty initDir. currentZFile is left null so the mounted broadcast can rebuild it.
        if (!Config.initDir.equals("/") && !Tools.isSDcardOK()) {
            ImageView list_empty = (ImageView) getActivity().findViewById(R.id.list_empty);
            list_empty.setImageResource(R.drawable.nosdcard);
            // The int form of ImageView.setAlpha uses 0 to 255, so 30 draws the image faintly.
            list_empty.setAlpha(30);
            Config.currentZFile = null;
        } else {
            // Two separate ZFile objects, so a later setFile on one of them never moves the other.
            Config.currentZFile = new ZFile(Config.initDir);
            Config.currentDir = new ZFile(Config.initDir);

            // Open the file passed in the launching Intent, if any
            Intent intent = getActivity().getIntent();
            if (intent != null && intent.getData() != null) {
                String ext = intent.getData().toString();
                if (ext != null && ext.length() > 0) {
                    if (ext.startsWith("file://"))
                        ext = ext.substring(7);
                    ext = URLDecoder.decode(ext);
                    Log.i("eee", "ext ==== " + ext);
                    Config.currentZFile.setFile(ext);
                    // Only an absolute path that exists is accepted. Otherwise the activity
                    // finishes and the process exits, and the return keeps show() from running on
                    // a fragment that is closing.
                    if (Config.currentZFile.exists() && ext.startsWith("/")) {
                        // The archive's folder is the one shown, so it is the current folder.
                        Config.currentDir.setFile(Config.currentZFile.getParentFile());
                        showAlertDialog(DialogManager.DIALOG_EXTRA_FILE);
                    } else {
                        Toast.show(mContext, R.string.open_fail, 1);
                        getActivity().finish();
                        System.exit(0);
                        return;
                    }
                }
            }

            // When the launching file was accepted, currentZFile names a file, so show() lists
            // that file's folder.
            show(Config.currentZFile, 4);
        }
    }

    /**
     * Lists a folder and installs it in the list view. A path that is missing or names a file is
     * replaced by its parent, one level only. For example "/sdcard/a.zip" lists "/sdcard".
     * onPreExecute redraws the path bar and finds the list view. The background step loads and
     * sorts the entries with sortType. onPostExecute saves the old scroll position, swaps the
     * adapter and restores the scroll position saved for the new folder.
     */
    public void show(ZFile aZFile, final int sortType) {

        ZFile temDir = new ZFile(aZFile.getAbsolutePath());
        if (!temDir.exists() || temDir.isFile())
            temDir.setFile(temDir.getParentFile());

        DebugUtil.i("currentDir2 = " + temDir.getAbsolutePath());
        final ZFile zFile = temDir;
        AsyncTask<Void, Void, Void> refreshListAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // zFileList is replaced as a whole here, and the UI thread only reads it in
                // onPostExecute, after this step returns.
                zFileList = Tools.getZFileList(zFile, mContext);
                zFileList.sortWithType(sortType);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Records the scroll of the list still on screen, before its adapter is replaced.
                // It is stored under the path of that list's folder.
                savePosition();
                // Updated only after savePosition, so the old position is filed under the old
                // folder and restorePosition reads the new one. On the first load shownPath is
                // still null, so that save uses a null key, which HashMap allows.
                shownPath = zFile.getAbsolutePath();
                // If the fragment was detached while loading, the list is not touched, although
                // the saved position and shownPath are already updated.
                if (getActivity() == null)
                    return;
                // An empty or missing listing still gets an adapter with the empty-item layout, so
                // the previous folder's rows are cleared, and the empty background image is shown.
                // No scroll position is restored in that case.
                if (zFileList == null || zFileList.getzFiles() == null
                        || zFileList.getzFiles().size() == 0) {
                    mainFileListAdapter = new MainFileListAdapter(mContext,
                            zFileList, R.layout.emptyitem, mainActivityHandler);
                    filesListView.setAdapter(mainFileListAdapter);
                    ImageView list_empty = (ImageView) getActivity().findViewById(R.id.list_empty);
                    list_empty.setImageResource(R.drawable.bg_empty);
                } else {
                    ImageView list_empty = (ImageView) getActivity().findViewById(R.id.list_empty);
                    list_empty.setImageResource(0);
                    mainFileListAdapter = new MainFileListAdapter(mContext, zFileList,
                            R.layout.main_list_item, mainActivityHandler);
                    filesListView.setAdapter(mainFileListAdapter);
                    // Called after setAdapter, because setting an adapter resets the scroll. A
                    // folder with no saved entry opens at its top.
                    restorePosition();
                }

                // Redone on every reload. registerForContextMenu is what routes long presses on
                // rows to onCreateContextMenu.
                filesListView.setOnItemClickListener(new MainListItemClickListener(mainFragment));
                registerForContextMenu(filesListView);
                ((MainActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
                // The path bar changes to the new folder before loading starts, so it already
                // shows the target while the spinner runs.
                updatePathUI(zFile);
                // Looked up here so that filesListView is set before onPostExecute and
                // savePosition use it.
                filesListView = (ListView) getActivity().findViewById(R.id.listView);
            }

        };
        refreshListAsyncTask.execute();
    }


    /**
     * In multi-select mode a long press toggles select-all instead of opening a menu. For example,
     * with 5 of 5 rows selected it clears every selection, and with 3 of 5 it selects all 5.
     * Returning before menu.add leaves the menu empty, so none is shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (Config.isMultOprate) {
            if (Config.multSelectedZFiles.size() == zFileList.getzFiles().size()) {
                // cancel all select
                for (int i = 0; i < zFileList.getzFiles().size(); i++) {
                    ZFile zFile = zFileList.getzFiles().get(i);
                    zFile.setSelected(false);
                }
                Config.multSelectedZFiles.clear();
                mainFileListAdapter.notifyDataSetChanged();
                allMultBtnImg.setImageResource(R.drawable.mult_n);
                allMultBtnTxt.setText(R.string.select_all);
                return;
            } else {
                mult_select_all();
                optionMult.setVisibility(View.VISIBLE);
                // Set after mult_select_all, which itself sets the "select all" look, so this
                // turns the button into its cancel state.
                allMultBtnImg.setImageResource(R.drawable.mult_p);
                allMultBtnTxt.setText(R.string.cancel);
                return;
            }
        }

        AdapterView.AdapterContextMenuInfo menuInfo1 = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (menuInfo1 == null || filesListView == null)
            return;
        // The position comes from the long-pressed row, and getItemAtPosition returns that row's
        // adapter item.
        ZFile zFile = (ZFile) filesListView.getItemAtPosition(menuInfo1.position);
        if (zFile == null || !(zFile instanceof ZFile)) {
            return;
        }

        String externalPath = Environment.getExternalStorageDirectory()
                .toString();

        // Every branch of onContextItemSelected acts on currentZFile, so it is set to the pressed
        // item before the menu opens.
        Config.currentZFile = zFile;
        // "Extract here" is offered only for items that ZFile reports as compressed.
        if (zFile.isCompressedFile()) {
            menu.add(0, Constant.ITEM_UNZIP, 0, R.string.extract_to_this_dir);
        }
        menu.add(0, Constant.ITEM_CHOISER, 0, R.string.open_option);
        menu.add(0, Constant.ITEM_ZIP, 0, R.string.zip_file);
        menu.add(0, Constant.ITEM_RENAME, 0, R.string.rename);
        menu.add(0, Constant.ITEM_COPY, 0, R.string.copy);
        menu.add(0, Constant.ITEM_CUT, 0, R.string.cut);
        menu.add(0, Constant.ITEM_DEL, 0, R.string.delete);
        menu.add(0, Constant.ITEM_INFO, 0, R.string.item_details);
        super.onCreateContextMenu(menu, v, menuInfo);

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Applies the chosen menu action to Config.currentZFile, which onCreateContextMenu set
        // when the row was long-pressed.
        switch (item.getItemId()) {
            case Constant.ITEM_CHOISER:
                Uri uri = Uri.fromFile(Config.currentZFile.getFile());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "*/*");
                startActivity(Intent.createChooser(intent, getString(R.string.select_option)));
                break;
            case Constant.ITEM_COPY:
                // Copy and cut only record the source in asynProcessZFile and the mode in
                // oprateCopyorCut, then show the paste bar. The file is not touched yet.
                optionLinearLayout.setVisibility(View.VISIBLE);
                Config.oprateCopyorCut = "copy";
                Config.asynProcessZFile.setFile(Config.currentZFile.getFile());
                break;
            case Constant.ITEM_DEL:
                showAlertDialog(DialogManager.DIALOG_DELETE);
                break;
            case Constant.ITEM_CUT:
                optionLinearLayout.setVisibility(View.VISIBLE);
                Config.asynProcessZFile.setFile(Config.currentZFile.getFile());
                Config.oprateCopyorCut = "cut";
                break;
            case Constant.ITEM_RENAME:
                // The rename field is filled with the current name only when it already exists.
                if (newFileNameET != null) {
                    newFileNameET.setText(Config.currentZFile.getName());
                }
                showAlertDialog(DialogManager.DIALOG_RENAME);
                break;

            case Constant.ITEM_INFO:
                DialogManager dialogManager = new DialogManager(mainFragment);
                dialogManager.create(DialogManager.DIALOG_FILE_INFO).show();
                break;

            case Constant.ITEM_UNZIP:
                Config.isUnzipAll = true;
                String tZipfilePath = Config.currentZFile.getAbsolutePath();
                // Skips files that sit directly under "/", such as "/a.zip", where the last slash
                // is at index 0. For "/sdcard/a.zip" the destination is "/sdcard/".
                if (tZipfilePath.lastIndexOf('/') != 0) {
                    // extract into the archive's parent directory
                    String tDestdirPath = tZipfilePath.substring(0, tZipfilePath.lastIndexOf('/')) + "/";
                    SingleProgressDialog.getInstance(mContext).show(new File(tZipfilePath).getName());
                    // The two middle arguments are empty, where extInnerFile passes an ignore
                    // prefix and an inner path.
                    new ExtractFileThread(mainActivityHandler, tZipfilePath, "", "", tDestdirPath).extract_file();
                }
                break;

            case Constant.ITEM_ZIP:
                // The zip dialog and its zip-here action both read currentDir, so it is set to the
                // pressed item's folder first.
                Config.currentDir = new ZFile(Config.currentZFile.getParentFile().getAbsolutePath());
                showZipVerDialog();
                break;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * On Back, goes up one folder unless the item is the external storage root or a file directly
     * in it, or has no parent (or, for a file, no grandparent). In those cases it calls
     * ExitUtils.quit and returns false. For example, folder "/sdcard/docs" goes to "/sdcard".
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Config.currentZFile != null
                    && (!Config.currentZFile.isFile() || !(Config.currentZFile
                    .getParentFile().getParentFile() == null))
                    && Config.currentZFile.getParentFile() != null
                    && !(Config.currentZFile.isDirectory() && Config.currentZFile
                    .getAbsolutePath().equals(
                            android.os.Environment
                                    .getExternalStorageDirectory()
                                    .getAbsolutePath()))

                    && !(Config.currentZFile.isFile() && Config.currentZFile
                    .getParentFile().getAbsolutePath()
                    .equals(android.os.Environment.getExternalStorageDirectory()
                            .getAbsolutePath()))) {

                // A file stands for the folder that contains it, which is what the list shows, so
                // going up from a file means going to its grandparent. For example
                // "/sdcard/docs/a.zip" goes to "/sdcard".
                Config.currentZFile
                        .setFile(Config.currentZFile.isFile() ? Config.currentZFile
                                .getParentFile().getParentFile()
                                : Config.currentZFile.getParentFile());
                // currentDir gets its own ZFile, so that a later setFile on currentZFile (a tap on
                // a file) leaves the folder as it is.
                Config.currentDir = new ZFile(Config.currentZFile
                        .isFile() ? Config.currentZFile.getParentFile().getAbsolutePath()
                        : Config.currentZFile.getAbsolutePath());
                show(Config.currentZFile, 4);
                return true;
            } else {
                ExitUtils.quit(mContext);
                return false;
            }
        }
        // Every key other than Back is reported as handled.
        return true;
    }

    /**
     * A new DialogManager is made for each dialog and built for the given flag on this fragment.
     */
    public void showAlertDialog(int flag) {
        DialogManager dialogManager = new DialogManager(this);
        dialogManager.create(flag).show();
    }

    public void direct_quit() {
        // The external cache dir, where entries opened from inside an archive are extracted, is
        // removed only while storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Tools.delete(mContext.getExternalCacheDir());
        }
        getActivity().finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Resume is not reported while storage is shared over USB, but onPause always reports.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            MobclickAgent.onResume(mContext);
        }
    }


    /**
     * Handles what another screen returns. With result 0, its "target" extra picks the action:
     * "this" extracts the inner entry into the current folder, "other" and "mult" show the
     * extract-destination bar, and "open" extracts into the cache and records where the file went.
     * With result 1, currentZFile is opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Points C2JBridge back at this fragment's handler before any extraction below starts, so
        // its messages reach this screen.
        C2JBridge.setHandler(mainActivityHandler);

        switch (resultCode) {
            case 0:
                if (data != null) {
                    String target = data.getStringExtra("target");
                    if ("this".equals(target)) {
                        // extInnerFile reads the archive from asynProcessZFile, so it must be set
                        // before the call. innerPath is cleared after use so it does not carry
                        // over to the next result.
                        Config.asynProcessZFile.setFile(Config.currentZFile.getFile());
                        extInnerFile(Config.innerPath, Config.currentDir.getAbsolutePath(), 0);
                        Config.innerPath = null;
                    } else if ("other".equals(target)) {
                        extOptionLinearLayout.setVisibility(View.VISIBLE);
                        Config.asynProcessZFile.setFile(Config.currentZFile.getFile());
                    } else if ("open".equals(target)) {
                        // Opening needs the cache folder on external storage, so it stops with a
                        // toast when storage is not mounted.
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            Toast.show(mContext, R.string.sdcard_not_found, 0);
                            return;
                        }
                        // inner zip file
                        Config.asynProcessZFile.setFile(Config.currentZFile.getFile());
                        // Strips one leading slash, so "/doc/a.txt" becomes "doc/a.txt".
                        Config.innerPath = (Config.innerPath.startsWith("/") ? Config.innerPath.substring(1) : Config.innerPath);
                        // Set just before the extraction so it applies to this one.
                        C2JBridge.SetOverwrite(0, 17);
                        extInnerFile(Config.innerPath, mContext.getExternalCacheDir().getAbsolutePath() + "/", 0);
                        // Records the expected path of the extracted entry: the cache folder plus
                        // the name that C2JBridge.GetFileName returns for the inner path.
                        Config.zipOpenFilePath = mContext.getExternalCacheDir().getAbsolutePath()
                                + "/" + C2JBridge.GetFileName(Config.innerPath);
                        Config.innerPath = null;
                    } else if ("mult".equals(target)) {
                        Config.asynProcessZFile.setFile(Config.currentZFile.getFile());
                        extOptionLinearLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 1:
                Config.currentZFile.open(this);
                break;
        }
    }

    /**
     * Extracts one entry of the archive named by asynProcessZFile into targetPath and shows a
     * progress dialog titled with the entry. innerPath is split on backslashes. If its second part
     * contains '/', the folder part becomes an ignore prefix: "a\b/c/d.txt" gives "-zb/c". Without
     * a backslash the prefix stays empty. One leading slash is dropped from the path passed on,
     * and state goes to the thread before it starts.
     */
    public void extInnerFile(String innerPath, String targetPath, int state) {
        DebugUtil.i("extInnerFile : innerPath=" + innerPath + " targetPath=" + targetPath + " state=" + state);
        SingleProgressDialog.getInstance(mContext).show(innerPath);
        String operatePath = Config.asynProcessZFile.getAbsolutePath();
        String[] innerPaths = innerPath.split("\\\\");
        String ignorePath = "";
        if (innerPaths != null && innerPaths.length > 1 && innerPaths[1].contains("/")) {
            ignorePath = "-z" + innerPaths[1].substring(0, innerPaths[1].lastIndexOf("/"));
        }
        ExtractFileThread extractFileThread = new ExtractFileThread(mainActivityHandler, operatePath,
                ignorePath, innerPath.startsWith("/") ? innerPath.substring(1) : innerPath,
                targetPath);
        extractFileThread.setState(state);
        extractFileThread.extract_file();
    }

    /**
     * Offers to zip the single pressed item, named relative to currentDir. The listener is
     * attached after show(). Zip-here targets currentDir, zip-elsewhere shows the destination bar,
     * and cancel does nothing.
     */
    private void showZipVerDialog() {
        List<String> paths = new ArrayList<String>();
        paths.add(Config.currentZFile.getName());
        ZipDialog.shareInstance(mContext).show(Config.currentDir.getAbsolutePath(), paths);
        ZipDialog.shareInstance(mContext).setZipToOtherListener(new IZip() {

            @Override
            public void onZipToThisListener() {
                ZipDialog.shareInstance(mContext).setZipToParentPath(Config.currentDir.getAbsolutePath());
                ZipDialog.shareInstance(mContext).zipFiles();
                DebugUtil.i("currentDir = " + Config.currentDir.getAbsolutePath());
            }

            @Override
            public void onZipToOtherListener() {
                optionZip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onZipCancelListener() {
            }
        });
    }

    /**
     * Leaves the selection bar and allows sliding again, but leaves Config.isMultOprate unchanged.
     * With isNeedRefreshUI, each selected row (found by its list position) is unmarked, the
     * select-all button is reset, the adapter is redrawn, the map is emptied and the title is
     * restored. Without it, only the map is emptied, and the ZFile selected flags stay set.
     */
    public void clear_mult(boolean isNeedRefreshUI) {
        Config.canSlide = true;
        optionMult.setVisibility(View.GONE);
        ((MainActivity) getActivity()).setMultVisiable(false);
        if (isNeedRefreshUI) {
            if (Config.multSelectedZFiles.size() != 0) {
                Set<Integer> keys = Config.multSelectedZFiles.keySet();
                Iterator<Integer> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    int index = iterator.next();
                    ZFile aZFile = (ZFile) filesListView.getItemAtPosition(index);
                    if (aZFile != null) {
                        aZFile.setSelected(false);
                    }
                }

                allMultBtnImg.setImageResource(R.drawable.mult_n);
                allMultBtnTxt.setText(R.string.select_all);
                mainFileListAdapter.notifyDataSetChanged();
                Config.multSelectedZFiles.clear();
            }

            getActivity().setTitle(R.string.app_name);
        } else {
            Config.multSelectedZFiles.clear();
        }

    }

    /**
     * 退出多选操作，不清空已经选定的文件Map。
     */
    public void clear_mult_leave_data() {
        // Unlike clear_mult, this turns multi-select mode off and disallows sliding. The selection
        // map is kept, so a later step can still use the chosen files.
        Config.isMultOprate = false;
        Config.canSlide = false;
        optionMult.setVisibility(View.GONE);
        if (Config.multSelectedZFiles.size() != 0) {
            Set<Integer> keys = Config.multSelectedZFiles.keySet();
            Iterator<Integer> iterator = keys.iterator();
            while (iterator.hasNext()) {
                int index = iterator.next();
                ZFile aZFile = (ZFile) filesListView.getItemAtPosition(index);
                if (aZFile != null) {
                    aZFile.setSelected(false);
                }
            }

            allMultBtnImg.setImageResource(R.drawable.mult_n);
            allMultBtnTxt.setText(R.string.select_all);
            mainFileListAdapter.notifyDataSetChanged();
        }

        getActivity().setTitle(R.string.app_name);
    }

    /**
     * Zips every file in the selection map, listed by name in the map's iteration order relative
     * to currentDir. Zip-here zips into currentDir, reloads the list and drops the selection
     * without redrawing rows. Zip-elsewhere flags isMultZip and shows the destination bar. Cancel
     * empties the map.
     */
    public void show_mult_zip_dialog() {
        // Set again first so the zip messages reach this fragment's handler.
        C2JBridge.setHandler(mainActivityHandler);

        List<String> paths = new ArrayList<String>();
        Set<Integer> keys = Config.multSelectedZFiles.keySet();
        Iterator<Integer> iterator = keys.iterator();
        while (iterator.hasNext()) {
            int index = iterator.next();
            ZFile zFile = Config.multSelectedZFiles.get(index);
            paths.add(zFile.getName());
        }
        final ZipDialog instance = ZipDialog.shareInstance(mContext);
        instance.show(Config.currentDir.getAbsolutePath(), paths);

        instance.setZipToOtherListener(new IZip() {
            @Override
            public void onZipCancelListener() {
                clear_mult(false);
            }

            @Override
            public void onZipToOtherListener() {
                Config.isMultZip = true;
                optionZip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onZipToThisListener() {
                instance.setZipToParentPath(Config.currentDir.getAbsolutePath());
                instance.zipFiles();
                show(Config.currentZFile, 4);
                clear_mult(false);
            }
        });
    }

    /**
     * Does nothing outside multi-select mode. On an empty or missing listing it only resets the
     * button's look.
     */
    public void mult_select_all() {
        if (Config.isMultOprate) {
            if (zFileList != null && zFileList.getzFiles() != null && zFileList.getzFiles().size() != 0) {
                for (int i = 0; i < zFileList.getzFiles().size(); i++) {
                    ZFile zFile = zFileList.getzFiles().get(i);
                    zFile.setSelected(true);
                    // Keys are list positions, as a tap stores them. Re-selecting overwrites the
                    // same keys, so the map never holds duplicates.
                    Config.multSelectedZFiles.put(i, zFile);
                }
                mainFileListAdapter.notifyDataSetChanged();
            }
            // Leaves the button in its "select all" look. onCreateContextMenu changes it to cancel
            // right after calling this.
            allMultBtnImg.setImageResource(R.drawable.mult_n);
            allMultBtnTxt.setText(R.string.select_all);
        }

    }


    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        // Unregistered from the activity it was registered on. getActivity() is still set during
        // onDestroy, after super has run.
        getActivity().unregisterReceiver(sdcardStateReceiver);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so tracking covers the time the screen is visible.
        EasyTracker.getInstance(mContext).activityStart(getActivity());
    }


    @Override
    public void onStop() {
        super.onStop();
        // Stop the analytics tracking
        EasyTracker.getInstance(mContext).activityStop(getActivity());
    }

    /**
     * Saves the first visible row and its top edge in pixels, which is negative when the row is
     * partly scrolled off. For example, row 12 with 40px hidden gives {12, -40}. When the list has
     * no children, the top is 0.
     */
    private void savePosition() {
        if (filesListView != null) {
            final int position = filesListView.getFirstVisiblePosition();
            int top;
            View v = filesListView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
            pathCache.put(shownPath, new Integer[]{position, top});
        }
    }

    /**
     * Puts the saved row at its saved offset for shownPath. With no entry it uses (0, 0), the top
     * of the list.
     */
    private void restorePosition() {
        if (filesListView != null) {
            int position = 0, top = 0;
            String tPath = shownPath;
            if (pathCache.containsKey(tPath)) {
                position = pathCache.get(tPath)[0];
                top = pathCache.get(tPath)[1];
            }
            filesListView.setSelectionFromTop(position, top);
        }
    }

    /**
     * Any removal-type media action shows a toast and finishes the activity. A mount reloads the
     * list.
     */
    class SdcardStateChanageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_MEDIA_REMOVED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    || action.equals(Intent.ACTION_MEDIA_EJECT)) {
                Toast.show(context, R.string.sdcard_not_found, 0);
                mainFragment.getActivity().finish();
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // currentZFile is null when startup found no SD card; rebuild it from initDir,
                // which is then the card's root unless a start folder was saved, before listing.
                if (Config.currentZFile == null) {
                    // With no saved start folder, the card's root becomes the start folder.
                    if (Config.initDir.length() == 0)
                        Config.initDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                    Config.currentZFile = new ZFile(Config.initDir);
                    Config.currentDir = new ZFile(Config.initDir);
                }
                show(Config.currentZFile, 4);
            }
        }
    }

    /**
     * Delete, copy, cut and zip need at least one selected file. Unzip is set separately, from
     * whether Tools.isAllCompressFile accepts every selected file.
     */
    public void refreshMultOptionBtn() {
        if (Config.multSelectedZFiles.size() == 0) {
            disenableNormalMultOptionBtn();
        } else {
            enableNormalMultOptionBtn();
        }
        if (Tools.isAllCompressFile(Config.multSelectedZFiles))
            enableUnzipMultOptionBtn();
        else
            disenableUnzipMultOptionBtn();
    }

    /**
     * 多选之后的 删除，拷贝，剪切，压缩 按钮
     */
    public void disenableNormalMultOptionBtn() {
        // Each button is both dimmed to half alpha and made unclickable, so its look matches
        // whether it responds.
        delMultBtn.setAlpha(0.5f);
        delMultBtn.setClickable(false);
        copyMultBtn.setAlpha(0.5f);
        copyMultBtn.setClickable(false);
        cutMultBtn.setAlpha(0.5f);
        cutMultBtn.setClickable(false);
        zipMultBtn.setAlpha(0.5f);
        zipMultBtn.setClickable(false);
    }

    public void enableNormalMultOptionBtn() {
        delMultBtn.setAlpha(1f);
        delMultBtn.setClickable(true);
        copyMultBtn.setAlpha(1f);
        copyMultBtn.setClickable(true);
        cutMultBtn.setAlpha(1f);
        cutMultBtn.setClickable(true);
        zipMultBtn.setAlpha(1f);
        zipMultBtn.setClickable(true);
    }

    /**
     * 多选之后的 解压 按钮
     */
    public void disenableUnzipMultOptionBtn() {
        unzipMultBtn.setAlpha(0.5f);
        unzipMultBtn.setClickable(false);
    }

    public void enableUnzipMultOptionBtn() {
        unzipMultBtn.setAlpha(1f);
        unzipMultBtn.setClickable(true);
    }

    /**
     * The result comes back to onActivityResult, which switches on resultCode and the "target"
     * extra, not on this request code.
     */
    public void openSearchActivity() {
        Intent intent = new Intent(mContext, SearchActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Rebuilds the path bar from aZFile.splitPath: one bold label and one arrow per node. Every
     * label is orange when aZFile is not writable, and black otherwise. Tapping any node except
     * the last moves both currentZFile and currentDir there and reloads. Taps are ignored in
     * multi-select mode.
     */
    private void updatePathUI(final ZFile aZFile) {
        final HorizontalScrollView fileScrollPath = (HorizontalScrollView) getActivity()
                .findViewById(R.id.file_scroll_path);
        LinearLayout fileCorrentPathView = (LinearLayout) getActivity()
                .findViewById(R.id.file_current_path_con);
        fileCorrentPathView.removeAllViews();
        LinearLayout current_path_background = (LinearLayout) this.getActivity()
                .findViewById(R.id.navigation_bar);

        final List<PathNode> pathNodes = aZFile.splitPath(mContext);
        for (final PathNode pathNode : pathNodes) {

            TextView temText = new TextView(mContext);
            temText.setText(pathNode.getName());
            temText.setTextSize(15);
            temText.setTypeface(Typeface.DEFAULT_BOLD);
            if (!aZFile.canWrite()) {
                temText.setTextColor(getResources().getColor(R.color.orange));
            } else {
                temText.setTextColor(Color.BLACK);
            }

            temText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Config.isMultOprate)
                        return;
                    // The last node is the folder already shown, so tapping it does nothing.
                    if (pathNodes.indexOf(pathNode) == pathNodes.size() - 1) {

                    } else {
                        Config.currentZFile.setFile(pathNode.getPath());
                        Config.currentDir.setFile(pathNode.getPath());
                        show(Config.currentDir, 4);
                    }
                }
            });
            temText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Turns green while pressed and black on move or release. Returning false lets
                    // the click listener still fire.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((TextView) v).setTextColor(getResources().getColor(R.color.actionbar_green));
                            break;
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP:
                            ((TextView) v).setTextColor(Color.BLACK);
                            break;

                        default:
                            break;
                    }
                    return false;
                }
            });
            // 设置箭头
            final ImageView temArrowImageView = new ConerImageView(mContext);

            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            temText.setGravity(Gravity.CENTER_VERTICAL);
            textLayoutParams.setMargins(Tools.dip2px(mContext, 8), 0,
                    Tools.dip2px(mContext, 8), 0);
            fileCorrentPathView.addView(temText, textLayoutParams);
            // The arrow is 45dp tall and a third of that height, in pixels, wide.
            fileCorrentPathView.addView(
                    temArrowImageView,
                    new LinearLayout.LayoutParams(Tools.dip2px(mContext, 45) / 3, Tools
                            .dip2px(mContext, 45)));

        }

        // Posted with a delay so it runs after the views just added have been laid out, which
        // keeps the deepest folder in sight at the right end.
        mainActivityHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                fileScrollPath.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 100);
    }


}
