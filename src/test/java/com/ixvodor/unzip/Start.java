/*
 * Builds the launched screen under Robolectric, waits for its file list to fill, and prints the
 * title, path bar, rows and any open dialog. It then draws the window into a bitmap for the PNG.
 * Storage and the media provider are set up before the activity is built, so whatever it reads
 * while it sets up finds them.
 */
package com.ixvodor.unzip;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.box.unzip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user launches it, with the host's part only: external storage mounted at
 * -Dsdcard (default: a fresh empty folder), the media store stand-in registered, and -Dopen, if
 * given, as the launching intent's data. Prints the screen and saves it to target/screen.png.
 * Not part of the test run: mvn -B test -Dtest=Start -Dsdcard=DIR [-Dopen=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String sdcard = System.getProperty("sdcard", "");
        // An empty or missing property gives a new temporary folder on each run, so the listing
        // starts out empty.
        File dir = sdcard.isEmpty() ? Files.createTempDirectory("sdcard").toFile() : new File(sdcard).getAbsoluteFile();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        // It is registered under the authority "media" so the app's media-store queries reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String open = System.getProperty("open", "");
        if (!open.isEmpty())
            intent.setData(Uri.fromFile(new File(open)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The list's adapter arrives from background work. The loop idles the main looper and
        // sleeps 10 ms, up to 500 times (about 5 seconds), until the adapter appears.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more idle runs the tasks posted during the last sleep, so the rows are current.
        ShadowLooper.idleMainLooper();

        System.out.println("title: " + activity.getTitle());
        StringBuilder path = new StringBuilder();
        LinearLayout pathBar = (LinearLayout) activity.findViewById(R.id.file_current_path_con);
        for (int i = 0; i < pathBar.getChildCount(); i++) {
            // Only TextView children add a " > " segment to the printed path; the other children
            // are skipped.
            if (pathBar.getChildAt(i) instanceof TextView)
                path.append(" > ").append(((TextView) pathBar.getChildAt(i)).getText());
        }
        System.out.println("path:" + path);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("row: " + ((TextView) row.findViewById(R.id.item_name)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.item_time)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.item_count)).getText());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may have been dismissed already, so only a showing one is printed.
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + shadowOf(dialog).getMessage());

        View root = activity.getWindow().getDecorView();
        // The decor view has been laid out by now. A zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: target/screen.png");
    }
}
