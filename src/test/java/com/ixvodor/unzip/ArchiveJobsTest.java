/*
 * Drives the app's archive jobs end to end through its screens under Robolectric. MainActivity's
 * browser opens an archive in UnpackActivity, and that activity's result is handed back by hand.
 * Extraction, compression, passwords, overwrite questions and auto-delete then run through the
 * bridge. Helpers tap rows, click dialog buttons and wait with until for the background work. They
 * read both ListViews by the item_name of their HashMap rows. The started field carries the Intent
 * that opened the current UnpackActivity, so back can return its result to MainActivity under that
 * same Intent.
 */
package com.ixvodor.unzip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.box.unzip.R;
import com.ixvodor.unzip.dialog.SingleProgressDialog;
import com.ixvodor.unzip.dialog.ZipDialog;
import com.ixvodor.unzip.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

import ru.dornezo.zarchiver.archiver.C2JBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The archive jobs from the screens, the engine stand-in doing the work. */
public class ArchiveJobsTest extends AppTestBase {

    /**
     * Set by open and read by back, so back must follow the open of the same UnpackActivity.
     */
    private Intent started;

    private static void toastIs(int id) {
        // Only the latest toast is compared, so a match shown earlier and then replaced does not
        // pass.
        assertEquals(string(id), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the archive in the browser and starts the UnpackActivity it asks for. */
    private UnpackActivity open(MainActivity main, String name) {
        tap(main, name);
        // getNextStartedActivity removes the intent from the queue, so each open sees only the one
        // its own tap caused.
        started = shadowOf(main).getNextStartedActivity();
        // Built from the very Intent MainActivity started, so it opens the archive the tap chose.
        UnpackActivity unpack = Robolectric.buildActivity(UnpackActivity.class, started).setup().get();
        ListView list = list(unpack);
        // Waits until the listing fills the list or the activity gives up, as it does on a damaged
        // archive.
        until(() -> list.getAdapter() != null || unpack.isFinishing());
        return unpack;
    }

    private static ListView list(UnpackActivity unpack) {
        return (ListView) unpack.findViewById(R.id.ulistView);
    }

    private static List<String> rows(UnpackActivity unpack) {
        List<String> names = new ArrayList<String>();
        ListView list = list(unpack);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add((String) ((HashMap<?, ?>) list.getAdapter().getItem(i)).get("item_name"));
        return names;
    }

    /** Hands UnpackActivity's result back to the browser, as the system does. */
    private void back(MainActivity main, UnpackActivity unpack) {
        assertTrue(unpack.isFinishing());
        // Delivers UnpackActivity's result code and data to MainActivity under the Intent that
        // started it.
        shadowOf(main).receiveResult(started, shadowOf(unpack).getResultCode(), shadowOf(unpack).getResultIntent());
    }

    private static void rowButton(ListView list, String name) {
        int position = position(list, name);
        // Builds a row view for that position and clicks its button, then idles the main looper so
        // the dialog the click opens is ready for getLatestAlertDialog.
        list.getAdapter().getView(position, null, list).findViewById(R.id.item_unrarBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog progress(MainActivity main) {
        // The dialog of the one SingleProgressDialog kept for main; its closing marks a job's end
        // in the helpers below.
        return SingleProgressDialog.getInstance(main).getDialog();
    }

    /** Goes to the folder and taps the extract bar's button. */
    private static void extractIn(MainActivity main, String folder, int expectedRows) {
        // The extract bar must already show, so a missing "unzip to" step fails here and not
        // later.
        assertEquals(View.VISIBLE, main.findViewById(R.id.option_extract).getVisibility());
        tap(main, folder);
        // expectedRows is what the target folder holds before extracting, for example 0 for an
        // empty dst.
        until(() -> rows(main).size() == expectedRows);
        main.findViewById(R.id.extract).performClick();
        // Returns only once the progress dialog has closed, so the job's files are on disk for the
        // caller.
        until(() -> !progress(main).isShowing());
    }

    private File sample() throws IOException {
        // Two folder levels: top.txt at the root, in.txt in dir and x.txt in dir/sub.
        return zip(new File(sd, "a.zip"), "top.txt", "top", "dir/in.txt", "in", "dir/sub/x.txt", "x");
    }

    /** The sample, and bad.zip: a copy of it whose central directory is broken. */
    private void damaged() throws IOException {
        byte[] bytes = Files.readAllBytes(sample().toPath());
        // The first central directory signature is overwritten; ISO-8859-1 keeps one char per
        // byte, so the index is the byte offset.
        bytes[new String(bytes, "ISO-8859-1").indexOf("PK\1\2")] = 'X';
        Files.write(new File(sd, "bad.zip").toPath(), bytes);
    }

    @Test
    public void browsesInsideAnArchive() throws IOException {
        damaged();
        // empty.zip is made from the bytes given, and the archive view is expected to show its
        // empty background for it.
        Files.write(new File(sd, "empty.zip").toPath(), new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        MainActivity main = launch();

        UnpackActivity unpack = open(main, "a.zip");
        // The title is the archive's name, and the subtitle below becomes the path inside it.
        assertEquals("a.zip", unpack.getSupportActionBar().getTitle());
        assertEquals(List.of("dir", "top.txt"), rows(unpack));
        tap(list(unpack), "dir");
        until(() -> rows(unpack).equals(List.of("sub", "in.txt")));
        assertEquals("/dir/", unpack.getSupportActionBar().getSubtitle());
        // Back inside a folder goes up one level; at the root it finishes the activity with result
        // -1, Activity.RESULT_OK.
        unpack.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        until(() -> rows(unpack).equals(List.of("dir", "top.txt")));
        unpack.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(unpack.isFinishing());
        assertEquals(-1, shadowOf(unpack).getResultCode());

        UnpackActivity empty = open(main, "empty.zip");
        assertEquals(View.VISIBLE, empty.findViewById(R.id.bg_empty).getVisibility());

        UnpackActivity bad = open(main, "bad.zip");
        // A damaged archive closes the view at once and reports file_corrupt in a toast.
        assertTrue(bad.isFinishing());
        toastIs(R.string.file_corrupt);
    }

    @Test
    public void takesEntriesFromTheArchive() throws IOException {
        sample();
        new File(sd, "dst").mkdir();
        MainActivity main = launch();

        // open: the entry goes to the cache and on to the chooser
        UnpackActivity unpack = open(main, "a.zip");
        tap(list(unpack), "top.txt");
        // POSITIVE on the entry's dialog opens it: the entry is copied to the external cache
        // folder and a chooser is started for it.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        back(main, unpack);
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The chooser carries the view intent in EXTRA_INTENT, and its data path must be the
        // cached copy.
        Intent chosen = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File cached = new File(main.getExternalCacheDir(), "top.txt");
        assertEquals(cached.getAbsolutePath(), chosen.getData().getPath());
        assertEquals("top", read(cached));

        // unzip to: only the entry lands in the folder chosen, its inner folders cut off
        unpack = open(main, "a.zip");
        tap(list(unpack), "dir");
        // Effectively final copy for the lambda, since unpack is reassigned below.
        UnpackActivity inner = unpack;
        until(() -> rows(inner).equals(List.of("sub", "in.txt")));
        tap(list(unpack), "in.txt");
        // NEUTRAL is "unzip to": the browser then shows the extract bar for choosing a folder.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        back(main, unpack);
        // dst is empty beforehand; afterwards it holds in.txt alone, not dir/in.txt.
        extractIn(main, "dst", 0);
        until(() -> rows(main).equals(List.of("in.txt")));
        assertEquals("in", read(new File(sd, "dst/in.txt")));
        // Back moves the browser from dst up to sd.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        // the cache folder is on the card, beside the archive
        until(() -> rows(main).size() == 3);

        // a folder's verify extracts it into the browser's folder
        unpack = open(main, "a.zip");
        // The folder row's button with POSITIVE extracts dir into sd, raising the browser's rows
        // from 3 to 4.
        rowButton(list(unpack), "dir");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        back(main, unpack);
        until(() -> !progress(main).isShowing() && rows(main).size() == 4);
        assertEquals("x", read(new File(sd, "dir/sub/x.txt")));

        // after that, a whole-archive "unzip to" extracts the whole archive
        rowButton((ListView) main.findViewById(R.id.listView), "a.zip");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        // dst already holds in.txt, hence one row; top.txt and dir/sub/x.txt show that the whole
        // archive came out, not the earlier entry.
        extractIn(main, "dst", 1);
        assertEquals("top", read(new File(sd, "dst/top.txt")));
        assertEquals("x", read(new File(sd, "dst/dir/sub/x.txt")));
    }

    @Test
    public void multiSelectInTheArchive() throws IOException {
        sample();
        new File(sd, "dst").mkdir();
        MainActivity main = launch();
        UnpackActivity unpack = open(main, "a.zip");
        shadowOf(unpack).clickMenuItem(R.id.menu_mult);
        unpack.findViewById(R.id.btn_mult_commit).performClick();
        assertFalse(unpack.isFinishing());
        toastIs(R.string.no_file_selected);

        tap(list(unpack), "top.txt");
        tap(list(unpack), "dir");
        unpack.findViewById(R.id.btn_mult_commit).performClick();
        back(main, unpack);
        extractIn(main, "dst", 0);
        assertEquals("top", read(new File(sd, "dst/top.txt")));
        assertEquals("x", read(new File(sd, "dst/dir/sub/x.txt")));
    }

    @Test
    public void extractsAWholeArchiveFromTheBrowser() throws IOException {
        sample();
        new File(sd, "dst").mkdir();
        zip(new File(sd, "b.zip"), "f.txt", "f");
        // a dangling link where b.zip's target folder would go: the folder can't be made
        Files.createSymbolicLink(new File(sd, "b").toPath(), new File(sd, "gone").toPath());
        MainActivity main = launch();
        ListView list = (ListView) main.findViewById(R.id.listView);
        rowButton(list, "b.zip");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The folder cannot be made over the dangling link, so the job ends with the unwritable
        // toast.
        until(() -> string(R.string.unwritable).equals(ShadowToast.getTextOfLatestToast()));

        rowButton(list, "a.zip");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // POSITIVE extracts into a folder named after the archive beside it: a/ for a.zip; b, the
        // link, stays last in the rows.
        until(() -> rows(main).equals(List.of("a", "dst", "a.zip", "b.zip", "b")));
        assertEquals("x", read(new File(sd, "a/dir/sub/x.txt")));

        rowButton(list, "a.zip");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        // dst is empty here in this test, so 0 rows before the extraction.
        extractIn(main, "dst", 0);
        assertEquals("top", read(new File(sd, "dst/top.txt")));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        // Back in sd: a, dst, a.zip, b.zip and b.
        until(() -> rows(main).size() == 5);

        shadowOf(main).clickMenuItem(R.id.menu_auto_delete);
        longPress(main, "a.zip", 39);
        // With auto-delete on, this long-press action extracts a.zip into the browser's folder and
        // removes the archive; dir and top.txt join the rows.
        until(() -> !new File(sd, "a.zip").exists() && rows(main).equals(List.of("a", "dir", "dst", "b.zip", "top.txt", "b")));
        assertEquals("in", read(new File(sd, "dir/in.txt")));

        // "unzip to" a folder with auto-delete: the folder and its new files stay, the archive goes
        rowButton(list, "b.zip");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        // dst already holds top.txt and dir from the earlier run, hence 2 rows.
        extractIn(main, "dst", 2);
        until(() -> !new File(sd, "b.zip").exists());
        assertEquals("f", read(new File(sd, "dst/f.txt")));
    }

    @Test
    public void aCompressedFileOpensOnATapAndAnUnlistedTypeAsks() throws IOException {
        GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(sd, "notes.txt.gz")));
        gz.write("n".getBytes());
        gz.close();
        write(new File(sd, "x.xyz"), "");
        MainActivity main = launch();
        // A .gz opens in the archive view as one entry, its name without .gz.
        assertEquals(List.of("notes.txt"), rows(open(main, "notes.txt.gz")));

        tap(main, "x.xyz");
        // A type with no known handler starts no activity and asks for a file type instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(string(R.string.select_file_type), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void aFailedWholeRunLeavesTheNextPartOfAnArchiveToAutoDeleteNothing() throws Exception {
        damaged();
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_auto_delete);
        rowButton((ListView) main.findViewById(R.id.listView), "bad.zip");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The whole-archive run on bad.zip fails with file_corrupt while auto-delete is on.
        until(() -> string(R.string.file_corrupt).equals(ShadowToast.getTextOfLatestToast()));

        UnpackActivity unpack = open(main, "a.zip");
        // Next, one folder of a.zip is extracted through the archive view, into sd.
        rowButton(list(unpack), "dir");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        back(main, unpack);
        until(() -> rows(main).contains("dir"));
        // message 48 would follow the completion at once
        Thread.sleep(300);
        // Runs whatever the looper received during the sleep, so a deletion posted after
        // completion would already have happened.
        shadowOf(Looper.getMainLooper()).idle();
        // Extracting one folder after the failed run must leave a.zip on disk.
        assertTrue(new File(sd, "a.zip").exists());
    }

    private File locked() throws IOException {
        write(new File(sd, "src/s.txt"), "secret");
        File locked = new File(sd, "locked.zip");
        // Zip with password "right" on s.txt, placed at the root of locked.zip.
        assertTrue(C2JBridge.cCompres(0, locked.getAbsolutePath(), "-tzip\\-pright", "\\s.txt", sd + "/src"));
        return locked;
    }

    private static AlertDialog askPassword(MainActivity main) {
        rowButton((ListView) main.findViewById(R.id.listView), "locked.zip");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The fragment's passwordView turns non-null and shown once the engine asks, and the
        // latest dialog is then the password dialog.
        until(() -> fragment(main).passwordView != null && fragment(main).passwordView.isShown());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void passwordsAreAskedFor() throws IOException {
        locked();
        MainActivity main = launch();
        File out = new File(sd, "locked/s.txt");

        AlertDialog dialog = askPassword(main);
        fragment(main).passwordView.setText("wrong");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // A wrong password ends the job with the password_error toast and writes nothing.
        until(() -> string(R.string.password_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(out.exists());

        dialog = askPassword(main);
        fragment(main).passwordView.setText("right");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Waits for the file, then for the progress dialog to close, so the file is complete
        // before it is read.
        until(out::exists);
        until(() -> !progress(main).isShowing());
        assertEquals("secret", read(out));

        // Removes the output folder, so the third run asks for a password and not about
        // overwriting.
        Tools.delete(new File(sd, "locked"));
        dialog = askPassword(main);
        // Cancelling the password closes progress at once, leaves sPasswordHold as "" and writes
        // no file.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(progress(main).isShowing());
        assertEquals("", C2JBridge.sPasswordHold);
        assertFalse(out.exists());
    }

    private static List<AlertDialog> questions() {
        List<AlertDialog> asked = new ArrayList<AlertDialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matches by the title's end, since the overwrite title has more text before the fixed
            // question; only showing alert dialogs count.
            if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getTitle())
                    .endsWith(string(R.string.already_exists_overwrite)) && dialog.isShowing())
                asked.add((AlertDialog) dialog);
        }
        return asked;
    }

    @Test
    public void overwriteIsAskedForExistingFiles() throws IOException {
        zip(new File(sd, "a.zip"), "one.txt", "new", "two.txt", "new");
        write(new File(sd, "a/one.txt"), "old");
        write(new File(sd, "a/two.txt"), "old");
        MainActivity main = launch();
        ListView list = (ListView) main.findViewById(R.id.listView);
        // an entry opened first: its copy to the cache overwrites without asking, that run only
        UnpackActivity unpack = open(main, "a.zip");
        tap(list(unpack), "one.txt");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        back(main, unpack);
        // The opened entry has reached its chooser, so that run is over before the next one
        // starts.
        until(() -> shadowOf(main).getNextStartedActivity() != null);

        rowButton(list, "a.zip");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Questions come one at a time, so exactly one shows before it is answered.
        until(() -> questions().size() == 1);
        // allHandleCheck ticked makes this NO hold for both files, so no second question follows.
        fragment(main).allHandleCheck.setChecked(true);
        click(questions().get(0), AlertDialog.BUTTON_NEGATIVE);
        // the cache folder is on the card too
        until(() -> rows(main).size() == 3 && !progress(main).isShowing());
        assertTrue(questions().isEmpty());
        assertEquals("old", read(new File(sd, "a/one.txt")));
        assertEquals("old", read(new File(sd, "a/two.txt")));

        rowButton(list, "a.zip");
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Without the check each existing file asks in turn: two questions, each answered YES.
        for (int i = 0; i < 2; i++) {
            until(() -> questions().size() == 1);
            click(questions().get(0), AlertDialog.BUTTON_POSITIVE);
        }
        // readOrEmpty turns a failed read into "", so the wait keeps polling instead of throwing.
        until(() -> readOrEmpty(new File(sd, "a/two.txt")).equals("new"));
        assertEquals("new", read(new File(sd, "a/one.txt")));
    }

    private static String readOrEmpty(File file) {
        try {
            return read(file);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void compressesFromTheBrowser() throws IOException {
        write(new File(sd, "a.txt"), "a");
        write(new File(sd, "docs/d.txt"), "d");
        new File(sd, "dst").mkdir();
        MainActivity main = launch();

        // The long press with 47 opens ZipDialog. Its default name is the source's name plus .zip,
        // the small type switches the extension to .7z, and the normal type switches it back.
        longPress(main, "a.txt", 47);
        ZipDialog zip = ZipDialog.instance;
        assertEquals("a.zip", zip.zipNameET.getText().toString());
        zip.zipTypeSmall.setChecked(true);
        assertEquals("a.7z", zip.zipNameET.getText().toString());
        zip.zipTypeNormal.setChecked(true);
        assertEquals("a.zip", zip.zipNameET.getText().toString());
        // POSITIVE compresses into the current folder, beside the source.
        click(ZipDialog.zipDialog, AlertDialog.BUTTON_POSITIVE);
        until(() -> rows(main).equals(List.of("docs", "dst", "a.zip", "a.txt")));
        assertEquals(List.of("a.txt"), entries(new File(sd, "a.zip")));

        longPress(main, "docs", 47);
        assertEquals("docs.zip", zip.zipNameET.getText().toString());
        // A password and delete-after are set, then NEUTRAL, "zip to", shows the zip bar so the
        // target folder can be chosen.
        zip.zipPasswordET.setText("pw");
        zip.zipAfterDel.setChecked(true);
        click(ZipDialog.zipDialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, main.findViewById(R.id.option_zip).getVisibility());
        tap(main, "dst");
        until(() -> rows(main).isEmpty());
        main.findViewById(R.id.zip_btn).performClick();
        // Only docs.zip is in dst, and docs is gone because delete-after was ticked.
        until(() -> rows(main).equals(List.of("docs.zip")));
        assertFalse(new File(sd, "docs").exists());
        C2JBridge.cList(0, new File(sd, "dst/docs.zip").getAbsolutePath(), "");
        // Entries sit under /docs/, the folder's own name, and each must be marked locked.
        for (HashMap<String, Object> row : C2JBridge.GetFileList("/docs/"))
            assertEquals(true, row.get("item_lock"));

        longPress(main, "docs.zip", 47);
        // A blank name is rejected with the filename_empty toast.
        zip.zipNameET.setText(" ");
        click(ZipDialog.zipDialog, AlertDialog.BUTTON_POSITIVE);
        toastIs(R.string.filename_empty);

        // compressing that fails (no such folder) keeps the source; the next name keeps the 7z type
        zip.zipTypeSmall.setChecked(true);
        zip.zipNameET.setText("gone/docs.7z");
        zip.zipAfterDel.setChecked(true);
        click(ZipDialog.zipDialog, AlertDialog.BUTTON_POSITIVE);
        // The failed run into a folder that does not exist must leave docs.zip in place despite
        // delete-after.
        assertTrue(new File(sd, "dst/docs.zip").exists());
        longPress(main, "docs.zip", 47);
        // The next default name keeps the 7z type chosen before, docs.7z.
        assertEquals("docs.7z", zip.zipNameET.getText().toString());
    }

    @Test
    public void compressesAMultiSelection() throws IOException {
        write(new File(sd, "a.txt"), "a");
        write(new File(sd, "b.txt"), "b");
        write(new File(sd, "c.txt"), "c");
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_mult);
        tap(main, "a.txt");
        tap(main, "b.txt");
        fragment(main).zipMultBtn.performClick();
        // For a selection the default name here is sdcard.zip, and the archive holds exactly the
        // two selected files.
        assertEquals("sdcard.zip", ZipDialog.instance.zipNameET.getText().toString());
        click(ZipDialog.zipDialog, AlertDialog.BUTTON_POSITIVE);
        until(() -> rows(main).contains("sdcard.zip"));
        assertEquals(List.of("a.txt", "b.txt"), entries(new File(sd, "sdcard.zip")));

        // "zip to" for a selection, then for one file
        shadowOf(main).clickMenuItem(R.id.menu_mult);
        tap(main, "c.txt");
        fragment(main).zipMultBtn.performClick();
        // NEUTRAL, then zip_btn in the same folder, compresses the selection of c.txt there; then
        // the same is done for a.txt alone.
        click(ZipDialog.zipDialog, AlertDialog.BUTTON_NEUTRAL);
        main.findViewById(R.id.zip_btn).performClick();
        longPress(main, "a.txt", 47);
        click(ZipDialog.zipDialog, AlertDialog.BUTTON_NEUTRAL);
        main.findViewById(R.id.zip_btn).performClick();
        until(() -> rows(main).contains("a.zip"));
        // a.txt's own "zip to" run must produce a.zip holding only a.txt.
        assertEquals(List.of("a.txt"), entries(new File(sd, "a.zip")));
    }

    private static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<String>();
        ZipFile file = new ZipFile(zip);
        file.stream().forEach(e -> names.add(e.getName()));
        file.close();
        // Sorted, so the check does not depend on the order of entries in the file.
        Collections.sort(names);
        return names;
    }

    @Test
    public void progressGoesToTheNotificationWhileTheDialogIsAway() throws IOException {
        StringBuilder big = new StringBuilder();
        // Each big text is 108,890 characters: 20000 numbered lines, from 2 to 6 characters each
        // with the newline.
        for (int i = 0; i < 20000; i++)
            big.append(i).append('\n');
        String[] entries = new String[42];
        // The array alternates name and content: 20 big entries f0.txt, f2.txt … f38.txt, each
        // with its index appended.
        for (int i = 0; i < 40; i += 2) {
            entries[i] = "f" + i + ".txt";
            entries[i + 1] = big.toString() + i;
        }
        // The last pair: last.txt with content "new".
        entries[40] = "last.txt";
        entries[41] = "new";
        zip(new File(sd, "a.zip"), entries);
        // The last entry is there already: its question holds the extraction until answered.
        write(new File(sd, "a/last.txt"), "old");
        MainActivity main = launch();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        rowButton((ListView) main.findViewById(R.id.listView), "a.zip");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs just the task the click posted, starting the job while the loop below controls the
        // rest.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // the user sends the progress dialog away
        progress(main).cancel();
        boolean notified = false;
        Looper looper = Looper.getMainLooper();
        // every task up to the question, and those queued behind it
        for (long end = System.currentTimeMillis() + 20000; (questions().isEmpty() || !shadowOf(looper).isIdle())
                && System.currentTimeMillis() < end; ) {
            // Yields when idle so the worker can post; otherwise it runs one task and then checks
            // notification 0, since that notification may show only between tasks.
            if (shadowOf(looper).isIdle())
                Thread.yield();
            else
                shadowOf(looper).runOneTask();
            notified |= shadowOf(notifications).getNotification(0) != null;
        }
        assertTrue(notified);
        // NO to the last question finishes the job: a and a.zip show, the notification is gone and
        // last.txt stays "old".
        click(questions().get(0), AlertDialog.BUTTON_NEGATIVE);
        until(() -> rows(main).size() == 2);
        assertNull(shadowOf(notifications).getNotification(0));
        assertEquals("old", read(new File(sd, "a/last.txt")));
    }
}
