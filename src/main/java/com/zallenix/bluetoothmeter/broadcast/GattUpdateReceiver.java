/*
 * Turns broadcast intents into calls on one registered listener. onReceive matches the intent's
 * action string against a fixed set of action names and calls the matching callback, handing the
 * intent through for data and signal-strength updates. Intents with any other action are ignored.
 */
package com.zallenix.bluetoothmeter.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallenix.bluetoothmeter.listener.OnReceiveListener;

public class GattUpdateReceiver extends BroadcastReceiver {
    /**
     * Static, so a listener set through any instance is seen by every instance, and the last
     * setter call wins; while it is null, every broadcast is dropped before the action is even
     * compared.
     */
    private static OnReceiveListener mOnReceiveListener;

    public void setOnReceiveListener(OnReceiveListener onReceiveListener) {
        mOnReceiveListener = onReceiveListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (mOnReceiveListener == null)
            return;
        if ("com.jdkm.bluetoothmeter.ACTION_GATT_CONNECTED".equals(action)) {
            mOnReceiveListener.onConnect();
        } else if ("com.jdkm.bluetoothmeter.ACTION_GATT_DISCONNECTED".equals(action)) {
            mOnReceiveListener.onDisconnect();
        } else if ("com.jdkm.bluetoothmeter.ACTION_DATA_AVAILABLE".equals(action)) {
            mOnReceiveListener.onDataAvailable(intent);
        } else if ("com.jdkm.bluetoothmeterACTION_GATT_SERVICES_DISCOVERED".equals((action))) {
            mOnReceiveListener.onDiscovered();
        } else if ("com.jdkm.bluetoothmeter.ACTION_WRITE".equals((action))) {
            mOnReceiveListener.onWriteSuccess();
        } else if ("com.jdkm.bluetoothmeter.ACTION_RSSI_CHANGE".equals((action))) {
            mOnReceiveListener.onRssiChanged(intent);
        }
    }
}
