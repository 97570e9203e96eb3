package com.zallenix.bluetoothmeter.fragment;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.activity.MainActivity;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.adapter.FuncGridAdapter;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.FuncBean;
import com.zallenix.bluetoothmeter.bean.GetMeterInfo;
import com.zallenix.bluetoothmeter.bean.GetMeterInfoBean;
import com.zallenix.bluetoothmeter.bean.GetMeterListBean;
import com.zallenix.bluetoothmeter.bean.UpLoadBroadcastBean;
import com.zallenix.bluetoothmeter.bean.WarningBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.WaterPriceBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.listener.OnSuccessListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.service.BluetoothLe;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.Utils;
import com.google.gson.Gson;
import com.rd.PageIndicatorView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class DeviceFragment extends BaseFragment  implements OnReceiveListener, OnSuccessListener{

    private BluetoothLe bluetoothle;
    private GridView mBtnLayout;
    private List<XmlDeviceBean> mDeviceBean;
    private DeviceViewpagerAdapter mDeviceViewpagerAdapter;
    private FuncBean mFuncBean;
    private FuncGridAdapter mFuncGridAdapter;
    private PageIndicatorView mIndicator;
    private int mPosition;
    private List<WaterFragment> mFragments = new ArrayList<>();
    private HashMap<String, Long> mUploadMap=new HashMap<>();
    /**
     * 获取表信息，isAddDevice为true时为添加设备
     */
    public void getMeterInfo(final String hardwareID, final boolean isAddDevice){
        try {
            GetMeterInfoBean bean=new GetMeterInfoBean();
            bean.setClientID(AppConstant.sClientID);
            bean.setHardwareID(hardwareID);
            String json=new Gson().toJson(bean);
            Log.i(TAG,json);
            final String encode = Security.desEncode(json, AppConstant.sKey);
            String tag=isAddDevice?"addDevice":"getMeterInfo";
            OkGo.post(ServerConfig.NORMAL_GET_METER_INFO+"?"+AppConstant.sDevId)
                    .tag(tag)
                    .upString(encode)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            try {
                                if (TextUtils.isEmpty(s)){
                                    return;
                                }else if ("NULL".equals(s)){
                                    Toast.makeText(getContext(),"程序异常，请联系管理员",Toast.LENGTH_SHORT).show();
                                    return;
                                }else if ("{".equals(s.substring(0,1))){
                                    JSONObject jsonObject=new JSONObject(s);
                                    showToast(jsonObject.getString("message"));
                                    return;
                                }
                                String result = Security.desDecode(s,AppConstant.sKey);
                                Log.i("MeterInfo",result);
                                GetMeterInfo meterInfo = new Gson().fromJson(result, GetMeterInfo.class);
                                if (meterInfo.getCode()!=-1){
                                    showToast(meterInfo.getMessage());
                                    return;
                                }
                                XmlDeviceBean xmlDeviceBean = Utils.getDeviceBean(hardwareID, mDeviceBean);
                                if (isAddDevice){
                                    if (xmlDeviceBean==null){
                                        showToast("添加设备成功");
                                        xmlDeviceBean = new XmlDeviceBean();
                                        xmlDeviceBean.setType(meterInfo.getMeter().getType());
                                        addDevice(xmlDeviceBean);
                                        getUserInfo(xmlDeviceBean);
                                    }else if (!meterInfo.getMeter().getHardwareID().equals(mDeviceBean.get(mPosition).getMeterName())){
                                        return;
                                    }
                                }
                                GetMeterInfo.Meter meter = meterInfo.getMeter();
                                xmlDeviceBean.setWp(meter.getWp());
                                List<WaterPriceBean> waterPriceList = meter.getWpList();
                                xmlDeviceBean.setWaterPrice(waterPriceList);
                                xmlDeviceBean.setNbDate(meter.getNbDate());
                                xmlDeviceBean.setUpdateTime(meter.getDate());
                                if (waterPriceList!=null&&waterPriceList.size()>=2){
                                    xmlDeviceBean.setEndNum1(waterPriceList.get(0).getEndNum());
                                    xmlDeviceBean.setLadderOnePrice(waterPriceList.get(0).getPrice());
                                    xmlDeviceBean.setEndNum2(waterPriceList.get(1).getEndNum());

                                    xmlDeviceBean.setLadderTwoPrice(waterPriceList.get(1).getPrice());
                                    if (waterPriceList.size()>=3){
                                        xmlDeviceBean.setLadderThreePrice(waterPriceList.get(2).getPrice());
                                    }
                                }
                                if (meter.getType()==12||meter.getType()==15){
                                    getCardInfo(xmlDeviceBean,true);
                                    String func="{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"},{\"icon\":7,\"func\":7,\"name\":\"设备同步\"}]}";
                                    mFuncBean = new Gson().fromJson(func, FuncBean.class);
                                    ((MainActivity)getActivity()).setScanVis(View.VISIBLE);
                                    if (meter.getType()==12){
                                        mHandler.removeMessages(16);
                                    }
                                    startSensor();
                                }else {
                                    String func="{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"}]}";
                                    mFuncBean = new Gson().fromJson(func, FuncBean.class);
                                    ((MainActivity)getActivity()).setScanVis(View.INVISIBLE);
                                    closeSensor();
                                }
                                mBtnLayout.setNumColumns(mFuncBean.getButtons().size());
                                mFuncGridAdapter.setFuncBean(mFuncBean);
                                mFuncGridAdapter.notifyDataSetChanged();
                                getUserInfo(xmlDeviceBean);
                                if (mUploadMap.containsKey(xmlDeviceBean.getMeterName())){
                                    return;
                                }
                                if (meter.getType()!=12){
                                    if (meter.getType()==15){
                                        xmlDeviceBean.setNbRssi(meter.getSignal());
                                    }else {
                                        xmlDeviceBean.setRssi(meter.getSignal());
                                        xmlDeviceBean.setSetTime(meter.getClockFlag());
                                    }
                                }
                                xmlDeviceBean.setType(meter.getType());
                                xmlDeviceBean.setTotalUsed(meter.getValue());
                                xmlDeviceBean.setRemainMoney(meter.getValue2());
                                xmlDeviceBean.setUserAddress(meter.getAddress());
                                xmlDeviceBean.setBattery(meter.getBattery());
                                xmlDeviceBean.setStatusName(meter.getValve());
                                xmlDeviceBean.setMeterName(hardwareID);
                                xmlDeviceBean.setChildIndex(meter.getChildIndex());
                                xmlDeviceBean.setUseValue(meter.getUseValue());
                                xmlDeviceBean.setSampling(meter.getCoefficient());
                                xmlDeviceBean.setLimitValue(meter.getLimitValue());
                                xmlDeviceBean.setCycleNum(meter.getCycleValue());
                                xmlDeviceBean.setForceOpenValve(meter.getValveStatus());
                                xmlDeviceBean.setMeterStatus(meter.getMeterStatus());
                                xmlDeviceBean.setOpenDate(meter.getOpenDate());
                                xmlDeviceBean.setShutOffAmount(meter.getShutOffValue());

                                mFragments.get(mDeviceBean.indexOf(xmlDeviceBean)).updateView(xmlDeviceBean);
                                setErrorCode(xmlDeviceBean);
                                setConnectIv(xmlDeviceBean.isWrited());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            showToast("系统正忙，请稍后再试");
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            super.onDelayed(s, call, response);
                            try {
                                Utils.getKey(getContext(),hardwareID,true,new OnGetKeyListener(){
                                    @Override
                                    public void onGetKey() {
                                        getMeterInfo(hardwareID,isAddDevice);
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

        }catch (Exception e){
            e.printStackTrace();
            try {
                Utils.getKey(getContext(),hardwareID,true,new OnGetKeyListener(){
                    @Override
                    public void onGetKey() {
                        getMeterInfo(hardwareID,isAddDevice);
                    }
                });
            }catch (Exception e1){
                e1.printStackTrace();
            }
        }

    }

    private void getMeterList(final String loginID){
        try {
            String encode = Security.desEncode(loginID, AppConstant.sKey);
            OkGo.post(ServerConfig.GET_METER_LIST+"?"+AppConstant.sDevId)
                    .upString(encode)
                    .execute(new StringCallback(){
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            try {
                                if ("{".equals(s.substring(0,1))){
                                    return;
                                }
                                String result = Security.desDecode(s,AppConstant.sKey);
                                Log.i("getMeterList",result);
                                addMeterList(result,loginID);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addMeterList(String result,String loginID){
        GetMeterListBean getMeterListBean = new Gson().fromJson(result, GetMeterListBean.class);
        List<GetMeterInfo.Meter> meters = getMeterListBean.getMeters();
        boolean isAddFragment=false;
        for (GetMeterInfo.Meter meter:meters){
            XmlDeviceBean xmlDeviceBean = Utils.getDeviceBean(meter.getHardwareID(), mDeviceBean);
            if (xmlDeviceBean==null){
                xmlDeviceBean = new XmlDeviceBean();
                WaterFragment waterFragment;
                if (mFragments.size()==1&&mDeviceBean.size()==0){
                    //只有一个还没有数据的fragment时直接复用它
                    waterFragment = mFragments.get(0);
                    String func;
                    if (meter.getType()==12||meter.getType()==15){
                        func="{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"},{\"icon\":7,\"func\":7,\"name\":\"设备同步\"}]}";
                    }else {
                        func="{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"}]}";
                    }
                    mFuncBean = new Gson().fromJson(func, FuncBean.class);
                    mBtnLayout.setNumColumns(mFuncBean.getButtons().size());
                    mFuncGridAdapter.setFuncBean(mFuncBean);
                    mFuncGridAdapter.notifyDataSetChanged();
                }else {
                    waterFragment = new WaterFragment();
                    mFragments.add(waterFragment);
                    isAddFragment=true;
                }
                xmlDeviceBean.setMeterStatus(-1);
                xmlDeviceBean.setTemp(false);
                waterFragment.setDeviceBean(xmlDeviceBean);
                mDeviceBean.add(xmlDeviceBean);
                setVisible(View.VISIBLE);
            }
            xmlDeviceBean.setLoginID(loginID);
            xmlDeviceBean.setUpdateTime(meter.getDate());
            xmlDeviceBean.setType(meter.getType());
            xmlDeviceBean.setTotalUsed(meter.getValue());
            xmlDeviceBean.setRemainMoney(meter.getValue2());
            xmlDeviceBean.setUserAddress(meter.getAddress());
            xmlDeviceBean.setBattery(meter.getBattery());
            xmlDeviceBean.setStatusName(meter.getValve());
            xmlDeviceBean.setMeterName(meter.getHardwareID());
            xmlDeviceBean.setChildIndex(meter.getChildIndex());
            xmlDeviceBean.setUseValue(meter.getUseValue());
            xmlDeviceBean.setSampling(meter.getCoefficient());
            xmlDeviceBean.setLimitValue(meter.getLimitValue());
            xmlDeviceBean.setWp(meter.getWp());
            xmlDeviceBean.setCycleNum(meter.getCycleValue());
            xmlDeviceBean.setForceOpenValve(meter.getValveStatus());
            if (xmlDeviceBean.getType()!=12&&xmlDeviceBean.getType()!=15){
                xmlDeviceBean.setSetTime(meter.getClockFlag());
                xmlDeviceBean.setRssi(meter.getSignal());
            }
            xmlDeviceBean.setMeterStatus(meter.getMeterStatus());
            List<WaterPriceBean> waterPriceList = meter.getWpList();
            xmlDeviceBean.setWaterPrice(waterPriceList);
            if (waterPriceList!=null&&waterPriceList.size()>=2){
                xmlDeviceBean.setEndNum1(waterPriceList.get(0).getEndNum());
                xmlDeviceBean.setEndNum2(waterPriceList.get(1).getEndNum());
            }
            //第一块表是卡表时查询卡信息并开启蓝牙扫描
            if ((meter.getType()==12||meter.getType()==15)&&mDeviceBean.indexOf(xmlDeviceBean)==0){
                getCardInfo(xmlDeviceBean,true);
                bluetoothle.setOnScanListener(mBleMeterScan);
                mHandler.sendEmptyMessageDelayed(14,5000);
            }
            if (meter.getType()!=12&&meter.getType()!=15&&mDeviceBean.indexOf(xmlDeviceBean)==0){
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessageDelayed(16,5000);
            }
            int index = mDeviceBean.indexOf(xmlDeviceBean);
            WaterFragment waterFragment = mFragments.get(index);
            waterFragment.updateView(xmlDeviceBean);
            setErrorCode(xmlDeviceBean);
        }
        if (isAddFragment){
            mDeviceViewpagerAdapter.notifyDataSetChanged();
            mIndicator.setCount(mFragments.size());
        }
    }

    public XmlDeviceBean getCurrentBean(){
        if (mDeviceBean.size()>0){
            return mDeviceBean.get(mPosition);
        }
        return null;
    }

    private void upLoadBroadcast(final String hardwareID,final String hex,final int signal){
        try {
            UpLoadBroadcastBean upLoadBroadcastBean = new UpLoadBroadcastBean();
            upLoadBroadcastBean.setHardwareID(hardwareID);
            upLoadBroadcastBean.setHex(hex);
            upLoadBroadcastBean.setSignal(signal);
            String json = new Gson().toJson(upLoadBroadcastBean);
            String encode = Security.desEncode(json, AppConstant.sKey);
            OkGo.post(ServerConfig.UPLOAD_BROADCAST+"?"+AppConstant.sDevId)
                    .upString(encode)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            try {
                                String result = Security.desDecode(s,AppConstant.sKey);
                                Log.i(TAG,result);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            super.onDelayed(s, call, response);
                            try {
                                Utils.getKey(getContext(),hardwareID,true,new OnGetKeyListener(){
                                    @Override
                                    public void onGetKey() {
                                        upLoadBroadcast(hardwareID,hex,signal);
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
            mUploadMap.remove(hardwareID);
        }
    }



    private void getWarning(){
        GetMeterInfoBean getMeterInfoBean = new GetMeterInfoBean();
        getMeterInfoBean.setHardwareID(mDeviceBean.get(0).getMeterName());
        getMeterInfoBean.setClientID(AppConstant.sClientID);
        String json = new Gson().toJson(getMeterInfoBean);
        Log.i(TAG,json);
        try {
            String encode = Security.desEncode(json, AppConstant.sKey);
            OkGo.post(ServerConfig.GET_WARNING+"?"+ AppConstant.sDevId)
                    .upString(encode)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            try {
                                String result = Security.desDecode(s,AppConstant.sKey);
                                Log.i(TAG,result);
                                WarningBean warningBean = new Gson().fromJson(result, WarningBean.class);
                                if (warningBean.getWarnings()==null||warningBean.getWarnings().size()==0){
                                    return;
                                }
                                StringBuilder sb=new StringBuilder();
                                for (int i = 0; i < warningBean.getWarnings().size(); i++) {
                                    sb.append(warningBean.getWarnings().get(i).getErrMsg());
                                    if (i!=warningBean.getWarnings().size()-1){
                                        sb.append(",");
                                    }else {
                                        sb.append("。");
                                    }
                                }
                                notifycation(sb.toString());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            super.onDelayed(s, call, response);
                            try {
                                Utils.getKey(getContext(),mDeviceBean.get(0).getMeterName(),true,new OnGetKeyListener(){
                                    @Override
                                    public void onGetKey() {
                                        getWarning();
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void notifycation(String msg){
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // 如果Android系统是8.0以上的系统
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("1");//获取通道ID为"1"的通道
            if (notificationChannel.getImportance()==NotificationManager.IMPORTANCE_NONE){
                // 通道通知被关闭时打开系统通知设置界面，由用户手动开启
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE,getActivity().getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID,notificationChannel.getId());
                startActivity(intent);
                Toast.makeText(mContext,"请手动将告警通知打开",Toast.LENGTH_SHORT).show();
            }
        }
        Notification notification =new NotificationCompat.Builder(getActivity(),"1")//参数是channelId
                .setContentTitle("告警")
                .setContentText(msg)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .build();
        notificationManager.notify(1,notification);
    }
    /**
     * channelID为渠道id，groupID为渠道组的id，
     * name为渠道名称，importance为该通道通知的重要性
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelID,String groupID,String name,int importance){
        // 创建通道实例对象
        NotificationChannel channel = new NotificationChannel(channelID, name, importance);
        // 将通道与通道组绑定
        channel.setGroup(groupID);
        NotificationManager notificationManager=(NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager!=null){
            // 通知栏管理器，创建该通道
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_device;
    }

    @Override
    public void onRssiChanged(Intent intent) {

    }

    @Override
    public void onDiscovered() {

    }
}
