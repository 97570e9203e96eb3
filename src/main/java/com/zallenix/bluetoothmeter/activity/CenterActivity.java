/*
 * Runs the settings screen. It shows the login state from stored member info, checks the server
 * for a newer app and guides the download and install, uploads today's log file, and rewrites a
 * meter's Bluetooth connection parameters. A parameter change is a chain of steps: the dialog
 * callback records the target config and power, builds the frame into mData and starts a scan; the
 * scan listener connects; onConnect posts SEND_DATA; sendData and onWriteSuccess then write the
 * frame in two pieces. onDataAvailable assembles the reply as hex text in mStringBuilder and
 * disconnects once the echoed values match, while a ten-second NORMAL_OUTTIME message on mHandler
 * guards the scan and the send. Outcomes such as clearing data, a fetched meter list or a refused
 * forced update go back to the caller through setResult.
 */
package com.zallenix.bluetoothmeter.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.bean.GetMemberInfoBean;
import com.zallenix.bluetoothmeter.bean.LoginBean;
import com.zallenix.bluetoothmeter.bean.UpdateInfo;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.broadcast.GattUpdateReceiver;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.fragment.SetConfigDialogFragment;
import com.zallenix.bluetoothmeter.jetsonblereader.JetsonBelRead;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.listener.OnScanListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.FileCallback;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.okgo.model.HttpParams;
import com.zallenix.bluetoothmeter.service.BluetoothLe;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import com.zallenix.bluetoothmeter.util.HexTools;
import com.zallenix.bluetoothmeter.util.LogToFile;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.SharedPreferencesUtils;
import com.zallenix.bluetoothmeter.util.Utils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Fills the BaseActivity hooks for layout, views, listeners and clicks, and serves as the
 * OnReceiveListener that gets Bluetooth connection, write and data callbacks during a parameter
 * change.
 */
public class CenterActivity extends BaseActivity implements OnReceiveListener {

    /**
     * SEND_DATA starts writing the frame. NORMAL_OUTTIME fires when no reply or connection arrives
     * in time, and OUTTIME is that delay in milliseconds.
     */
    private static final int SEND_DATA = 0;
    private static final int NORMAL_OUTTIME = 1;
    private static final int OUTTIME = 10000;

    /**
     * REQUEST_PERMISSION and REQUEST_LOGIN are request codes matched in onActivityResult. The
     * other two are result codes handed back to the screen that started this one.
     */
    private static final int REQUEST_PERMISSION = 2;
    private static final int REQUEST_LOGIN = 3;
    /**
     * Result code set by getMeterList together with the decoded meter list and login ID.
     */
    private static final int RESULT_CENTER_ACTIVITY_LOGIN = 10000;
    /**
     * Result code set when a forced update is declined or fails, just before this screen finishes.
     */
    private static final int REQUEST_FINISH = -9876;

    private View mUpgrade, mVersion, mClear, mSetConfig, mBack, mLogcat, mCopyRight, mAfterLogin, mLoginLayout, mHello, mMainLogin;
    private TextView mUpdateText, mVersionText, mUsername, mLogin, mAddress;
    private ImageView mUpdateIV, mHead;
    private View mLogout;


    private SetConfigDialogFragment mSetConfigDialogFragment;
    private UpdateInfo mUpdateInfo;

    private BluetoothLe bluetoothle;
    private BluetoothLeService bluetoothLeService;
    private GattUpdateReceiver gattUpdateReceiver;
    /**
     * Selects which piece of mData sendData writes next. 0 is the first 20 bytes, 1 is the 2 bytes
     * at offset 20, and 2 means the frame is done and the counter resets.
     */
    private int index;
    /**
     * Frame from JetsonBelRead.setConnectConfig. sendData reads bytes 0 to 21 from it, so it has
     * to hold at least 22 bytes.
     */
    private byte[] mData;
    /**
     * Set to -1 when no change is pending. onDataAvailable reports success only while this holds a
     * requested config.
     */
    private int mConfig = -1;
    /**
     * Requested power kept in the unsigned range 0 to 255, so it can be compared with a byte
     * parsed from hex text.
     */
    private int mPower;
    private XmlDeviceBean mXmlDeviceBean;

    /**
     * Collects the hex text of one reply across several notifications. It is emptied when a change
     * starts, when the dialog opens and after each complete frame.
     */
    private StringBuilder mStringBuilder = new StringBuilder();


