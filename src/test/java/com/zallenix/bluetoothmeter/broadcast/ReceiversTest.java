/*
 * Tests broadcast handling in Robolectric. The first test makes two GattUpdateReceiver instances,
 * each given a listener that records which callback ran. It sends each action constant of
 * BluetoothLeService as an app-wide broadcast and, once the main looper runs, expects calls only
 * on the listener set last, one per action in send order. The second test loads the phone's meters
 * into MainActivity and waits until the first meter's bean holds its advertised address. It then
 * broadcasts UPLOAD_SUCCESS for that address and checks the page and the saved JDKM.xml.
 */
package com.zallenix.bluetoothmeter.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.StartApp;
import com.zallenix.bluetoothmeter.activity.MainActivity;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.bean.MemberInfoBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import com.zallenix.bluetoothmeter.standin.BleStandIn;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class ReceiversTest {

    /**
     * Runs once, after every test of the class has finished.
     */
    @AfterClass
    public static void stopServer() {
        StartApp.stopServer();
    }

    /**
     * Each callback appends a fixed word, so the list shows which callbacks ran and in what order.
     */
    private static OnReceiveListener recorder(List<String> got) {
        return new OnReceiveListener() {
            public void onConnect() { got.add("connect"); }
            public void onDisconnect() { got.add("disconnect"); }
            public void onDiscovered() { got.add("discovered"); }
            public void onRssiChanged(Intent intent) { got.add("rssi"); }
            public void onWriteSuccess() { got.add("write"); }
            public void onDataAvailable(Intent intent) { got.add("data"); }
        };
    }

    @Test
    public void eachActionTheBleServiceSendsReachesTheListenerSetLast() {
        List<String> first = new ArrayList<>();
        List<String> last = new ArrayList<>();
        new GattUpdateReceiver().setOnReceiveListener(recorder(first));
        // The second listener is set on a separate receiver, yet the test expects it alone to be
        // called.
        new GattUpdateReceiver().setOnReceiveListener(recorder(last));
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[]{"ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED", "ACTION_DATA_AVAILABLE",
                "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_WRITE", "ACTION_RSSI_CHANGE"}) {
            // Reading the constants by field name keeps the test on the service's own action
            // strings.
            app.sendBroadcast(new Intent((String) ReflectionHelpers.getStaticField(BluetoothLeService.class, action)));
        }
        // Queued broadcasts reach receivers only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // One entry per send, in send order: connected, disconnected, data, discovered, write,
        // rssi.
        assertEquals(Arrays.asList("connect", "disconnect", "data", "discovered", "write", "rssi"), last);
        assertTrue(first.isEmpty());
    }

    @Test
    public void uploadSuccessUpdatesTheMeterWithThatAddress() throws Exception {
        BleStandIn.Meter[] meters = StartApp.phone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        XmlDeviceBean one = AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean().get(0);
        // The meter advertises on each poll, for up to 20 seconds, until the app has put its
        // address on the first device bean.
        assertTrue(StartApp.runUntil(() -> {
            meters[0].advertise();
            return meters[0].address.equals(one.getBleAddress());
        }, 20));

        MemberInfoBean.Memberinfo.Meter meter = new MemberInfoBean.Memberinfo.Meter();
        // value2 is what the page's remain field and the saved remainMoney are expected to show;
        // value and battery are not checked here.
        meter.setValue2(70);
        meter.setValue(40.2);
        meter.setBattery(5);
        meter.setValveName("阀关");
        MemberInfoBean member = new MemberInfoBean();
        member.setMemberinfo(new MemberInfoBean.Memberinfo());
        member.getMemberinfo().setMeter(new ArrayList<>(Arrays.asList(meter)));
        // The address extra picks which meter is updated; the member extra carries the new
        // reading.
        main.sendBroadcast(new Intent(AppConstant.UPLOAD_SUCCESS).putExtra("bleaddress", meters[0].address).putExtra("member", member));
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = main.findViewById(R.id.device_viewpager);
        View page = ((DeviceViewpagerAdapter) pager.getAdapter()).getItem(0).getView();
        assertEquals("70", ((TextView) page.findViewById(R.id.meter_remain)).getText().toString());
        assertEquals("阀关", ((TextView) page.findViewById(R.id.meter_valve_text)).getText().toString());
        try (FileInputStream in = main.openFileInput("JDKM.xml")) {
            // The stored value appears as 70.0, the double form of value2.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("remainMoney=\"70.0\""));
        }
    }
}
