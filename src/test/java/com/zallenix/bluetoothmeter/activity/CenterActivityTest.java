/*
 * Robolectric tests of the personal centre opened from MainActivity: the version and update
 * prompt, the APK download with its signature check, login and logout, clearing data, log upload
 * and writing connection settings to a meter over Bluetooth. open() prepares the phone through
 * StartApp, starts MainActivity, waits for its key and server version, clicks the select icon and
 * builds CenterActivity from the intent that click started. back() hands the centre's result code
 * and intent to MainActivity, as Android does on return. Tests seed or read the BLUEMETER
 * preferences, and they edit StartApp.server state in place, undoing the changes in finally
 * blocks.
 */
package com.zallenix.bluetoothmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.StartApp;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.fragment.LoginDialogFragment;
import com.zallenix.bluetoothmeter.standin.BleStandIn;
import com.zallenix.bluetoothmeter.util.LogToFile;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class CenterActivityTest {

    /**
     * The server is shared by every test in the class and is stopped once after all of them.
     */
    @AfterClass
    public static void stopServer() {
        StartApp.stopServer();
    }

    /**
     * Meters returned by StartApp.phone(), kept so a test can change one, for example take it out
     * of range.
     */
    private BleStandIn.Meter[] meters;
    private MainActivity main;
    /**
     * The centre's launch request; back() needs its intent to route the result to MainActivity.
     */
    private ShadowActivity.IntentForResult started;

    /** The main screen's select icon opens the centre, which checks for an update. */
    private CenterActivity open() throws InterruptedException {
        meters = StartApp.phone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Waits until MainActivity has loaded the key and the server version, so the centre opens
        // with both already set.
        StartApp.runUntil(() -> AppConstant.sKey != null && AppConstant.sServerVersion != null, 10);
        main.findViewById(R.id.main_select).performClick();
        // MainActivity is paused and stopped, as it would be while the centre covers it.
        controller.pause().stop();
        started = shadowOf(main).getNextStartedActivityForResult();
        // Clearing the queue leaves only what later steps start, so the later start checks are not
        // confused by this one.
        shadowOf(main).clearNextStartedActivities();
        CenterActivity center = Robolectric.buildActivity(CenterActivity.class, started.intent).setup().get();
        // The update version is filled in asynchronously; this waits up to 10 for it before the
        // centre is used.
        StartApp.runUntil(() -> ((TextView) center.findViewById(R.id.center_update_version)).length() > 0, 10);
        return center;
    }

    /** The centre closes and the main screen gets its result. */
    private void back(CenterActivity center) {
        assertTrue(center.isFinishing());
        // Delivers to MainActivity the result code and intent the centre set, as onActivityResult
        // would receive them.
        shadowOf(main).receiveResult(started.intent, shadowOf(center).getResultCode(), shadowOf(center).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Presses a button on the newest dialog, then drains the main looper so the work its listener
     * posted also runs.
     */
    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BLUEMETER", Context.MODE_PRIVATE);
    }

    private static void logIn() {
        // A stored MEMBER_INFO record is what the centre treats as a logged-in member.
        prefs().edit().putString("MEMBER_INFO", "{\"loginID\":\"M0001\",\"name\":\"张三\",\"address\":\"阳光小区1栋101\"}").commit();
    }

    private static boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionsUpdateMarkAndServerAddress() throws Exception {
        CenterActivity center = open();
        assertTrue(text(center, R.id.center_version_text).endsWith("当前域名服务器版本：3.2.1"));
        assertEquals("1.2", text(center, R.id.center_update_version));
        assertEquals(View.VISIBLE, center.findViewById(R.id.center_update_remind).getVisibility());
        // A long press on the version row shows the server address as a toast.
        center.findViewById(R.id.center_version).performLongClick();
        assertTrue(toast(StartApp.server.url()));
    }

    @Test
    public void updateDialogAfterInstallPermissionStoresDontRemind() throws Exception {
        CenterActivity center = open();
        // Without permission to install packages, the upgrade button first asks the user to grant
        // it.
        shadowOf(center.getPackageManager()).setCanRequestPackageInstalls(false);
        center.findViewById(R.id.center_upgrade).performClick();
        click(DialogInterface.BUTTON_POSITIVE); // 添加权限
        ShadowActivity.IntentForResult settings = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        shadowOf(center.getPackageManager()).setCanRequestPackageInstalls(true); // granted there
        // Returning from the settings screen with the permission granted makes the centre show the
        // update dialog.
        shadowOf(center).receiveResult(settings.intent, Activity.RESULT_OK, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本，是否更新？", shadowOf(dialog).getTitle().toString());
        assertEquals("修复已知问题", shadowOf(dialog).getMessage().toString());
        // The neutral button stores CHECKUPDATE as false, so the update is not offered again.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs().getBoolean("CHECKUPDATE", true));
    }

    @Test
    public void forcedUpdateRefusedClosesTheApp() throws Exception {
        // Marks the server's version as a forced update; the finally block sets it back so later
        // tests see a normal update.
        StartApp.server.state().getAsJsonObject("version").addProperty("forced", true);
        try {
            CenterActivity center = open();
            shadowOf(center.getPackageManager()).setCanRequestPackageInstalls(true);
            center.findViewById(R.id.center_upgrade).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新版本，是否更新？（本次更新为强制更新）", shadowOf(dialog).getTitle().toString());
            // A forced update has no neutral button, so the user cannot skip it.
            assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
            click(DialogInterface.BUTTON_NEGATIVE);
            back(center);
            // Declining a forced update finishes the centre with a result that makes MainActivity
            // finish as well.
            assertTrue(main.isFinishing());
        } finally {
            StartApp.server.state().getAsJsonObject("version").addProperty("forced", false);
        }
    }

    /** Downloads the server's APK with progress; installs it only when signed like the app. */
    private CenterActivity download(byte[] apk, Signature signature) throws Exception {
        // The bytes the server will serve as the APK, written to a temporary file that is removed
        // when the JVM exits.
        File served = File.createTempFile("served", ".apk");
        served.deleteOnExit();
        Files.write(served.toPath(), apk);
        StartApp.server.apk = served;
        CenterActivity center = open();
        PackageManager pm = center.getPackageManager();
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // The installed app's signature is 0a0b0c; whether the downloaded archive carries the same
        // one decides between installing and refusing.
        shadowOf(pm).getInternalMutablePackageInfo(center.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = center.getPackageName();
        archive.signatures = new Signature[]{signature};
        // The archive info is registered for this exact path, so it must match the file the centre
        // saves the download to.
        File file = new File(center.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BluetoothMeter.apk");
        // what Android's package parser reads from the downloaded archive
        shadowOf(pm).setPackageArchiveInfo(file.getPath(), archive);
        center.findViewById(R.id.center_upgrade).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The download is finished when the progress reaches 100 and the dialog has been
        // dismissed.
        assertTrue(StartApp.runUntil(() -> progress.getProgress() == 100 && !progress.isShowing(), 10));
        // The saved file must hold exactly the bytes the server served.
        assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
        return center;
    }

    @Test
    public void apkDownloadedWithProgressIsInstalled() throws Exception {
        // 200000 zero bytes signed 0a0b0c, like the app itself, so the install screen should open.
        CenterActivity center = download(new byte[200000], new Signature("0a0b0c"));
        assertTrue(toast("下载成功！"));
        Intent install = shadowOf(center).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer through the app's FileProvider, under its download
        // path.
        assertEquals("content://com.zallenix.bluetoothmeter.fileprovider/download/BluetoothMeter.apk", install.getData().toString());
    }

    @Test
    public void apkSignedOtherwiseIsRefused() throws Exception {
        // Signature 0d0e0f differs from the app's 0a0b0c, so a failure toast is shown and no
        // install intent is started.
        CenterActivity center = download(new byte[1000], new Signature("0d0e0f"));
        assertTrue(toast("下载失败，请手动下载安装！"));
        assertNull(shadowOf(center).getNextStartedActivity());
    }

    @Test
    public void logoutShowsLoggedOut() throws Exception {
        logIn();
        CenterActivity center = open();
        assertEquals("张三", text(center, R.id.center_username));
        center.findViewById(R.id.center_logout).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(prefs().getString("MEMBER_INFO", null));
        assertEquals(View.VISIBLE, center.findViewById(R.id.center_login_layout).getVisibility());
        assertEquals(View.GONE, center.findViewById(R.id.center_after_login).getVisibility());
        // The logout button becomes INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, center.findViewById(R.id.center_logout).getVisibility());
    }

    @Test
    public void clearDataLogsOutAndClearsTheMainScreensMeters() throws Exception {
        logIn();
        CenterActivity center = open();
        center.findViewById(R.id.center_clear).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(prefs().getString("MEMBER_INFO", null));
        back(center);
        assertTrue(toast("清空数据成功"));
        // After MainActivity handles the result, the first device's meter list is empty.
        assertTrue(AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean().isEmpty());
    }

    @Test
    public void copyrightScreenOpensAndGoesBack() throws Exception {
        CenterActivity center = open();
        center.findViewById(R.id.center_copyright).performClick();
        Intent intent = shadowOf(center).getNextStartedActivity();
        CopyrightActivity copyright = Robolectric.buildActivity(CopyrightActivity.class, intent).setup().get();
        copyright.findViewById(R.id.copyright_back_layout).performClick();
        assertTrue(copyright.isFinishing());
    }

    /** LoginActivity as the centre's login button opens it, with account and name typed in. */
    private LoginActivity login(CenterActivity center, String account, String name) {
        // The request is only peeked, so it stays queued, and a test can take it later to deliver
        // the login result.
        Intent intent = shadowOf(center).peekNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        login.findViewById(R.id.login_login).performClick();
        return login;
    }

    @Test
    public void loginStoresMemberAndHandsItsMetersToTheMainScreen() throws Exception {
        CenterActivity center = open();
        center.findViewById(R.id.center_login).performClick();
        LoginActivity login = login(center, "100002", "李四");
        assertTrue(StartApp.runUntil(login::isFinishing, 10));
        // M0002 is the member ID the server holds for account 100002.
        assertTrue(prefs().getString("MEMBER_INFO", "").contains("M0002"));
        shadowOf(center).receiveResult(shadowOf(center).getNextStartedActivityForResult().intent,
                shadowOf(login).getResultCode(), null);
        assertEquals("李四", text(center, R.id.center_username));
        assertEquals("滨江苑3栋502", text(center, R.id.center_address));
        // The centre sets result code 10000 asynchronously once the login is done, so this waits
        // up to 10 for it.
        assertTrue(StartApp.runUntil(() -> shadowOf(center).getResultCode() == 10000, 10));
        center.findViewById(R.id.center_back_layout).performClick();
        back(center);
        List<String> saved = new ArrayList<>();
        // Collects "meterName loginID" pairs; the list doubles as the assertion's failure message.
        AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean().forEach(b -> saved.add(b.getMeterName() + " " + b.getLoginID()));
        assertTrue(saved.toString(), saved.contains("20190000000003 M0002"));
    }

    @Test
    public void loginRefusals() throws Exception {
        CenterActivity center = open();
        center.findViewById(R.id.center_login).performClick();
        // An empty name is refused at once, without asking the server.
        LoginActivity login = login(center, "100002", "");
        assertTrue(toast("用户号或姓名不能为空"));
        ((EditText) login.findViewById(R.id.login_name)).setText("王五");
        login.findViewById(R.id.login_login).performClick();
        // A wrong name for this account reaches the server and is rejected there.
        assertTrue(StartApp.runUntil(() -> toast("用户号或姓名不正确"), 10));
        // a broken member record makes the server fail
        JsonArray members = StartApp.server.state().getAsJsonArray("members");
        members.add(0);
        try {
            login.findViewById(R.id.login_login).performClick();
            assertTrue(StartApp.runUntil(() -> toast("程序异常，请联系管理员"), 10));
        } finally {
            // Removing the added element in finally leaves the member list intact for later tests.
            members.remove(members.size() - 1);
        }
        // After all three refusals, the login screen is still open and no member has been stored.
        assertFalse(login.isFinishing());
        assertNull(prefs().getString("MEMBER_INFO", null));
    }

    @Test
    @Config(application = StartApp.NoMeterApp.class)
    public void loginRefusedWithoutMeter() throws Exception {
        CenterActivity center = open();
        assertEquals(View.GONE, center.findViewById(R.id.center_login_main_layout).getVisibility());
        center.findViewById(R.id.center_login).performClick();
        assertTrue(toast("请先添加表具后再登录"));
        assertNull(shadowOf(center).getNextStartedActivity());
    }

    @Test
    public void loginDialogRefusesEmptyFieldsAndHandsThemOn() {
        // A bare FragmentActivity hosts the dialog on its own, without the centre.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> got = new ArrayList<>();
        LoginDialogFragment dialog = new LoginDialogFragment();
        dialog.setCallback((account, name) -> got.add(account + "/" + name));
        dialog.show(activity.getSupportFragmentManager(), "100001", false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("100001", ((EditText) shown.findViewById(R.id.dialog_username)).getText().toString());
        // The name field is empty here, so the dialog shows a toast and does not call the
        // callback.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toast("用户号或姓名不能为空"));
        dialog.show(activity.getSupportFragmentManager(), "100001", false);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_password)).setText("张三");
        click(DialogInterface.BUTTON_POSITIVE);
        // The callback ran exactly once, for the second attempt, with the account and name typed
        // in.
        assertEquals("[100001/张三]", got.toString());
    }

    @Test
    public void uploadTodaysLogAndNoLogMessage() throws Exception {
        CenterActivity center = open();
        center.findViewById(R.id.center_upload_logcat).performClick();
        assertTrue(toast("本日暂无日志"));
        // Writing one log line gives today a log, so the second click uploads it.
        LogToFile.request("centre test line");
        center.findViewById(R.id.center_upload_logcat).performClick();
        assertTrue(StartApp.runUntil(() -> toast("上传成功！"), 10));
        String log = StartApp.server.logs.get(StartApp.server.logs.size() - 1);
        // The uploaded log starts with the upper-cased hardware name and a colon, and holds the
        // written line after its "request" tag.
        assertTrue(log, log.startsWith(Build.HARDWARE.toUpperCase() + ": ") && log.contains(" request centre test line\n"));
    }

    /** Opens the connection settings dialog and fills it in. */
    private static void setConfig(CenterActivity center, String key) {
        center.findViewById(R.id.center_set_config).performClick();
        // Idling lets the dialog appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_pwd)).setText(key);
        ((Spinner) dialog.findViewById(R.id.dialog_config)).setSelection(3); // 1000ms
        ((Spinner) dialog.findViewById(R.id.dialog_power)).setSelection(2); // -4
    }

    @Test
    public void connectionSettingsFromQrCodeAreWrittenToTheMeter() throws Exception {
        CenterActivity center = open();
        // with these settings this meter's reply sums to 0x68, so its last notification holds
        // the pair 68 after the power byte
        BleStandIn.Meter meter = new BleStandIn.Meter("20190000000239", "00:11:22:33:44:39").install();
        setConfig(center, AppConstant.SET_CONFIG_KEY);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.dialog_name_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner's result is fed straight back to the centre, which shows the scanned meter
        // number in the dialog.
        shadowOf(center).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", "JNM-20190000000239"));
        assertEquals("当前表号：20190000000239", ((TextView) dialog.findViewById(R.id.dialog_name_tv)).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog stores the scanned meter name under NAME.
        assertEquals("20190000000239", prefs().getString("NAME", ""));
        assertTrue(StartApp.runUntil(() -> {
            // The meter advertises on each poll so the centre can find it during its scan.
            meter.advertise();
            return toast("修改参数成功，蓝牙表表具会自动重启");
        }, 15));
        assertEquals(10, meter.connectType);
        // The power setting -4 arrives as the unsigned byte 256 - 4 = 252.
        assertEquals(252, meter.power);
        assertEquals(0x77, meter.frames.get(meter.frames.size() - 1)[9]);
    }

    @Test
    public void connectionSettingsRefusals() throws Exception {
        CenterActivity center = open();
        // Points NAME at the first meter so the settings target it.
        prefs().edit().putString("NAME", "20190000000001").commit();
        // A wrong key is refused before any Bluetooth work.
        setConfig(center, "12345678");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toast("您输入的秘钥不正确"));
        // With the meter out of range, the write cannot happen, so the centre reports a timeout.
        meters[0].inRange = false;
        setConfig(center, AppConstant.SET_CONFIG_KEY);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StartApp.runUntil(() -> {
            meters[0].advertise();
            return toast("操作超时");
        }, 15));
        // No frame reached the meter, so nothing was written to it.
        assertTrue(meters[0].frames.isEmpty());
    }
}
