package com.ixvodor.unzip;

import android.os.Environment;
import android.widget.ListView;
import com.box.unzip.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import java.io.File;
import java.nio.file.Files;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        File sd = Files.createTempDirectory("sd").toFile();
        new File(sd, "a.txt").createNewFile();
        new File(sd, "dir").mkdir();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ListView lv = (ListView) a.findViewById(R.id.listView);
        for (int i = 0; i < 200 && (lv.getAdapter() == null || lv.getAdapter().getCount() == 0); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
        assertEquals(2, lv.getAdapter().getCount());
    }
}
