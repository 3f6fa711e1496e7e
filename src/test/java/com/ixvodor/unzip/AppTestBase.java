package com.ixvodor.unzip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.android.providers.media.MediaProvider;
import com.box.unzip.R;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.entity.ZFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.dornezo.zarchiver.archiver.C2JBridge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for every test: external storage mounted at a fresh folder, the media store
 * stand-in registered, and the app's process-wide state as at a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected File sd;

    @Before
    public void mountCard() throws IOException {
        sd = temp.newFolder("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // A new process starts with these values (Config's and C2JBridge's initialisers).
        Config.currentZFile = new ZFile();
        Config.currentDir = new ZFile();
        Config.asynProcessZFile = new ZFile();
        Config.multSelectedZFiles.clear();
        Config.isMultOprate = Config.isMultZip = Config.isUnzipAll = false;
        Config.canSlide = true;
        Config.innerPath = null;
        Config.zipOpenFilePath = Config.oprateMultUnzip = "";
        C2JBridge._iAnsverOverwrite = new int[C2JBridge.MAX_TASK_COUNT];
        C2JBridge.bAskOverwrite = new Object[C2JBridge.MAX_TASK_COUNT];
        C2JBridge.clearPasswordHold();
        C2JBridge.fileList.clear();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Idles the main looper until cond holds, while background work goes on. */
    protected static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.yield();
        }
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    protected MainActivity launch(File data) {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(data)));
    }

    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        until(() -> list.getAdapter() != null);
        return activity;
    }

    /** The names in the browser's list, as shown. */
    protected static List<String> rows(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((ZFile) list.getAdapter().getItem(i)).getName());
        return names;
    }

    protected static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String itemName = item instanceof ZFile ? ((ZFile) item).getName() : (String) ((HashMap<?, ?>) item).get("item_name");
            if (itemName.equals(name))
                return i;
        }
        throw new AssertionError("no row " + name);
    }

    protected static MainFragment fragment(MainActivity activity) {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /** Long-presses the browser's row and picks the context menu's item (none for 0). */
    protected static void longPress(MainActivity activity, String name, int itemId) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        int position = position(list, name);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        fragment(activity).onCreateContextMenu(menu, list,
                new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(position, null, list), position, position));
        if (itemId != 0)
            fragment(activity).onContextItemSelected(menu.findItem(itemId));
    }

    /** Taps the list's row with that name, as a user does. */
    protected static void tap(ListView list, String name) {
        int position = position(list, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    protected static void tap(MainActivity activity, String name) {
        tap((ListView) activity.findViewById(R.id.listView), name);
    }

    protected static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A zip of name/text pairs made with java.util.zip; no folder gets an entry of its own. */
    protected static File zip(File file, String... namesAndTexts) throws IOException {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndTexts[i]));
            out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        return file;
    }
}
