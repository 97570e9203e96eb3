/*
 * Wraps the older LE scan API of the default adapter. init fetches the adapter, and scanLeDevice
 * starts or stops scanning with one shared callback. Each result whose device name passes the name
 * filter goes to the listener with its address, signal strength and the manufacturer-specific part
 * of the advertising record. Until init finds an adapter, scanning does nothing and isEnable
 * reports false.
 */
package com.zallenix.bluetoothmeter.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;

import com.zallenix.bluetoothmeter.listener.OnScanListener;

/**
 * 蓝牙工具类：BLE 扫描，按名称过滤后把广播数据交给 OnScanListener
 */
public class BluetoothLe {
    /** 广播包中厂商自定义数据的类型 */
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    private BluetoothAdapter mBluetoothAdapter;
    private OnScanListener mOnScanListener;
    /** 名称过滤，空串表示不过滤 */
    private String mBleName = "";

    /**
     * The same callback instance has to be passed to stopLeScan to stop a scan started with it, so
     * it is created once per object.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            // A null or empty filter passes every device; otherwise the name must match exactly,
            // so devices that report no name are skipped.
            if (!TextUtils.isEmpty(mBleName) && !mBleName.equals(name)) {
                return;
            }
            // Results that arrive while no listener is set are dropped.
            if (mOnScanListener != null) {
                mOnScanListener.scan(name, device.getAddress(), rssi, getAdvertisedData(scanRecord));
            }
        }
    };

    public void init(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();
        }
    }

    public boolean isEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void setOnScanListener(OnScanListener onScanListener) {
        mOnScanListener = onScanListener;
    }

    public void setBleName(String bleName) {
        mBleName = bleName;
    }

    /**
     * 开始或停止扫描
     */
    public void scanLeDevice(boolean enable) {
        if (mBluetoothAdapter == null) {
            return;
        }
        if (enable) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * 取出广播包里厂商自定义数据（类型 0xFF）的内容，表计的读数就在这里；没有则返回空数组
     */
    private static byte[] getAdvertisedData(byte[] scanRecord) {
        int i = 0;
        // Walks the advertising structures, each a length byte, a type byte and data. For {02 01
        // 06 04 FF 11 22 33 00}: i=0 has type 01, so i=3; there len=4 and type FF, and 3+1+4=8 is
        // within the array, so {11 22 33} is returned. A zero length byte ends the walk.
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            // The length counts the type byte plus the data, so the data is len-1 bytes starting
            // at i+2.
            int len = scanRecord[i] & 0xFF;
            // The bounds check stops a truncated structure from being copied past the end of the
            // record.
            if ((scanRecord[i + 1] & 0xFF) == TYPE_MANUFACTURER_DATA && i + 1 + len <= scanRecord.length) {
                byte[] data = new byte[len - 1];
                System.arraycopy(scanRecord, i + 2, data, 0, data.length);
                return data;
            }
            i += len + 1;
        }
        return new byte[0];
    }
}
