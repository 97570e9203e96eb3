package com.zallenix.bluetoothmeter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.zallenix.bluetoothmeter.bean.GetMeterInfo;
import com.zallenix.bluetoothmeter.bean.GetMeterInfoBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.stub.MeterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class UtilsKeyTest {

    private static final String METER = "20190000000001";
    private MeterServer server;
    private Application app;
    private int keys, delayed;
    private GetMeterInfo info;

    @Before
    public void setUp() throws Exception {
        server = MeterServer.start();
        app = RuntimeEnvironment.getApplication();
        OkGo.init(app);
        ServerConfig.MAIN_URL = server.url();
        ServerConfig.setMainUrl();
        AppConstant.sDevId = "TESTDEVICE";
        AppConstant.sKey = null;
        AppConstant.sPayment = -1;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The way the app's callers ask for meter info: onDelayed fetches a new key and repeats. */
    private void getMeterInfo() throws Exception {
        GetMeterInfoBean bean = new GetMeterInfoBean();
        bean.setClientID(AppConstant.sClientID);
        bean.setHardwareID(METER);
        OkGo.post(ServerConfig.NORMAL_GET_METER_INFO + "?" + AppConstant.sDevId)
                .upString(Security.desEncode(new Gson().toJson(bean), AppConstant.sKey))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            info = new Gson().fromJson(Security.desDecode(s, AppConstant.sKey), GetMeterInfo.class);
                        } catch (Exception e) {
                            throw new AssertionError(s, e);
                        }
                    }

                    @Override
                    public void onDelayed(String s, Call call, Response response) {
                        delayed++;
                        Utils.getKey(app, METER, true, () -> {
                            try {
                                getMeterInfo();
                            } catch (Exception e) {
                                throw new AssertionError(e);
                            }
                        });
                    }
                });
    }

    @Test
    public void anExpiredKeyIsRenewedAndTheCallRepeated() throws Exception {
        Utils.getKey(app, METER, true, () -> keys++);
        await(() -> keys == 1);
        String first = AppConstant.sKey;
        assertNotNull(first);
        Utils.getKey(app, METER, false, () -> keys++);
        assertEquals(2, keys);
        assertEquals(first, AppConstant.sKey);

        server.expireKeys();
        getMeterInfo();
        await(() -> info != null);
        assertEquals(1, delayed);
        assertNotEquals(first, AppConstant.sKey);
        assertEquals(-1, info.getCode());
        assertEquals(METER, info.getMeter().getHardwareID());
    }

    @Test
    public void getConfigFetchesAKeyAndSetsThePaymentBits() {
        int[] payment = {-2};
        Utils.getConfig(app, "20190000000002", type -> payment[0] = type);
        await(() -> payment[0] != -2);
        assertEquals(1, payment[0]);
        assertEquals(1, AppConstant.sPayment);
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
