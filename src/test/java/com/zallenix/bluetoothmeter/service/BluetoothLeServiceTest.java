/*
 * Tests BluetoothLeService and BluetoothLe against the BleStandIn.Meter and BleStandIn.Reader
 * objects each test installs. A GattUpdateReceiver listener appends named entries to events and
 * reply bytes to received. The main looper is idled after each service call, so broadcasts arrive
 * before the asserts. The first test runs connect, packet writes, the reply, RSSI and disconnect
 * in order; the second checks that a scan passes on only the device whose name matches the filter.
 */
package com.zallenix.bluetoothmeter.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.zallenix.bluetoothmeter.broadcast.GattUpdateReceiver;
import com.zallenix.bluetoothmeter.jetsonblereader.BleMessageBase;
import com.zallenix.bluetoothmeter.jetsonblereader.JetsonBelRead;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.standin.BleStandIn;
import com.zallenix.bluetoothmeter.util.HexTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    /**
     * Kept in arrival order; count() tallies exact entries such as "rssi -60".
     */
    private final List<String> events = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothLeService service;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String event) {
        int n = 0;
        for (String e : events) if (e.equals(event)) n++;
        return n;
    }

    @Test
    public void connectsWritesPacketsReceivesReplyReadsRssiAndDisconnects() {
        BleStandIn.Meter meter = new BleStandIn.Meter("12345678901234", "00:11:22:33:44:55").install();
        new GattUpdateReceiver().setOnReceiveListener(new OnReceiveListener() {
            public void onConnect() { events.add("connect"); }
            public void onDisconnect() { events.add("disconnect"); }
            public void onDiscovered() { events.add("discovered"); }
            public void onRssiChanged(Intent i) { events.add("rssi " + i.getIntExtra("com.jdkm.bluetoothmeter.EXTRA_RSSI", 0)); }
            public void onWriteSuccess() { events.add("write"); }
            public void onDataAvailable(Intent i) {
                byte[] b = i.getByteArrayExtra("com.jdkm.bluetoothmeter.EXTRA_DATA");
                received.write(b, 0, b.length);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // BIND_AUTO_CREATE creates the service; service stays null until onServiceConnected runs
        // on the next idle.
        app.bindService(new Intent(app, BluetoothLeService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((BluetoothLeService.BluetoothLeBinder) binder).getService();
            }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        idle();
        assertTrue(service.initialize());

        // A static field, set before connect so the meter's notify characteristic is the one used;
        // the value stays for later tests.
        BluetoothLeService.UUID_NOTIFY = BluetoothLeService.UUID_METER_NOTIFY;
        service.connect(meter.address);
        idle();
        // Connect must come before discovery, with nothing else between them.
        assertEquals(Arrays.asList("connect", "discovered"), events);

        // a purchase card, sent in 20-byte packets, each after the write-done broadcast
        byte[] card = new byte[28];
        // Byte 0 is the card type, bytes 1 to 7 the meter number, byte 8 is 1 and byte 10 is 0x20.
        card[0] = BleStandIn.Meter.PURCHASE;
        System.arraycopy(HexTools.hexStr2Bytes(meter.number), 0, card, 1, 7);
        card[8] = 1;
        card[10] = 0x20; // 20.0000
        // Byte 23 is the byte sum of bytes 0 to 22, wrapping mod 256.
        for (int i = 0; i <= 22; i++) card[23] += card[i];
        HexTools.handleData(card);
        byte[] frame = JetsonBelRead.card(card, HexTools.hexStr2Bytes(meter.number));
        // Sends ceil(length / 20) packets, so a 46-byte frame goes as 20, 20 and 6 bytes. Each
        // waits for the previous write-done event, hence one more "write" per round.
        for (int i = 0; i * 20 < frame.length; i++) {
            service.write(Arrays.copyOfRange(frame, i * 20, Math.min(frame.length, i * 20 + 20)));
            idle();
            assertEquals(i + 1, count("write"));
        }
        // The meter must have joined the packets back into the whole frame.
        assertArrayEquals(frame, meter.frames.get(0));

        BleMessageBase reply = new BleMessageBase(received.toByteArray(), false);
        assertTrue(reply.isSuccess());
        // The reply data from index 3 repeats card bytes 8 to 12: the 1, then 00 20 00 00.
        assertEquals(1, reply.getData()[3]);
        assertEquals("00200000", HexTools.getHexString(Arrays.copyOfRange(reply.getData(), 4, 8)));

        service.readRemoteRssi();
        idle();
        // One RSSI broadcast, with the value -60 the meter reports.
        assertEquals(1, count("rssi -60"));

        service.disconnect();
        idle();
        assertEquals("disconnect", events.get(events.size() - 1));
        // Disconnect is the last event, and the meter side is no longer connected.
        assertFalse(meter.isConnected());
    }

    @Test
    public void scanPassesOnlyTheFilteredNameWithItsAdvertisement() {
        BleStandIn.Meter meter = new BleStandIn.Meter("12345678901234", "00:11:22:33:44:01").install();
        BleStandIn.Reader reader = new BleStandIn.Reader("00:11:22:33:44:02").install();
        BluetoothLe le = new BluetoothLe();
        le.init(RuntimeEnvironment.getApplication());
        List<String> seen = new ArrayList<>();
        le.setOnScanListener((name, address, rssi, data) -> {
            HexTools.handleData(data);
            // Hex characters 12 to 25 are bytes 6 to 12 of the processed advertisement, the seven
            // bytes expected to match the meter number.
            seen.add(name + " " + address + " " + HexTools.getHexString(data).substring(12, 26));
        });
        // Only this name gets through, so the reader's advertisement must not appear.
        le.setBleName("JNM-12345678901234");
        assertTrue(le.isEnable());
        // Scanning starts before both devices advertise, so both advertisements arrive during the
        // scan.
        le.scanLeDevice(true);
        meter.advertise();
        reader.advertise();
        idle();
        assertEquals(Arrays.asList("JNM-12345678901234 00:11:22:33:44:01 12345678901234"), seen);
    }
}
