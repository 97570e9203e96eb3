package com.zallenix.bluetoothmeter.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zallenix.bluetoothmeter.util.BitConverter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the BLE devices the app talks to: a JNM-&lt;14 digits&gt; water meter ({@link Meter})
 * and the JETSON-BLE card reader ({@link Reader}), played through Robolectric's Bluetooth shadows.
 * A device advertises when {@link #advertise()} is called, accepts connections, reads the frames
 * the app writes into {@link #frames} and answers from its own state, posted to the main looper.
 */
public abstract class BleStandIn {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID READER_NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    static final UUID METER_NOTIFY = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    public int rssi = -60;
    /** Out of range: no advertising and connections are not answered. */
    public boolean inRange = true;
    /** Bytes lost from the end of each reply, as when the link drops before the reply is all sent. */
    public int lost;
    /** Every frame (meter) or command (reader) the app wrote, in order. */
    public final List<byte[]> frames = new ArrayList<>();
    /** Length of the longest single write the app made. */
    public int longestWrite;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notify;
    private boolean connected;
    private boolean notifying;

    BleStandIn(String name, String address) {
        this.name = name;
        this.address = address;
    }

    abstract UUID notifyUuid();

    /** Manufacturer data of the advertisement, or null. */
    abstract byte[] advertisedData();

    /** Takes the bytes written so far; returns how many bytes it used. */
    abstract int onWritten(byte[] bytes);

    /**
     * Switches Bluetooth on and puts this device in reach of the app's adapter; bindService then
     * binds the app's real BluetoothLeService.
     */
    public BleStandIn install() {
        System.setProperty("robolectric.bindRealServices", "true");
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        return this;
    }

    /** Sends one advertisement to every LE scan running now. */
    public void advertise() {
        handler.post(() -> {
            if (!inRange) return;
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
                cb.onLeScan(device, rssi, scanRecord());
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    private static BluetoothAdapter adapter() {
        Context app = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 1, 6}, 0, 3);
        byte[] data = advertisedData();
        if (data != null) {
            out.write(data.length + 1);
            out.write(0xFF);
            out.write(data, 0, data.length);
        }
        out.write(name.length() + 1);
        out.write(0x09);
        out.write(name.getBytes(), 0, name.length());
        return Arrays.copyOf(out.toByteArray(), 62);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        if (!inRange) return;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(notifyUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(ch);
        shadow.setRssi(rssi);
        gatt = newGatt;
        notify = ch;
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(appCallback));
        // the app's gatt field is set only when connectGatt returns
        handler.post(() -> shadow.notifyConnection(address));
    }

    /** Sends a reply in notifications of at most 20 bytes. */
    void reply(byte[] frame, boolean split) {
        frame = Arrays.copyOf(frame, frame.length - lost);
        List<byte[]> parts = new ArrayList<>();
        int i = 0;
        while (i < frame.length) {
            int end = split ? Math.min(i + 20, frame.length) : frame.length;
            if (frame.length - end == 1) end--;
            // a chunk must not look like a frame's start or end to the app's parsers
            while (end < frame.length && end - i > 2 && (frame[end - 1] == 0x16 || frame[end] == 0x68)) end--;
            parts.add(Arrays.copyOfRange(frame, i, end));
            i = end;
        }
        final BluetoothGatt to = gatt;
        for (byte[] part : parts) {
            handler.post(() -> {
                if (!connected || !notifying || gatt != to) return;
                notify.setValue(part);
                appCallback.onCharacteristicChanged(to, notify, part);
            });
        }
    }

    /** Forwards the app's GATT callbacks and watches the link and the written bytes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g == gatt) {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                notifying = false;
                buffer.reset();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getCharacteristic() == notify
                    && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying = true;
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            longestWrite = Math.max(longestWrite, value.length);
            app.onCharacteristicWrite(g, c, status);
            if (g != gatt || !connected) return;
            buffer.write(value, 0, value.length);
            byte[] all = buffer.toByteArray();
            int used = onWritten(all);
            buffer.reset();
            buffer.write(all, used, all.length - used);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int r, int status) {
            app.onReadRemoteRssi(g, r, status);
        }
    }

    /** Card content codec shared by meter, reader and app: byte i XOR (0xA5 ^ i); its own inverse. */
    public static byte[] code(byte[] data) {
        byte[] out = data.clone();
        for (int i = 0; i < out.length; i++) out[i] ^= (byte) (0xA5 ^ i);
        return out;
    }

    static byte[] bcd(String digits) {
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String digits(byte[] bcd, int from, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + len; i++) sb.append(String.format("%02X", bcd[i]));
        return sb.toString();
    }

    /**
     * A JNM- water meter. Frames: 68 10, address (7 BCD bytes, low first), command, count, offset
     * (2), 00, payload (count - 3), sum, 16. It answers the card frame (36) with its readings (B6),
     * the address read (03) with 83 and the connection config (77) with F7.
     * <p>A card (28 bytes, coded with {@link #code}) has its type at 0 and the sum of bytes 0..22
     * at 23. 0x61 sets the clock (BCD yyMMddHHmmss at 8); {@link #PURCHASE} for this meter (BCD
     * number at 1..7) adds the amount at 9..12 (BCD, 4 decimals) when byte 8 is the next buy
     * count (the MeterServer stand-in's layout); any other type only reads.
     */
    public static class Meter extends BleStandIn {
        public static final int PURCHASE = 0x62;
        public final String number;
        /** "34F2" is the NB-IoT model (type 15); any other is type 12. */
        public String model = "1201";
        public double remain;
        public int buyCount;
        /** Total used, in counts of the sampling step. */
        public int used;
        /** Index into AppConstant.SAMPLINGS (type 12) or NB_BLE_SAMPLINGS (type 15). */
        public int sampling;
        public boolean valveOpen = true;
        public int battery = 6;
        /** Communication status 0..3 (bits 6..7 of the status byte). */
        public int meterStatus;
        public boolean timeSet;
        /** Set by the last purchase card: accepted or not. */
        public boolean buySuccess;
        public String clock;
        public int areacode, usercode1, usercode2, shutOff = 5;
        /** Error code at byte 17 of the readings. */
        public int errorCode;
        /** Tier ends in tenths of m³ and tier prices in cents. */
        public int endNum1 = 1800, endNum2 = 2600, price1 = 350, price2 = 450, price3 = 700;
        public String openDate = "190101";
        /** Write period code 0..7, bits 5..7 of byte 26 of the readings. */
        public int writePeriod;
        /** Connection config written by setConnectConfig. */
        public int connectType, power;

        public Meter(String number, String address) {
            super("JNM-" + number, address);
            this.number = number;
        }

        @Override
        public Meter install() {
            return (Meter) super.install();
        }

        @Override
        UUID notifyUuid() {
            return METER_NOTIFY;
        }

        private boolean nb() {
            return "34F2".equals(model);
        }

        private String money() {
            return String.format("%08d", Math.round(Math.abs(remain) * 10000));
        }

        private int statusBits() {
            return (valveOpen ? 1 : 0) | (timeSet ? 0 : 0x10) | (meterStatus << 6);
        }

        @Override
        byte[] advertisedData() {
            byte[] d = new byte[25];
            d[2] = (byte) Integer.parseInt(model.substring(2), 16);
            d[3] = (byte) Integer.parseInt(model.substring(0, 2), 16);
            d[4] = (byte) usercode1;
            d[5] = (byte) usercode2;
            System.arraycopy(bcd(number), 0, d, 6, 7);
            System.arraycopy(bcd(money()), 0, d, 13, 4);
            byte[] u = bigEndian(used, nb() ? 4 : 3);
            System.arraycopy(u, 0, d, 17, u.length);
            d[21] = (byte) statusBits();
            d[22] = (byte) (battery | (nb() ? 0 : sampling << 3));
            d[23] = (byte) (remain < 0 ? 0x10 : 0);
            d[24] = (byte) (nb() ? sampling : 0);
            return code(d);
        }

        private static byte[] bigEndian(int v, int len) {
            byte[] b = new byte[len];
            for (int i = len - 1; i >= 0; i--, v >>= 8) b[i] = (byte) v;
            return b;
        }

        @Override
        int onWritten(byte[] b) {
            int start = 0;
            while (start < b.length && b[start] != 0x68) start++;
            if (b.length - start < 11) return start;
            int len = (b[start + 10] & 0xFF) + 13;
            if (b.length - start < len) return start;
            byte[] f = Arrays.copyOfRange(b, start, start + len);
            frames.add(f);
            handle(f);
            return start + len;
        }

        private void handle(byte[] f) {
            int sum = 0;
            for (int i = 0; i < f.length - 2; i++) sum += f[i] & 0xFF;
            byte[] addr = Arrays.copyOfRange(f, 2, 9);
            byte[] own = bcd(number);
            reverse(own);
            if ((byte) sum != f[f.length - 2] || f[f.length - 1] != 0x16
                    || !(Arrays.equals(addr, own) || digits(addr, 0, 7).equals("AAAAAAAAAAAAAA"))) {
                return;
            }
            byte[] offset = {f[11], f[12]};
            switch (f[9]) {
                case 0x36:
                    takeCard(code(Arrays.copyOfRange(f, 16, f.length - 2)));
                    reply(frame(0xB6, offset, code(readings())), true);
                    break;
                case 0x03:
                    reply(frame(0x83, offset, new byte[0]), true);
                    break;
                case 0x77:
                    connectType = f[15] & 0xFF;
                    power = f[19] & 0xFF;
                    reply(frame(0xF7, offset, new byte[]{(byte) connectType, 0, 0, 0, (byte) power}), true);
                    break;
                default:
                    break;
            }
        }

        private void takeCard(byte[] card) {
            int sum = 0;
            for (int i = 0; i <= 22 && i < card.length; i++) sum += card[i];
            if (card.length < 24 || (byte) sum != card[23]) return;
            if (card[0] == 0x61) {
                clock = digits(card, 8, 6);
                timeSet = true;
            } else if (card[0] == PURCHASE && digits(card, 1, 7).equals(number)) {
                int count = card[8] & 0xFF;
                buySuccess = count == ((buyCount + 1) & 0xFF) || count == (buyCount & 0xFF);
                if (count == ((buyCount + 1) & 0xFF)) {
                    buyCount = count;
                    remain += Long.parseLong(digits(card, 9, 4)) / 10000.0;
                    if (remain > 0) valveOpen = true;
                }
            }
        }

        /** The 96-byte reading the app parses from a B6 reply (before coding). */
        private byte[] readings() {
            byte[] d = new byte[96];
            d[0] = (byte) areacode;
            d[1] = (byte) usercode1;
            d[2] = (byte) usercode2;
            d[3] = (byte) buyCount;
            System.arraycopy(bcd(money()), 0, d, 4, 4);
            d[17] = (byte) errorCode;
            System.arraycopy(bigEndian(used, 3), 0, d, 18, 3);
            System.arraycopy(bcd(String.format("%04d", shutOff)), 0, d, 21, 2);
            d[25] = (byte) ((buySuccess ? 1 : 0) | (remain < 0 ? 0x10 : 0));
            d[26] = (byte) (writePeriod << 5);
            d[29] = (byte) statusBits();
            d[30] = (byte) (battery | sampling << 3);
            d[44] = (byte) Integer.parseInt(model.substring(0, 2), 16);
            d[46] = 0x10;
            d[48] = (byte) (sampling & 3);
            d[49] = (byte) (((endNum1 >> 12) & 3) << 6 | ((endNum2 >> 12) & 3) << 4);
            d[50] = (byte) (endNum1 >> 4);
            d[51] = (byte) ((endNum1 & 0xF) << 4 | (endNum2 >> 8) & 0xF);
            d[52] = (byte) endNum2;
            System.arraycopy(bcd(String.format("%04d%04d%04d", price1, price2, price3)), 0, d, 53, 6);
            System.arraycopy(bcd(openDate), 0, d, 63, 3);
            d[66] = 0x00;
            d[67] = 0x01;
            return d;
        }

        private byte[] frame(int command, byte[] offset, byte[] data) {
            byte[] f = new byte[data.length + 16];
            f[0] = 0x68;
            f[1] = 0x10;
            byte[] own = bcd(number);
            reverse(own);
            System.arraycopy(own, 0, f, 2, 7);
            f[9] = (byte) command;
            f[10] = (byte) (data.length + 3);
            f[11] = offset[0];
            f[12] = offset[1];
            System.arraycopy(data, 0, f, 14, data.length);
            int sum = 0;
            for (int i = 0; i < f.length - 2; i++) sum += f[i] & 0xFF;
            f[f.length - 2] = (byte) sum;
            f[f.length - 1] = 0x16;
            return f;
        }

        private static void reverse(byte[] b) {
            for (int i = 0, j = b.length - 1; i < j; i++, j--) {
                byte t = b[i];
                b[i] = b[j];
                b[j] = t;
            }
        }
    }

    /**
     * The JETSON-BLE card reader. Commands (19 bytes): size - 3, command, type, offset (2), count,
     * payload, 00, check (2). rfRead (01) of the card at 0x8001 answers 81 with its 28 bytes;
     * rfWrite (02) at 0x8001 + i stores 4 bytes at block i and answers 82; with no card it answers
     * 85. Replies: size - 3, command, type, offset, count, payload, status 00, check.
     */
    public static class Reader extends BleStandIn {
        /** The card on the reader (28 bytes), or null for none. */
        public byte[] card;

        public Reader(String address) {
            super("JETSON-BLE", address);
        }

        @Override
        public Reader install() {
            return (Reader) super.install();
        }

        @Override
        UUID notifyUuid() {
            return READER_NOTIFY;
        }

        @Override
        byte[] advertisedData() {
            return null;
        }

        @Override
        int onWritten(byte[] b) {
            int size = (b[0] & 0xFF) + 3;
            if (b.length < size) return 0;
            frames.add(b.clone());
            byte[] check = new byte[size];
            System.arraycopy(b, 1, check, 1, size - 3);
            if (!Arrays.equals(Arrays.copyOfRange(b, size - 2, size), check(check))) return b.length;
            int offset = BitConverter.byteToShort(new byte[]{b[3], b[4]}) & 0xFFFF;
            int count = b[5] & 0xFF;
            if (card == null) {
                reply(message(0x85, b[2], offset, null, 1), false);
            } else if (b[1] == 1) {
                reply(message(0x81, b[2], offset, Arrays.copyOf(card, count), 0), false);
            } else if (b[1] == 2 && offset >= 0x8001 && (offset - 0x8001) * 4 + count <= card.length) {
                System.arraycopy(b, 6, card, (offset - 0x8001) * 4, count);
                reply(message(0x82, b[2], offset, new byte[0], 0), false);
            }
            return b.length;
        }

        private static byte[] check(byte[] frame) {
            int num = 0;
            for (byte x : frame) num = (num + (x & 0xFF)) & 0xFFFF;
            return BitConverter.shortToByte((short) (num ^ 0x5873));
        }

        private static byte[] message(int command, byte type, int offset, byte[] data, int status) {
            int n = data == null ? 0 : data.length;
            byte[] m = new byte[n + 9];
            m[1] = (byte) command;
            m[2] = type;
            System.arraycopy(BitConverter.shortToByte((short) offset), 0, m, 3, 2);
            m[5] = (byte) n;
            if (n > 0) System.arraycopy(data, 0, m, 6, n);
            m[6 + n] = (byte) status;
            System.arraycopy(check(m), 0, m, 7 + n, 2);
            m[0] = (byte) (m.length - 3);
            return m;
        }
    }
}
