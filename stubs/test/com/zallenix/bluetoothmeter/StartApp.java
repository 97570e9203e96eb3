/*
 * The start command (README): starts the server stand-in, points the app at it through its
 * main_url setting, saves a JDKM.xml holding two meters, runs BaseApplication and MainActivity
 * under Robolectric with the two meters' BLE stand-ins in reach, and writes a PNG of the main
 * screen. Its name keeps it out of the normal test run; only the start command selects it.
 */
package com.zallenix.bluetoothmeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.activity.MainActivity;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.base.BaseApplication;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import com.zallenix.bluetoothmeter.standin.BleStandIn;
import com.zallenix.bluetoothmeter.stub.MeterServer;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Two meters of the server's seed, as the app saved them after reading them once. */
    public static final String JDKM_XML = "<jdkm>\n  <devices>\n"
            + "    <device meterName=\"20190000000001\" type=\"12\" remainMoney=\"48.5\" totalUsed=\"35.6\""
            + " sampling=\"0.01\" statusName=\"阀开\" battery=\"6\" meterStatus=\"0\" setTime=\"true\" endNum1=\"180.0\""
            + " endNum2=\"260.0\" cycleNum=\"35.6\" isWrited=\"true\"/>\n"
            + "    <device meterName=\"20190000000002\" type=\"15\" remainMoney=\"3.0\" totalUsed=\"12.0\""
            + " sampling=\"0.01\" statusName=\"阀关\" battery=\"1\" meterStatus=\"0\" setTime=\"true\" isWrited=\"true\"/>\n"
            + "  </devices>\n</jdkm>\n";

    public static MeterServer server;

    /** A phone on which the app ran before: its main_url points at the server stand-in, JDKM.xml saved. */
    public static class App extends BaseApplication {
        @Override
        public void onCreate() {
            // a new process starts without the statics a former run left behind
            AppConstant.sXmlBaseBean = null;
            AppConstant.sKey = null;
            AppConstant.sPayment = -1;
            AppConstant.sReaderKey = null;
            AppConstant.sKeyListeners = null;
            BluetoothLeService.UUID_NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
            try {
                if (server == null) {
                    server = MeterServer.start();
                }
                // the phone's id (Android answers this System key from Settings.Secure)
                Settings.System.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9f2c6a0d1e5b7c43");
                getSharedPreferences("BLUEMETER", MODE_PRIVATE).edit().putString("main_url", server.url()).commit();
                // the phone's network leads the binding address to the stand-in too
                ServerConfig.BINDING = server.url() + "Binding.aspx";
                saveMeters();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }

        /** The run ends: its requests are cancelled, so that no answer reaches the next run. */
        @Override
        public void onTerminate() {
            Dispatcher dispatcher = OkGo.getInstance().getOkHttpClient().dispatcher();
            dispatcher.cancelAll();
            for (int i = 0; i < 500 && dispatcher.runningCallsCount() > 0; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            super.onTerminate();
        }

        void saveMeters() throws IOException {
            try (OutputStream out = openFileOutput("JDKM.xml", Context.MODE_PRIVATE)) {
                out.write(JDKM_XML.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The same phone before any meter was bound. */
    public static class NoMeterApp extends App {
        @Override
        void saveMeters() {
        }
    }

    /** What the phone brings: BLE, the permissions granted at the first start, the meters in reach. */
    public static BleStandIn.Meter[] phone() {
        // bindService creates and binds the app's own services, as on a phone
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BleStandIn.Meter one = new BleStandIn.Meter("20190000000001", "00:11:22:33:44:01").install();
        one.remain = 48.5;
        one.sampling = 3;
        one.used = 356;
        one.timeSet = true;
        one.buyCount = 1;
        BleStandIn.Meter two = new BleStandIn.Meter("20190000000002", "00:11:22:33:44:02").install();
        two.model = "34F2";
        two.remain = 3;
        two.sampling = 1;
        two.used = 1200;
        two.battery = 1;
        two.valveOpen = false;
        two.timeSet = true;
        return new BleStandIn.Meter[]{one, two};
    }

    /** Runs the main looper (and its clock) until done says yes, for at most the given seconds. */
    public static boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper until every request that the app made is answered and handled. */
    public static boolean settle() throws InterruptedException {
        Dispatcher dispatcher = OkGo.getInstance().getOkHttpClient().dispatcher();
        return runUntil(() -> dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle(), 20);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Waits until the page shown gives the meter's address (from the server) and its BLE signal. */
    private static void showPage(Activity activity, BleStandIn.Meter[] meters, String address) throws InterruptedException {
        runUntil(() -> {
            for (BleStandIn.Meter meter : meters) {
                meter.advertise();
            }
            ViewPager pager = activity.findViewById(R.id.device_viewpager);
            View page = ((DeviceViewpagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
            TextView remark = page == null ? null : page.findViewById(R.id.meter_remark);
            TextView db = page == null ? null : page.findViewById(R.id.meter_db);
            return remark != null && address.contentEquals(remark.getText()) && db.getText().toString().startsWith("-");
        }, 15);
    }

    @Test
    public void start() throws Exception {
        BleStandIn.Meter[] meters = phone();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // the two pages side by side: the first meter, then the second after a swipe
        Bitmap bitmap = Bitmap.createBitmap(2 * width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        String[] addresses = {"阳光小区1栋101", "翠湖花园2栋203"};
        for (int i = 0; i < 2; i++) {
            ((ViewPager) activity.findViewById(R.id.device_viewpager)).setCurrentItem(i, false);
            showPage(activity, meters, addresses[i]);
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
            decor.draw(canvas);
            canvas.translate(width, 0);
        }
        File png = new File(System.getProperty("buildDir", "target"), "main-screen.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to " + png);
    }
}
