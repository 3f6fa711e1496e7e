/*
 * Exercises MainActivity's file browser under Robolectric: each test lays out files under the card
 * root sd, launches the activity, then drives it with taps, long presses, menu items, key events
 * and broadcasts, and checks the rows, dialogs, toasts, started intents and files on disk. The
 * list often changes only after the action returns, so most checks poll with until() instead of
 * asserting at once. Besides the views, the tests read the app's static Config fields (current
 * folder, selection, multi-select flag, start folder, pending archive). Two tests install a
 * SecurityManager, and each removes it in a finally block so later tests run without it.
 */
package com.ixvodor.unzip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.box.unzip.R;
import com.ixvodor.unzip.dialog.DialogManager;
import com.ixvodor.unzip.entity.Config;
import com.ixvodor.unzip.entity.ZFile;
import com.ixvodor.unzip.entity.ZFileList;
import com.ixvodor.unzip.utils.ExitUtils;
import com.ixvodor.unzip.utils.SharedPreferencesHelper;
import com.ixvodor.unzip.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The file browser's jobs, through MainActivity as the app starts. */
public class BrowserTest extends AppTestBase {


    /**
     * Text of the most recent toast, or null when none has been shown since ShadowToast was last
     * reset, which the rename step relies on.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Unwraps the app's chooser: checks that the next started activity is an ACTION_CHOOSER and
     * returns the intent it carries in EXTRA_INTENT, where the data and MIME type the tests check
     * are found.
     */
    private static Intent chosen(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The card root holds two folders and three files, named so that sorting shows folders first,
     * then type, then name without regard to case.
     */
    @Test
    public void browsesFoldersThePathBarAndBack() throws IOException {
        write(new File(sd, "b.txt"), "b");
        write(new File(sd, "A.zip"), "");
        write(new File(sd, "c.mp3"), "");
        new File(sd, "dir2/sub").mkdirs();
        new File(sd, "Dir1").mkdir();
        MainActivity activity = launch();
        // Dir1 comes before dir2 although 'D' and 'd' differ, and A.zip comes before c.mp3 and
        // b.txt because files are grouped by type before they are ordered by name.
        assertEquals(List.of("Dir1", "dir2", "A.zip", "c.mp3", "b.txt"), rows(activity));

        tap(activity, "dir2");
        until(() -> rows(activity).equals(List.of("sub")));
        tap(activity, "sub");
        // sub is empty, so the list has no rows and the list_empty image must come from bg_empty,
        // not from the no-card picture.
        until(() -> rows(activity).isEmpty());
        ImageView empty = (ImageView) activity.findViewById(R.id.list_empty);
        assertEquals(R.drawable.bg_empty, shadowOf(empty.getDrawable()).getCreatedFromResId());

        LinearLayout pathBar = (LinearLayout) activity.findViewById(R.id.file_current_path_con);
        // The second-to-last child of the path bar holds the current folder's name.
        TextView last = (TextView) pathBar.getChildAt(pathBar.getChildCount() - 2);
        assertEquals("sub", last.getText().toString());
        ((TextView) pathBar.getChildAt(pathBar.getChildCount() - 6)).performClick();
        until(() -> rows(activity).size() == 5);

        tap(activity, "dir2");
        until(() -> rows(activity).equals(List.of("sub")));
        // Inside a subfolder, onKeyDown consumes BACK by returning true and goes up one level,
        // unlike the root case in the next test.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        until(() -> rows(activity).size() == 5);
    }

    @Test
    public void backAtTheRootQuitsOnTheSecondPressAndEmptiesTheCache() throws Exception {
        // Resets ExitUtils' static timestamp, so a back press left over from an earlier test in
        // the same JVM can't make this test's first press count as the second.
        Field last = ExitUtils.class.getDeclaredField("preExitTimestamp");
        last.setAccessible(true);
        last.set(null, 0L);
        MainActivity activity = launch();
        File cached = write(new File(activity.getExternalCacheDir(), "x.txt"), "x");

        // The first BACK at the root is not consumed: it shows the press-again toast and leaves
        // the activity running.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(string(R.string.press_again_to_quit), toast());
        assertFalse(activity.isFinishing());

        // A second press ends in System.exit; this manager turns that into a SecurityException so
        // the test JVM keeps running. checkPermission is overridden to allow everything else,
        // including the setSecurityManager(null) in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
            fail("no exit");
        } catch (SecurityException expected) {
            // The message carries the exit status, so a quit with status 0 gives "exit 0".
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // By the time exit is reached the activity is finishing and the file written into the
        // external cache dir has been deleted.
        assertTrue(activity.isFinishing());
        assertFalse(cached.exists());
    }

    @Test
    public void aFolderKeepsItsScrollPosition() throws IOException {
        new File(sd, "0dir").mkdir();
        // With 0dir sorted first and fifty files f10 to f59, the root lists 51 rows, enough for
        // position 30 to need scrolling.
        for (int i = 10; i < 60; i++)
            write(new File(sd, "f" + i + ".txt"), "");
        MainActivity activity = launch();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        list.setSelection(30);
        until(() -> list.getFirstVisiblePosition() == 30);
        tap(activity, "0dir");
        until(() -> rows(activity).isEmpty());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        // After going back, the first wait confirms the root has been relisted, and only then can
        // the restored scroll position be checked.
        until(() -> rows(activity).size() == 51);
        until(() -> list.getFirstVisiblePosition() == 30);
    }

    @Test
    public void anEmptyFolderLoadedAfterTheFragmentLeftIsNotShown() {
        new File(sd, "empty").mkdir();
        MainActivity activity = launch();
        // Runs AsyncTask work inline, so tapping the folder finishes its loading at once while the
        // result is still queued on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tap(activity, "empty");
        activity.getSupportFragmentManager().beginTransaction().remove(fragment(activity)).commitNow();
        // The fragment is removed before the looper delivers the empty folder's result; the test
        // passes as long as delivering it throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUncaughtExceptionGoesOnToTheHandlerBefore() throws Exception {
        List<Throwable> seen = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before launch(), so any handler the app sets up finds this one as the handler
        // before it; a list collects what reaches it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen.add(e));
        try {
            launch();
            RuntimeException boom = new RuntimeException("boom");
            Thread worker = new Thread(() -> {
                throw boom;
            });
            worker.start();
            worker.join();
            // The worker's exception must arrive exactly once, still the same object; the finally
            // block restores the JVM's own default handler.
            assertEquals(List.of(boom), seen);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void anUnmountedCardShowsNoSdcard() {
        // The card is reported removed before the activity is set up, so start-up has no card to
        // list: the nosdcard image shows and no current folder is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ImageView empty = (ImageView) activity.findViewById(R.id.list_empty);
        assertEquals(R.drawable.nosdcard, shadowOf(empty.getDrawable()).getCreatedFromResId());
        assertNull(Config.currentZFile);

        // mounted later: the card's root is listed
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(sd, "dir").mkdir();
        // A MEDIA_MOUNTED broadcast for the card root makes the activity list it; the adapter is
        // polled because it appears only once that listing is done.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
        ListView list = (ListView) activity.findViewById(R.id.listView);
        until(() -> list.getAdapter() != null);
        assertEquals(List.of("dir"), rows(activity));
    }

    @Test
    public void contextMenuOpensRenamesAndShowsDetails() throws IOException {
        File a = write(new File(sd, "a.txt"), "abc");
        write(new File(sd, "b.txt"), "");
        MainActivity activity = launch();

        // The long-press choice 40 opens the file through the chooser, with the file's Uri as
        // data.
        longPress(activity, "a.txt", 40);
        Intent open = chosen(activity);
        assertEquals(Uri.fromFile(a), open.getData());

        longPress(activity, "a.txt", 36);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's text box is the fragment's newFileNameET; renaming to the existing
        // b.txt must be refused with a toast, leaving a.txt in place.
        fragment(activity).newFileNameET.setText("b.txt");
        click(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.filename_already_used), toast());
        assertTrue(a.exists());

        // Toasts are cleared first, so a null toast below proves that confirming the dialog with
        // the name unchanged shows nothing at all.
        ShadowToast.reset();
        longPress(activity, "a.txt", 36);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(toast());

        longPress(activity, "a.txt", 36);
        fragment(activity).newFileNameET.setText("c.txt");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // A free name succeeds, and the list is relisted as b.txt then c.txt.
        assertEquals(string(R.string.success), toast());
        until(() -> rows(activity).equals(List.of("b.txt", "c.txt")));

        longPress(activity, "c.txt", 41);
        Dialog details = latestDialog();
        assertEquals(new File(sd, "c.txt").getAbsolutePath(), text(details, R.id.info_location));
        // The size field fills in after the dialog opens, so it is polled; the file still holds
        // the 3 bytes "abc", shown as "3.00B".
        until(() -> text(details, R.id.info_size).equals("3.00B"));
        assertEquals(string(R.string.no), text(details, R.id.info_hide));
        assertEquals(string(R.string.yes), text(details, R.id.info_read));
        assertEquals(string(R.string.yes), text(details, R.id.info_write));
    }

    /**
     * Reads the text of one TextView in a details dialog by its view id.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void copyCutPasteAndDelete() throws IOException {
        write(new File(sd, "dir/in.txt"), "in");
        write(new File(sd, "a.txt"), "a");
        new File(sd, "dst").mkdir();
        MainActivity activity = launch();
        // R.id.option is the paste bar: it shows while something is waiting to be pasted and hides
        // again once the paste is done.
        View pasteBar = activity.findViewById(R.id.option);

        // Choice 37 copies: the bar appears, and pasting inside dst recreates dir with its file's
        // bytes.
        longPress(activity, "dir", 37);
        assertEquals(View.VISIBLE, pasteBar.getVisibility());
        tap(activity, "dst");
        until(() -> rows(activity).isEmpty());
        activity.findViewById(R.id.paste).performClick();
        until(() -> rows(activity).equals(List.of("dir")));
        assertEquals("in", read(new File(sd, "dst/dir/in.txt")));
        assertEquals(View.GONE, pasteBar.getVisibility());

        // pasted into its own folder: the file keeps its bytes
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        until(() -> rows(activity).size() == 3);
        longPress(activity, "a.txt", 37);
        tap(activity, "dst");
        until(() -> rows(activity).equals(List.of("dir")));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        until(() -> rows(activity).size() == 3);
        activity.findViewById(R.id.paste).performClick();
        until(() -> string(R.string.fail).equals(toast()));
        assertEquals("a", read(new File(sd, "a.txt")));
        tap(activity, "dst");
        until(() -> rows(activity).equals(List.of("dir")));

        // Choice 38 cuts in.txt from dst/dir; two BACK presses return to the root, where pasting
        // moves the file: it appears in the root, making 4 rows, and is gone from dst/dir.
        tap(activity, "dir");
        until(() -> rows(activity).equals(List.of("in.txt")));
        longPress(activity, "in.txt", 38);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        until(() -> rows(activity).size() == 3);
        activity.findViewById(R.id.paste).performClick();
        until(() -> rows(activity).size() == 4);
        assertTrue(new File(sd, "in.txt").exists());
        assertFalse(new File(sd, "dst/dir/in.txt").exists());

        // Copying dir and pasting inside dir itself is refused at once with path_error, so no wait
        // is needed before the toast check.
        longPress(activity, "dir", 37);
        tap(activity, "dir");
        until(() -> rows(activity).equals(List.of("in.txt")));
        activity.findViewById(R.id.paste).performClick();
        assertEquals(string(R.string.path_error), toast());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        until(() -> rows(activity).size() == 4);
        // Choice 35 deletes after the dialog is confirmed, dropping the root back to 3 rows.
        longPress(activity, "a.txt", 35);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        until(() -> rows(activity).size() == 3);
        assertFalse(new File(sd, "a.txt").exists());

        // a file gone before the delete is confirmed: the progress closes with a failure
        longPress(activity, "in.txt", 35);
        // in.txt is deleted behind the app's back between the prompt and the confirmation.
        new File(sd, "in.txt").delete();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        until(() -> string(R.string.fail).equals(toast()));
        assertFalse(fragment(activity).deleteProgress.isShowing());
    }

    @Test
    public void aMultiCopyThatBreaksOffEndsItsProgress() throws IOException {
        write(new File(sd, "c.txt"), "c");
        write(new File(sd, "d.txt"), "d");
        new File(sd, "dst").mkdir();
        MainActivity activity = launch();
        // Multi-select mode picks c.txt and d.txt, copyMultBtn copies them, and the walk into dst
        // sets up the paste.
        shadowOf(activity).clickMenuItem(R.id.menu_mult);
        tap(activity, "c.txt");
        tap(activity, "d.txt");
        fragment(activity).copyMultBtn.performClick();
        tap(activity, "dst");
        until(() -> rows(activity).isEmpty());
        // d.txt can't be read
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                if (perm.getName().endsWith("/d.txt") && perm.getActions().equals("read"))
                    throw new SecurityException("unreadable");
            }
        });
        try {
            activity.findViewById(R.id.paste).performClick();
            until(() -> string(R.string.fail).equals(toast()));
        } finally {
            System.setSecurityManager(null);
        }
        // The failed paste must close its progress dialog and clear the shared multi-select list.
        assertFalse(fragment(activity).copyProgress.isShowing());
        assertTrue(Config.multSelectedZFiles.isEmpty());
    }

    @Test
    public void newFolderAndFileFromTheMenu() {
        MainActivity activity = launch();
        // Each menu item opens a dialog whose view is an EditText; the folder gets "docs" and the
        // file "note.txt", and both must report success.
        for (int item : new int[] { R.id.menu_new_folder, R.id.menu_new_file }) {
            shadowOf(activity).clickMenuItem(item);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(item == R.id.menu_new_folder ? "docs" : "note.txt");
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals(string(R.string.success), toast());
        }
        until(() -> rows(activity).equals(List.of("docs", "note.txt")));
        assertTrue(new File(sd, "docs").isDirectory());
        assertTrue(new File(sd, "note.txt").isFile());

        // Confirming a new file with the box left empty fails.
        shadowOf(activity).clickMenuItem(R.id.menu_new_file);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.fail), toast());
    }

    @Test
    public void tappingAFileOpensItByType() throws IOException {
        File text = write(new File(sd, "t.txt"), "");
        write(new File(sd, "p.jpg"), "");
        File apk = write(new File(sd, "x.apk"), "");
        File zip = zip(new File(sd, "z.zip"), "f.txt", "f");
        MainActivity activity = launch();

        tap(activity, "t.txt");
        Intent view = chosen(activity);
        assertEquals(Uri.fromFile(text), view.getData());
        // A text file is offered through the chooser as text/plain, a .jpg as image/jpeg.
        assertEquals("text/plain", view.getType());
        tap(activity, "p.jpg");
        assertEquals("image/jpeg", chosen(activity).getType());

        // A zip is not handed to the chooser: UnpackActivity starts, with the archive's absolute
        // path in the filePath extra.
        tap(activity, "z.zip");
        Intent unpack = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnpackActivity.class.getName(), unpack.getComponent().getClassName());
        assertEquals(zip.getAbsolutePath(), unpack.getStringExtra("filePath"));

        // An .apk first asks: the positive button installs through the chooser with the
        // package-archive MIME type, while the neutral one starts an activity that gets the .apk's
        // path in filePath.
        tap(activity, "x.apk");
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        click(install, AlertDialog.BUTTON_POSITIVE);
        Intent installIntent = chosen(activity);
        assertEquals("application/vnd.android.package-archive", installIntent.getType());
        tap(activity, "x.apk");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(apk.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("filePath"));
    }

    @Test
    public void multiSelectActsOnTheSelection() throws IOException {
        zip(new File(sd, "a.zip"), "f.txt", "f");
        zip(new File(sd, "b.zip"), "g.txt", "g");
        write(new File(sd, "c.txt"), "c");
        new File(sd, "dst").mkdir();
        MainActivity activity = launch();
        MainFragment fragment = fragment(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_mult);
        // In multi-select mode the bottom bar shows, and with nothing selected its delete and
        // unzip buttons are not clickable.
        assertEquals(View.VISIBLE, fragment.optionMult.getVisibility());
        assertFalse(fragment.delMultBtn.isClickable());
        assertFalse(fragment.unzipMultBtn.isClickable());

        tap(activity, "a.zip");
        tap(activity, "b.zip");
        // The title counts the selection. Unzip stays clickable only while every selected row is
        // an archive, so adding c.txt disables it; the second tap removes c.txt again.
        assertEquals(String.format(string(R.string.selected_size), 2), activity.getTitle().toString());
        assertTrue(fragment.delMultBtn.isClickable());
        assertTrue(fragment.unzipMultBtn.isClickable());
        tap(activity, "c.txt");
        assertFalse(fragment.unzipMultBtn.isClickable());
        tap(activity, "c.txt");

        // Choice 0 on a row in this mode selects all four rows (dst, a.zip, b.zip, c.txt) and
        // clears them on a second press, just as allMultBtn does.
        longPress(activity, "a.zip", 0);
        assertEquals(4, Config.multSelectedZFiles.size());
        longPress(activity, "a.zip", 0);
        assertEquals(0, Config.multSelectedZFiles.size());
        fragment.allMultBtn.performClick();
        assertEquals(4, Config.multSelectedZFiles.size());
        fragment.allMultBtn.performClick();
        assertEquals(0, Config.multSelectedZFiles.size());

        tap(activity, "c.txt");
        // Copying the selection leaves multi-select mode at once; the paste into dst then works
        // like a single copy, and the source remains in the root.
        fragment.copyMultBtn.performClick();
        assertFalse(Config.isMultOprate);
        tap(activity, "dst");
        until(() -> rows(activity).isEmpty());
        activity.findViewById(R.id.paste).performClick();
        until(() -> rows(activity).equals(List.of("c.txt")));
        assertTrue(new File(sd, "c.txt").exists());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        until(() -> rows(activity).size() == 4);
        shadowOf(activity).clickMenuItem(R.id.menu_mult);
        tap(activity, "c.txt");
        // Deleting the selected c.txt after the confirmation leaves the three rows dst, a.zip and
        // b.zip.
        fragment.delMultBtn.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        until(() -> rows(activity).size() == 3);
        assertFalse(new File(sd, "c.txt").exists());

        // Choosing the menu item again leaves the mode: the flag clears, the bar hides and the
        // title returns to the app name.
        shadowOf(activity).clickMenuItem(R.id.menu_mult);
        assertFalse(Config.isMultOprate);
        assertEquals(View.GONE, fragment.optionMult.getVisibility());
        assertEquals(string(R.string.app_name), activity.getTitle().toString());

        // select all and leave; select all, untap the last row, delete: only the rows selected go
        shadowOf(activity).clickMenuItem(R.id.menu_mult);
        fragment.allMultBtn.performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_mult);
        shadowOf(activity).clickMenuItem(R.id.menu_mult);
        fragment.allMultBtn.performClick();
        tap(activity, "b.zip");
        fragment.delMultBtn.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        until(() -> rows(activity).equals(List.of("b.zip")));
    }

    @Test
    public void aViewIntentAsksOpenOrUnzipTo() throws IOException {
        File zip = zip(new File(sd, "dl/v.zip"), "f.txt", "f");
        // The activity is launched with the archive, so it first asks what to do with it.
        MainActivity activity = launch(zip);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.select_option), shadowOf(dialog).getMessage().toString());
        // The neutral choice shows the extract bar and stores the archive as the pending one in
        // Config.asynProcessZFile.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.option_extract).getVisibility());
        assertEquals(zip.getAbsolutePath(), Config.asynProcessZFile.getAbsolutePath());
        // extracted at once: into the archive's folder, the one shown
        activity.findViewById(R.id.extract).performClick();
        // f.txt lands in dl next to v.zip and is sorted after it because zip comes before txt by
        // type.
        until(() -> rows(activity).equals(List.of("v.zip", "f.txt")));
    }

    @Test
    public void cardBroadcastsCloseOrRelist() throws IOException {
        MainActivity activity = launch();
        write(new File(sd, "new.txt"), "");
        // A MEDIA_MOUNTED broadcast relists the current folder, picking up a file written after
        // launch.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
        until(() -> rows(activity).equals(List.of("new.txt")));

        // MEDIA_EJECT for the card closes the activity with the no-card toast.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(sd)));
        until(activity::isFinishing);
        assertEquals(string(R.string.sdcard_not_found), toast());
    }

    @Test
    public void rules() throws IOException {
        // isaSubFile: the folder itself and what lies inside, not a name that merely starts alike
        assertTrue(Tools.isaSubFile(new ZFile("/a/b"), new ZFile("/a/b")));
        assertTrue(Tools.isaSubFile(new ZFile("/a/b"), new ZFile("/a/b/c")));
        assertFalse(Tools.isaSubFile(new ZFile("/a/b"), new ZFile("/a/bc")));

        // copying a folder copies its whole tree
        write(new File(sd, "src/x/y.txt"), "y");
        // The copy recreates src inside dst, so the file ends up at dst/src/x/y.txt.
        assertTrue(Tools.singleCopyFile(new File(sd, "src"), new File(sd, "dst")));
        assertEquals("y", read(new File(sd, "dst/src/x/y.txt")));

        // sort order: folders first, then by type, then by name regardless of case
        ZFileList list = new ZFileList();
        for (String name : new String[] { "b.txt", "dst", "A.TXT", "z.zip", "src" })
            list.add(new ZFile(new File(sd, name).getAbsolutePath()));
        new File(sd, "z.zip").createNewFile();
        list.sortWithType(ZFileList.SORT_TYPE);
        StringBuilder order = new StringBuilder();
        for (ZFile zFile : list.getzFiles())
            order.append(zFile.getName()).append(' ');
        // The folders dst and src come first, then z.zip because zip comes before txt by type,
        // then A.TXT before b.txt by name regardless of case.
        assertEquals("dst src z.zip A.TXT b.txt ", order.toString());

        // the start folder: the card's root, or the folder chosen with "start here"
        MainActivity activity = launch();
        // Without a saved choice the start folder is the card root.
        assertEquals(sd.getAbsolutePath(), Config.initDir);
        tap(activity, "src");
        until(() -> rows(activity).equals(List.of("x")));
        // "Start here" saves the current folder under initDir in the app's preferences, so a fresh
        // launch opens src and lists only x.
        shadowOf(activity).clickMenuItem(R.id.menu_start_here);
        assertEquals(new File(sd, "src").getAbsolutePath(),
                new SharedPreferencesHelper(activity, Config.preferenceFileName).getValue("initDir"));
        MainActivity again = launch();
        assertEquals(List.of("x"), rows(again));
    }
}
