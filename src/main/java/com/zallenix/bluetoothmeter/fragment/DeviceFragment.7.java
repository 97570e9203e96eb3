package com.zallenix.bluetoothmeter.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;
import com.zallenix.bluetoothmeter.activity.MainActivity;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.adapter.FuncGridAdapter;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.FuncBean;
import com.zallenix.bluetoothmeter.bean.GetCardInfo;
import com.zallenix.bluetoothmeter.bean.GetCardInfoBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.jetsonblereader.JetsonBelRead;
import com.zallenix.bluetoothmeter.listener.OnGetConfigListener;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.listener.OnSuccessListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.okgo.request.PostRequest;
import com.zallenix.bluetoothmeter.service.BluetoothLe;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import com.zallenix.bluetoothmeter.util.BCDDecode;
import com.zallenix.bluetoothmeter.util.HexTools;
import com.zallenix.bluetoothmeter.util.LogToFile;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.Utils;
import com.google.gson.Gson;
import com.rd.PageIndicatorView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class DeviceFragment extends BaseFragment implements OnSuccessListener, OnReceiveListener {

    private ViewPager mViewPager;
    private PageIndicatorView mIndicator;
    private GridView mBtnLayout;
    private DeviceViewpagerAdapter mDeviceViewpagerAdapter;
    private FuncBean mFuncBean;
    private FuncGridAdapter mFuncGridAdapter;
    private int index;
    private BluetoothLe bluetoothle;
    private boolean isNeedUpload = true;
    private boolean isRecharge = true;
    private BluetoothLeService bluetoothLeService;
    private boolean needConnect = false;
    private byte[] mData;
    private boolean isTimeCard = false;
    private boolean isReconnect = false;
    private byte[] mTimeData;
    private List<byte[]> dataList = new ArrayList<>();
    private int countdown = 100;
    private int mConnectPosition = -1;
    private List<WaterFragment> mFragments = new ArrayList<>();
    private HashMap<String, Long> mUploadMap = new HashMap<>();
    private StringBuilder mBuilder = new StringBuilder();

    private String mReaderWriteHex;
    private List<XmlDeviceBean> mDeviceBean;
    private int mPosition;
    private int timeout;
    private int times;

    private void sendData() {
        WaterFragment device = mFragments.get(mConnectPosition);
        if (dataList.size() == 0) {
            device.startBleSignalAnimation(false);
            return;
        } else {
            device.startBleSignalAnimation(true);
        }
        mHandler.sendEmptyMessageDelayed(17, 15000);
        index = 0;
        mData = dataList.remove(0);
        mHandler.sendEmptyMessageDelayed(17, 15000);
        mBuilder.setLength(0);

        if (mDeviceBean.get(mPosition).getType() == 0xf) {
            sendSubpacData();
        } else {
            bluetoothLeService.write(mData);
        }
    }

    // Sends the current packet in 20-byte chunks, one chunk per call
    private void sendSubpacData() {
        if (index * 20 >= mData.length) {
            return;
        }
        int length = mData.length - index * 20;
        if (length < 20) {
            byte[] values = new byte[length];
            System.arraycopy(mData, index * 20, values, 0, length);
            bluetoothLeService.write(values);
        } else {
            byte[] values = new byte[20];
            System.arraycopy(mData, index * 20, values, 0, 20);
            bluetoothLeService.write(values);
        }
        index++;
    }

    private void startWriteCard() {
        mHandler.sendEmptyMessage(5);
        timeout = 0;
        times = 0;
        index = 0;
        if (!TextUtils.isEmpty(mReaderWriteHex)) {
            String hexSubString = mReaderWriteHex.substring(index * 8, (index + 1) * 8);
            byte[] value = HexTools.hexStr2Bytes(hexSubString);
            bluetoothLeService.write(JetsonBelRead.rfWrite(value, index));
            times++;
        }
    }

    private void writeCard() {
        if (index == 6) {
            byte[] value = JetsonBelRead.rfRead(0);
            bluetoothLeService.write(value);
        } else {
            index++;
            String hexSubString = mReaderWriteHex.substring(index * 8, (index + 1) * 8);
            byte[] value = HexTools.hexStr2Bytes(hexSubString);
            bluetoothLeService.write(JetsonBelRead.rfWrite(value, index));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String meterno = data.getStringExtra("name");
            XmlDeviceBean deviceBean = Utils.getDeviceBean(meterno, mDeviceBean);
            if (deviceBean.getType() == 12 || deviceBean.getType() == 15) {
                String hex = data.getStringExtra("hex");
                deviceBean.setBuyCoding(data.getStringExtra("coding"));
                Log.i(TAG, hex);
                deviceBean.setWriteHex(hex);
                deviceBean.setWrited(false);
                setConnectIv(deviceBean.isWrited());
            } else {
                mHandler.sendEmptyMessage(16);
            }
        }

        if (resultCode == 1) {
            mHandler.sendEmptyMessage(21);
        }

        if (requestCode == 1 && resultCode == 6) {
            String meterNo = data.getStringExtra("name");
            XmlDeviceBean deviceBean = Utils.getDeviceBean(meterNo, mDeviceBean);
            if (deviceBean.getType() == 0xf && !mUploadMap.containsKey(meterNo)) {
                showConnectPop(true, true, "当前表具不在附近，24小时后会自动充值成功");
                return;
            }
            if (deviceBean.getType() == 12 || deviceBean.getType() == 15) {
                String hex = data.getStringExtra("hex");
                deviceBean.setBuyCoding(data.getStringExtra("coding"));
                Log.i(TAG, hex);
                deviceBean.setWriteHex(hex);
                deviceBean.setWrited(false);
                setConnectIv(deviceBean.isWrited());
                Toast.makeText(getContext(), "正在扫描蓝牙设备，请靠近您的蓝牙设备", Toast.LENGTH_SHORT).show();
                mConnectPosition = mPosition;
                final WaterFragment device = mFragments.get(mPosition);
                device.startBleLogoAnimation();
                device.startMeterRotate(true);
                bluetoothle.setBleName("JNM-" + meterNo);
                bluetoothle.setOnScanListener(mBleMeterScan);
                BluetoothLeService.UUID_NOTIFY = BluetoothLeService.UUID_METER_NOTIFY;

                if (!TextUtils.isEmpty(deviceBean.getWriteHex())) {
                    dataList.clear();
                    if (deviceBean.getMeterStatus() == 0) {
                        getTimeCard(deviceBean);
                        return;
                    } else {
                        makeTimeCardData(deviceBean);
                        dataList.add(mTimeData);
                        dataList.add(HexTools.hexStr2Bytes(deviceBean.getWriteHex()));
                    }
                }

                if (TextUtils.isEmpty(deviceBean.getBleAddress())) {
                    bluetoothle.scanLeDevice(true);
                } else {
                    bluetoothle.scanLeDevice(false);
                    bluetoothLeService.connect(deviceBean.getBleAddress());
                }
                LogToFile.connect("准备连接的表号" + deviceBean.getMeterName() + "，地址；" + deviceBean.getBleAddress());
                countdown = 40;
                showConnectPop(true, false, "正在搜索蓝牙设备..." + countdown);
                isTimeCard = true;
                isRecharge = true;
                isReconnect = false;
                needConnect = true;
                isNeedUpload = false;

            } else {
                mHandler.sendEmptyMessage(16);
            }
        }

        // Result of the request to enable Bluetooth
        if (requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                bluetoothle.setOnScanListener(mBleMeterScan);
                mHandler.sendEmptyMessageDelayed(14, 1000);
                Toast.makeText(mContext, "启动蓝牙成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "启动蓝牙失败，请手动启动蓝牙", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Builds the time-sync card: current time as BCD at offset 8, checksum of bytes 0..22 at 23
    private void makeTimeCardData(XmlDeviceBean bean) {
        byte[] bytes = new byte[28];
        bytes[0] = 0x61;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateTime = format.format(new Date());
        String substring = dateTime.substring(2);
        byte[] ds = BCDDecode.str2Bcd(substring);
        System.arraycopy(ds, 0, bytes, 8, 6);
        int sum = 0;
        for (int i = 0; i <= 22; i++) {
            sum += bytes[i];
        }
        bytes[23] = (byte) sum;
        HexTools.handleData(bytes);
        mTimeData = JetsonBelRead.card(bytes, HexTools.hexStr2Bytes(bean.getMeterName()));
    }

    private void addDevice(XmlDeviceBean bean) {
        WaterFragment fragment;
        if (mFragments.size() == 1 && mDeviceBean.size() == 0) {
            fragment = mFragments.get(0);
        } else {
            fragment = new WaterFragment();
            mFragments.add(fragment);
        }
        bean.setMeterStatus(-1);
        bean.setTemp(false);
        fragment.setDeviceBean(bean);
        mDeviceBean.add(bean);
        mDeviceViewpagerAdapter.notifyDataSetChanged();
        mIndicator.setCount(mFragments.size());
        setVisible(View.VISIBLE);
        if (mFragments.size() != 1) {
            mViewPager.setCurrentItem(mFragments.size() - 1);
        }

        Utils.updateXml(getContext());
    }

    private void addTempDevice(XmlDeviceBean bean) {
        WaterFragment fragment;
        if (mFragments.size() == 1 && mDeviceBean.size() == 0) {
            fragment = mFragments.get(0);
        } else {
            fragment = new WaterFragment();
            mFragments.add(fragment);
        }
        fragment.updateView(bean);
        mDeviceBean.add(bean);
        mDeviceViewpagerAdapter.notifyDataSetChanged();
        mIndicator.setCount(mFragments.size());
        setVisible(View.VISIBLE);
        if (mFragments.size() != 1) {
            mViewPager.setCurrentItem(mFragments.size() - 1);
        }

        String string = "{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"},{\"icon\":7,\"func\":7,\"name\":\"设备同步\"}]}";
        mFuncBean = new Gson().fromJson(string, FuncBean.class);
        mBtnLayout.setNumColumns(mFuncBean.getButtons().size());
        mFuncGridAdapter.setFuncBean(mFuncBean);
        mFuncGridAdapter.notifyDataSetChanged();
        mHandler.sendEmptyMessage(16);

    }

    public void getCardInfo(final XmlDeviceBean xmlDeviceBean, final boolean connect) {
        try {
            GetCardInfoBean param = new GetCardInfoBean();
            param.setClientID(AppConstant.sClientID);
            param.setMeterHardwareID(xmlDeviceBean.getMeterName());
            String json = new Gson().toJson(param);
            String des = Security.desEncode(json, AppConstant.sKey);
            Log.i("json", json);
            mHandler.removeMessages(21);
            mHandler.sendEmptyMessageDelayed(21, 10000);
            ((PostRequest) OkGo.post(ServerConfig.GET_CARD_INFO + "?" + AppConstant.sDevId).tag("getCardinfo")
                    .upString(des)).execute(new StringCallback() {

                @Override
                public void onSuccess(String s, Call call, Response response) {
                    Log.i(DeviceFragment.this.TAG, s);
                    if (xmlDeviceBean.getType() != 12 && xmlDeviceBean.getType() != 15) {
                        return;
                    }
                    try {
                        if (!TextUtils.isEmpty(s)) {
                            if ("NULL".equals(s)) {
                                Toast.makeText(getContext(), "程序异常，请联系管理员", Toast.LENGTH_SHORT)
                                        .show();
                            } else if ("{".equals(s.substring(0, 1))) {
                                JSONObject object = new JSONObject(s);
                                if (object.getInt("code") == -42010) {
                                    xmlDeviceBean.setWrited(true);
                                    setConnectIv(xmlDeviceBean.isWrited());
                                }
                            } else {
                                String result = Security.desDecode(s, AppConstant.sKey);
                                Log.i("cardinfo", result);
                                GetCardInfo info = new Gson().fromJson(result, GetCardInfo.class);
                                if (!TextUtils.isEmpty(info.getCardInfo())) {
                                    xmlDeviceBean.setWriteHex(info.getCardInfo());
                                    xmlDeviceBean.setWrited(false);
                                    xmlDeviceBean.setBuyCoding(info.getCoding());
                                }
                                if (connect) {
                                    setConnectIv(xmlDeviceBean.isWrited());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDelayed(String s, Call call, Response response) {
                    super.onDelayed(s, call, response);
                    try {
                        if (mDeviceBean.size() > 0) {
                            Utils.getKey(getContext(), xmlDeviceBean.getMeterName(), true, new
                                    OnGetKeyListener() {
                                        @Override
                                        public void onGetKey() {
                                            getCardInfo(xmlDeviceBean, connect);
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换页面请求用户信息
     */
    private void onPageSlectedGetInfo(final XmlDeviceBean xmlDeviceBean) {
        try {
            if (xmlDeviceBean.isTemp()) {
                return;
            }
            if (AppConstant.sKey == null) {
                Utils.getKey(mContext, xmlDeviceBean.getMeterName(), false, new OnGetKeyListener
                        () {
                    @Override
                    public void onGetKey() {
                        getUserInfo(xmlDeviceBean);
                        mHandler.sendEmptyMessage(16);
                        getWarning();
                    }
                });
            } else {
                Utils.getConfig(mContext, xmlDeviceBean.getMeterName(), new OnGetConfigListener() {
                    @Override
                    public void onGetConfig(int type) {
                        getUserInfo(xmlDeviceBean);
                        mHandler.sendEmptyMessage(16);
                        getWarning();
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (xmlDeviceBean.getType() == 12 || xmlDeviceBean.getType() == 15) {
            startSensor();
            ((MainActivity) getActivity()).setScanVis(View.VISIBLE);

        } else {
            closeSensor();
            ((MainActivity) getActivity()).setScanVis(View.GONE);
        }
    }

}
