/*
 * Forwards the upload-success broadcast to one static listener, shared by all receiver instances;
 * any other action is ignored, and nothing happens until a listener has been set.
 */
package com.zallenix.bluetoothmeter.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.listener.OnSuccessListener;

public class LoadSuccessReceiver extends BroadcastReceiver {
    private static OnSuccessListener mOnSuccessListener;

    public void setOnReceiveListener(OnSuccessListener onSuccessListener) {
        mOnSuccessListener = onSuccessListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (mOnSuccessListener == null)
            return;
        if (AppConstant.UPLOAD_SUCCESS.equals(action))
            mOnSuccessListener.onSuccess(intent);
    }
}
