package com.zallenix.bluetoothmeter.fragment;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.adapter.LeftAreaListAdapter;
import com.zallenix.bluetoothmeter.adapter.ScanAdapter;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.DeviceBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.broadcast.GattUpdateReceiver;
import com.zallenix.bluetoothmeter.broadcast.LoadSuccessReceiver;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.listener.OnSuccessListener;
import com.zallenix.bluetoothmeter.service.BluetoothLe;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import java.util.ArrayList;
import java.util.List;

/**
 * Device screen: sets up the warning channel, the sensor, the BLE connection and the popups that
 * control a transfer.
 */
public class DeviceFragment extends BaseFragment implements OnReceiveListener, OnSuccessListener {
    private SensorManager mManager;
    private Vibrator mVibrator;
    private LoadSuccessReceiver mLoadSuccessReceiver;
    //排序，倒序 false,正序true
    private boolean isOrder = true;
    private ImageView mLeftOrder;

    private View mResultLayout;
    private GridView mBtnLayout;

    //连接蓝牙弹窗
    private PopupWindow mConnectPop;
    //更多弹窗
    private PopupWindow mMorePop;

    private ScanAdapter mScanAdapter;
    private ListView mLeftListView;
    private ListView mLeftAreaList;
    private LeftAreaListAdapter mLeftAreaListAdapter;
    //弹窗显示状态
    private int mSpinnerStatus;

    //传输允许判断
    private boolean isConnectBtnShow = false;

    //数据暂存列表
    private List<byte[]> dataList = new ArrayList<>();

    //数据管理
    private BluetoothLe bluetoothle;
    private Intent mGattServiceIntent;
    private GattUpdateReceiver gattUpdateReceiver;
    private BluetoothLeService bluetoothLeService;
    //当前连接位置，默认-1防止连接第一个位置
    private int mConnectPosition = -1;
    //当前显示种类
    private List<XmlDeviceBean> mDeviceBean;
    //当前显示列表
    private List<WaterFragment> mFragments = new ArrayList<>();
    //传输的数据
    private ArrayList<DeviceBean> mDeviceList = new ArrayList<>();

    @Override
    public void doBusiness(Context mContext) {
        //设置通知栏渠道
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationManager manager= (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Once a channel with this id exists, later calls do not change its importance, lights
            // or vibration, so new settings need a new id or a reinstall.
            NotificationChannel channel=new NotificationChannel("1","warningChannel",NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            // The values alternate wait and vibrate in milliseconds, starting with a wait: 100
            // off, 200 on, 300 off, and so on.
            channel.setVibrationPattern(new long[]{100,200, 300, 400, 500, 400, 300, 200, 400});
            manager.createNotificationChannel(channel);
        }

        mLoadSuccessReceiver = new LoadSuccessReceiver();
        mLoadSuccessReceiver.setOnReceiveListener(this);
        //获取传感器管理者
        mManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        //获取震动器
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Only the first device type decides whether the sensor runs, and an empty list leaves it
        // as it was; mDeviceBean must be non-null here.
        if (mDeviceBean.size() > 0) {
            if (mDeviceBean.get(0).getType() == 12 || mDeviceBean.get(0).getType() == 15) {
                startSensor();
            } else {
                closeSensor();
            }
        }

        mScanAdapter = new ScanAdapter(mContext, mDeviceList);
        mLeftListView.setAdapter(mScanAdapter);
        mLeftAreaListAdapter = new LeftAreaListAdapter(mContext);
        mLeftAreaList.setAdapter(mLeftAreaListAdapter);
        //连接蓝牙
        initBle();
    }

    /**
     * Creates the BLE helper, service intent and GATT receiver, then asks to enable Bluetooth only
     * if it is off and needed.
     */
    public void initBle() {
        bluetoothle = new BluetoothLe();
        bluetoothle.init(getActivity());
        mGattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        gattUpdateReceiver = new GattUpdateReceiver();
        if (mDeviceBean.size() > 0) {


            boolean is = false;
            // Unlike the sensor check, any entry of type 12 or 15 is enough to ask for Bluetooth.
            for (XmlDeviceBean bean : mDeviceBean) {
                if (bean.getType() == 12 || bean.getType() == 15) {
                    is = true;
                    break;
                }
            }
            // Ask the user to turn Bluetooth on when a Bluetooth device type is present
            if (is) {
                if (!bluetoothle.isEnable()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The answer comes back to onActivityResult with request code 13.
                    startActivityForResult(enableBtIntent, 13);
                }
            }
        }
    }


    @Override
    public void widgetClick(View view) {
        switch (view.getId()) {
            case R.id.device_back_to_btn:
                //返回
                mResultLayout.setVisibility(View.INVISIBLE);
                mBtnLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.device_left_order:
                // The icon shows the order after the toggle: ascending switches to the reverse
                // icon.
                if (isOrder) {
                    mLeftOrder.setImageResource(R.mipmap.reverse_order_icon);
                } else {
                    mLeftOrder.setImageResource(R.mipmap.order_icon);
                }
                isOrder = !isOrder;
                break;
            case R.id.device_spinner_community:
                mSpinnerStatus = 6;
                break;
            case R.id.device_spinner_building:
                mSpinnerStatus = 7;
                break;
            case R.id.device_spinner_unit:
                mSpinnerStatus = 8;
                break;
            case R.id.pop_more_search:
            case R.id.pop_more_force_close:
            case R.id.pop_more_force_open:
            case R.id.pop_more_try:
            case R.id.pop_more_replace:
            case R.id.pop_more_recovery:
            case R.id.pop_more_upgrade:
                showToast("该功能正在开发");
                break;
            case R.id.pop_more_clear:
                mMorePop.dismiss();
                break;
            case R.id.pop_more_setting:
                mMorePop.dismiss();



                break;
            case R.id.pop_connecting_close:
                // When the connect button is shown, no transfer is running and the window closes
                // at once; otherwise the user must confirm stopping the transfer.
                if (isConnectBtnShow) {
                    mConnectPop.dismiss();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("取消传输");
                    builder.setMessage("正在传输数据，确认终止传输并关闭窗口吗？");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Clears every pending message and runnable on mHandler, since a null
                            // token matches all of them, so no queued transfer step runs after the
                            // disconnect below.
                            mHandler.removeCallbacksAndMessages(null);
                            bluetoothle.setBleName("");
                            bluetoothLeService.disconnect();
                            // Drops packets buffered from the cancelled transfer so they are not
                            // mixed into the next one.
                            dataList.clear();
                            // Reads the fragment at the connected position, so a connection must
                            // have set mConnectPosition to a valid index before this dialog is
                            // confirmed.
                            WaterFragment water = mFragments.get(mConnectPosition);
                            water.setBleLogoBg(false);
                            water.startBleSignalAnimation(false);
                            water.startMeterRotate(false);
                            mConnectPop.dismiss();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.create().show();
                }
                break;
            case R.id.pop_connecting_btn:
                mConnectPop.dismiss();
                break;
        }
    }
}
