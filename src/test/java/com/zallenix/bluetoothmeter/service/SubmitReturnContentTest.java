/*
 * Checks that a meter reply waiting in a device bean's upload field is held while the phone is
 * offline and sent once the network returns. The test takes the service start that the app's
 * launch produced, runs that service, plants a B6 readings frame for the first saved meter, then
 * switches the shadowed network off and on while watching the upload field, the server's meter
 * record and the bean's balance.
 */
package com.zallenix.bluetoothmeter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.zallenix.bluetoothmeter.StartApp;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.jetsonblereader.BleMessageBase;
import com.zallenix.bluetoothmeter.util.HexTools;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class SubmitReturnContentTest {

    /**
     * StartApp.App starts the server only while the static is null; stopping and clearing it lets
     * the next test class start its own.
     */
    @AfterClass
    public static void stopServer() {
        StartApp.stopServer();
    }

    /** Meter 1's answer to a sync whose upload failed: 60 yuan left, valve open. */
    private static String reply() {
        byte[] d = new byte[96];
        // Bytes 4..7 hold the balance as BCD with four decimals: 00 60 00 00 reads 00600000, which
        // is 60.0000 yuan.
        System.arraycopy(HexTools.hexStr2Bytes("00600000"), 0, d, 4, 4);
        // Status byte: bit 0 set means the valve is open; bit 4 left clear means the clock was
        // set.
        d[29] = 1;
        // Battery level 6 in the low bits, sampling index 0 in bits 3 and up.
        d[30] = 6;
        HexTools.handleData(d);
        BleMessageBase frame = new BleMessageBase(0xB6, 0);
        frame.setMeter(HexTools.hexStr2Bytes("20190000000001"));
        frame.setData(d);
        return HexTools.getHexString(frame.toBytes(false));
    }

    private static void network(Application app, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Setting the shadow's network info sends no broadcast by itself, so receivers for
        // connectivity changes only react to this one.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void pendingHexIsUploadedWhenTheNetworkComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SubmitReturnContent.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SubmitReturnContent.class, started).create().startCommand(0, 1);
        XmlDeviceBean one = AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean().get(0);
        one.setUpload(reply());
        JsonObject meter = StartApp.server.state().getAsJsonArray("meters").get(0).getAsJsonObject();

        network(app, false);
        // Two seconds of looper time must pass offline with the upload still pending.
        assertTrue(!StartApp.runUntil(() -> one.getUpload().isEmpty(), 2));
        network(app, true);
        assertTrue(StartApp.runUntil(() -> one.getUpload().isEmpty(), 20));
        // The bean held 48.5 from JDKM.xml, so 60 on both sides shows the reply's balance was
        // taken in after the upload.
        assertEquals(60.0, meter.get("value2").getAsDouble(), 0);
        assertEquals(60.0, one.getRemainMoney(), 0);
    }
}
