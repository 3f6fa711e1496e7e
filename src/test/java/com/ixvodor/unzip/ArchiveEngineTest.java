/*
 * Drives the archive engine through C2JBridge's static calls, as the app makes them, and checks
 * listing, extraction, overwrite and password questions, damage reports, name encodings and
 * compression. setUp builds the bridge and installs a main-looper Handler. The Handler records
 * every message code and answers questions 28 and 27 from the overwriteAnswer and password fields,
 * so a test sets those fields before it extracts. list runs on the test thread. extract runs
 * cExtract on a worker thread and waits for that thread to end, because the engine blocks on
 * answers that only the main looper delivers.
 */
package com.ixvodor.unzip;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.archiver.C2JBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The native stand-in through C2JBridge, called as the app calls it. */
public class ArchiveEngineTest extends AppTestBase {
    /**
     * Codes of every message the handler sees, in arrival order; tests clear it before a phase
     * whose messages they count.
     */
    private final List<Integer> messages = new ArrayList<Integer>();
    /** What the GUI answers to an overwrite question (28) and to a password request (27). */
    private int overwriteAnswer;
    /**
     * Sent with SetPassword whenever message 27 arrives; a wrong value makes extract return false.
     */
    private String password = "";
    /**
     * Built fresh by setUp for every test; the encoding test overwrites it on disk.
     */
    private File zip;
    /**
     * Folder extract writes into; tests that need an empty one point it elsewhere before
     * extracting.
     */
    private File target;

