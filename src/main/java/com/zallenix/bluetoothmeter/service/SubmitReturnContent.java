/*
 * A started, unbound Android service that retries pending meter uploads whenever connectivity
 * changes and an active network is connected. For each device in the first device group of
 * AppConstant.sXmlBaseBean with a non-empty upload string, it builds a JSON body of meter name and
 * hex. If AppConstant.sKey is null it first obtains a key through Utils.getKey, then DES-encodes
 * the body and posts it. A decoded reply with code -1 is copied into the device bean, which clears
 * its pending upload and marks it written; every other outcome marks it not written. The device
 * beans are changed in place and are shared through AppConstant.
 */
package com.zallenix.bluetoothmeter.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.bean.GetMeterInfo;
import com.zallenix.bluetoothmeter.bean.UploadHexBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.WaterPriceBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.Utils;
import com.google.gson.Gson;

import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

@SuppressLint("Override")
public class SubmitReturnContent extends Service {
    private static final String TAG = "SubmitReturnContent";
    /**
     * Both fields are reassigned on every connectivity broadcast and only read inside that same
     * call.
     */
    private NetworkInfo info;
    private ConnectivityManager connectivityManager;

    @Override
    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start mode comes from the base implementation, with the incoming flags replaced by
        // 0.
        return super.onStartCommand(intent, 0, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only in started form.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each connectivity change now triggers a pass over pending uploads; this registration
        // must be paired with the unregister in onDestroy.
        registerReceiver(mReceiver, mFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the receiver would stay registered after the service is gone.
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivityManager.getActiveNetworkInfo();
            // Only the first entry of getDevices() is scanned; the list is null when no base bean
            // has been loaded.
            List<XmlDeviceBean> devices = AppConstant.sXmlBaseBean == null ? null : AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean();
            // Nothing is sent when there is no active network, when it is not connected, or when
            // no device list exists.
            if (info == null || !info.isConnected() || devices == null) {
                return;
            }
            for (XmlDeviceBean bean : devices) {
                // TextUtils.isEmpty treats null and "" alike as nothing pending, so beans cleared
                // after a successful upload are skipped on later broadcasts.
                if (!TextUtils.isEmpty(bean.getUpload())) {
                    upLoadHex(bean);
                }
            }
        }
    };

    /**
     * Serialises the meter name and pending hex once, so the same plaintext JSON is reused by
     * every retry below.
     */
    private void upLoadHex(final XmlDeviceBean deviceBean) {
        final UploadHexBean mBean = new UploadHexBean();
        mBean.setHardwareID(deviceBean.getMeterName());
        mBean.setHex(deviceBean.getUpload());
        final Gson mGson = new Gson();
        @SuppressLint("LongLogTag") final String json = mGson.toJson(mBean);
        Log.i("json", json);
        // With no key, the upload is deferred until the listener fires. An exception from getKey
        // is only printed, which leaves the upload pending for the next connectivity change.
        if (AppConstant.sKey == null) {
            try {
                Utils.getKey(getApplicationContext(), deviceBean.getMeterName(), false, new OnGetKeyListener() {
                    @Override
                    public void onGetKey() {
                        upload(json, deviceBean);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            upload(json, deviceBean);
        }
    }

    /**
     * Encrypts the JSON with the current key, posts it, and records the outcome on the bean
     * through setWrited.
     */
    @SuppressLint("LongLogTag")
    private void upload(final String json, final XmlDeviceBean deviceBean) {
        try {
            // The key is read here rather than passed in, so a retry always encrypts with whatever
            // AppConstant.sKey holds at that moment.
            @SuppressLint("LongLogTag") String secret = Security.desEncode(json, AppConstant.sKey);
            Log.i("json", json);
            // The device id is appended as the whole raw query string after "?".
            OkGo.post(ServerConfig.UPLOAD_HEX + "?" + AppConstant.sDevId)
                    .upString(secret)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            try {
                                // An empty body returns early and never reaches substring(0, 1),
                                // which would throw on "".
                                if (TextUtils.isEmpty(s)) {
                                    deviceBean.setWrited(false);
                                    return;
                                } else if ("NULL".equals(s)) {
                                    deviceBean.setWrited(false);
                                } else if ("{".equals(s.substring(0, 1))) {
                                    deviceBean.setWrited(false);
                                } else {
                                    String json = Security.desDecode(s, AppConstant.sKey);
                                    Log.i("MeterInfo", json);
                                    Gson mGson = new Gson();
                                    GetMeterInfo meterInfo = mGson.fromJson(json, GetMeterInfo.class);
                                    // Only code -1 is treated as success here; any other code
                                    // leaves the pending upload in place.
                                    if (meterInfo.getCode() != -1) {
                                        deviceBean.setWrited(false);
                                    } else {
                                        GetMeterInfo.Meter meter = meterInfo.getMeter();
                                        deviceBean.setUpdateTime(meter.getDate());
                                        deviceBean.setType(meter.getType());
                                        deviceBean.setTotalUsed(meter.getValue());
                                        deviceBean.setRemainMoney(meter.getValue2());
                                        deviceBean.setBattery(meter.getBattery());

                                        deviceBean.setStatusName(meter.getValve());

                                        deviceBean.setChildIndex(meter.getChildIndex());
                                        deviceBean.setUseValue(meter.getUseValue());
                                        deviceBean.setSampling(meter.getCoefficient());
                                        deviceBean.setLimitValue(meter.getLimitValue());
                                        deviceBean.setCycleNum(meter.getCycleValue());
                                        deviceBean.setForceOpenValve(meter.getValveStatus());
                                        deviceBean.setMeterStatus(meter.getMeterStatus());

                                        List<WaterPriceBean> wpList = meter.getWpList();
                                        deviceBean.setWaterPrice(wpList);

                                        // The two end values are copied only when at least two
                                        // price entries exist; with null or one entry, the bean
                                        // keeps its previous values.
                                        if (wpList != null && wpList.size() >= 2) {
                                            deviceBean.setEndNum1(wpList.get(0).getEndNum());
                                            deviceBean.setEndNum2(wpList.get(1).getEndNum());
                                        }


                                        // Clearing upload removes the bean from the receiver's
                                        // loop, so the same hex is not sent again.
                                        deviceBean.setUpload("");
                                        deviceBean.setWrited(true);
                                    }
                                }
                            } catch (Exception e) {
                                // Bad hex, a decode failure, unparsable JSON or a null meter all
                                // land here and mark the bean not written.
                                deviceBean.setWrited(false);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            deviceBean.setWrited(false);
                            // Shows the exception text to the user; the pending upload is kept for
                            // a later connectivity change.
                            Toast.makeText(SubmitReturnContent.this, e.toString(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            try {
                                // The key is fetched again with the flag set to true. The listener
                                // then reruns upload with the same plaintext, which is
                                // re-encrypted under the key current at that time.
                                Utils.getKey(SubmitReturnContent.this, deviceBean.getMeterName(), true, new OnGetKeyListener() {
                                    @Override
                                    public void onGetKey() {
                                        upload(json, deviceBean);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            // Failures while encoding or building the request, for example a null key, mark the
            // bean not written without sending anything.
            e.printStackTrace();
            deviceBean.setWrited(false);
        }
    }
}
