/*
 * A bound service that owns a single GATT connection to a meter or card reader and turns its
 * callbacks into broadcasts limited to this package. Callers bind, call initialize, then connect.
 * When the link comes up the callback discovers services, enables notifications on the notify
 * characteristic of the ffe0 service and announces discovery. After that, write sends packets to
 * the ffe1 characteristic, and incoming notifications arrive as ACTION_DATA_AVAILABLE with the
 * bytes in EXTRA_DATA. Write completions and RSSI reads are reported the same way, and unbinding
 * closes the connection.
 */
package com.zallenix.bluetoothmeter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * 蓝牙服务：连接设备、打开通知、分包写数据、读信号强度；GATT 回调转成广播，由 GattUpdateReceiver 接收
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    private static final String ACTION_GATT_CONNECTED = "com.jdkm.bluetoothmeter.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.jdkm.bluetoothmeter.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.jdkm.bluetoothmeterACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.jdkm.bluetoothmeter.ACTION_DATA_AVAILABLE";
    private static final String ACTION_WRITE = "com.jdkm.bluetoothmeter.ACTION_WRITE";
    private static final String ACTION_RSSI_CHANGE = "com.jdkm.bluetoothmeter.ACTION_RSSI_CHANGE";
    private static final String EXTRA_DATA = "com.jdkm.bluetoothmeter.EXTRA_DATA";
    private static final String EXTRA_RSSI = "com.jdkm.bluetoothmeter.EXTRA_RSSI";

    /**
     * The write characteristic and both notify characteristics are all looked up under this
     * service.
     */
    private static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Client configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it makes the device
     * send notifications, while setCharacteristicNotification alone only enables delivery on the
     * phone side.
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** 水表的通知特征值 */
    public static final UUID UUID_METER_NOTIFY = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    /** 读卡器的通知特征值 */
    private static final UUID UUID_READER_NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /** 当前使用的通知特征值，默认是读卡器的 */
    public static UUID UUID_NOTIFY = UUID_READER_NOTIFY;

    /**
     * The binder hands out this service instance, so a bound caller calls connect, write and the
     * other methods directly.
     */
    private final IBinder mBinder = new BluetoothLeBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    public class BluetoothLeBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Callbacks from a GATT that a later connect has replaced are ignored, so they are not
            // broadcast as events of the current device.
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "连接成功，开始查找服务");
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Service discovery starts only once connected; its result arrives in
                // onServicesDiscovered. Intermediate states such as connecting are ignored.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "连接断开");
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mBluetoothGatt || status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "查找服务失败：" + status);
                return;
            }
            BluetoothGattService service = gatt.getService(UUID_SERVICE);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(UUID_NOTIFY);
            // 表计同步后 UUID_NOTIFY 不会切回读卡器的，所以连上的设备没有它时用另一个通知特征值
            if (notify == null && service != null) {
                // If UUID_NOTIFY holds the meter's ffe4 and the device only has ffe2, the lookup
                // falls back to ffe2; in every other case the fallback is ffe4.
                notify = service.getCharacteristic(UUID_METER_NOTIFY.equals(UUID_NOTIFY) ? UUID_READER_NOTIFY : UUID_METER_NOTIFY);
            }
            if (notify == null || !gatt.setCharacteristicNotification(notify, true)) {
                Log.w(TAG, "打开通知失败");
                return;
            }
            BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID_CLIENT_CONFIG);
            // If the descriptor is missing, the write is skipped and discovery is still announced.
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // This is sent once the descriptor write has been issued, not when the device confirms
            // it.
            broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed writes produce no ACTION_WRITE broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_WRITE));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // The extra carries the characteristic's value as it is when this callback runs.
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            broadcastUpdate(intent);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_RSSI_CHANGE);
                intent.putExtra(EXTRA_RSSI, rssi);
                broadcastUpdate(intent);
            }
        }
    };

    /**
     * 广播只发给本应用，由清单里注册的 GattUpdateReceiver 接收
     */
    private void broadcastUpdate(Intent intent) {
        // An explicit package lets receivers declared in the manifest get the broadcast, which
        // newer Android versions require for implicit broadcasts, and keeps it inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding releases the GATT client so no connection outlives the last bound caller.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect; it returns false when there is no Bluetooth manager or adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            Log.e(TAG, "无法获取 BluetoothManager");
            return false;
        }
        mBluetoothAdapter = manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * 连接指定地址的设备，之前的连接先关闭
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "蓝牙未初始化或地址为空");
            return false;
        }
        // The old client is closed before connecting again, which also stops its callbacks;
        // autoConnect false makes this a direct connection attempt.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address. Returning true
        // means only that the attempt has started; the result comes later as a broadcast.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        Log.i(TAG, "正在连接：" + address);
        return true;
    }

    /**
     * Unlike close, this keeps mBluetoothGatt, so the later DISCONNECTED callback still passes the
     * identity check and is broadcast.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * 写一包数据（最多 20 字节），写完后发出 ACTION_WRITE 广播
     */
    public boolean write(byte[] data) {
        // Returns false until services have been discovered on a connected GATT, because the write
        // characteristic is looked up on each call.
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID_SERVICE);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID_WRITE);
        if (characteristic == null) {
            Log.w(TAG, "未找到写特征值");
            return false;
        }
        characteristic.setValue(data);
        // The result only says whether the write was queued; completion arrives later as
        // ACTION_WRITE.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean readRemoteRssi() {
        // The value arrives later as ACTION_RSSI_CHANGE with EXTRA_RSSI; false means no connection
        // or the read could not start.
        return mBluetoothGatt != null && mBluetoothGatt.readRemoteRssi();
    }
}