    /**
     * Stores the bound service in bluetoothLeService. Until the bind completes that field is null,
     * so the dialog callback, the scan listener and the handler all assume binding has already
     * finished.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "准备绑定蓝牙服务");
            bluetoothLeService = ((BluetoothLeService.BluetoothLeBinder) service).getService();
            // A failed initialize is only logged. The service reference stays set either way.
            if (!bluetoothLeService.initialize()) {
                Log.e(TAG, "蓝牙服务绑定失败");
            } else {
                Log.i(TAG, "蓝牙服务绑定成功");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothLeService = null;
        }
    };

    /**
     * Built during field initialisation on the main thread, so both messages run on the main
     * looper, the same thread as the view updates and toasts.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_DATA:
                    sendData();
                    // The timeout is armed only after the first piece goes out. Any incoming
                    // notification removes it.
                    mHandler.sendEmptyMessageDelayed(NORMAL_OUTTIME, OUTTIME);
                    break;
                case NORMAL_OUTTIME:
                    // Timeout path: the link is dropped and the user is told the operation timed
                    // out.
                    bluetoothLeService.disconnect();
                    Toast.makeText(mContext, "操作超时", Toast.LENGTH_SHORT).show();
                    break;
            }
            return true;
        }
    });


    @Override
    public void initView(View view) {
        mUpgrade = find(R.id.center_upgrade);
        mUpdateText = find(R.id.center_update_version);
        mUpdateIV = find(R.id.center_update_remind);
        mVersion = find(R.id.center_version);
        mVersionText = find(R.id.center_version_text);
        mClear = find(R.id.center_clear);
        mSetConfig = find(R.id.center_set_config);
        mBack = find(R.id.center_back_layout);
        mLogcat = find(R.id.center_upload_logcat);
        mCopyRight = find(R.id.center_copyright);
        mLogin = find(R.id.center_login);
        mLoginLayout = find(R.id.center_login_layout);
        mHead = find(R.id.center_head);
        mHello = find(R.id.center_hello);

        mAfterLogin = find(R.id.center_after_login);
        mUsername = find(R.id.center_username);
        mAddress = find(R.id.center_address);
        mLogout = find(R.id.center_logout);
        mMainLogin = find(R.id.center_login_main_layout);

    }

    /**
     * Wires the config dialog, starts the update check, binds the Bluetooth service, shows version
     * text and picks the logged-in or logged-out layout.
     */
    @Override
    public void doBusiness(final Context mContext) {
        mSetConfigDialogFragment = new SetConfigDialogFragment();
        mSetConfigDialogFragment.setCallback(new SetConfigDialogFragment.Callback() {
            @Override
            public void onSetConfigClick(String name, int config, int power) {
                Toast.makeText(mContext, "正在修改蓝牙连接参数，请稍等", Toast.LENGTH_SHORT).show();

                SharedPreferencesUtils.put(mContext, "BLUEMETER", "NAME", name);
                mConfig = config;
                // Power arrives as a signed byte value. For example -4 becomes 252, which matches
                // the reply byte "FC" parsed in onDataAvailable.
                if (power < 0) {
                    power += 256;
                }
                mPower = power;
                // Resets the counter so the new frame is sent from its first piece.
                index = 0;
                bluetoothLeService.UUID_NOTIFY = bluetoothLeService.UUID_METER_NOTIFY; //注意，此处必须切回表计自身通知特征值，不然监听不到返回值
                bluetoothle.setBleName("JNM-" + name);
                // Scanning starts and the timeout is armed. If nothing connects within 10 seconds,
                // the handler disconnects and shows the timeout toast.
                bluetoothle.scanLeDevice(true);
                mHandler.sendEmptyMessageDelayed(NORMAL_OUTTIME, OUTTIME);
                // The power is cast back to a byte for the frame. sendData later splits the result
                // into a 20-byte piece and a 2-byte piece.
                mData = JetsonBelRead.setConnectConfig(config, null, (byte) power);
                // Drops leftover reply text, so the next notification is searched again for the
                // frame start.
                mStringBuilder.setLength(0);
            }
        });

        checkUpdate();
        setBle();

        PackageInfo localVersion = Utils.getLocalVersion(mContext);
        // Shows the installed version code and name next to the server version held in
        // AppConstant.
        mVersionText.setText("APP版本号：" + localVersion.versionCode + "，APP版本名：" + localVersion.versionName + "\n当前域名服务器版本：" + AppConstant.sServerVersion);

        // Meter bean passed in by the caller. It is null when no meter file exists, and both the
        // login button and the main login prompt depend on it.
        mXmlDeviceBean = (XmlDeviceBean) getIntent().getSerializableExtra("bean");

        String userInfoString = SharedPreferencesUtils.getString(mContext, "BLUEMETER", "MEMBER_INFO", "");
        // Gson returns null for an empty string, so missing MEMBER_INFO leads to the logged-out
        // branch.
        LoginBean memberInfo = new Gson().fromJson(userInfoString, LoginBean.class);

        if (memberInfo != null) {//如果有登录信息，则直接显示用户名和地址
            mHead.setImageResource(R.mipmap.head_man);
            mLoginLayout.setVisibility(View.GONE);
            mHello.setVisibility(View.GONE);
            mLogout.setVisibility(View.VISIBLE);

            mAfterLogin.setVisibility(View.VISIBLE);
            mUsername.setText(memberInfo.getName());
            mAddress.setText(memberInfo.getAddress());
            mMainLogin.setVisibility(View.VISIBLE);
        } else {
            mHead.setImageResource(R.mipmap.head_login);
            mLoginLayout.setVisibility(View.VISIBLE);
            mHello.setVisibility(View.VISIBLE);
            mLogout.setVisibility(View.INVISIBLE);

            mAfterLogin.setVisibility(View.GONE);
            if (mXmlDeviceBean == null) {//如果没有表具文件则说明一张表都没有，此时不显示主界面的登录提示按钮
                mMainLogin.setVisibility(View.GONE);
            } else {
                mMainLogin.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.center_back_layout:
                finish();
                break;
            case R.id.center_clear:
                // On confirm, stored member info is removed, RESULT_OK is returned and the screen
                // finishes. Cancel only dismisses the dialog.
                new AlertDialog.Builder(mContext).setTitle("清空数据").setMessage("是否清空所有数据（包括登录状态）？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHead.setImageResource(R.mipmap.head_login);
                        mLoginLayout.setVisibility(View.VISIBLE);
                        mHello.setVisibility(View.VISIBLE);
                        mLogout.setVisibility(View.INVISIBLE);
                        mAfterLogin.setVisibility(View.GONE);
                        SharedPreferencesUtils.remove(mContext, "BLUEMETER", "MEMBER_INFO");
                        setResult(RESULT_OK);
                        finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.center_copyright:
                startActivity(new Intent(mContext, CopyrightActivity.class));
                break;
            case R.id.center_login:
                // Login needs a meter bean with a non-empty meter name. The bean is forwarded to
                // LoginActivity, and its result is handled under REQUEST_LOGIN.
                if (mXmlDeviceBean == null || TextUtils.isEmpty(mXmlDeviceBean.getMeterName())) {
                    showToast("请先添加表具后再登录");
                    return;
                }
                Intent loginIntent = new Intent(mContext, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bean", mXmlDeviceBean);
                loginIntent.putExtras(bundle);
                startActivityForResult(loginIntent, REQUEST_LOGIN);
                break;
            case R.id.center_logout:
                // Logout removes stored member info and resets the header views, but sets no
                // result and keeps this screen open.
                new AlertDialog.Builder(mContext).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHead.setImageResource(R.mipmap.head_login);
                        mLoginLayout.setVisibility(View.VISIBLE);
                        mHello.setVisibility(View.VISIBLE);
                        mLogout.setVisibility(View.INVISIBLE);
                        mAfterLogin.setVisibility(View.GONE);
                        SharedPreferencesUtils.remove(mContext, "BLUEMETER", "MEMBER_INFO");
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setTitle("退出登录").setMessage("确认退出登录吗？").create().show();
                break;
            case R.id.center_set_config:
                // With Bluetooth off, only the system enable request is shown, so the user has to
                // tap again once it is on.
                if (bluetoothle.isEnable()) {
                    mSetConfigDialogFragment.show(getSupportFragmentManager());
                    mStringBuilder.setLength(0);
                } else {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(intent);
                }

                break;
            case R.id.center_upgrade:
                // No version info yet, because the first check failed or has not returned. The
                // check is retried and the user has to tap again.
                if (mUpdateInfo == null) {
                    checkUpdate();
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0以上，需要判断是否有安装权限
                    boolean installAllowed = mContext.getPackageManager().canRequestPackageInstalls();
                    if (installAllowed) {
                        showUpdateDialog();
                    } else {
                        new AlertDialog.Builder(mContext).setTitle("添加权限").setMessage("请允许本软件安装新的应用").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                // The outcome returns through onActivityResult under
                                // REQUEST_PERMISSION, which checks the install permission again.
                                startActivityForResult(intent, REQUEST_PERMISSION);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                } else {
                    showUpdateDialog();
                }
                break;
            case R.id.center_upload_logcat:
                uploadLogcat();
                break;
        }
    }

    @Override
    public void setListener() {
        mUpgrade.setOnClickListener(this);
        mClear.setOnClickListener(this);
        mSetConfig.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mLogcat.setOnClickListener(this);
        mLogin.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        mCopyRight.setOnClickListener(this);

        // A long press on the version row shows the server base URL in a toast.
        mVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showToast(ServerConfig.MAIN_URL + "");
                return true;
            }
        });
    }

    @Override
    public void onConnect() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(SEND_DATA, 2000);
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onDiscovered() {

    }

    /**
     * Writes one piece per call. The first call sends mData[0..19], the next sends mData[20..21],
     * and a third call only resets index to 0, which ends the chain.
     */
    private void sendData() {
        if (index == 2) {
            index = 0;
            return;
        }
        byte[] data;
        if (index < 1) {
            data = new byte[20];
            System.arraycopy(mData, index * 20, data, 0, 20);
        } else {
            data = new byte[2];
            System.arraycopy(mData, index * 20, data, 0, 2);
        }
        // The next piece is sent from onWriteSuccess, so each piece waits for the previous write
        // to be confirmed.
        bluetoothLeService.write(data);
        index++;
    }

    @Override
    public void onDataAvailable(Intent intent) {
        // Offsets below count hex characters, two per byte.
        String s = HexTools.getHexString(intent.getByteArrayExtra("com.jdkm.bluetoothmeter.EXTRA_DATA"));
        Log.i(TAG, "收到数据：" + s);
        // Any notification cancels the timeout, and it is not armed again here.
        mHandler.removeMessages(NORMAL_OUTTIME);
        // The start pair is looked for only before a frame has begun, and only on a byte.
        int start = mStringBuilder.length() == 0 ? s.indexOf("68") : -1;
        // In Java, -1 % 2 is -1, so a missing pair ends the loop. For example, in "1686" the pair
        // found at 1 is odd, the next search from 2 finds nothing, and the whole chunk is
        // appended.
        while (start % 2 == 1) {
            start = s.indexOf("68", start + 1);
        }
        if (start != -1) {
            mStringBuilder.append(s.substring(start, s.length()));
        } else {
            mStringBuilder.append(s);
        }

        // A frame counts as complete when the chunk ends with "16" and at least 38 characters (19
        // bytes) are buffered. Config is then byte 14 (characters 28-29) and power is byte 18
        // (characters 36-37).
        if (s.endsWith("16") && mStringBuilder.length() >= 38) {
            int config = Integer.parseInt(mStringBuilder.substring(28, 30), 16);
            int power = Integer.parseInt(mStringBuilder.substring(36, 38), 16);
            // The buffer is emptied even when the values differ, so the next reply starts clean.
            mStringBuilder.setLength(0);
            // Success needs a pending change and both echoed values equal to the requested ones.
            // State is then reset and the link closed.
            if (mConfig != -1 && mConfig == config && mPower == power) {
                mConfig = -1;
                mPower = 0;
                Toast.makeText(mContext, "修改参数成功，蓝牙表表具会自动重启", Toast.LENGTH_SHORT).show();
                bluetoothLeService.disconnect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        unbindService(serviceConnection);
        if (bluetoothLeService != null) {
            bluetoothLeService.close();
        }
    }

    @Override
    public void onWriteSuccess() {
        // Each confirmed write moves the frame on by one piece, or finishes it when both are sent.
        sendData();
    }

    /**
     * Creates the scanner, binds the Bluetooth service with auto-create, and hands this activity
     * to a new GattUpdateReceiver as its listener.
     */
    public void setBle() {
        bluetoothle = new BluetoothLe();
        bluetoothle.init(this);
        bluetoothle.setOnScanListener(new OnScanListener() {
            @Override
            public void scan(String name, String address, int rssi, byte[] scanRecord) {
                // Stops scanning before connecting, because the listener connects on every result
                // it gets; this keeps a later result from starting a second connect.
                bluetoothle.scanLeDevice(false);
                bluetoothLeService.connect(address);
            }
        });

        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, BIND_AUTO_CREATE);
        gattUpdateReceiver = new GattUpdateReceiver();
        gattUpdateReceiver.setOnReceiveListener(CenterActivity.this);
    }

    @Override
    public void onRssiChanged(Intent intent) {

    }

    /**
     * Posts today's log text with the upper-cased hardware name as "hid". Only success gives
     * feedback, and a null or empty log stops before any request.
     */
    private void uploadLogcat() {
        String data = getCurrentDayData();
        if (TextUtils.isEmpty(data)) {
            showToast("本日暂无日志");
            return;
        }
        HttpParams params = new HttpParams();
        params.put("hid", Build.HARDWARE.toUpperCase());
        params.put("info", data);
        OkGo.<String>post(ServerConfig.UPLOAD_LOGCAT).params(params).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                showToast("上传成功！");
            }
        });
    }

    /**
     * Builds today's log path from the LogToFile directory and date format, then reads it as GBK
     * line by line, ending each line with "\n". Any exception, such as a missing file, returns
     * null.
     */
    private String getCurrentDayData() {
        String logFilePath = LogToFile.getFilePath(this) + "/log_" + LogToFile.getFileNameFormat().format(new Date()) + ".log";
        try {
            BufferedReader mBufferedReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(logFilePath), "gbk"));
            String line = mBufferedReader.readLine();
            StringBuilder builder = new StringBuilder();
            while (line != null) {
                builder.append(line);
                builder.append("\n");
                line = mBufferedReader.readLine();
            }
            mBufferedReader.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs for the install-permission request whatever resultCode came back, and
        // continues to the update dialog only if the permission is now granted.
        if (requestCode == REQUEST_PERMISSION && getPackageManager().canRequestPackageInstalls()) {//版本判断，如果权限满足，安装新版本
            showUpdateDialog();
        }

        // After a successful login, reloads the member info that the login screen stored, requests
        // the meter list, and switches the header to the logged-in views.
        if (resultCode == RESULT_OK && requestCode == REQUEST_LOGIN) {
            String userInfoString = SharedPreferencesUtils.getString(mContext, "BLUEMETER", "MEMBER_INFO", "");
            LoginBean memberInfo = new Gson().fromJson(userInfoString, LoginBean.class);

            getMeterList(memberInfo.getLoginID());//获取表具列表

            mHead.setImageResource(R.mipmap.head_man);
            mLoginLayout.setVisibility(View.GONE);
            mHello.setVisibility(View.GONE);
            mAfterLogin.setVisibility(View.VISIBLE);
            mLogout.setVisibility(View.VISIBLE);
            mUsername.setText(memberInfo.getName());
            mAddress.setText(memberInfo.getAddress());
        }
    }

    /**
     * Serialises the login ID and client ID to JSON, DES-encodes it with sKey, and posts it as the
     * body to the meter-list URL with the device ID as the query. The decoded reply becomes this
     * screen's result, delivered when the screen closes.
     */
    private void getMeterList(final String loginID) {
        try {
            GetMemberInfoBean memberInfoBean = new GetMemberInfoBean();
            memberInfoBean.setLoginID(loginID);
            memberInfoBean.setClientID(AppConstant.sClientID);
            Gson gson = new Gson();
            String json = gson.toJson(memberInfoBean);
            Log.i(TAG, json + "");
            String desEncrypt = Security.desEncode(json, AppConstant.sKey);
            OkGo.<String>post(ServerConfig.GET_METER_LIST + "?" + AppConstant.sDevId).upString(desEncrypt).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        // An empty reply makes substring throw, which leads to the catch block and
                        // its busy toast. A reply starting with "{" sets no result.
                        if (!"{".equals(s.substring(0, 1))) {//以{开头的返回不是密文，不做解密
                            String xmlJson = Security.desDecode(s, AppConstant.sKey);
                            Log.i("getMeterList", xmlJson);
                            Intent intent = new Intent();
                            intent.putExtra("json", xmlJson);
                            intent.putExtra("loginID", loginID);
                            setResult(RESULT_CENTER_ACTIVITY_LOGIN, intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("系统正忙，请稍后再试");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the installed versionName and stores the reply in mUpdateInfo for showUpdateDialog.
     * Code -1 marks update info, and the marker shows only when the server's versionCode is
     * higher.
     */
    private void checkUpdate() {
        HttpParams params = new HttpParams();
        params.put("appVersion", Utils.getLocalVersion(mContext).versionName);
        OkGo.<String>get(ServerConfig.GET_VERSION_CODE + "?c=1").params(params).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                Log.i("update", s);
                mUpdateInfo = new Gson().fromJson(s, UpdateInfo.class);
                if (mUpdateInfo.getCode() == -1) {
                    if (Utils.getLocalVersion(mContext).versionCode < mUpdateInfo.getVersionCode()) {
                        // Each "00" becomes a dot, so a versionName of "1002003" shows as "1.2.3".
                        mUpdateText.setText(mUpdateInfo.getVersionName().replaceAll("00", "."));
                        mUpdateIV.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Any code other than -1 clears the shown version and hides the marker.
                    mUpdateText.setText("");
                    mUpdateIV.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                Toast.makeText(mContext, "网络异常，无法获取最新版本号", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Does nothing unless code is -1. A newer server version opens the prompt, and otherwise the
     * server message is toasted.
     */
    private void showUpdateDialog() {
        if (mUpdateInfo.getCode() == -1) {
            final int newestVersion = mUpdateInfo.getVersionCode();
            final String apk = mUpdateInfo.getApk();
            Log.i("update", "最新版本" + newestVersion);
            if (newestVersion > Utils.getLocalVersion(mContext).versionCode) {
                String title = "发现新版本，是否更新？";
                // A forced update adds a title suffix, makes cancel finish the screen with
                // REQUEST_FINISH, and leaves out the neutral button.
                if (mUpdateInfo.isForced()) {
                    title += "（本次更新为强制更新）";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                        .setTitle(title).setMessage(mUpdateInfo.getInfo()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                final ProgressDialog progressDialog = new ProgressDialog(mContext);
                                progressDialog.setTitle("下载进度");
                                progressDialog.setMessage(mUpdateInfo.getInfo());
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setMax(100);
                                // The progress dialog cannot be dismissed, so it stays up until
                                // the download succeeds, fails or the screen finishes.
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                // The file is saved as "BluetoothMeter.apk". The tag is this click
                                // listener instance.
                                OkGo.<File>get(ServerConfig.MAIN_URL + apk).tag(this).execute(new FileCallback("BluetoothMeter.apk") {
                                    @Override
                                    public void onSuccess(File file, Call call, Response response) {
                                        // A file that fails the signature comparison with this app
                                        // is handled like a failed download, and a forced update
                                        // then finishes the screen.
                                        if (!Utils.isSignedLikeThisApp(mContext, file)) {
                                            Toast.makeText(mContext, "下载失败，请手动下载安装！", Toast.LENGTH_SHORT).show();
                                            if (mUpdateInfo.isForced()) {
                                                setResult(REQUEST_FINISH);
                                                finish();
                                            } else {
                                                progressDialog.dismiss();
                                            }
                                            return;
                                        }
                                        Toast.makeText(mContext, "下载成功！", Toast.LENGTH_SHORT).show();
                                        Utils.installApk(mContext);
                                        progressDialog.dismiss();
                                    }

                                    @Override
                                    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                                        // Progress comes as a fraction and is scaled to the 0-100
                                        // range set by setMax, so 0.42 shows as 42.
                                        progressDialog.setProgress((int) (progress * 100));
                                    }

                                    @Override
                                    public void onError(Call call, Response response, Exception e) {
                                        Toast.makeText(mContext, "下载失败，请手动下载安装！", Toast.LENGTH_SHORT).show();
                                        if (mUpdateInfo.isForced()) {
                                            setResult(REQUEST_FINISH);
                                            finish();
                                        } else {
                                            progressDialog.dismiss();
                                        }
                                    }
                                });
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mUpdateInfo.isForced()) {
                                    setResult(REQUEST_FINISH);
                                    finish();
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        }).setCancelable(false);
                if (!mUpdateInfo.isForced()) {//如果是强制更新，不显示"不再提醒"的选项
                    builder.setNeutralButton("不再提醒", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores false under CHECKUPDATE in the BLUEMETER preferences.
                            SharedPreferencesUtils.put(mContext, "BLUEMETER", "CHECKUPDATE", false);
                            Toast.makeText(mContext, "已设置直到下次手动升级前，不再提醒更新", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });
                }
                builder.show();
            } else {
                Toast.makeText(mContext, mUpdateInfo.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_center;
    }
}
