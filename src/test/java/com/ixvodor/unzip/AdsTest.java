package com.ixvodor.unzip;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bmob.pay.tool.BmobPay;
import com.bmob.pay.tool.PayListener;
import com.box.unzip.R;
import com.google.android.gms.ads.AdView;
import com.ixvodor.unzip.utils.BmobPayHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The archive screen's banner, the remove-ads purchase and the analytics calls. */
public class AdsTest extends AppTestBase {

    private MainActivity main;

    private void start() throws IOException {
        zip(new File(sd, "a.zip"), "f.txt", "f");
        main = launch();
    }

    private LinearLayout banner() {
        tap((ListView) main.findViewById(R.id.listView), "a.zip");
        Intent started = shadowOf(main).getNextStartedActivity();
        UnpackActivity unpack = Robolectric.buildActivity(UnpackActivity.class, started).setup().get();
        return (LinearLayout) unpack.findViewById(R.id.myad);
    }

    private void buy(int choice) {
        shadowOf(main).clickMenuItem(R.id.menu_remove_ad);
        latestDialog().findViewById(choice).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void theArchiveScreenShowsTheBannerUntilPaid() throws IOException {
        start();
        assertTrue(banner().getChildAt(0) instanceof AdView);

        buy(R.id.alipay_btn);
        assertEquals("支付中断", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        buy(R.id.weixin_btn);
        assertEquals("支付中断", ShadowToast.getTextOfLatestToast());
        assertTrue(banner().getChildAt(0) instanceof AdView);
    }

    @Test
    public void aPaidPurchaseRemovesTheBanner() throws Exception {
        start();
        // Only here, among the tests, does the pay SDK answer paid.
        Field pay = BmobPayHelper.class.getDeclaredField("bmobPay");
        pay.setAccessible(true);
        pay.set(BmobPayHelper.shareInstance(main), new BmobPay(main) {
            @Override
            public void pay(float price, String goodsName, String desc, PayListener listener) {
                listener.succeed();
            }
        });
        buy(R.id.alipay_btn);
        assertEquals("成功去除广告，应用重启后生效", ShadowToast.getTextOfLatestToast());
        assertEquals(0, banner().getChildCount());
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void analyticsHearTheFragmentsStartStopResumeAndPause() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(List.of("activityStart MainActivity"), logs("EasyTracker"));
        assertEquals(List.of("onResume MainActivity"), logs("MobclickAgent"));
        controller.pause().stop();
        assertEquals(List.of("activityStart MainActivity", "activityStop MainActivity"), logs("EasyTracker"));
        assertEquals(List.of("onResume MainActivity", "onPause MainActivity"), logs("MobclickAgent"));
    }
}
