/*
 * Checks the left menu's categories and the screens they lead to: the counts, sizes and pie-chart
 * shares of each category, CategoryActivity opening an archive back in MainActivity, picture
 * thumbnails and their cache, and SearchActivity finding files by part of their name. Files are
 * made under the card root with a given size, and the card's capacity is registered with
 * ShadowStatFs so the free space and the shares can be derived. Activities that return results are
 * built by hand from the intent MainActivity started, which is kept in started, and their result
 * is fed back to main with receiveResult.
 */
package com.ixvodor.unzip;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.box.unzip.R;
import com.ixvodor.unzip.entity.ZFile;
import com.ixvodor.unzip.service.AsynImageLoader;
import com.ixvodor.unzip.view.CategoryPieChartView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The left menu's categories, CategoryActivity and SearchActivity over the media store stand-in. */
public class CategoriesTest extends AppTestBase {

    /**
     * The MainActivity under test, set in each test before any helper reads it.
     */
    private MainActivity main;
    /**
     * The intent main last started, kept so its result can be delivered to main with
     * receiveResult.
     */
    private Intent started;

    /**
     * Creates the file, and its parent folders, filled with size zero bytes, so only its length
     * matters to the categories.
     */
    private File file(String name, int size) throws IOException {
        File file = new File(sd, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /**
     * The card has 100 blocks with 50 free; at Robolectric's 4096-byte block that is 409600 bytes,
     * so the two 40960-byte songs make 81920 bytes, which is 20 percent.
     */
    private void cardWithFiles() throws IOException {
        ShadowStatFs.registerStats(sd, 100, 50, 50);
        file("music/one.mp3", 40960);
        file("music/two.mp3", 40960);
        file("pic/p.jpg", 4096);
        file("app.apk", 40960);
        zip(new File(sd, "box/pack.zip"), "f.txt", "f");
        main = launch();
    }

    /**
     * Builds each category row with getView and joins its name, count and size text with spaces,
     * in the list's order.
     */
    private List<String> categoryRows() {
        ListView list = (ListView) main.findViewById(R.id.category_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.item_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.item_count)).getText() + " "
                    + ((TextView) row.findViewById(R.id.item_size)).getText());
        }
        return rows;
    }

    /**
     * The adapters here hold ZFile items; this returns their names in list order.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((ZFile) list.getAdapter().getItem(i)).getName());
        return names;
    }

    @Test
    public void theLeftMenuShowsEachCategorysCountSizeAndShare() throws Exception {
        cardWithFiles();
        // Sizes are shown in 1024-byte units: 81920 bytes give "80.00K" and 4096 give "4.00K". The
        // archive's size depends on the zip encoding, so it is computed the same way as the app
        // does.
        assertEquals(List.of("音乐 2项 80.00K", "视频 0项 0B", "图片 1项 4.00K", "文档 0项 0B",
                "压缩包 1项 " + ZFile.formatFileSize(new File(sd, "box/pack.zip").length()),
                "安装包 1项 40.00K", "主题 0项 0B"), categoryRows());
        Field shares = CategoryPieChartView.class.getDeclaredField("arrPer");
        shares.setAccessible(true);
        // the categories' whole percents, the free space, then the rest
        assertEquals(Arrays.asList(20f, 0f, 1f, 0f, 0f, 10f, 0f, 50f, 19f),
                Arrays.asList((Float[]) shares.get(main.findViewById(R.id.pie_chart))));
    }

    @Test
    public void aCategorysFileOpensInTheBrowser() throws Exception {
        cardWithFiles();
        ListView categories = (ListView) main.findViewById(R.id.category_list);
        // Position 4 is the archives row, the fifth row checked above.
        categories.performItemClick(null, 4, 4);
        started = shadowOf(main).getNextStartedActivity();
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, started).setup().get();
        assertEquals("压缩包", category.getSupportActionBar().getTitle());
        ListView list = list(category);
        assertEquals(List.of("pack.zip"), names(list));
        // Clicking the archive finishes CategoryActivity with a result; passing that result to
        // main makes it open UnpackActivity on the archive.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(category.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
        Intent unpack = shadowOf(main).getNextStartedActivity();
        assertEquals(UnpackActivity.class.getName(), unpack.getComponent().getClassName());
        assertEquals(new File(sd, "box/pack.zip").getAbsolutePath(), unpack.getStringExtra("filePath"));
    }

    /**
     * CategoryActivity's list is the first child of its content view.
     */
    private static ListView list(CategoryActivity category) {
        return (ListView) ((ViewGroup) category.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aPicturesRowShowsItsThumbnail() throws Exception {
        // A 64 by 48 red PNG is written to pic, so the row's thumbnail can be checked by its
        // colour.
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        file("pic/p.png", 0);
        FileOutputStream out = new FileOutputStream(new File(sd, "pic/p.png"));
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        main = launch();
        ((ListView) main.findViewById(R.id.category_list)).performItemClick(null, 2, 2);
        ListView list = list(Robolectric.buildActivity(CategoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
        ImageView image = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_img);
        // The thumbnail loads after getView returns, so the test polls until a pixel inside the
        // image is red.
        until(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(15, 15) == Color.RED);
    }

    @Test
    public void releasingTheThumbnailsKeepsTheDefaultIcon() throws Exception {
        // A 3 MiB file named as a picture, which the loader treats as too large to thumbnail.
        File big = file("pic/big.png", 3 * 1024 * 1024);
        AtomicInteger shown = new AtomicInteger();
        // Counts every bitmap set on the view; the view's tag carries the path the loader reads.
        ImageView view = new ImageView(RuntimeEnvironment.getApplication()) {
            @Override
            public void setImageBitmap(Bitmap bm) {
                shown.incrementAndGet();
                super.setImageBitmap(bm);
            }
        };
        view.setTag(big.getAbsolutePath());
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        AsynImageLoader loader = new AsynImageLoader();
        // too large for a thumbnail: the loader caches the icon itself
        loader.loadBitmap(view, icon);
        // Waits for the loader's second call, then releasing the cache must not recycle the
        // default icon, which the loader cached itself.
        until(() -> shown.get() == 2);
        loader.releaseBitmapCache();
        assertFalse(icon.isRecycled());
    }

    /**
     * Opens SearchActivity from main's menu, types the text and presses the search button; started
     * keeps the intent for the result.
     */
    private SearchActivity search(String text) {
        shadowOf(main).clickMenuItem(R.id.menu_search);
        started = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        ((EditText) search.findViewById(R.id.search_text)).setText(text);
        search.findViewById(R.id.search_btn).performClick();
        return search;
    }

    @Test
    public void searchListsMatchingFilesAndOpensOne() throws Exception {
        File todo = file("notes/todo list.txt", 3);
        file("notes/shopping.txt", 3);
        main = launch();
        SearchActivity search = search("do li");
        ListView list = (ListView) search.findViewById(R.id.search_list);
        assertEquals(List.of("todo list.txt"), names(list));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(search.isFinishing());
        // The clicked result finishes SearchActivity; delivered to main, it opens the file through
        // the chooser.
        shadowOf(main).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(todo.getAbsolutePath(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
    }

    @Test
    public void aSearchWithNoMatchListsNothing() throws Exception {
        file("notes/todo.txt", 3);
        main = launch();
        SearchActivity search = search("nothing");
        // A text matching no name leaves the result list empty.
        assertEquals(0, ((ListView) search.findViewById(R.id.search_list)).getAdapter().getCount());
    }
}
