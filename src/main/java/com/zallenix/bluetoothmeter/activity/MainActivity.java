/*
 * Hosts a single DeviceFragment in the main layout and forwards user actions and activity results
 * to it. Setup requests any missing runtime permissions and may check for an update. It then
 * requires BLE support and a Bluetooth adapter, prompts for the location service, and finally adds
 * the fragment. Scanned QR content is sorted into binding links, encoded links, encoded text and
 * raw text, and each path ends in the fragment's handleActivityResult, possibly after a server
 * round trip. Results from CenterActivity clear the fragment's data, close this screen or add
 * meters. The back key closes the fragment's drawer, or exits after a second press within two
 * seconds.
 */
package com.zallenix.bluetoothmeter.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.fragment.DeviceFragment;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.Utils;
import com.zallenix.bluetoothmeter.zxing.android.activity.CaptureActivity;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends BaseActivity {

    private ImageView mWater, mSelect;
    private PopupWindow mScanPop, mSelectPop;
    /**
     * One fragment instance, created with the activity; every click and result handler here talks
     * to this field, so it must be the one that doBusiness adds to the container.
     */
    private DeviceFragment mDeviceFragment = new DeviceFragment();
    /**
     * Request codes used with startActivityForResult and matched in onActivityResult;
     * REQUEST_ENABLE_BT is also passed as the request code of the permission request in
     * doBusiness.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_SCAN_QR = 0;
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;
    private static final int REQUEST_CENTER_ACTIVITY = 3;
    private static final int REQUEST_UNKNOWN_APP_PERMISSION = 4;
    /**
     * Custom result codes, checked only together with REQUEST_CENTER_ACTIVITY.
     */
    private static final int RESULT_CENTER_ACTIVITY_LOGIN = 10000;
    private static final int RESULT_FINISH = -9876;
    private View mScanQR, mMainTitleLayout;
    /**
     * Set to true when the scanner is opened from the title bar; exposed through isScanQR and
     * setScanQR, and nothing in this class sets it back to false.
     */
    private boolean isScanQR;
    private RelativeLayout mRelativeLayout;

    public void setUserTypeText(String s) {
    }


    /**
     * Changes only the visibility of the mWater icon; takes a View visibility constant such as
     * View.GONE.
     */
    public void setScanVis(int visibility) {
        mWater.setVisibility(visibility);
    }

    /**
     * Starts at 0, so the first back press always counts as more than 2000 ms after the last one
     * and only shows the hint.
     */
    private long exitTime = 0;//用于存放第一次点击返回键的时间

    @Override
    public int bindLayout() {
        return R.layout.activity_main;
    }

    @Override
    public void initView(View view) {
        mRelativeLayout = find(R.id.mainlayout);
        mScanQR = find(R.id.main_scan_layout);
        mWater = find(R.id.main_water);
        mSelect = find(R.id.main_select);
        mMainTitleLayout = find(R.id.main_title_layout);

        // Focusable and outside-touchable, so a tap outside can close the popup; the dismiss
        // listener then restores full alpha and removes the dim.
        mSelectPop = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mSelectPop.setFocusable(true);
        mSelectPop.setOutsideTouchable(true);
        mSelectPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                //在dismss中恢复透明度
                setBackgroundAlpha(1f);
            }
        });
        // Inflated without a parent; its option clicks go to this activity's widgetClick.
        View viewSelect = getLayoutInflater().inflate(R.layout.pop_select_fragment, null);
        viewSelect.findViewById(R.id.pop_select_service).setOnClickListener(this);
        viewSelect.findViewById(R.id.pop_select_center).setOnClickListener(this);
        mSelectPop.setContentView(viewSelect);

        mScanPop = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mScanPop.setFocusable(true);
        mScanPop.setOutsideTouchable(true);
        mScanPop.setBackgroundDrawable(new BitmapDrawable());
        mScanPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                //在dismss中恢复透明度
                setBackgroundAlpha(1f);
            }
        });
        // Both options in this popup dismiss it and then open the QR scanner with REQUEST_SCAN_QR.
        View viewScan = getLayoutInflater().inflate(R.layout.pop_scan, null);
        viewScan.findViewById(R.id.scan_add).setOnClickListener(this);
        viewScan.findViewById(R.id.scan_change).setOnClickListener(this);
        mScanPop.setContentView(viewScan);
    }

    @Override
    public void setListener() {
        mScanQR.setOnClickListener(this);
        mWater.setOnClickListener(this);
        mSelect.setOnClickListener(this);
    }

    private NotificationManager mNotificationManager;

    @TargetApi(26)
    private void setupNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, "ShortcutBadger Sample", NotificationManager.IMPORTANCE_DEFAULT);

        mNotificationManager.createNotificationChannel(notificationChannel);
    }

    private static final String NOTIFICATION_CHANNEL = "com.zallenix.bluetoothmeter";

    @Override
    public void doBusiness(Context mContext) {
        String s;
        try {
            String name = "523";
            String key = "YOUR_DES_KEY";
            s = Security.desEncode(name, key);
        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }
        Log.i(TAG, "523:" + s);

        // Runs only on API 23 and above, collects just the permissions not yet granted and asks
        // for them in one request; if all are granted, nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//判断当前系统的版本
            ArrayList<String> permissions = new ArrayList<>(); //创建List集合，将没有权限的存进去
            if (checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {//检查权限的拥有情况
                permissions.add(ACCESS_COARSE_LOCATION);//添加到List集合中
            }
            if (checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(CAMERA);
            }
            if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(ACCESS_FINE_LOCATION);
            }
            if (permissions.size() != 0) {              //存在未授予的权限
                requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_ENABLE_BT);//申请权限
            }
        }

        // The update check runs only when a main URL is configured; any exception is printed and
        // setup continues.
        if (!TextUtils.isEmpty(ServerConfig.MAIN_URL)) {
            try {
                Utils.checkUpdate(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Without the BLE feature the screen closes, and the return skips the rest of setup, so
        // the fragment is never added.
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {//判断是否支持ble4.0
            Toast.makeText(this, "您的设备不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The dialog does not block setup. Its positive button opens the location settings under
        // REQUEST_CODE_LOCATION_SETTINGS, and the cancel button only shows a hint.
        if (!Utils.isLocationEnable(mContext)) {
            new AlertDialog.Builder(mContext)
                    .setTitle("请求权限").setMessage("请求启动您的定位服务").setPositiveButton("确定启动", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(mContext, "启动定位服务失败，请手动启动定位服务", Toast.LENGTH_SHORT).show();
                        }
                    }).show();
        }

        //检查当前手机是否有蓝牙适配器,如果没有则退出程序
        BluetoothAdapter mBluetoothAdapt = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A null adapter means no Bluetooth hardware; the screen closes before the fragment is
        // added.
        if (mBluetoothAdapt == null) {
            Toast.makeText(this, "您的设备不支持蓝牙4.0!", Toast.LENGTH_SHORT).show();//蓝牙错误提示
            finish();
            return;
        }
        // A recreated activity gets its former fragment back; it gives way to the new one.
        android.support.v4.app.Fragment restored = getSupportFragmentManager().findFragmentById(R.id.mainlayout);
        // Without this removal the container would hold both the restored instance and the new
        // field instance, and the activity's calls would reach only the new one.
        if (restored != null) {
            getSupportFragmentManager().beginTransaction().remove(restored).commit();
        }
        // commit is asynchronous, so the fragment's views are not ready until the transaction runs
        // on a later pass of the main thread.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.mainlayout, mDeviceFragment)
                .show(mDeviceFragment)
                .commit();
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.main_scan_layout:     //打开二维码扫描
                // The fragment's sensor is closed before the scanner takes over the screen.
                isScanQR = true;
                mDeviceFragment.closeSensor();
                startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_SCAN_QR);
                break;
            case R.id.main_water:              //打开或关闭侧边栏
                mDeviceFragment.openOrCloseDrawerLayout();
                break;
            case R.id.main_select:  //打开CenterActivity
                // The fragment's service is unbound and its current bean is sent to CenterActivity
                // as the "bean" extra; the result comes back under REQUEST_CENTER_ACTIVITY.
                mDeviceFragment.unbindService();
                XmlDeviceBean currentBean = mDeviceFragment.getCurrentBean();
                mDeviceFragment.closeSensor();
                Intent intent = new Intent(mContext, CenterActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bean", currentBean);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CENTER_ACTIVITY);

                break;
            case R.id.scan_add:
                mScanPop.dismiss();
                Utils.startScanQR(this, REQUEST_SCAN_QR);
                break;
            case R.id.scan_change:
                mScanPop.dismiss();
                Utils.startScanQR(this, REQUEST_SCAN_QR);
                break;
            default:
                break;
        }
    }

    private void hideFragment(FragmentTransaction transaction) {
        transaction.hide(mDeviceFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Starts the fragment's Bluetooth scan only when the result is RESULT_OK; otherwise it
        // asks the user to turn Bluetooth on by hand.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, "启动蓝牙成功", Toast.LENGTH_SHORT).show();
                mDeviceFragment.startScan();
            } else {
                Toast.makeText(this, "启动蓝牙失败，请手动启动蓝牙", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == REQUEST_SCAN_QR && resultCode == Activity.RESULT_OK) {
            // The scanner's text is read from the "codedContent" extra; an empty value stops
            // handling with a format error.
            String scanResult = data.getStringExtra("codedContent");
            if (TextUtils.isEmpty(scanResult)) {
                showToast("二维码格式有误");
                return;
            }
            // Example: for content ending in AppDownload.aspx?AB12CD34, the part after the first
            // "?" is AB12CD34, which has eight characters, so it goes to getAppConfig. A longer
            // parameter is decoded locally, and if decoding throws it is sent to getScanResult
            // instead.
            if (scanResult.contains("AppDownload.aspx?")) {
                String s = scanResult.substring(scanResult.indexOf("?") + 1);
                if (s.length() == 8) {
                    getAppConfig(s);
                } else {
                    try {
                        String key = "YOUR_DES_KEY";
                        String decoded = Security.desDecode(s, key);
                        mDeviceFragment.handleActivityResult(decoded);
                    } catch (Exception e1) {
                        getScanResult(s);
                    }
                }
            } else {
                // Content that is not a download link is passed on decoded if decoding succeeds,
                // or unchanged if it throws.
                try {
                    String key = "YOUR_DES_KEY";
                    String decoded = Security.desDecode(scanResult, key);
                    mDeviceFragment.handleActivityResult(decoded);
                } catch (Exception e) {
                    mDeviceFragment.handleActivityResult(scanResult);
                }
            }

        }

        // RESULT_OK clears the fragment's data and RESULT_FINISH closes this activity. The login
        // result carries "json" and "loginID" extras that go to addMeterList.
        if (requestCode == REQUEST_CENTER_ACTIVITY && resultCode == Activity.RESULT_OK) {
            mDeviceFragment.clearData();
        }
        if (requestCode == REQUEST_CENTER_ACTIVITY && resultCode == RESULT_FINISH) {
            finish();
        }
        if (requestCode == REQUEST_CENTER_ACTIVITY && resultCode == RESULT_CENTER_ACTIVITY_LOGIN) {
            String json = data.getStringExtra("json");
            String loginID = data.getStringExtra("loginID");
            mDeviceFragment.addMeterList(json, loginID);
        }
        // The scan restarts on return from the location settings whatever the result code is.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            mDeviceFragment.startScan();
        }
        // Runs the update check again once the unknown-sources permission is granted, under the
        // same main-URL condition as in doBusiness.
        if (requestCode == REQUEST_UNKNOWN_APP_PERMISSION && resultCode == RESULT_OK) {
            if (!TextUtils.isEmpty(ServerConfig.MAIN_URL)) {
                try {
                    Utils.checkUpdate(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the fragment's popup is showing, every touch is dropped before dispatch, so
        // nothing on the screen reacts to it.
        if (mDeviceFragment.isPopShowing()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha 透明度
     */
    private void setBackgroundAlpha(float bgAlpha) {
        // An alpha of exactly 1 clears the dim-behind flag and any other value adds it; both
        // dismiss listeners pass 1f.
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        if (bgAlpha == 1) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        this.getWindow().setAttributes(lp);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the select popup if it is still showing when the activity is destroyed.
        popDismiss();
    }

    public void popDismiss() {
        if (mSelectPop.isShowing()) {
            mSelectPop.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {      // 按两次返回键退出程序
        // Example: a back press at 10000 ms shows the hint and stores 10000; a press at 11500 ms
        // is 1500 ms later, within 2000 ms, so it finishes; a press at 12500 ms would be 2500 ms
        // later and show the hint again. If the fragment's scan layout is showing, back only
        // toggles the drawer.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mDeviceFragment.isScanLayoutShow()) {
                mDeviceFragment.openOrCloseDrawerLayout();
            } else {
                if ((System.currentTimeMillis() - exitTime) > 2000) {  //距上次按下返回键已超过2秒
                    showToast("再按一次退出程序");
                    exitTime = System.currentTimeMillis();  //将当前的时间给退出时间
                } else {
                    finish();  //退出程序
                }
            }
            // Consuming the back press stops the default handling from closing the activity on the
            // first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts the scanned parameter as a bare query string. The reply is either a plain JSON message
     * or an encoded JSON whose "message" is encoded a second time.
     */
    private void getScanResult(String sNo) {
        OkGo.post(ServerConfig.GET_SCAN_RESULT + "?" + sNo)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String body, Call call, Response response) {
                        try {
                            // A body wrapped in braces is a readable JSON message that is only
                            // shown; the other path needs two decodes before the text reaches the
                            // fragment.
                            if (body.startsWith("{") && body.endsWith("}")) {
                                JSONObject jsonObject = new JSONObject(body);
                                String message = jsonObject.getString("message");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            } else {
                                String decoded = Security.desDecode(body, "YOUR_DES_KEY");
                                JSONObject jsonObject = new JSONObject(decoded);
                                String message = jsonObject.getString("message");
                                String decodedMessage = Security.desDecode(message, "YOUR_DES_KEY");
                                Log.i(TAG, decodedMessage);
                                mDeviceFragment.handleActivityResult(decodedMessage);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast("二维码格式有误");
                        }
                    }
                });
    }

    /**
     * An empty reply is ignored. Otherwise the "apiUrl" field is sent to the fragment as the text
     * "mainurl=" followed by the URL, and only a JSONException shows the format error.
     */
    private void getAppConfig(String params) {
        OkGo.post(ServerConfig.BINDING + "?" + params).execute(new StringCallback() {
            @Override
            public void onSuccess(String body, Call call, Response response) {
                try {
                    if (TextUtils.isEmpty(body)) {
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(body);
                    String apiUrl = jsonObject.getString("apiUrl");
                    showToast("扫码成功");
                    mDeviceFragment.handleActivityResult("mainurl=" + apiUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("二维码格式有误");
                }
            }
        });
    }


    /**
     * Reports whether the scanner has been opened from the title bar; this class never resets the
     * flag.
     */
    public boolean isScanQR() {
        return isScanQR;
    }

    public void setScanQR(boolean scanQR) {
        isScanQR = scanQR;
    }
}
