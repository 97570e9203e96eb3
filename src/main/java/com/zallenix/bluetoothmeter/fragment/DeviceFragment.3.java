package com.zallenix.bluetoothmeter.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.adapter.FuncGridAdapter;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.DeviceBean;
import com.zallenix.bluetoothmeter.bean.FuncBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlBaseBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDevices;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.jetsonblereader.BleMessageBase;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.listener.OnScanListener;
import com.zallenix.bluetoothmeter.listener.OnSuccessListener;
import com.zallenix.bluetoothmeter.service.BluetoothLe;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import com.zallenix.bluetoothmeter.util.BCDDecode;
import com.zallenix.bluetoothmeter.util.HexTools;
import com.zallenix.bluetoothmeter.util.LogToFile;
import com.zallenix.bluetoothmeter.util.Utils;
import com.google.gson.Gson;
import com.rd.PageIndicatorView;
import com.tuyenmonkey.mkloader.MKLoader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class DeviceFragment extends BaseFragment implements OnReceiveListener, OnSuccessListener {
    private DrawerLayout mDrawerLayout;
    private SwipeRefreshLayout mLeftViewNearby;
    private View mLeftViewArea;
    private TextView mMarqueeText;
    private ImageView mMarqueeIv;
    private ListView mLeftAreaList;
    private ImageView mLeftOrder;
    private RadioGroup mLeftRadioGroup;
    private ListView mLeftListView;
    private View mMainLayout;
    private TextView mSpinnerCommunity;
    private TextView mSpinnerBuilding;
    private TextView mSpinnerUnit;
    private View mResultLayout;
    private ViewPager mViewPager;
    private PageIndicatorView mIndicator;
    private GridView mBtnLayout;
    private ImageView mBackToBtn;
    private PopupWindow mConnectPop;
    private PopupWindow mMorePop;
    private SensorManager mManager;
    private Vibrator mVibrator;
    private ImageView mConnectingIv;
    private ImageView mConnectingClose;
    private TextView mConnectingTv;
    private MKLoader mConnecting;
    private Button mConnectingBtn;
    private View mConnectingView;
    private BluetoothLe bluetoothle;
    private boolean isNeedUpload=true;
    private List<WaterFragment> mFragments = new ArrayList<>();
    private LinkedHashMap<String, DeviceBean> mDeviceMap = new LinkedHashMap<>();
    private ArrayList<DeviceBean> mDeviceList = new ArrayList<>();
    private DeviceViewpagerAdapter mDeviceViewpagerAdapter;
    private List<XmlDeviceBean> mDeviceBean;
    private FuncBean mFuncBean;
    private FuncGridAdapter mFuncGridAdapter;
    private BluetoothLeService bluetoothLeService;
    private boolean needConnect=false;
    private boolean isTimeCard=false;
    private boolean isReconnect=false;
    private int length;
    private List<byte[]> dataList = new ArrayList<>();
    private byte[] mTimeData;
    private int countdown=100;
    private int mConnectPosition=-1;
    private int mPosition;
    @Override
    public void initView(View view) {
        mMainLayout=find(R.id.device_mainlayout);
        mViewPager=(ViewPager)find(R.id.device_viewpager);
        mDrawerLayout=(DrawerLayout)find(R.id.device_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mIndicator=(PageIndicatorView)find(R.id.device_indicator);
        mLeftViewNearby =(SwipeRefreshLayout)find(R.id.device_left_nearby);
        mLeftViewArea =find(R.id.device_left_area);
        mMarqueeText = (TextView) find(R.id.device_marquee);
        mMarqueeIv = (ImageView) find(R.id.device_marquee_iv);
        mLeftListView =(ListView)find(R.id.user_manage_lv);
        mBtnLayout =(GridView)find(R.id.device_btn_layout);
        mBackToBtn =(ImageView)find(R.id.device_back_to_btn);
        mResultLayout =find(R.id.device_result_layout);
        mSpinnerCommunity=(TextView)find(R.id.device_spinner_community);
        mSpinnerBuilding=(TextView)find(R.id.device_spinner_building);
        mSpinnerUnit=(TextView)find(R.id.device_spinner_unit);
        mLeftAreaList=(ListView)find(R.id.device_left_area_list);
        mLeftRadioGroup=(RadioGroup)find(R.id.device_left_rg);
        mLeftOrder=(ImageView)find(R.id.device_left_order);
        InitPopView();

        mFuncBean=new Gson().fromJson("{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"}]}",FuncBean.class);
        // The stored list is used only when the first devices entry has a non-empty device list.
        // In every other case an empty structure is built and installed in
        // AppConstant.sXmlBaseBean.
        if (AppConstant.sXmlBaseBean!=null&&AppConstant.sXmlBaseBean.getDevices()!=null&&AppConstant.sXmlBaseBean.getDevices().size()!=0&&AppConstant.sXmlBaseBean.getDevices().get(0)!=null&& AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean()!=null&&AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean().size()!=0) {
            mDeviceBean = AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean();
            WaterFragment fragment;
            // Temporary entries are removed through the iterator, so the list can change without a
            // ConcurrentModificationException. They get no WaterFragment, so mFragments stays
            // index-aligned with mDeviceBean. mPosition relies on this when it indexes both lists.
            for (Iterator<XmlDeviceBean> iterator = mDeviceBean.iterator(); iterator.hasNext(); ) {
                XmlDeviceBean next = iterator.next();
                if (next.isTemp()){
                    iterator.remove();
                    continue;
                }
                fragment = new WaterFragment();
                fragment.updateView(next);
                mFragments.add(fragment);
                // A device with no pending write hex counts as already written.
                if (TextUtils.isEmpty(next.getWriteHex()))
                    next.setWrited(true);
            }
            mPosition=0;
            // When every entry was temporary, one placeholder page keeps the pager non-empty.
            // mDeviceBean is then empty, so mFragments has one more item than mDeviceBean.
            if (mDeviceBean.size()==0){
                fragment = new WaterFragment();
                mFragments.add(fragment);
                setVisible(4);
            }else {
                XmlDeviceBean bean = mDeviceBean.get(0);
                setErrorCode(bean);
                setConnectIv(bean.isWrited());
                // Types 12 and 15 get a fourth button, func 7, and the grid gets one column per
                // button.
                if (bean.getType()==12||bean.getType()==15)
                    mFuncBean=new Gson().fromJson("{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"},{\"icon\":7,\"func\":7,\"name\":\"设备同步\"}]}",FuncBean.class);
                else
                    mFuncBean=new Gson().fromJson("{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"}]}",FuncBean.class);
                mBtnLayout.setNumColumns(mFuncBean.getButtons().size());
                setVisible(0);
                onPageSlectedGetInfo(bean);
            }
        }else {
            AppConstant.sXmlBaseBean=new XmlBaseBean();
            mDeviceBean = new ArrayList<>();
            XmlDevices devices=new XmlDevices();
            devices.setDeviceBean(mDeviceBean);
            ArrayList<XmlDevices> xmlDevices = new ArrayList<>();
            xmlDevices.add(devices);
            AppConstant.sXmlBaseBean.setDevices(xmlDevices);
            setVisible(4);
            WaterFragment fragment = new WaterFragment();
            mFragments.add(fragment);
        }
        mFuncGridAdapter =new FuncGridAdapter(mContext,mFuncBean );
        mBtnLayout.setAdapter(mFuncGridAdapter);
        // The column count is set again here, because the empty-list branches never set it.
        mBtnLayout.setNumColumns(mFuncBean.getButtons().size());
        mDeviceViewpagerAdapter =new DeviceViewpagerAdapter(getChildFragmentManager(),mFragments);
        mViewPager.setAdapter(mDeviceViewpagerAdapter);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setCount(mFragments.size());
    }

    private void InitPopView() {
        mConnectPop = new PopupWindow(Utils.dip2px(getContext(),300),Utils.dip2px(getContext(),270));
        // The connect popup takes no focus and ignores outside touches, so it closes only through
        // code.
        mConnectPop.setFocusable(false);
        mConnectPop.setOutsideTouchable(false);
        // Closing the connect popup restores the background, cancels the pending 20 and 15
        // messages, clears needConnect and posts 14.
        mConnectPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1);
                mHandler.removeMessages(20);
                mHandler.removeMessages(15);
                needConnect=false;
                mHandler.sendEmptyMessage(14);
            }
        });
        mConnectingView = getActivity().getLayoutInflater().inflate(R.layout.pop_connecting, null);
        mConnectingIv = (ImageView) mConnectingView.findViewById(R.id.pop_connecting_iv);
        mConnectingClose = (ImageView) mConnectingView.findViewById(R.id.pop_connecting_close);
        mConnectingTv = (TextView) mConnectingView.findViewById(R.id.pop_connecting_tv);
        mConnecting = (MKLoader) mConnectingView.findViewById(R.id.pop_connecting);
        mConnectingBtn = (Button) mConnectingView.findViewById(R.id.pop_connecting_btn);
        mConnectPop.setContentView(mConnectingView);

        mMorePop = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mMorePop.setFocusable(true);
        mMorePop.setOutsideTouchable(true);
        // A background drawable is set so that outside touches dismiss this popup on older
        // platform versions.
        mMorePop.setBackgroundDrawable(new BitmapDrawable());
        mMorePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1);
            }
        });
        View view = getActivity().getLayoutInflater().inflate(R.layout.pop_more, null);
        // Every menu item routes its clicks to this fragment.
        view.findViewById(R.id.pop_more_clear).setOnClickListener(this);
        view.findViewById(R.id.pop_more_setting).setOnClickListener(this);
        view.findViewById(R.id.pop_more_search).setOnClickListener(this);
        view.findViewById(R.id.pop_more_replace).setOnClickListener(this);
        view.findViewById(R.id.pop_more_try).setOnClickListener(this);
        view.findViewById(R.id.pop_more_force_close).setOnClickListener(this);
        view.findViewById(R.id.pop_more_force_open).setOnClickListener(this);
        view.findViewById(R.id.pop_more_recovery).setOnClickListener(this);
        view.findViewById(R.id.pop_more_upgrade).setOnClickListener(this);
        mMorePop.setContentView(view);
    }


    private OnScanListener sleepScan = new OnScanListener() {
        @Override
        public void scan(String name, String ble_address, int rssi, byte[] data) {
            if (!TextUtils.isEmpty(name)) {
                if (!name.startsWith("JNM-"))
                    return;
                DeviceBean deviceBean;
                // Devices are keyed by BLE address, so each address is listed once. mDeviceList
                // keeps them in the order they were found.
                if (mDeviceMap.containsKey(ble_address)){
                    deviceBean = mDeviceMap.get(ble_address);
                    deviceBean.setBleName(name);
                    deviceBean.setRssi(rssi);
                    mHandler.sendEmptyMessage(9);
                }else {
                    deviceBean = new DeviceBean(name, ble_address, rssi);
                    mDeviceMap.put(ble_address, deviceBean);
                    mDeviceList.add(deviceBean);
                    mHandler.sendEmptyMessage(9);
                }
                String dataHex = HexTools.getLog(data);
                if (TextUtils.isEmpty(dataHex))
                    return;
                // An advertisement whose bytes are all zero carries no meter data and is ignored.
                if (Utils.isAllZero(dataHex.replaceAll(" ", "")))
                    return;
                BleMessageBase bleMessageBase = new BleMessageBase(data, true);
                byte[] messageData = bleMessageBase.getData();
                String message = HexTools.getLog(messageData);
                if (TextUtils.isEmpty(message))
                    return;
                Log.i(TAG, message);
                // An unchanged payload only refreshes the view. Parsing is skipped.
                if (message.equals(deviceBean.getData())){
                    mHandler.sendEmptyMessage(9);
                    return;
                }
                // Only 25-byte advertisements are parsed, and the offsets below assume that
                // layout.
                if (data.length==25) {
                    deviceBean.setData(message);
                    // Bits 3 to 5 of byte 22 give a sampling index from 0 to 7. For example, 0x1D
                    // & 0x38 = 0x18, and shifting right by 3 gives index 3.
                    int i = (messageData[22] & 0x38) >> 3;
                    deviceBean.setSampling(AppConstant.SAMPLINGS[i]);
                    // Bytes 13 to 16 hold the remaining amount in BCD, with four digits before the
                    // point. For example, the digits 00123456 become "0012.3456", which parses to
                    // 12.3456.
                    byte[] bcdTime = new byte[4];
                    System.arraycopy(messageData, 13, bcdTime, 0, 4);
                    StringBuilder stringBuilder = new StringBuilder(BCDDecode.bcd2Str(bcdTime));
                    stringBuilder.insert(4, ".");
                    double surplus = Double.parseDouble(stringBuilder.toString());
                    // Bit 4 of byte 23 marks a negative remaining amount. A zero amount stays
                    // positive so it is never stored as -0.0.
                    if (((messageData[23] & 0x10) >> 4) ==1&&surplus!=0) {
                        deviceBean.setRemain(-surplus);
                    }else{
                        deviceBean.setRemain(surplus);
                    }

                    // Bytes 17 to 19 form a big-endian 24-bit unsigned total. For example, 00 01
                    // F4 gives 500, which becomes 50.0 when the sampling is 0.01 or 0.1.
                    byte[] totalUsed = new byte[3];
                    System.arraycopy(messageData, 17, totalUsed, 0, 3);
                    BigDecimal big = BigDecimal.valueOf(Integer.parseInt(HexTools.getHexString(totalUsed), 16));
                    if (deviceBean.getSampling() == 0.01||deviceBean.getSampling() == 0.1)
                        big = big.multiply(BigDecimal.valueOf(0.1));
                    deviceBean.setTotalUsed(big.doubleValue());
                    // The battery level is the low three bits of byte 22, from 0 to 7. For
                    // example, 0x1D gives 5.
                    deviceBean.setBattery(messageData[22] & 0x07);
                    // Bit 1 of byte 21 is a valve fault, and it overrides bit 0, which gives
                    // closed (0) or open (1).
                    int ecpwit = (messageData[21] & 0x02) >> 1;
                    if (ecpwit == 1) {
                        deviceBean.setValusStatus("阀异常");
                    } else {
                        if ((messageData[21] & 0x01) == 0) {
                            deviceBean.setValusStatus("阀关");
                        } else {
                            deviceBean.setValusStatus("阀开");
                        }
                    }
                    // The set-time flag is true when bit 4 of byte 21 is clear. Bit 5 is
                    // forced-open, bit 3 is emp and bit 2 is low power.
                    int times = (messageData[21] & 0x10) >> 4;
                    deviceBean.setSetTime(times == 0);

                    int d1 = (messageData[21] & 0x20) >> 5;
                    deviceBean.setForceOpenValve(d1 == 1);

                    int d = (messageData[21] & 0x08) >> 3;
                    deviceBean.setEmp(d == 1);

                    byte b1 = (byte) ((messageData[21] & 0x04) >> 2);
                    deviceBean.setLowPower(b1 == 1);
                    if (b1 == 1) {
                        deviceBean.setBatteryStatus("电压低");
                    } else {
                        deviceBean.setBatteryStatus("正常");
                    }
                    deviceBean.setUsercode1(messageData[4]);
                    deviceBean.setUsercode2(messageData[5]);

                    // Bits 6 and 7 of byte 21 give the meter status, from 0 to 3. The 0x0ff mask
                    // stops the signed byte from sign-extending, which would turn a byte of 0x80
                    // or more into a negative status.
                    deviceBean.setMeterStatus(((messageData[21] & 0x0ff) >> 6));
                    // This final copy lets the anonymous key callback use the bean.
                    final DeviceBean finalDeviceBean = deviceBean;
                    if (name.startsWith("JNM-")) {
                        if (AppConstant.sKey==null){
                            try {
                                // The key is requested with the name minus its four-character
                                // "JNM-" prefix. The user info is fetched only once the key
                                // arrives.
                                Utils.getKey(mContext, name.substring(4), false,new OnGetKeyListener() {
                                    @Override
                                    public void onGetKey() {
                                        getUserInfo(finalDeviceBean);
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else
                            getUserInfo(deviceBean);
                    }

                    mHandler.sendEmptyMessage(9);
                }
            }
        }
    };
    private SensorEventListener mMySensorEvent = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType=event.sensor.getType();
            float[] values=event.values;
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // 任意轴加速度超过25视为摇一摇
                if (Math.abs(values[0]) > 25 || Math.abs(values[1]) > 25|| Math.abs(values[2]) > 25) {
                    // The listener is unregistered first, so one shake starts only one connection
                    // attempt, even though the sensor keeps reporting large values.
                    mManager.unregisterListener(mMySensorEvent);
                    Log.d("sensor x ", "============ values[0] = " + values[0]);
                    Log.d("sensor y ", "============ values[1] = " + values[1]);
                    Log.d("sensor z ", "============ values[2] = " + values[2]);
                    mVibrator.vibrate(200);
                    // The shake listener was already unregistered, so it is registered again
                    // before returning. Otherwise shaking would stop working.
                    if (mDeviceBean.size()==0){
                        Toast.makeText(getContext(), "请先通过扫一扫绑定设备", Toast.LENGTH_SHORT).show();
                        startSensor();
                        return;
                    }
                    XmlDeviceBean xmlDeviceBean = mDeviceBean.get(mPosition);
                    String meterName = xmlDeviceBean.getMeterName();
                    Toast.makeText(getContext(), "正在扫描蓝牙设备，请靠近您的蓝牙设备", Toast.LENGTH_SHORT).show();
                    mConnectPosition=mPosition;
                    WaterFragment waterFragment = mFragments.get(mPosition);
                    waterFragment.startBleLogoAnimation();
                    waterFragment.startMeterRotate(true);
                    // Any running scan is stopped before the scan listener and name are changed.
                    bluetoothle.scanLeDevice(false);
                    int type = xmlDeviceBean.getType();
                    // Types 12 and 15 are matched by the advertised name "JNM-" plus the meter
                    // name, and they use the meter notify UUID.
                    if ((type ==12 || type ==15)){
                        bluetoothle.setBleName("JNM-"+meterName);
                        bluetoothle.setOnScanListener(mBleMeterScan);
                        bluetoothLeService.UUID_NOTIFY=BluetoothLeService.UUID_METER_NOTIFY;
                        if (!TextUtils.isEmpty(xmlDeviceBean.getWriteHex())) {
                            dataList.clear();
                            // When the meter status is 0, getTimeCard takes over and the method
                            // returns before the popup and flags below are set.
                            if (xmlDeviceBean.getMeterStatus()==0)
                            {
                                getTimeCard(xmlDeviceBean);
                                return;
                            }
                            // The time-card data is queued before the write hex, so it is sent
                            // first.
                            makeTimeCardData(xmlDeviceBean);
                            dataList.add(mTimeData);
                            dataList.add(HexTools.hexStr2Bytes(xmlDeviceBean.getWriteHex()));
                        }
                    }
                    // With no stored address the device has to be found by scanning. Otherwise the
                    // connection is made directly and no scan runs.
                    if(TextUtils.isEmpty(xmlDeviceBean.getBleAddress())){
                        bluetoothle.scanLeDevice(true);
                    }else{
                        bluetoothle.scanLeDevice(false);
                        bluetoothLeService.connect(xmlDeviceBean.getBleAddress());
                    }
                    LogToFile.connect("准备连接的表号"+xmlDeviceBean.getMeterName()+"，地址；"+xmlDeviceBean.getBleAddress());
                    // The search popup counts down from 40.
                    countdown=40;
                    showConnectPop(true,false,"正在搜索蓝牙设备..."+countdown);
                    // The flags are set only after the connection or scan has started. The
                    // getTimeCard path above never sets them.
                    isTimeCard=true;
                    isReconnect=false;
                    needConnect=true;
                    isNeedUpload=false;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
