/*
 * Tests the main screen's meter pages against BLE devices from BleStandIn. Each test calls start()
 * first: it loads the phone's meters into near, adds an accelerometer, builds MainActivity and
 * runs due tasks. Every until() poll makes each device in near advertise before checking its
 * condition, so a device added later, such as the card reader, is found by later scans. Helpers
 * read the latest popup's text, build list rows through the adapter, tap grid buttons, send a
 * shake and find meters in the server's JSON state, which tests also edit to set up trades.
 */
package com.zallenix.bluetoothmeter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.StartApp;
import com.zallenix.bluetoothmeter.activity.MainActivity;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.adapter.FuncGridAdapter;
import com.zallenix.bluetoothmeter.bean.FuncBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.standin.BleStandIn;
import com.zallenix.bluetoothmeter.util.HexTools;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Nearby meters, BLE sync (function 7 and shake), the card reader and the main screen's popups. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class DeviceFragmentBleTest {
    /**
     * Starts empty in each test, since JUnit makes a new instance per test.
     */
    private final List<BleStandIn> near = new ArrayList<>();
    private BleStandIn.Meter[] meters;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @AfterClass
    public static void stopServer() {
        StartApp.stopServer();
    }

    private void start() {
        meters = StartApp.phone();
        near.addAll(Arrays.asList(meters));
        // The accelerometer is added before the activity is built, so it already exists when the
        // activity starts.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Zero seconds runs only the main looper tasks already due.
        idle(0);
    }

    private static org.robolectric.shadows.ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    private static void shake() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The vector (3, 30, 9.8) has a magnitude of about 31.7 m/s², roughly three times gravity.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{3, 30, 9.8f}).build());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private boolean until(BooleanSupplier done, int seconds) throws InterruptedException {
        return StartApp.runUntil(() -> {
            // Each device in near advertises on every poll, so scans keep finding them while the
            // condition is awaited.
            for (BleStandIn device : near) device.advertise();
            return done.getAsBoolean();
        }, seconds);
    }

    private boolean until(String popupText) throws InterruptedException {
        // Waits up to 30 seconds for the popup to show exactly this text.
        return until(() -> popupText.equals(popText()), 30);
    }

    /** Runs the frames that slide the drawer (Robolectric draws none) until it rests. */
    private DrawerLayout drawer() {
        DrawerLayout drawer = activity.findViewById(R.id.device_layout);
        // 40 steps of 20 ms give the drawer 800 ms of frames to come to rest.
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return drawer;
    }

    private void func(int position) {
        GridView grid = activity.findViewById(R.id.device_btn_layout);
        // The row view comes from the adapter, and the position doubles as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String popText() {
        PopupWindow pop = popup();
        TextView tv = pop == null ? null : pop.getContentView().findViewById(R.id.pop_connecting_tv);
        // Empty when there is no popup, no connecting text view or the popup is hidden, so waits
        // can compare text without null checks.
        return tv == null || !pop.isShowing() ? "" : tv.getText().toString();
    }

    private static void popButton() {
        popup().getContentView().findViewById(R.id.pop_connecting_btn).performClick();
    }

    private WaterFragment page(int i) {
        ViewPager pager = activity.findViewById(R.id.device_viewpager);
        return ((DeviceViewpagerAdapter) pager.getAdapter()).getItem(i);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row of the nearby list showing the given name, or -1. */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter, not read from laid-out children, so rows outside
            // the visible area still count.
            if (name.equals(text(list.getAdapter().getView(i, null, list), R.id.item_name))) return i;
        }
        return -1;
    }

    private static String row(ListView list, String name, int id) {
        int i = row(list, name);
        // An empty string for a missing row lets polls compare before the row appears.
        return i < 0 ? "" : text(list.getAdapter().getView(i, null, list), id);
    }

    private static JsonObject serverMeter(String id) {
        for (JsonElement e : StartApp.server.state().getAsJsonArray("meters")) {
            // Returns the first entry with this hardwareID, or null if none has it.
            if (id.equals(e.getAsJsonObject().get("hardwareID").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void nearbyListFillsFromAdvertisementsAndLongPressUpdatesTheBoundMeter() throws Exception {
        start();
        // Set before the scan, so the second meter's advertised balance reads 7.25.
        meters[1].remain = 7.25;
        ListView list = activity.findViewById(R.id.user_manage_lv);
        // Opens the left drawer that holds the nearby list.
        activity.findViewById(R.id.main_water).performClick();
        assertTrue(until(() -> row(list, "20190000000002", R.id.item_address).equals("翠湖花园2栋203"), 15));
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
        assertEquals("余额：48.5元", row(list, "20190000000001", R.id.item_remain));
        assertEquals("累积量：35.60m³", row(list, "20190000000001", R.id.item_total));
        assertEquals("余额：7.25元", row(list, "20190000000002", R.id.item_remain));

        ImageView order = activity.findViewById(R.id.device_left_order);
        // Tapping the order icon switches it to the reverse-order image.
        order.performClick();
        assertEquals(R.mipmap.reverse_order_icon, shadowOf(order.getDrawable()).getCreatedFromResId());

        // Back closes the open drawer instead of leaving the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));

        activity.findViewById(R.id.main_water).performClick();
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
        // A long press on the second meter's row selects its page, copies the advertised balance
        // into its bean and closes the drawer.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "20190000000002"), 0);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.device_viewpager)).getCurrentItem());
        assertEquals(7.25, page(1).getDeviceBean().getRemainMoney(), 0);
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void syncSendsTheTimeCardAndThePendingPurchaseThenUploadsTheReply() throws Exception {
        // The server entry for the first meter, kept so its value2 can be checked after the
        // upload.
        JsonObject meter = serverMeter("20190000000001");
        JsonObject trade = new JsonObject();
        trade.addProperty("hardwareID", "20190000000001");
        trade.addProperty("buyMoney", 20.0);
        StartApp.server.state().getAsJsonArray("trades").add(trade);
        // a purchase paid at the counter: the server makes its card
        ReflectionHelpers.callInstanceMethod(StartApp.server, "settle",
                ClassParameter.from(JsonObject.class, meter), ClassParameter.from(JsonObject.class, trade));
        start();
        XmlDeviceBean bean = page(0).getDeviceBean();
        // Waits until the first page's bean reports its pending write as not done.
        assertTrue(until(() -> !bean.isWrited(), 15));
        // swiping away and back keeps the sync button's "not written yet" icon
        ViewPager pager = activity.findViewById(R.id.device_viewpager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        GridView grid = activity.findViewById(R.id.device_btn_layout);
        assertEquals(-1, ((FuncGridAdapter) grid.getAdapter()).getItem(3).getIcon());

        // Grid position 3 starts the sync with the shown meter.
        func(3);
        assertTrue(until("本次数据传输成功"));
        // Two frames reach the meter, and its clock gets set.
        assertEquals(2, meters[0].frames.size());
        assertNotNull(meters[0].clock);
        // 68.5 is the 48.5 balance the nearby list shows for this meter plus the 20 bought.
        assertEquals(68.5, meters[0].remain, 1e-9);
        assertEquals("68.5", text(page(0).getView(), R.id.meter_remain));
        // The upload marks the trade written and stores the new balance as the server meter's
        // value2.
        assertTrue(trade.get("written").getAsBoolean());
        assertEquals(68.5, meter.get("value2").getAsDouble(), 0);

        // Pausing and stopping the activity saves JDKM.xml, which is then read straight from its
        // file path.
        controller.pause().stop();
        String xml = new String(Files.readAllBytes(activity.getFileStreamPath("JDKM.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("remainMoney=\"68.5\""));
        // The card data that settle put on the trade must not remain in the saved file.
        assertFalse(xml.contains(trade.get("cardInfo").getAsString()));
    }

    @Test
    public void shakeSyncsTheShownNbMeterAndUploadsItsReading() throws Exception {
        start();
        meters[1].remain = 7.5;
        // 23456 is read back as a total of 234.56, with two decimal places.
        meters[1].used = 23456;
        ((ViewPager) activity.findViewById(R.id.device_viewpager)).setCurrentItem(1);
        // One second for the page switch to settle before the shake.
        idle(1);
        shake();
        // The shake starts a connection to the shown page's meter, the second one.
        assertTrue(until(() -> meters[1].isConnected(), 30));
        // the user swipes to the other meter: the NB meter's frame still goes in 20-byte parts
        ((ViewPager) activity.findViewById(R.id.device_viewpager)).setCurrentItem(0);
        assertTrue(StartApp.runUntil(() -> "本次数据传输成功".equals(popText()), 30));
        // The longest single write is exactly 20 bytes, and the meter still receives one whole
        // frame.
        assertEquals(20, meters[1].longestWrite);
        assertEquals(1, meters[1].frames.size());
        // The server gets the balance as value2 and the reading as value.
        assertEquals(7.5, serverMeter("20190000000002").get("value2").getAsDouble(), 0);
        assertEquals(234.56, page(1).getDeviceBean().getTotalUsed(), 1e-9);
        assertEquals(234.56, serverMeter("20190000000002").get("value").getAsDouble(), 1e-9);
    }

    @Test
    public void syncOfAMeterOutOfReachCountsDownToTheSearchTimeOut() {
        start();
        // The meter stops answering scans, so the search can only run out.
        meters[0].inRange = false;
        func(3);
        // The countdown starts at 40 seconds; one second later it reads a number in the thirties.
        assertEquals("正在搜索蓝牙设备...40", popText());
        idle(1);
        assertTrue(popText().matches("正在搜索蓝牙设备\\.\\.\\.3\\d"));
        // Forty more seconds takes the countdown past its end.
        idle(40);
        assertEquals("搜索设备时超时，请重试", popText());
        // The popup's button dismisses the timeout message.
        popButton();
        assertFalse(popup().isShowing());
    }

    @Test
    public void connectingPopupCancelsTheTransferAndMorePopupEntries() {
        start();
        meters[0].inRange = false;
        func(3);
        idle(1);
        // Closing during the search asks for confirmation first.
        popup().getContentView().findViewById(R.id.pop_connecting_close).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在传输数据，确认终止传输并关闭窗口吗？", shadowOf(confirm).getMessage().toString());
        // Confirming ends the transfer and hides the popup.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(popup().isShowing());
        // 45 seconds passes the 40-second search limit; the popup stays hidden, so the cancelled
        // search shows no timeout.
        idle(45);
        assertFalse(popup().isShowing());

        // no page offers function 6 on its own: the grid is handed a "more" button
        GridView grid = activity.findViewById(R.id.device_btn_layout);
        ((FuncGridAdapter) grid.getAdapter()).setFuncBean(new Gson().fromJson("{\"buttons\":[{\"icon\":6,\"func\":6,\"name\":\"更多\"}]}", FuncBean.class));
        // Tapping the only grid button opens the more popup instead of starting a transfer.
        func(0);
        PopupWindow more = popup();
        assertTrue(more.isShowing());
        more.getContentView().findViewById(R.id.pop_more_force_open).performClick();
        // The force-open entry only shows a toast.
        assertEquals("该功能正在开发", ShadowToast.getTextOfLatestToast());
        more.getContentView().findViewById(R.id.pop_more_clear).performClick();
        assertFalse(more.isShowing());
        // Each later tap on the button toggles the popup, open and then closed.
        func(0);
        assertTrue(more.isShowing());
        func(0);
        assertFalse(more.isShowing());
    }

    @Test
    public void cardReaderReadsTheCardFetchesItsDataAndWritesThePurchase() throws Exception {
        // The card data the server holds for this paid trade; the reader's card must equal it
        // after the write.
        String purchase = "6220190000000003010030000000000000000000000000CF00000000";
        JsonObject trade = new JsonObject();
        trade.addProperty("hardwareID", "20190000000003");
        trade.addProperty("paid", true);
        trade.addProperty("cardInfo", purchase);
        StartApp.server.state().getAsJsonArray("trades").add(trade);
        start();
        // a meter sync first: the reader must still answer after it; error code 2 after the
        // version read is normal
        meters[0].errorCode = 2;
        func(3);
        assertTrue(until("本次数据传输成功"));
        assertEquals("正常", text(activity.getWindow().getDecorView(), R.id.device_marquee));
        popButton();
        // A reader device; adding it to near makes it advertise on each poll.
        BleStandIn.Reader reader = new BleStandIn.Reader("00:11:22:33:44:0F").install();
        near.add(reader);
        activity.findViewById(R.id.main_water).performClick();
        ListView list = activity.findViewById(R.id.user_manage_lv);
        // Waits up to 15 seconds for the reader's row, found by the name it advertises.
        assertTrue(until(() -> row(list, "JETSON-BLE") >= 0, 15));
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "JETSON-BLE"), 0);
        drawer();
        // Long pressing the reader's row binds it to the third page, which becomes current.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.device_viewpager)).getCurrentItem());

        shake();
        // With no card in the reader, a shake reports that no card was found.
        assertTrue(until("没有检测到卡，请重新插卡"));
        popButton();
        // Inserts a card whose bytes the reader returns on the next read.
        reader.card = HexTools.hexStr2Bytes("62201900000000030000000000000000000000000000009E00000000");
        shake();
        assertTrue(until("读卡成功"));
        // Reading the card fetched its data, and the third page shows 20 as its remaining value.
        assertEquals("20", text(page(2).getView(), R.id.meter_remain));
        popButton();
        shake();
        // The next shake writes the pending purchase to the card.
        assertTrue(until("写卡完毕，充值完成，请刷表后重新读卡"));
        assertEquals(purchase, HexTools.getHexString(reader.card));
        assertTrue(trade.get("written").getAsBoolean());
        popButton();
        shake();
        assertTrue(until("读卡成功"));
        // After the written card is read back, the bean's pending write hex is empty.
        assertEquals("", page(2).getDeviceBean().getWriteHex());
    }
}
