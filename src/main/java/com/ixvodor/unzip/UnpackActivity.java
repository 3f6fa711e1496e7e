/*
 * Browses the entries of one archive, whose path arrives in the launching intent's "filePath"
 * extra, and hands the user's choice back to the caller. Listing runs on a background thread
 * through C2JBridge, and the rows come back to the UI thread through the shared handler. That
 * handler also reloads the list, opens dialogs and reacts to password and file errors. The current
 * folder is kept in innerPath. Each choice is written to the static Config.innerPath with a
 * "target" extra before finishing. A multi-select mode collects several entries in multInnerPaths
 * and hides the banner while it is on.
 */
package com.ixvodor.unzip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.box.unzip.R;
import com.ixvodor.unzip.adapter.UnpackListAdapter;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.entity.Constant;
import com.ixvodor.unzip.utils.SharedPreferencesHelper;
import com.ixvodor.unzip.utils.Tools;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.dornezo.zarchiver.archiver.C2JBridge;

public class UnpackActivity extends ActionBarActivity {
    private Context context = this;
    private ListView uListView;
    private String filePath;
    /**
     * Starts at the archive root. Folder paths end with "/", which is how showVerDialog tells a
     * folder from a file.
     */
    private String innerPath = "/";
    /**
     * Ids for the managed dialogs that onCreateDialog builds through buildDialog.
     */
    private final int DIALOG_VER = 1;
    private final int DIALOG_PASSWORD = 2;
    private EditText passwordView;
    private LinearLayout multOptionView;
    /**
     * Stays null when ads are removed, which is why cancelMult and setMult check it before use.
     */
    private LinearLayout adContainer;
    private boolean isMult = false;
    private UnpackListAdapter unpackListAdapter;
    /**
     * Entry paths picked in multi-select mode, in click order. They are joined into
     * Config.innerPath when the selection is committed.
     */
    private List<String> multInnerPaths = new ArrayList<String>();
    private SharedPreferencesHelper preferencesHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.unpack_main);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Config.actionBarColor));

        // Banner
        if (!Tools.isAdRemoved(context)) {
            AdView adView = new AdView(this);
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adView.setAdSize(AdSize.SMART_BANNER);
            // Add the AdView to the view hierarchy. The view will have no size
            // until the ad is loaded.
            adContainer = (LinearLayout) findViewById(R.id.myad);
            adContainer.addView(adView);
            // Start loading the ad in the background.
            adView.loadAd(new AdRequest.Builder().build());
        }

        multOptionView = (LinearLayout) findViewById(R.id.mult_option);
        preferencesHelper = new SharedPreferencesHelper(context, "setting");
        // The handler is a field initialized at construction, so it already exists here. C2JBridge
        // and, later, the adapter are given it so they can send messages back to this activity.
        C2JBridge.setHandler(handler);
        uListView = (ListView) findViewById(R.id.ulistView);
        Intent intent = getIntent();
        filePath = intent.getStringExtra("filePath");

        getSupportActionBar().setTitle(C2JBridge.GetFileName(filePath));

        // Loads the root listing asynchronously; rows appear when SHOW_IN_THREAD reaches the
        // handler.
        show(innerPath);

        uListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
                ListView lView = (ListView) adapterView;
                // 被点击item的数据,是数据源中的，不是显示在屏幕上手机的界面的。
                if (lView.getItemAtPosition(position) instanceof HashMap) {
                    // Each row is a map with at least "item_path", "item_select" and "item_isdir",
                    // as read below.
                    HashMap<String, Object> item = (HashMap<String, Object>) lView
                            .getItemAtPosition(position);

                    // In multi-select mode a click only toggles the row's selection, and no
                    // navigation happens. The flag in the map and the list of paths are changed
                    // together, and the clicked view is recolored at once.
                    if (isMult) {
                        View itemView = view;
                        String path = (String) item.get("item_path");
                        if ((Boolean) item.get("item_select")) {
                            item.put("item_select", false);
                            if (multInnerPaths.contains(path)) {
                                multInnerPaths.remove(path);
                            }
                            itemView.setBackgroundColor(Color.WHITE);
                        } else {
                            item.put("item_select", true);
                            multInnerPaths.add(path);
                            itemView.setBackgroundColor(getResources()
                                    .getColor(R.color.sky));
                        }
                        Log.i("eee", multInnerPaths.toString());
                    } else {
                        // A value of 1 marks a folder: the folder becomes the current path, and
                        // message 0 reloads the list and updates the subtitle. A value of 0 marks
                        // a file and opens the open-or-extract dialog for it.
                        Integer isDir = (Integer) item.get("item_isdir");
                        if (isDir == 1) {
                            innerPath = (String) item.get("item_path");
                            handler.sendEmptyMessage(0);
                        } else if (isDir == 0) {
                            innerPath = (String) item.get("item_path");
                            // The dialog's buttons depend on the entry, so it is built anew.
                            removeDialog(DIALOG_VER);
                            showDialog(DIALOG_VER);
                        }
                    }
                }
            }
        });
    }

    public void onBtnClick(View v) {
        switch (v.getId()) {
        // Each selected path goes through trimPath with a forced leading backslash before it is
        // appended. For example, "/a/" and "/b.txt" give "\a\b.txt". An empty selection only shows
        // a toast, and the activity stays open.
        case R.id.btn_mult_commit:
            if (multInnerPaths.size() == 0) {
                Toast.makeText(context,
                        getString(R.string.no_file_selected),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            Intent data = new Intent();
            String multInnerpathStr = "";
            for (String path : multInnerPaths) {
                path = trimPath(path, true);
                multInnerpathStr = multInnerpathStr + path;
            }
            multInnerPaths.clear();

            // \载包\路径\所有文件处理 返回给Config.innerPath
            Config.innerPath = multInnerpathStr;
            Log.i("eee", "multInnerpathStr=== " + multInnerpathStr);
            data.putExtra("target", "mult");
            // The caller gets result code 0 with target "mult" and reads the paths from
            // Config.innerPath, not from the intent.
            setResult(0, data);
            finish();
            break;
        case R.id.btn_mult_cancel:
            cancelMult();
            break;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu is built from the base context rather than the activity's own inflater.
        MenuInflater inflater = new MenuInflater(getBaseContext());
        inflater.inflate(R.menu.action_bar_unpack, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // In multi-select mode, Up only leaves that mode and consumes the event. Otherwise it
            // finishes through quit and then falls through to the superclass.
            if (isMult) {
                cancelMult();
                return true;
            } else {
                quit();
            }
            break;
        // The same menu item turns multi-select mode on or off.
        case R.id.menu_mult:
            if (isMult) {
                cancelMult();
            } else {
                setMult();
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unchecked")
    private void cancelMult() {

        // Undoes setMult: the banner comes back if one exists, and the commit/cancel bar is
        // hidden.
        if (adContainer != null && !adContainer.isShown()) {
            adContainer.setVisibility(View.VISIBLE);
        }
        if (multOptionView.isShown()) {
            multOptionView.setVisibility(View.GONE);
        }

        // The rows' flags are cleared with the paths, so they stay in step.
        for (int i = 0; i < unpackListAdapter.getCount(); i++)
            ((HashMap<String, Object>) unpackListAdapter.getItem(i)).put("item_select", false);
        // Makes the list rebind its rows from the cleared data.
        unpackListAdapter.notifyDataSetChanged();
        multInnerPaths.clear();
        Toast.makeText(context, getString(R.string.cancel_multi_mode),
                Toast.LENGTH_SHORT).show();

        isMult = false;
    }

    private void setMult() {

        // Hides the banner and shows the bar that holds the commit and cancel buttons.
        if (adContainer != null && adContainer.isShown()) {
            adContainer.setVisibility(View.GONE);
        }
        if (!multOptionView.isShown()) {
            multOptionView.setVisibility(View.VISIBLE);
        }

        Toast.makeText(context, getString(R.string.multi_mode),
                Toast.LENGTH_SHORT).show();

        isMult = true;
    }

    private void show(String innerPath) {
        // The archive is listed off the UI thread, and the result is posted to the handler because
        // only the UI thread may touch the views. The parameter shadows the field, so the thread
        // lists the path that was current when show was called. The bridge calls run in a fixed
        // order: status and option first, then the archive is listed, then entries are fetched for
        // the folder, then everything is unlocked.
        new Thread() {
            public void run() {
                super.run();
                C2JBridge.cSetStatus(0, 0);
                C2JBridge.cSetOption(1, 936);
                C2JBridge.cList(0, filePath, "");
                List<HashMap<String, Object>> data = C2JBridge
                        .GetFileList(innerPath);
                C2JBridge.UnlockAll(0);

                Message msg = new Message();
                // Refresh the file list
                msg.what = Constant.SHOW_IN_THREAD;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Called through onCreateDialog. The built dialog is cached for its id until removeDialog
     * discards it.
     */
    private Dialog buildDialog(int id) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        switch (id) {
        case DIALOG_VER:
            showVerDialog(dialog);
            break;
        case DIALOG_PASSWORD:
            showInputPasswordDialog(dialog);
            break;
        default:
            break;
        }
        return dialog.create();
    }

    private void showVerDialog(AlertDialog.Builder dialog) {
        // A path ending in "/" is a folder and gets an "extract here" button. Any other path is a
        // file and gets an "open" button instead. For a folder, trimPath is called with a forced
        // backslash, so "/docs/" becomes "\docs".
        if (innerPath.endsWith("/")) {
            dialog.setMessage(R.string.unzip_to_current_directory);
            dialog.setPositiveButton(getString(R.string.verify),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent data = new Intent();
                            Config.innerPath = trimPath(innerPath, true);
                            data.putExtra("target", "this");
                            setResult(0, data);
                            finish();

                        }

                    });
        } else {
            dialog.setMessage(getString(R.string.open_or_extract));
            dialog.setPositiveButton(getString(R.string.open),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            Intent data = new Intent();
                            // Without the forced prefix, a top-level file keeps no backslash, so
                            // "/a.txt" becomes "a.txt". A nested path still gets one, so
                            // "/d/a.txt" becomes "\d/a.txt".
                            Config.innerPath = trimPath(innerPath, false);
                            data.putExtra("target", "open");
                            setResult(0, data);

                            finish();
                        }
                    });
        }

        // Both kinds of entry get the "extract to" button, with target "other".
        dialog.setNeutralButton(R.string.unzip_to,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        Config.innerPath = trimPath(innerPath, false);

                        data.putExtra("target", "other");
                        setResult(0, data);
                        finish();
                    }
                });
        dialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void showInputPasswordDialog(AlertDialog.Builder dialog) {
        // The dialog cannot be dismissed by Back or by touching outside it. The user must either
        // enter a password or quit.
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.please_input_password));
        passwordView = new EditText(context);
        passwordView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setView(passwordView);
        dialog.setPositiveButton(R.string.verify,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is passed to the bridge for archive slot 0. A wrong
                        // password is reported back through PASSWORD_ERROR.
                        dialog.dismiss();
                        C2JBridge.SetPassword(0, passwordView.getText()
                                .toString());
                    }
                });
        dialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        quit();
                    }
                });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves multi-select mode if it is on. Otherwise it climbs one folder. For
        // example, "/a/b/" is cut to "/a/b", then to "/a/", and the list reloads. At the root, "/"
        // becomes "", no slash is left, and the activity quits. Back is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMult) {
                cancelMult();
            } else {
                // Go up one directory inside the archive, or leave at the root
                innerPath = innerPath
                        .substring(0, innerPath.lastIndexOf("/"));
                int index = innerPath.lastIndexOf("/");
                if (index >= 0) {
                    innerPath = innerPath.substring(0, index + 1);
                    handler.sendEmptyMessage(0);
                } else {
                    quit();
                }
            }
            return true;
        }
        // Other keys, such as volume, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void quit() {
        // Result code -1 with no intent data, unlike the selection paths, which return 0 with a
        // "target" extra.
        setResult(-1);
        finish();
    }

    protected Dialog onCreateDialog(int id) {
        return buildDialog(id);
    }

    public void finish() {
        // Every way of finishing clears the bridge's shared file list, including quit and each
        // result path.
        C2JBridge.fileList.clear();
        super.finish();
    }

    /**
     * Created on the main thread during construction, so it handles messages on the UI thread,
     * whichever thread sends them.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case Constant.SHOW_IN_THREAD:
                List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) msg.obj;
                ImageView bgView = (ImageView) findViewById(R.id.bg_empty);
                // An empty image is shown when the listing is null or has no entries.
                if (data == null || data.size() == 0) {
                    bgView.setVisibility(View.VISIBLE);
                } else {
                    // 如果有文件的话一定要将之隐藏
                    bgView.setVisibility(View.GONE);
                }

                // A new adapter is built on each reload. The handler is passed in so the adapter
                // can send messages back here.
                unpackListAdapter = new UnpackListAdapter(
                        context, data,
                        R.layout.unpack_list_item, new String[] {
                        "item_img", "item_name", "item_time", "item_size" },
                        new int[] {
                        R.id.item_img, R.id.item_name, R.id.item_time,R.id.item_size },
                        handler);
                uListView.setAdapter(unpackListAdapter);
                break;
            case 0:
                show(innerPath);
                // The subtitle changes at once, while the list for that path arrives later on
                // SHOW_IN_THREAD.
                getSupportActionBar().setSubtitle(innerPath);
                break;
            case Constant.SHOW_DIALOG_VER_EXTRACT:
                // The entry path comes from the message's "filePath" bundle value. The cached
                // dialog is discarded so the buttons match the new entry.
                innerPath = msg.getData().getString("filePath");
                removeDialog(DIALOG_VER);
                showDialog(DIALOG_VER);
                break;
            case Constant.PROG_INPUT_PASSWORD:
                // The password dialog is not removed first, so after its first build the cached
                // instance is shown again.
                showDialog(DIALOG_PASSWORD);
                break;
            case Constant.PASSWORD_ERROR:
                Toast.makeText(context,
                        getString(R.string.password_error), Toast.LENGTH_LONG)
                        .show();
                quit();
                break;
            case Constant.FILE_ERROR:
                Toast.makeText(context,
                        getString(R.string.file_corrupt), Toast.LENGTH_LONG)
                        .show();
                quit();
                break;
            }
        }
    };

    /**
     * Strips one leading and one trailing "/" from the path. It then adds a leading backslash when
     * needPre is set or a "/" is still inside, unless one is already there. For example, "/x/y/"
     * with false gives "\x/y", and "/f" with false gives "f".
     */
    public String trimPath(String path, boolean needPre) {
        String tmpInnerPath = path;
        if (tmpInnerPath.startsWith("/")) {
            tmpInnerPath = tmpInnerPath.substring(1);
        }
        if (tmpInnerPath.endsWith("/")) {
            tmpInnerPath = tmpInnerPath.substring(0, tmpInnerPath.length() - 1);
        }
        if (needPre || tmpInnerPath.contains("/")) {
            if (!tmpInnerPath.startsWith("\\")) {
                tmpInnerPath = "\\" + tmpInnerPath;
            }
        }
        return tmpInnerPath;
    }
}
