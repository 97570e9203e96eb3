/*
 * Robolectric tests of RechargeActivity opened from the first function button of MainActivity and
 * paying against StartApp.server. mainScreen starts the main screen on one saved meter and waits
 * for its server data; recharge presses the button and starts the screen from the intent the
 * button asked for, keeping that intent so a result can be handed back to the main screen. The
 * tests cover paying from the member balance with the card then written to a BleStandIn meter,
 * buying water volume for a LoRa meter, the WeChat answer path and each refusal before paying.
 * They read and edit the shared server and AppConstant state and restore community settings in
 * finally blocks.
 */
package com.zallenix.bluetoothmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.StartApp;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.standin.BleStandIn;
import com.zallenix.bluetoothmeter.util.SharedPreferencesUtils;
import com.zallenix.bluetoothmeter.wxapi.WXPayEntryActivity;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: recharge from the main screen's function 3 ("立即充值") to the server stand-in and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class RechargeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by mainScreen from StartApp.phone; tests make these meters advertise or change what they
     * report.
     */
    private BleStandIn.Meter[] meters;
    private MainActivity main;
    /**
     * The intent the main screen asked for, kept by recharge so a result can be delivered back
     * against it.
     */
    private Intent request;

    @AfterClass
    public static void stopServer() {
        StartApp.stopServer();
    }

    /**
     * Returns the live entry whose field equals value in the named server array, or null when none
     * does, which then surfaces as a NullPointerException at the caller.
     */
    private static JsonObject find(String array, String field, String value) {
        for (JsonElement e : StartApp.server.state().getAsJsonArray(array)) {
            if (value.equals(e.getAsJsonObject().get(field).getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    private static XmlDeviceBean bean(int page) {
        // The saved device at that pager position in the first device group.
        return AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean().get(page);
    }

    /** The main screen on the given page, once the server's meter info for it is in. */
    private void mainScreen(int page) throws InterruptedException {
        meters = StartApp.phone();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // StartApp.settle must report success before the page is chosen.
        assertTrue(StartApp.settle());
        ((ViewPager) main.findViewById(R.id.device_viewpager)).setCurrentItem(page);
        // A limitValue above 0 shows that the server's meter info for this page has reached the
        // saved bean.
        assertTrue(StartApp.runUntil(() -> bean(page).getLimitValue() > 0, 30));
    }

    /** Presses function 3 and opens the screen it asks for; fees are fetched unless waitFees is off. */
    private RechargeActivity recharge(boolean waitFees) throws InterruptedException {
        ((GridView) main.findViewById(R.id.device_btn_layout)).performItemClick(null, 0, 0); // the first button
        // Takes the pending request, so each call of recharge consumes the intent of its own
        // click.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, request).setup().get();
        // The detail control turns visible once the fees are in, so passing false lets a test act
        // before they arrive.
        if (waitFees) {
            assertTrue(StartApp.runUntil(() -> recharge.findViewById(R.id.recharge_detail).getVisibility() == View.VISIBLE, 10));
        }
        return recharge;
    }

    private View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static void refused(View screen, String toast) {
        // Presses the pay button and expects this refusal as the latest toast.
        click(screen, R.id.recharge_recharge);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void balancePurchaseDebitsTheMemberAndItsCardReachesTheMeterBySyncNow() throws Exception {
        // logged in: the member info as LoginActivity stores it, the meter listed for that member
        JsonObject member = find("members", "loginID", "M0001");
        // Stores the member the way login does, so the screen treats the user as logged in.
        SharedPreferencesUtils.put(app, "BLUEMETER", "MEMBER_INFO", member.toString());
        bean(0).setLoginID("M0001");
        // Read before paying, to check the debit below.
        double balance = member.get("balance").getAsDouble();
        mainScreen(0);
        RechargeActivity recharge = recharge(true);
        View screen = recharge.getWindow().getDecorView();
        assertEquals("12.0元", text(screen, R.id.recharge_property));
        click(screen, R.id.money_rb_10);
        // The 10 元 picked plus the 12.0 元 fee shown above gives 22.0 元 to pay.
        assertEquals("22.0元", text(screen, R.id.recharge_money_text));
        click(screen, R.id.recharge_recharge);
        View pop = popup();
        // For this meter's community cash is offered and the ali option hidden.
        assertEquals(View.VISIBLE, pop.findViewById(R.id.confirm_cash_layout).getVisibility());
        assertEquals(View.GONE, pop.findViewById(R.id.confirm_ali_layout).getVisibility());
        click(pop, R.id.confirm_cash_layout);
        click(pop, R.id.confirm_confirm);
        assertTrue(StartApp.runUntil(() -> pop.findViewById(R.id.comfirm_btn_layout).getVisibility() == View.VISIBLE, 10));
        assertEquals("您已支付成功，是否立即同步数据？", text(pop, R.id.confirm_pay_success_text));
        // The whole 22, fee included, is taken from the member's balance.
        assertEquals(balance - 22, member.get("balance").getAsDouble(), 0.001);

        // "立即同步": the card hex goes back to the main screen, whose sync writes it to the meter
        click(pop, R.id.confirm_confirm_connect);
        // Choosing to sync at once finishes the screen with the card hex and trade code in its
        // result.
        assertTrue(recharge.isFinishing());
        Intent result = shadowOf(recharge).getResultIntent();
        // Delivering the result lets the main screen store the hex on the saved bean for its sync.
        shadowOf(main).receiveResult(request, shadowOf(recharge).getResultCode(), result);
        assertEquals(result.getStringExtra("hex"), bean(0).getWriteHex());
        // The sync writes the card when the meter is seen, after which the server marks the trade
        // written.
        assertTrue(StartApp.runUntil(() -> {
            meters[0].advertise();
            return find("trades", "coding", result.getStringExtra("coding")).get("written").getAsBoolean();
        }, 30));
        assertTrue(meters[0].buySuccess);
        assertEquals(58.5, meters[0].remain, 0.001);
    }

    @Test
    public void alipayPurchaseByWaterVolumeOnALoraMeterEndsUnpaid() throws Exception {
        // a LoRa meter (type 11) bound before: on the server and saved with its price id
        JsonObject lora = find("meters", "hardwareID", "20190000000003").deepCopy();
        // A deep copy with a new id and the LoRa type, so the third meter's own server entry stays
        // as it was.
        lora.addProperty("hardwareID", "20190000000005");
        lora.addProperty("type", AppConstant.LORA_METER);
        StartApp.server.state().getAsJsonArray("meters").add(lora);
        XmlDeviceBean saved = new XmlDeviceBean();
        saved.setMeterName("20190000000005");
        saved.setType(AppConstant.LORA_METER);
        saved.setWp(1);
        AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean().add(saved);
        // logged in as another member than the meter's: that member's balance stays out of the order
        SharedPreferencesUtils.put(app, "BLUEMETER", "MEMBER_INFO", find("members", "loginID", "M0001").toString());
        mainScreen(2);
        View screen = recharge(true).getWindow().getDecorView();
        // 10 m³ with 80.2 used in the cycle: all in the first tier at 2.8
        click(screen, R.id.water_rb_10);
        // 10 m³ at the first tier's 2.8 元 is 28.0 元, with no fee added.
        assertEquals("28.0元", text(screen, R.id.recharge_money_text));
        assertEquals("10.0吨", text(screen, R.id.recharge_value_text));
        click(screen, R.id.recharge_recharge);
        View pop = popup();
        // For this meter the WeChat option is hidden.
        assertEquals(View.GONE, pop.findViewById(R.id.confirm_wec_layout).getVisibility());
        click(pop, R.id.confirm_ali_layout);
        click(pop, R.id.confirm_confirm);
        // The order is created on the server but the screen reports a failure; the trade below
        // records its terms.
        assertTrue(StartApp.runUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()), 10));
        JsonObject trade = find("trades", "hardwareID", "20190000000005");
        assertEquals(3, trade.get("payType").getAsInt());
        assertEquals(10, trade.get("buyValue").getAsDouble(), 0);
        assertEquals(28, trade.get("payAmount").getAsDouble(), 0.001);
        assertEquals(0, trade.get("useBalance").getAsDouble(), 0);
        assertEquals("", trade.get("loginID").getAsString());
        assertFalse(trade.get("paid").getAsBoolean());
    }

    @Test
    public void weChatIsNotInstalledAndItsAnswerForAnUnpaidOrderReachesTheScreenAsAFailure() throws Exception {
        mainScreen(1);
        RechargeActivity recharge = recharge(true);
        View screen = recharge.getWindow().getDecorView();
        click(screen, R.id.money_rb_50);
        click(screen, R.id.recharge_recharge);
        // 翠湖花园 pays by WeChat only
        View pop = popup();
        assertEquals(View.GONE, pop.findViewById(R.id.confirm_ali_layout).getVisibility());
        assertEquals(View.GONE, pop.findViewById(R.id.confirm_cash_layout).getVisibility());
        click(pop, R.id.confirm_wec_layout);
        click(pop, R.id.confirm_confirm);
        // Robolectric has no WeChat app installed, so confirm stops at this toast.
        assertEquals("本机没有安装微信", ShadowToast.getTextOfLatestToast());

        // where WeChat is installed, confirm goes on to the order and hands it to WeChat
        ReflectionHelpers.callInstanceMethod(recharge, "getReaderOrderId");
        // Once the server answers, the order number is saved under WX_TRADE_NUM, and the trade
        // carries payType 4.
        assertTrue(StartApp.runUntil(() -> !SharedPreferencesUtils.getString(app, "BLUEMETER", "WX_TRADE_NUM", "").isEmpty(), 10));
        String order = SharedPreferencesUtils.getString(app, "BLUEMETER", "WX_TRADE_NUM", "");
        assertEquals(4, find("trades", "coding", order).get("payType").getAsInt());
        // WeChat answers "paid" to the app's WXPayEntryActivity, through the SDK's own message channel
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_OK;
        // The answer names the order through a prepayId built from the saved order number.
        resp.prepayId = "wx" + order;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        // The appid is the value the app stored under WXAPPID.
        args.content = "weixin://sendresp?appid=" + SharedPreferencesUtils.getString(app, "BLUEMETER", "WXAPPID", "");
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // Clearing earlier starts makes the next started activity the one this send produces.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(MMessageActV2.send(app, args));
        // WXPayEntryActivity is started with the intent the SDK sent, which is how it receives the
        // pay answer.
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // the server has no payment for it: after its retries the failure comes back to the popup
        assertTrue(StartApp.runUntil(() -> "订单尚未支付".equals(text(pop, R.id.confirm_pay_success_text)), 15));
        // The result shows on the success layout even though its text reports the order unpaid,
        // and the server trade stays unpaid.
        assertEquals(View.VISIBLE, pop.findViewById(R.id.confirm_success_layout).getVisibility());
        assertFalse(find("trades", "coding", order).get("paid").getAsBoolean());
        // the result keeps a control that closes the popup
        assertTrue(pop.findViewById(R.id.confirm_close).isShown());
        click(pop, R.id.confirm_close);
        assertFalse(pop.isShown());
    }

    @Test
    public void rechargeIsRefusedWithoutNetworkAmountFeesPayWayOrAnOpenMeter() throws Exception {
        JsonObject community = find("communities", "communityID", "1");
        // Payment 0 gives community 1 no way to pay; the finally block puts 3 back.
        community.addProperty("payment", 0);
        try {
            mainScreen(0);
            RechargeActivity recharge;
            View screen;
            // the server stand-in answers one call at a time: holding it keeps the fees from coming
            synchronized (StartApp.server) {
                recharge = recharge(false);
                screen = recharge.getWindow().getDecorView();
                refused(screen, "您没有选择充值金额");
                click(screen, R.id.money_rb_10);
                refused(screen, "未能获取到固定费用信息，请检查网络状态并重新获取");
                // Once an amount is picked, missing fees are refused before anything else and a
                // try-again control appears.
                assertEquals(View.VISIBLE, screen.findViewById(R.id.recharge_try_again).getVisibility());
            }
            // With the lock released, try again fetches the fees, hides itself and shows the
            // detail control; sPayment then holds the community's 0.
            click(screen, R.id.recharge_try_again);
            assertTrue(StartApp.runUntil(() -> AppConstant.sPayment == 0
                    && screen.findViewById(R.id.recharge_try_again).getVisibility() == View.GONE
                    && screen.findViewById(R.id.recharge_detail).getVisibility() == View.VISIBLE, 10));
            // a drag (its first move unchecks the preset, which sets the ruler back once) stops at
            // 80% of the 500 limit; the fees come on top
            View ruler = screen.findViewById(R.id.money_ruler);
            long t = SystemClock.uptimeMillis();
            // Down at 0, moves to -10 and -100000, then up: the long drag is clamped at 400, which
            // is 80% of the 500 limit.
            for (int x : new int[]{0, -10, -100000}) {
                ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, x == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 0, 0));
            }
            ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -100000, 0, 0));
            assertEquals("400", text(screen, R.id.money_ruler_text));
            // 400 plus the 12.0 元 fee gives 412.0 元.
            assertEquals("412.0元", text(screen, R.id.recharge_money_text));

            click(screen, R.id.recharge_detail);
            // The detail control starts PropertyActivity, built here from that intent, which lists
            // the fee.
            Intent details = shadowOf(recharge).getNextStartedActivity();
            ListView fees = Robolectric.buildActivity(PropertyActivity.class, details).setup().get().findViewById(R.id.property_lv);
            View fee = fees.getAdapter().getView(0, null, fees);
            assertEquals("物业费", text(fee, R.id.item_property_name));
            assertEquals("12.0元", text(fee, R.id.item_property_amount));

            // Amount and fees are now in place, so the missing pay way is what gets refused.
            refused(screen, "没有设置付款方式");
            ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
            NetworkInfo info = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            network.setActiveNetworkInfo(null);
            // The network toast wins while the pay way is still missing, so the network check
            // comes first.
            refused(screen, "当前无网络连接");
            // The saved network info is put back for the rest of the test.
            network.setActiveNetworkInfo(info);

            // the meter itself reports 设置态 (status 1) when it is seen nearby
            meters[0].meterStatus = 1;
            // Advertising until the bean reads status 1 carries the meter's own status to the
            // saved device.
            assertTrue(StartApp.runUntil(() -> {
                meters[0].advertise();
                return bean(0).getMeterStatus() == 1;
            }, 10));
            View notOpen = recharge(false).getWindow().getDecorView();
            click(notOpen, R.id.money_rb_10);
            // This refusal wins over the pay way, which is still unset, so the meter's state is
            // checked before it.
            refused(notOpen, "该表不是开户状态，无法充值");
        } finally {
            // Puts payment 3 back so later tests see community 1 as before.
            community.addProperty("payment", 3);
        }
    }
}
