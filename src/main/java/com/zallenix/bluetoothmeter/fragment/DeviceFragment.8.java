package com.zallenix.bluetoothmeter.fragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.zallenix.bluetoothmeter.activity.MainActivity;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.GetMeterInfo;
import com.zallenix.bluetoothmeter.bean.MemberInfoBean;
import com.zallenix.bluetoothmeter.bean.ReaderCardInfo;
import com.zallenix.bluetoothmeter.bean.UploadHexBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.WaterPriceBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.broadcast.GattUpdateReceiver;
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
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.SharedPreferencesUtils;
import com.zallenix.bluetoothmeter.util.Utils;
import com.google.gson.Gson;
import com.rd.PageIndicatorView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class DeviceFragment extends BaseFragment implements OnReceiveListener, OnSuccessListener {

  private boolean isConnected = false;
  private boolean isNeedUpload = true;
  private boolean isRecharge = true;
  private List<XmlDeviceBean> mDeviceBean;
  private DeviceViewpagerAdapter mDeviceViewpagerAdapter;
  private ViewPager mViewPager;
  private SensorManager mManager;

  private GattUpdateReceiver gattUpdateReceiver;

  private BluetoothLe bluetoothle;

  private Intent mGattServiceIntent;

  private BluetoothLeService bluetoothLeService;

  private boolean needConnect = false;
  private boolean isServiceBind = false;

  private PageIndicatorView mIndicator;

  private List<byte[]> dataList = new ArrayList<>();

  private int mConnectPosition = -1;
  private int mPosition;
  private PopupWindow mConnectPop;
  private List<WaterFragment> mFragments = new ArrayList<>();
  private int index;
  private ReaderCardInfo mCardInfo;
  private int length;
  private HashMap<String, Long> mUploadMap = new HashMap<>();

  private void upLoadHex(final XmlDeviceBean deviceBean) {
    UploadHexBean uploadHexBean = new UploadHexBean();
    uploadHexBean.setHardwareID(deviceBean.getMeterName());
    uploadHexBean.setHex(deviceBean.getUpload());
    uploadHexBean.setClientID(AppConstant.sClientID);
    uploadHexBean.setSignal(deviceBean.getRssi());

    if (isRecharge) {
      uploadHexBean.setAction("recharge");
      uploadHexBean.setCoding(deviceBean.getBuyCoding());
    } else {
      uploadHexBean.setAction("read");
    }

    Gson gson = new Gson();
    String json = gson.toJson(uploadHexBean);
    Log.i("json", json);

    try {
      String encode = Security.desEncode(json, AppConstant.sKey);
      PostRequest request = (PostRequest) OkGo
          .post(ServerConfig.UPLOAD_HEX + "?" + AppConstant.sDevId).upString(encode);

      request.execute(new StringCallback() {
        @Override
        public void onSuccess(String s, Call call, Response response) {
          try {
            if ("NULL".equals(s)) {
              bluetoothLeService.disconnect();
              mHandler.removeCallbacksAndMessages(null);
              deviceBean.setWrited(false);
              showConnectPop(false, true, "程序异常，请联系管理员");
              Toast.makeText(getContext(), "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
            } else {
              String result = Security.desDecode(s, AppConstant.sKey);
              Log.i("MeterInfo", result);
              Gson gson = new Gson();
              GetMeterInfo getMeterInfo = gson.fromJson(result, GetMeterInfo.class);

              if (getMeterInfo.getCode() == -1) {
                bluetoothLeService.disconnect();
                mHandler.removeCallbacksAndMessages(null);
                GetMeterInfo.Meter meter = getMeterInfo.getMeter();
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
                deviceBean.setShutOffAmount(meter.getShutOffValue());

                List<WaterPriceBean> waterPriceBeanList = meter.getWpList();
                deviceBean.setWaterPrice(waterPriceBeanList);
                if (waterPriceBeanList != null && waterPriceBeanList.size() >= 2) {
                  deviceBean.setEndNum1(waterPriceBeanList.get(0).getEndNum());
                  deviceBean.setLadderOnePrice(waterPriceBeanList.get(0).getPrice());
                  deviceBean.setEndNum2(waterPriceBeanList.get(1).getEndNum());
                  deviceBean.setLadderTwoPrice(waterPriceBeanList.get(1).getPrice());
                  if (waterPriceBeanList.size() >= 3) {
                    deviceBean.setLadderThreePrice(waterPriceBeanList.get(2).getPrice());
                  }
                }

                deviceBean.setUpload("");
                deviceBean.setWriteHex("");
                deviceBean.setWrited(true);
                setConnectIv(true);
                isRecharge = true;
                showConnectPop(true, true, "本次数据传输成功");
              } else if (!TextUtils.isEmpty(getMeterInfo.getCoding()) && !TextUtils
                  .isEmpty(getMeterInfo.getCardInfo())) {
                deviceBean.setBuyCoding(getMeterInfo.getCoding());
                deviceBean.setWriteHex(getMeterInfo.getCardInfo());
                dataList.add(HexTools.hexStr2Bytes(getMeterInfo.getCardInfo()));
                mHandler.sendEmptyMessage(0);
              } else {
                bluetoothLeService.disconnect();
                mHandler.removeCallbacksAndMessages(null);
                showToast(getMeterInfo.getMessage());
                showConnectPop(false, true, getMeterInfo.getMessage());
                deviceBean.setWrited(false);
                setConnectIv(false);

                Toast.makeText(getContext(), getMeterInfo.getMessage(), Toast.LENGTH_SHORT).show();
              }
            }
          } catch (Exception exception) {
            deviceBean.setWrited(false);
            exception.printStackTrace();
            showConnectPop(false, true, "本次操作失败");
          }
        }

        @Override
        public void onError(Call call, Response response, Exception e) {
          super.onError(call, response, e);
          bluetoothLeService.disconnect();
          mHandler.removeCallbacksAndMessages(null);
          deviceBean.setWrited(false);
          showConnectPop(false, true, "系统正忙，请稍后再试");
          Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
          isRecharge = true;
        }

        @Override
        public void onDelayed(String s, Call call, Response response) {
          try {
            Utils.getKey(getContext(), deviceBean.getMeterName(), true, new OnGetKeyListener() {
              @Override
              public void onGetKey() {
                if(isNeedUpload) {
                  upLoadHex(deviceBean);
                }
              }
            });
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } catch (Exception e) {
      bluetoothLeService.disconnect();
      mHandler.removeCallbacksAndMessages(null);
      e.printStackTrace();
      deviceBean.setWrited(false);
      showConnectPop(false, true, "本次操作失败");
    }
  }

  @Override
  public void onSuccess(Intent intent) {
    Bundle bundle = intent.getExtras();
    bundle.getString("NAME");
    String address = bundle.getString("bleaddress");

    MemberInfoBean infoBean = (MemberInfoBean) bundle.getSerializable("member");
    MemberInfoBean.Memberinfo memberinfo = infoBean.getMemberinfo();
    MemberInfoBean.Memberinfo.Meter meter = (MemberInfoBean.Memberinfo.Meter) memberinfo.getMeter().get(0);

    XmlDeviceBean deviceBean = Utils.getDeviceBeanByAddress(address, mDeviceBean);

    deviceBean.setRemainMoney(meter.getValue2());
    deviceBean.setTotalUsed(meter.getValue());
    deviceBean.setBattery(meter.getBattery());
    deviceBean.setWrited(true);
    deviceBean.setMeterStatus(meter.getMeterStatus());
    deviceBean.setEndNum1(meter.getEndNum1());
    deviceBean.setEndNum2(meter.getEndNum2());
    deviceBean.setCycleNum(meter.getCycleNum());
    Utils.updateXml(getContext());

    int index = mDeviceBean.indexOf(deviceBean);

    if (deviceBean.getType() == 12 || deviceBean.getType() == 15) {
      WaterFragment waterFragment = mFragments.get(index);
      if ("阀开".equals(deviceBean.getStatusName()) && "阀关".equals(meter.getValveName())) {
        waterFragment.startValveCloseAnimation();
      }
      if ("阀关".equals(deviceBean.getStatusName()) && "阀开".equals(meter.getValveName())) {
        waterFragment.startValveOpenAnimation();
      }

      deviceBean.setStatusName(meter.getValveName());

      waterFragment.updateView(deviceBean);
    }
  }

  private void getReaderCardInfo(final String hex) {
    try {
      String encode = Security.desEncode(hex, AppConstant.sReaderKey);

      Log.i(TAG, encode);

      PostRequest request = (PostRequest) OkGo
          .post(ServerConfig.GET_CARDINFO + "?" + AppConstant.sDevId).upString(encode);
      request.execute(new StringCallback() {
        @Override
        public void onSuccess(String s, Call call, Response response) {
          Log.i(TAG, s);
          try {
            if (!TextUtils.isEmpty(s)) {
              if ("NULL".equals(s)) {
                Toast.makeText(getContext(), "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
                showConnectPop(false, true, "程序异常，请联系管理员");
              } else {
                if ("{".equals(s.substring(0, 1))) {
                  JSONObject jsonObject = new JSONObject(s);
                  String message = jsonObject.getString("message");
                  showConnectPop(true, true, message);
                  Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                  String result = Security.desDecode(s, AppConstant.sReaderKey);
                  mCardInfo = new Gson().fromJson(result, ReaderCardInfo.class);
                  Log.i(TAG, mCardInfo.toString());
                  if (mCardInfo.getCode() != -1) {
                    Toast.makeText(getContext(), mCardInfo.getMessage(), Toast.LENGTH_SHORT).show();
                  } else {
                    XmlDeviceBean deviceBean = mDeviceBean.get(mConnectPosition);
                    WaterFragment waterFragment = mFragments.get(mConnectPosition);

                    deviceBean.setTotalUsed(mCardInfo.getMemberinfo().getUseValue());
                    deviceBean.setRemainMoney(mCardInfo.getMemberinfo().getBalance());
                    deviceBean.setMeterStatus(-1);
                    deviceBean.setReadHex(hex);
                    waterFragment.updateView(deviceBean);

                    showConnectPop(true, true, "读卡成功");
                    Toast.makeText(getContext(), "读卡成功", Toast.LENGTH_SHORT).show();
                  }
                }
              }
            }
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }

        @Override
        public void onError(Call call, Response response, Exception e) {
          super.onError(call, response, e);
        }

        @Override
        public void onDelayed(String s, Call call, Response response) {
          super.onDelayed(s, call, response);
          try {
            Utils.getReaderKey(getContext(), new OnGetKeyListener() {
              @Override
              public void onGetKey() {
                getReaderCardInfo(hex);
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

  public void clearData() {
    needConnect = false;
    bluetoothLeService.disconnect();
    mDeviceBean.clear();
    mFragments.clear();
    mFragments.add(new WaterFragment());
    mDeviceViewpagerAdapter.notifyDataSetChanged();
    mIndicator.setCount(0);

    Utils.updateXml(getContext());
    isConnected = false;
    mUploadMap.clear();
    index = 0;
    mPosition = 0;
    mConnectPosition = 0;
    setConnectIv(true);
    setVisible(View.INVISIBLE);
    setErrorCode(null);
    Toast.makeText(mContext, "清空数据成功", Toast.LENGTH_SHORT).show();
  }

  public boolean isPopShowing() {
    return mConnectPop.isShowing();
  }

  public void startSensor() {
    if (mManager != null && mMySensorEvent != null) {
      mManager.registerListener(mMySensorEvent,
          mManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
          SensorManager.SENSOR_DELAY_NORMAL);
    }
  }

  public void closeSensor() {
    if (mManager != null && mMySensorEvent != null) {
      mManager.unregisterListener(mMySensorEvent);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    setBle();
    if (mDeviceBean.size() > 0) {
      if(mDeviceBean.get(0).getType() == 12 || mDeviceBean.get(0).getType() == 15) {
        startSensor();
        mHandler.sendEmptyMessage(14);
        if(mDeviceBean.get(0).getType() == 15) {
          mHandler.sendEmptyMessage(16);
        }
      }else {
        closeSensor();
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity.isScanQR()) {
          mainActivity.setScanQR(false);
        } else {
          mHandler.sendEmptyMessage(16);
        }
      }
      if(mConnectPosition == -1) {
        return;
      }
      mFragments.get(mConnectPosition).setBleLogoBg(isConnected);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mDeviceBean.size() != 0) {
      mDeviceBean.get(mPosition).setData("");
    }
    Utils.updateXml(getContext());
    mManager.unregisterListener(mMySensorEvent);
  }

  public void setBle() {
    isServiceBind = getActivity().bindService(mGattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    gattUpdateReceiver.setOnReceiveListener(this);
  }

  public void unbindService() {
    if (isServiceBind) {
      gattUpdateReceiver.setOnReceiveListener(null);
      getActivity().unbindService(serviceConnection);
      if (bluetoothLeService != null) {
        bluetoothLeService.disconnect();
        bluetoothLeService.close();
        isConnected = false;
      }
      isServiceBind = false;
    }

    mHandler.removeCallbacksAndMessages(null);
    mHandler.sendEmptyMessage(16);
  }

  public void handleActivityResult(String result) {
    try {
      if (result.startsWith("JNM-") || result.length() == 14 || result.startsWith("JNB-")) {
        String meterName;
        if (result.length() != 14) {
          meterName = result.substring(4, result.length());
        } else {
          meterName = result;
        }
        if (!Utils.isNumeric(meterName) || meterName.length() != 14) {
          showToast("您添加的表具名称格式不正确");
        } else {
          XmlDeviceBean deviceBean = Utils.getDeviceBean(meterName, mDeviceBean);
          if (deviceBean == null) {
            deviceBean = new XmlDeviceBean();
            deviceBean.setMeterName(meterName);
            deviceBean.setWrited(true);
            if (result.startsWith("JNB-")) {
              deviceBean.setType(13);
            } else if (result.startsWith("JNM-")) {
              deviceBean.setType(12);
            }
            addDevice(deviceBean);

            final String name = meterName;
            final XmlDeviceBean finalDeviceBean = deviceBean;
            Utils.getKey(getContext(), meterName, true, new OnGetKeyListener() {
              @Override
              public void onGetKey() {
                getMeterInfo(name, true);
                if (finalDeviceBean.getType() == 12 || finalDeviceBean.getType() == 15) {
                  getCardInfo(finalDeviceBean, true);
                }
              }
            });
          } else {
            deviceBean = Utils.getDeviceBean(meterName, mDeviceBean);
            int index = mDeviceBean.indexOf(deviceBean);
            mViewPager.setCurrentItem(index);
          }

          bluetoothle.setOnScanListener(mBleMeterScan);
          mHandler.sendEmptyMessage(14);
        }
      } else if (result.startsWith("{\"hardwareID\":")) {
        JSONObject jsonObject = new JSONObject(result);
        String name = jsonObject.getString("hardwareID");
        String address = jsonObject.getString("address");

        if (!Utils.isNumeric(name) || name.length() != 14) {
          showToast("您添加的表具名称格式不正确");
        } else {
          if (address.startsWith("JNM-")) {
            address = address.substring(4, address.length());
          }

          XmlDeviceBean deviceBean = Utils.getDeviceBean(name, mDeviceBean);
          if (deviceBean == null) {
            deviceBean = new XmlDeviceBean();
            deviceBean.setType(12);
            deviceBean.setMeterName(name);
            deviceBean.setUserAddress(address);
            deviceBean.setWrited(true);
            addDevice(deviceBean);

            if (AppConstant.sKey == null) {
              final String finalName = name;
              Utils.getKey(getContext(), name, false, new OnGetKeyListener() {
                @Override
                public void onGetKey() {
                  getMeterInfo(finalName, true);
                }
              });
            } else {
              getMeterInfo(name, true);
            }
          } else {
            deviceBean = Utils.getDeviceBean(name, mDeviceBean);
            deviceBean.setTemp(false);
            getCardInfo(deviceBean, true);
            mHandler.sendEmptyMessage(16);
          }
          bluetoothle.setOnScanListener(mBleMeterScan);
          bluetoothle.scanLeDevice(false);
          mHandler.removeMessages(14);
          mHandler.sendEmptyMessage(14);
        }
      } else if (result.startsWith("mainurl=") && result.endsWith("/")) {
        ServerConfig.MAIN_URL = result.substring(8);
        ServerConfig.setMainUrl();
        SharedPreferencesUtils
            .put(mContext, "BLUEMETER", "main_url",
                ServerConfig.MAIN_URL);
        SharedPreferencesUtils.remove(mContext, "BLUEMETER", "MEMBER_INFO");

        if (mDeviceBean.size() > 0) {
          final XmlDeviceBean deviceBean = mDeviceBean.get(mPosition);
          Utils.getKey(mContext, deviceBean.getMeterName(), true, new OnGetKeyListener() {
            @Override
            public void onGetKey() {
              mHandler.sendEmptyMessage(16);
            }
          });
        }
      } else {
        showToast("无法识别您扫描的二维码");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
