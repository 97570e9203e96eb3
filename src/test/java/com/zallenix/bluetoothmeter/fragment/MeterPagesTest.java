/*
 * Drives MainActivity under Robolectric against the meter data held in StartApp.server and checks
 * what the device pager's pages show. Tests that need a meter value from the first load edit
 * meter(i) before calling start(). start() sets controller and pager, which view(), shows() and
 * centreAnswers() all read, so each test calls it first. The cases cover warning notifications and
 * polling of the shown page, tap and long press on the remark, and the results CenterActivity
 * hands back for a login meter list or cleared data.
 */
package com.zallenix.bluetoothmeter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.StartApp;
import com.zallenix.bluetoothmeter.activity.CenterActivity;
import com.zallenix.bluetoothmeter.activity.MainActivity;
import com.zallenix.bluetoothmeter.activity.MainActivityTest;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class MeterPagesTest {

    @AfterClass
    public static void stopServer() {
        // Runs once after every test in the class, because the server is static and shared by all
        // of them.
        StartApp.stopServer();
    }

    /**
     * Null until start() runs; centreAnswers() also drives its lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private ViewPager pager;

    private void start() {
        StartApp.phone();
        // setup() takes the activity through create, start and resume, so the pager and its pages
        // exist before findViewById.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        pager = controller.get().findViewById(R.id.device_viewpager);
    }

    private TextView view(int position, int id) {
        // Goes through the adapter's fragment for that page, so the page's view must already
        // exist; Fragment.getView() is null before that.
        return ((DeviceViewpagerAdapter) pager.getAdapter()).getItem(position).getView().findViewById(id);
    }

    private boolean shows(int position, int id, String text) {
        // Compares against the CharSequence directly and is false until matching text arrives,
        // which makes it a poll condition for runUntil.
        return text.contentEquals(view(position, id).getText());
    }

    private static JsonObject meter(int i) {
        // i counts from 0 into the "meters" array of the server's state.
        return StartApp.server.state().getAsJsonArray("meters").get(i).getAsJsonObject();
    }

    @Test
    public void warningsAreNotifiedAndTheShownPageIsPolled() throws Exception {
        // Set before start(), so the battery value of 1 is already there on the first load.
        meter(0).addProperty("battery", 1);
        start();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls with a limit of 20 until the notification manager holds any notification; the
        // first one must carry the warning text.
        assertTrue(StartApp.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 20));
        Notification warning = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("电池电量低。", warning.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The first load must settle before the page changes, so later updates can only come from
        // polling page 1.
        assertTrue(StartApp.settle());
        pager.setCurrentItem(1);
        assertTrue(StartApp.runUntil(() -> shows(1, R.id.meter_remark, "翠湖花园2栋203"), 20));
        // These values change only after page 1 is shown, so the wait below passes only if that
        // page is fetched again.
        meter(1).addProperty("value2", 9.5);
        meter(1).addProperty("value", 1234.5678);
        assertTrue(StartApp.runUntil(() -> shows(1, R.id.meter_remain, "9.5"), 20));
        // 1234.5678 is shown as 01234.57: rounded to two decimals and padded to five integer
        // digits.
        assertEquals("01234.57", MainActivityTest.text(MainActivityTest.page(pager, 1), R.id.meter_number));
    }

    @Test
    public void remarkTapShowsAddressAndLongPressSetsRemark() throws Exception {
        start();
        assertTrue(StartApp.runUntil(() -> shows(0, R.id.meter_remark, "阳光小区1栋101"), 20));
        TextView remark = view(0, R.id.meter_remark);
        // The long press opens the remark dialog; idling the main looper lets it show before
        // getLatestDialog reads it.
        remark.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_remark)).setText("厨房");
        // The positive button stores the typed text, which the remark view then shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("厨房", remark.getText().toString());
        // With the user's details already known, the tap changes the text at once, with no wait.
        remark.performClick();
        assertEquals("20190000000001", remark.getText().toString());
        // a meter whose user is not known yet: the tap asks the server
        XmlDeviceBean one = AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean().get(0);
        // Blanking address and name makes the next tap fetch them, so this check has to poll.
        one.setUserAddress("");
        one.setUserName("");
        remark.performClick();
        assertTrue(StartApp.runUntil(() -> "阳光小区1栋101".contentEquals(remark.getText()), 20));
    }

    /** The centre hands back what login found, or that the user cleared the data. */
    private void centreAnswers(int resultCode, Intent data) {
        // main_select starts CenterActivity for a result; the check below confirms it was that
        // activity.
        controller.get().findViewById(R.id.main_select).performClick();
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(CenterActivity.class.getName(), started.intent.getComponent().getClassName());
        // Pause, stop and restart come before the result and resume after it, in the order a
        // returning activity goes through.
        controller.pause().stop().restart();
        shadowOf(controller.get()).receiveResult(started.intent, resultCode, data);
        controller.resume();
        // Runs the work the result handler posted before the test reads the pager.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginsMeterListAddsPagesAndClearDataEmptiesThem() throws Exception {
        start();
        JsonObject list = new JsonObject();
        list.addProperty("code", -1);
        list.add("meters", new JsonArray());
        // The list holds one meter, taken from the server's state.
        list.getAsJsonArray("meters").add(meter(2));
        // Result code 10000 with "json" and "loginID" extras is the login answer; the pager grows
        // to three pages.
        centreAnswers(10000, new Intent().putExtra("json", list.toString()).putExtra("loginID", "M0002"));
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        // Page 2 must settle before its remain and remark are read.
        assertTrue(StartApp.settle());
        assertTrue(shows(2, R.id.meter_remain, "20"));
        assertTrue(shows(2, R.id.meter_remark, "滨江苑3栋502"));

        // RESULT_OK without data is the cleared-data answer: a toast, one page left, the button
        // layout invisible.
        centreAnswers(android.app.Activity.RESULT_OK, null);
        assertEquals("清空数据成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.device_btn_layout).getVisibility());
        // The saved JDKM.xml must no longer hold any meterName; try-with-resources closes the
        // stream.
        try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("JDKM.xml")) {
            assertTrue(!new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("meterName"));
        }
    }
}
