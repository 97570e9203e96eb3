package com.zallenix.bluetoothmeter.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.DeviceBean;
import com.zallenix.bluetoothmeter.bean.UserInfoBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.listener.OnSuccessListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.okgo.request.PostRequest;
import com.zallenix.bluetoothmeter.service.BluetoothLe;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import com.zallenix.bluetoothmeter.util.HexTools;
import com.zallenix.bluetoothmeter.util.LogToFile;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.Utils;
import com.google.gson.Gson;
import com.tuyenmonkey.mkloader.MKLoader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class DeviceFragment extends BaseFragment implements OnReceiveListener, OnSuccessListener {
    private BluetoothLeService bluetoothLeService;
    private BluetoothLe bluetoothle;
    private int mPosition;
    private MKLoader mConnecting;
    private ImageView mConnectingIv;
    private TextView mConnectingTv;
    private PopupWindow mConnectPop;
    private List<WaterFragment> mFragments = new ArrayList<>();
    private TextView mMarqueeText;
    private Button mConnectingBtn;
    private DrawerLayout mDrawerLayout;
    private View mMainLayout;
    private int mConnectPosition = -1;
    private boolean isConnectBtnShow = false;
    //是否是充值卡
    private boolean isRecharge = true;
    private boolean needConnect = false;
    private List<XmlDeviceBean> mDeviceBean;
    private int times;
    private int index;
    private boolean isGetVersion = false;
    private int countdown = 100;
    //正常显示 报警显示
    private ImageView mMarqueeIv;

    public void openOrCloseDrawerLayout() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            showScanLayout();

        }
    }

    public void showScanLayout() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
        bluetoothle.setOnScanListener(onlyScan);
    }

    public boolean isScanLayoutShow() {
        return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    private void showConnectPop(boolean isConnectSuccess, boolean isConnectBtnShow, String message) {
        this.isConnectBtnShow = isConnectBtnShow;

        if (!mConnectPop.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
            mConnectPop.showAtLocation(mMainLayout, Gravity.CENTER, 0, 0);
            setBackgroundAlpha(0.5f);
        }

        if (message.startsWith("连接成功，正在传输数据")) {
            mHandler.sendEmptyMessageDelayed(15, 1000);
            mConnectingIv.setVisibility(View.INVISIBLE);
            mConnecting.setVisibility(View.VISIBLE);
        } else if (message.startsWith("正在搜索蓝牙设备")) {
            mHandler.sendEmptyMessageDelayed(20, 1000);
            mConnectingIv.setVisibility(View.INVISIBLE);
            mConnecting.setVisibility(View.VISIBLE);
        } else {
            mHandler.removeMessages(15);
            mConnecting.setVisibility(View.INVISIBLE);
            mConnectingIv.setVisibility(View.VISIBLE);

        }

        mConnectingTv.setText(message);
        if (isConnectSuccess) {
            mConnectingIv.setImageResource(R.mipmap.consuccess_icon);
        } else {
            mConnectingIv.setImageResource(R.mipmap.fail_icon);
        }

        if (isConnectBtnShow) {
            mConnectingBtn.setVisibility(View.VISIBLE);
        } else {
            mConnectingBtn.setVisibility(View.INVISIBLE);
        }
    }

    //用于初始化获取用户的相关地址信息和姓名
    public void getUserInfo(final XmlDeviceBean device) {
        try {
            if (!TextUtils.isEmpty(device.getUserAddress()) && !TextUtils.isEmpty(device.getUserName())) {
                return;
            }

            String meterName = Security.desEncode(device.getMeterName(), AppConstant.sKey);
            PostRequest request = OkGo.post(ServerConfig.GET_USER_INFO + "?" + AppConstant.sDevId);
            request.upString(meterName).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        if (!TextUtils.isEmpty(s)) {
                            if ("NULL".equals(s)) {
                                Toast.makeText(getContext(), "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
                                return;
                            } else if ("{".equals(s.substring(0, 1))) {
                                JSONObject jsonObject = new JSONObject(s);
                                String message = jsonObject.getString("message");
                                showToast(message);
                            } else {
                                String data = Security.desDecode(s, AppConstant.sKey);

                                Log.i("userInfo", data);
                                Gson gson = new Gson();
                                UserInfoBean userInfoBean = gson.fromJson(data, UserInfoBean.class);
                                device.setUserAddress(userInfoBean.getAddress());
                                device.setUserName(userInfoBean.getName());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDelayed(String tag, Call call, Response response) {
                    super.onDelayed(tag, call, response);
                    try {
                        Utils.getKey(mContext, device.getMeterName(), true, new OnGetKeyListener() {
                            @Override
                            public void onGetKey() {
                                getUserInfo(device);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getUserInfo(final DeviceBean device) {
        try {
            if (!TextUtils.isEmpty(device.getAddress()) && !TextUtils.isEmpty(device.getUserName())) {
                return;
            }

            String meterName = Security.desEncode(device.getBleName().substring(4), AppConstant.sKey);
            PostRequest request = OkGo.post(ServerConfig.GET_USER_INFO + "?" + AppConstant.sDevId);
            request.upString(meterName).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        if (!TextUtils.isEmpty(s)) {
                            if ("NULL".equals(s)) {
                                Toast.makeText(getContext(), "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
                                return;
                            } else if ("{".equals(s.substring(0, 1))) {
                                JSONObject jsonObject = new JSONObject(s);
                                String message = jsonObject.getString("message");
                                showToast(message);
                            } else {
                                String data = Security.desDecode(s, AppConstant.sKey);

                                Log.i("userInfo", data);
                                Gson gson = new Gson();
                                UserInfoBean userInfoBean = gson.fromJson(data, UserInfoBean.class);
                                device.setAddress(userInfoBean.getAddress());
                                device.setUserName(userInfoBean.getName());
                                mHandler.sendEmptyMessage(9);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDelayed(String tag, Call call, Response response) {
                    super.onDelayed(tag, call, response);
                    try {
                        Utils.getKey(mContext, device.getBleName().substring(4), true, new OnGetKeyListener() {
                            @Override
                            public void onGetKey() {
                                getUserInfo(device);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startScan() {
        bluetoothle.setOnScanListener(mBleMeterScan);
        mHandler.sendEmptyMessageDelayed(14, 1000);
    }

    private void setErrorCode(XmlDeviceBean device) {
        if (device == null) {
            mMarqueeText.setVisibility(View.INVISIBLE);
            mMarqueeIv.setVisibility(View.INVISIBLE);
            return;
        }

        if (mDeviceBean.indexOf(device) != mPosition) {
            return;
        }

        if (device.getErrorCode() == 0 && device.isSetTime() && !device.isEmp() && !device.isLowPower()
                && !"阀异常".equals(device.getStatusName())) {
            if (device.getType() == 15) {
                String updateTime = device.getUpdateTime();
                String nbDate = device.getNbDate();

                updateTime = TextUtils.isEmpty(updateTime) ? "暂无" : updateTime;
                nbDate = TextUtils.isEmpty(nbDate) ? "暂无" : nbDate;

                mMarqueeText.setText("正常，更新时间：" + updateTime + "，NB通道：" + nbDate);
            } else if (device.getType() == 13) {
                mMarqueeText.setText("正常，更新时间：" + device.getUpdateTime());
            } else {
                mMarqueeText.setText("正常");
            }

            mMarqueeIv.setImageResource(R.mipmap.prompt_icon);
            mMarqueeText.setTextColor(getResources().getColor(R.color.warnTextColorBlue));
        } else {
            StringBuilder errorBuilder = new StringBuilder();
            if (device.getErrorCode() != 0) {
                if (device.getErrorCode() == 2 && isGetVersion) {
                    mMarqueeText.setText("正常");
                    mMarqueeIv.setImageResource(R.mipmap.prompt_icon);
                    mMarqueeText.setTextColor(getResources().getColor(R.color.warnTextColorBlue));
                } else {
                    errorBuilder.append("code：" + device.getErrorCode());
                }
            }

            if (!device.isSetTime()) {
                if (errorBuilder.length() == 0) {
                    errorBuilder.append("时间未设置");
                } else {
                    errorBuilder.append("，时间未设置");
                }
            }

            if (device.isEmp()) {
                if (errorBuilder.length() == 0) {
                    errorBuilder.append("采样异常");
                } else {
                    errorBuilder.append("，采样异常");
                }
            }

            if (device.isLowPower()) {
                if (errorBuilder.length() == 0) {
                    errorBuilder.append("换电池");
                } else {
                    errorBuilder.append("，换电池");
                }
            }

            if ("阀异常".equals(device.getStatusName())) {
                if (errorBuilder.length() == 0) {
                    errorBuilder.append("阀门异常");
                } else {
                    errorBuilder.append("，阀门异常");
                }
            }

            if (device.getType() == 15) {
                String updateTime = device.getUpdateTime();
                String nbDate = device.getNbDate();

                updateTime = TextUtils.isEmpty(updateTime) ? "暂无" : updateTime;
                nbDate = TextUtils.isEmpty(nbDate) ? "暂无" : nbDate;

                errorBuilder.append("，更新时间：" + updateTime + "，NB通道：" + nbDate);
            } else if (device.getType() == 13) {
                String updateTime = device.getUpdateTime();
                updateTime = TextUtils.isEmpty(updateTime) ? "暂无" : updateTime;
                errorBuilder.append("，更新时间：" + updateTime);
            }

            mMarqueeText.setText(errorBuilder.toString());
            mMarqueeIv.setImageResource(R.drawable.animation_error_icon);
            mMarqueeText.setTextColor(getResources().getColor(R.color.warnTextColorOrange));

            AnimationDrawable animationDrawable = (AnimationDrawable) mMarqueeIv.getDrawable();
            animationDrawable.start();
        }
    }

    private boolean isNeedUpload = true;

    private void writeSuccess() {
        try {
            PostRequest request = OkGo.post(ServerConfig.SET_CARD_STATUS + "?" + AppConstant.sDevId);
            request.upString("").execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    XmlDeviceBean xmlDeviceBean = mDeviceBean.get(mConnectPosition);
                    WaterFragment waterFragment = mFragments.get(mConnectPosition);
                    try {
                        String data = Security.desDecode(s, AppConstant.sKey);
                        Log.i(TAG, data);
                        JSONObject jsonObject = new JSONObject(data);

                        int code = jsonObject.getInt("code");
                        if (code == -1) {
                            Toast.makeText(mContext, "写卡完毕，充值完成，请刷表后重新读卡", Toast.LENGTH_SHORT).show();
                            showConnectPop(true, true, "写卡完毕，充值完成，请刷表后重新读卡");
                            xmlDeviceBean.setWriteHex("");
                            xmlDeviceBean.setWrited(true);
                            setConnectIv(true);
                            bluetoothLeService.disconnect();
                        } else {
                            String message = jsonObject.getString("message");
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            showConnectPop(false, true, message);
                        }
                        waterFragment.startBleSignalAnimation(false);
                        mHandler.removeMessages(5);
                        index = 0;
                        times = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //标志位 是否补卡
    private boolean isTimeCard = false;
    private byte[] mTimeData;
    private List<byte[]> dataList = new ArrayList<>();

    //获取补卡信息
    private void getTimeCard(final XmlDeviceBean device) {
        try {
            String meterName = Security.desEncode(device.getMeterName(), AppConstant.sKey);

            PostRequest request = OkGo.post(ServerConfig.GET_CLOCK_CARD + "?" + AppConstant.sDevId);
            request.upString(meterName).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        if (!TextUtils.isEmpty(s)) {
                            if ("NULL".equals(s)) {
                                Toast.makeText(getContext(), "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
                                return;
                            } else if ("{".equals(s.substring(0, 1))) {
                                JSONObject jsonObject = new JSONObject(s);
                                String message = jsonObject.getString("message");
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                String data = Security.desDecode(s, AppConstant.sKey);

                                Log.i("cardinfo", data);

                                JSONObject jsonObject = new JSONObject(data);

                                int code = jsonObject.getInt("code");

                                if (code == -1) {
                                    mTimeData = HexTools.hexStr2Bytes(jsonObject.getString("cardInfo"));

                                    dataList.add(mTimeData);
                                    dataList.add(HexTools.hexStr2Bytes(device.getWriteHex()));
                                    if (TextUtils.isEmpty(device.getBleAddress())) {
                                        bluetoothle.scanLeDevice(true);
                                    } else {
                                        bluetoothle.scanLeDevice(false);
                                        bluetoothLeService.connect(device.getBleAddress());
                                    }
                                    LogToFile.connect("准备连接的表号" + device.getMeterName() + "，地址；" + device.getBleAddress());
                                    countdown = 40;
                                    showConnectPop(true, false, "正在搜索蓝牙设备..." + countdown);
                                    isRecharge = true;
                                    isTimeCard = true;
                                    needConnect = true;
                                    isNeedUpload = false;
                                    isReconnect = false;
                                } else {
                                    String message = jsonObject.getString("message");
                                    showToast(message);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    showToast("系统正忙，请稍后再试");
                }

                @Override
                public void onDelayed(String tag, Call call, Response response) {
                    super.onDelayed(tag, call, response);
                    try {
                        Utils.getKey(getContext(), device.getMeterName(), true, new OnGetKeyListener() {
                            @Override
                            public void onGetKey() {
                                getTimeCard(device);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean isReconnect = false;
}
