/*
 * Robolectric tests of adding and switching meters from scanned QR codes on MainActivity. Each
 * test runs start(), which builds MainActivity and waits until the first page shows its remark
 * from the server. It then uses scan(), which clicks the scan button, checks that CaptureActivity
 * was requested, and hands the given text back as that activity's "codedContent" result. The tests
 * check the pager, the saved JDKM.xml file, toasts and the stored server address, and some of them
 * change the shared StartApp.server state.
 */
package com.zallenix.bluetoothmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.StartApp;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.zxing.android.activity.CaptureActivity;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class BindByQrTest {

    /**
     * The server is shared by every test in the class and is stopped once after all of them.
     */
    @AfterClass
    public static void stopServer() {
        StartApp.stopServer();
    }

    /**
     * Kept so scan() can drive MainActivity's lifecycle around the scanner's result.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private ViewPager start() throws InterruptedException {
        StartApp.phone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ViewPager pager = main.findViewById(R.id.device_viewpager);
        // settled: the first page has its meter info from the server
        StartApp.runUntil(() -> "阳光小区1栋101".contentEquals(((TextView) ((DeviceViewpagerAdapter) pager.getAdapter())
                .getItem(0).getView().findViewById(R.id.meter_remark)).getText()), 20);
        return pager;
    }

    /** The scan button opens the scanner; what it read comes back to the main screen. */
    private void scan(String content) {
        main.findViewById(R.id.main_scan_layout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // Pausing, stopping and restarting MainActivity reproduces leaving it for the scanner and
        // coming back, before the result is delivered.
        controller.pause().stop().restart();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", content));
        controller.resume();
        // Idling the main looper runs the work that the result handling posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the remain text shown on the pager page at the given position.
     */
    private static String remain(ViewPager pager, int position) {
        return ((TextView) ((DeviceViewpagerAdapter) pager.getAdapter()).getItem(position).getView()
                .findViewById(R.id.meter_remain)).getText().toString();
    }

    /**
     * Returns the app's private JDKM.xml as text, where the tests look for saved meter names.
     */
    private static String jdkm() throws Exception {
        try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("JDKM.xml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void encodedMeterNameAddsTheMeterFromTheServer() throws Exception {
        ViewPager pager = start();
        // the scan popup's entries (nothing in the app shows the popup itself)
        View popup = ((PopupWindow) ReflectionHelpers.getField(main, "mScanPop")).getContentView();
        for (int entry : new int[]{R.id.scan_add, R.id.scan_change}) {
            popup.findViewById(entry).performClick();
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
            // Both popup entries start the scanner with request code 0, the same request as the
            // main scan button.
            assertEquals(0, started.requestCode);
        }
        // The meter name is DES-encoded with the key before scanning, and the app has to decode it
        // to find the meter.
        scan(Security.desEncode("JNM-20190000000003", "YOUR_DES_KEY"));
        // Count 3 means the two meters loaded at start plus the scanned one, whose remain value
        // the server gives as 20.
        assertTrue(StartApp.runUntil(() -> pager.getAdapter().getCount() == 3 && remain(pager, 2).equals("20"), 20));
        // After adding the meter the pager moves to the new page, at index 2.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(jdkm().contains("meterName=\"20190000000003\""));
    }

    @Test
    public void boundMeterIsShownAndBadCodesAreRefused() throws Exception {
        ViewPager pager = start();
        // This meter is already bound, so scanning it only moves the pager to its page, index 1.
        scan("JNM-20190000000002");
        assertEquals(1, pager.getCurrentItem());
        // An X among the digits fails the name format check.
        scan("JNM-2019000000000X");
        assertEquals("您添加的表具名称格式不正确", ShadowToast.getTextOfLatestToast());
        // Text that is neither a meter name nor a download link is rejected as unrecognised.
        scan("WIFI:S:home;;");
        assertEquals("无法识别您扫描的二维码", ShadowToast.getTextOfLatestToast());
        // None of the rejected scans added a page.
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void bindingCodeSetsAndStoresTheServerAndReloads() throws Exception {
        ViewPager pager = start();
        // the phone still points at a server that is gone
        ServerConfig.MAIN_URL = "http://127.0.0.1:1/";
        ServerConfig.setMainUrl();
        // The server's first meter gets a new value2 so the reload can be seen: the first page's
        // remain should change to 66.6.
        JsonObject meter = StartApp.server.state().getAsJsonArray("meters").get(0).getAsJsonObject();
        meter.addProperty("value2", 66.6);
        // A binding code is a link whose query follows AppDownload.aspx; scanning it makes the app
        // fetch and store the server address, then reload.
        scan("http://x/AppDownload.aspx?A1B2C3D4");
        assertTrue(StartApp.runUntil(() -> remain(pager, 0).equals("66.6"), 20));
        // The server address the app fetched is stored in BLUEMETER under main_url.
        assertEquals(StartApp.server.url(), main.getSharedPreferences("BLUEMETER", Context.MODE_PRIVATE).getString("main_url", ""));
    }

    @Test
    public void downloadCodeIsAskedOfTheServer() throws Exception {
        ViewPager pager = start();
        // The download code is sent to the server, which answers with meter 20190000000004, and
        // that meter is added as a third page.
        scan("http://x/AppDownload.aspx?QR0001");
        assertTrue(StartApp.runUntil(() -> pager.getAdapter().getCount() == 3, 20));
        assertTrue(jdkm().contains("meterName=\"20190000000004\""));
        // For a code the server does not know, the app shows an invalid-code toast.
        scan("http://x/AppDownload.aspx?QR9999");
        assertTrue(StartApp.runUntil(() -> ShadowToast.showedToast("无效的二维码"), 20));
    }
}