    @Before
    public void setUp() throws IOException {
        // Stops the test at once if the bridge cannot be set up from the application context.
        assertTrue(C2JBridge.init(new ZArchiver(RuntimeEnvironment.getApplication())));
        // Answers are sent from handleMessage on the main looper, so they reach a blocked worker
        // only while the main looper gets to run.
        C2JBridge.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
                if (msg.what == 28)
                    C2JBridge.SetOverwrite(0, overwriteAnswer);
                if (msg.what == 27)
                    C2JBridge.SetPassword(0, password);
            }
        });
        // Holds files only, with a file two folders down, so listing a/ and a/b/ shows whether
        // folders are derived from entry paths.
        zip = zip(new File(sd, "t.zip"), "a/b/c.txt", "ccc", "top.txt", "top");
        target = new File(sd, "out");
    }

    private List<String> list(File archive, String path) {
        C2JBridge.cSetStatus(0, 0);
        // Every listing runs with option 1 set to 936; the GBK-named archive in the encoding test
        // is listed through this setting.
        C2JBridge.cSetOption(1, 936);
        // cList loads the whole archive, then GetFileList returns only the rows directly under
        // path, given as "/", "/a/", "/a/b/".
        C2JBridge.cList(0, archive.getAbsolutePath(), "");
        List<String> names = new ArrayList<String>();
        List<HashMap<String, Object>> rows = C2JBridge.GetFileList(path);
        for (HashMap<String, Object> row : rows)
            names.add(row.get("item_name") + (row.get("item_isdir").equals(1) ? "/" : ""));
        return names;
    }

    /** Runs cExtract on a worker thread, as ExtractFileThread does, answering the GUI's questions. */
    private boolean extract(File archive, String ignore, String files) {
        // One-element array because the lambda may write only through an effectively final local.
        final boolean[] ok = new boolean[1];
        // Created before the worker starts, so the engine is handed a folder that exists.
        target.mkdirs();
        Thread worker = new Thread(() -> {
            C2JBridge.cSetStatus(0, 0);
            ok[0] = C2JBridge.cExtract(0, archive.getAbsolutePath(), ignore, files, target.getAbsolutePath());
            // Runs on the worker right after cExtract returns, whether it succeeded or not.
            C2JBridge.UnlockAll(0);
        });
        worker.start();
        // Polls instead of joining, so the test thread is not blocked and the main looper can
        // still deliver the handler's answers.
        until(() -> !worker.isAlive());
        // The worker's write is visible here because isAlive returning false follows the thread's
        // last action.
        return ok[0];
    }

    @Test
    public void listsNestedFolderWithoutItsOwnEntry() {
        // a/ shows at the root though the archive has no entry for it, and each level lists only
        // its direct children.
        assertEquals(List.of("a/", "top.txt"), list(zip, "/"));
        assertEquals(List.of("b/"), list(zip, "/a/"));
        assertEquals(List.of("c.txt"), list(zip, "/a/b/"));
    }

    @Test
    public void extractsAllAndASelection() throws IOException {
        // Empty ignore and file lists extract everything, and message 26 is expected after the
        // run.
        assertTrue(extract(zip, "", ""));
        assertEquals("ccc", read(new File(target, "a/b/c.txt")));
        assertEquals("top", read(new File(target, "top.txt")));
        assertTrue(messages.contains(26));

        target = new File(sd, "sel");
        // With ignore "-za/b" and file list "\a/b/c.txt", c.txt lands directly in target and its
        // folders are dropped.
        assertTrue(extract(zip, "-za/b", "\\a/b/c.txt"));
        assertEquals(List.of("c.txt"), List.of(target.list()));
    }

    @Test
    public void overwriteAnswersHoldForTheRun() throws IOException {
        write(new File(target, "a/b/c.txt"), "old");
        write(new File(target, "top.txt"), "old");
        // NO with TO_ALL, given to the first question, keeps both old files and stops the second
        // question, so 28 is counted once.
        overwriteAnswer = C2JBridge.ANSWER_NO | C2JBridge.ANSWER_TO_ALL;
        assertTrue(extract(zip, "", ""));
        assertEquals("old", read(new File(target, "a/b/c.txt")));
        assertEquals("old", read(new File(target, "top.txt")));
        assertEquals(1, messages.stream().filter(m -> m == 28).count());

        // Cleared so the count below covers the second run only.
        messages.clear();
        overwriteAnswer = C2JBridge.ANSWER_YES | C2JBridge.ANSWER_TO_ALL;
        assertTrue(extract(zip, "", ""));
        assertEquals("ccc", read(new File(target, "a/b/c.txt")));
        assertEquals("top", read(new File(target, "top.txt")));
        assertEquals(1, messages.stream().filter(m -> m == 28).count());
    }

    @Test
    public void passwordArchivesMadeByCompres() throws IOException {
        write(new File(sd, "src/f.txt"), "secret text");
        for (String type : List.of("zip", "7z")) {
            File locked = new File(sd, "locked." + type);
            // Options are joined by backslashes: type, level 3, password pw1; the file list is
            // names prefixed by '\', relative to the last argument.
            assertTrue(C2JBridge.cCompres(0, locked.getAbsolutePath(), "-t" + type + "\\-mx=3\\-ppw1", "\\f.txt", sd + "/src"));
            C2JBridge.cList(0, locked.getAbsolutePath(), "");
            // item_lock true on the first row shows the entry is marked encrypted.
            assertEquals(true, C2JBridge.GetFileList("/").get(0).get("item_lock"));

            target = new File(sd, type);
            messages.clear();
            password = "wrong";
            // A wrong password fails the run, brings message 30 and leaves no f.txt behind.
            assertFalse(extract(locked, "", ""));
            assertTrue(messages.contains(30));
            assertFalse(new File(target, "f.txt").exists());

            password = "pw1";
            assertTrue(extract(locked, "", ""));
            assertEquals("secret text", read(new File(target, "f.txt")));
        }
        // Debian's 7z, which made the 7z, sees its content encrypted.
        Process slt = new ProcessBuilder("7z", "l", "-slt", sd + "/locked.7z").start();
        // Needs a 7z command on the PATH of the machine running the tests.
        assertTrue(new String(slt.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Encrypted = +"));
    }

    @Test
    public void aTaskEndingWhileAnotherWaitsForItsPasswordLeavesItsLock() throws IOException {
        write(new File(sd, "src/f.txt"), "secret text");
        File locked = new File(sd, "locked.zip");
        assertTrue(C2JBridge.cCompres(0, locked.getAbsolutePath(), "-tzip\\-ppw1", "\\f.txt", sd + "/src"));
        // Replaces setUp's handler: it answers only 27, and first lists another archive to its end
        // as task 1 on the main thread while task 0 waits.
        C2JBridge.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 27) {
                    // another archive is listed to its end before the password is given
                    C2JBridge.cList(1, zip.getAbsolutePath(), "");
                    // Sent only after task 1 is done; the extraction succeeding shows task 0 still
                    // takes its answer.
                    C2JBridge.SetPassword(0, "pw1");
                }
            }
        });
        assertTrue(extract(locked, "", ""));
        assertEquals("secret text", read(new File(target, "f.txt")));
    }

    @Test
    public void damagedArchiveReportsDataError() throws IOException {
        // The first central directory signature ("PK\1\2") overwritten.
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset.
        int cd = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("PK\1\2");
        bytes[cd] = 'X';
        File damaged = new File(sd, "damaged.zip");
        Files.write(damaged.toPath(), bytes);
        messages.clear();
        // cList fails at once, but message 31 comes through the looper, hence the wait; 26 must
        // not appear.
        assertFalse(C2JBridge.cList(0, damaged.getAbsolutePath(), ""));
        until(() -> messages.contains(31));
        assertFalse(messages.contains(26));
    }

    @Test
    public void namesWithoutTheUtf8FlagInUtf8OrTheCodePage() throws IOException {
        // As Info-ZIP's zip writes them on Linux: UTF-8 names without the UTF-8 flag (bit 11).
        byte[] bytes = Files.readAllBytes(zip(new File(sd, "cn.zip"), "报告.txt", "report", "文件夹/说明.txt", "readme").toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // A central header's flags start 8 bytes after its signature, little-endian, so bit 11 is
        // bit 3 of byte 9; clearing it leaves the UTF-8 names unflagged.
        for (int i = text.indexOf("PK\1\2"); i >= 0; i = text.indexOf("PK\1\2", i + 1))
            bytes[i + 9] &= ~8;
        // A local header's flags start 6 bytes after its signature, so bit 11 is bit 3 of byte 7.
        for (int i = text.indexOf("PK\3\4"); i >= 0; i = text.indexOf("PK\3\4", i + 1))
            bytes[i + 7] &= ~8;
        // Written over t.zip, so the list and extract calls below read these names.
        Files.write(zip.toPath(), bytes);
        // The folder is listed before the file, as a/ comes before top.txt in the first test.
        assertEquals(List.of("文件夹/", "报告.txt"), list(zip, "/"));
        assertTrue(extract(zip, "", ""));
        assertEquals("readme", read(new File(target, "文件夹/说明.txt")));
        assertEquals("report", read(new File(target, "报告.txt")));

        File gbk = new File(sd, "gbk.zip");
        // ZipOutputStream with a non-UTF-8 charset writes GBK bytes and no UTF-8 flag; listing it
        // depends on the code page set in list.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(gbk), Charset.forName("GBK"));
        out.putNextEntry(new ZipEntry("报告.txt"));
        out.close();
        assertEquals(List.of("报告.txt"), list(gbk, "/"));
    }

    @Test
    public void loneCompressedFileIsOneEntryAndDamagedWhenTruncated() throws IOException {
        File gz = new File(sd, "notes.txt.gz");
        GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz));
        out.write("hello notes".getBytes(StandardCharsets.UTF_8));
        out.close();
        // A lone .gz lists as one entry named by dropping the .gz suffix.
        assertEquals(List.of("notes.txt"), list(gz, "/"));
        assertTrue(extract(gz, "", ""));
        assertEquals("hello notes", read(new File(target, "notes.txt")));

        byte[] bytes = Files.readAllBytes(gz.toPath());
        // Keeping only the first half, for example 40 of 80 bytes, cuts the compressed stream and
        // its trailer.
        Files.write(gz.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        assertFalse(C2JBridge.cList(0, gz.getAbsolutePath(), ""));
        until(() -> messages.contains(31));
        messages.clear();
        // A file that is not an archive also fails to list, but the test expects no 31 for it.
        assertFalse(C2JBridge.cList(0, write(new File(sd, "no.zip"), "no archive").getAbsolutePath(), ""));
        until(() -> true);
        assertFalse(messages.contains(31));
    }

    @Test
    public void sevenZipListsBack() throws IOException {
        File seven = new File(sd, "t.7z");
        // Compresses t.zip from sd into a level-5 7z, which must list back as that one entry.
        assertTrue(C2JBridge.cCompres(0, seven.getAbsolutePath(), "-t7z\\-mx=5", "\\t.zip", sd.getAbsolutePath()));
        assertEquals(List.of("t.zip"), list(seven, "/"));
    }
}
