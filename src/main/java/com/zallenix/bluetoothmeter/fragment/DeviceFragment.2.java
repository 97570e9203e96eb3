package com.zallenix.bluetoothmeter.fragment;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import com.zallenix.bluetoothmeter.activity.MainActivity;
import com.zallenix.bluetoothmeter.adapter.FuncGridAdapter;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.DeviceBean;
import com.zallenix.bluetoothmeter.bean.FuncBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.jetsonblereader.BleMessageBase;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.listener.OnScanListener;
import com.zallenix.bluetoothmeter.listener.OnSuccessListener;
import com.zallenix.bluetoothmeter.service.BluetoothLe;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import com.zallenix.bluetoothmeter.util.BCDDecode;
import com.zallenix.bluetoothmeter.util.BitConverter;
import com.zallenix.bluetoothmeter.util.HexTools;
import com.zallenix.bluetoothmeter.util.LogToFile;
import com.zallenix.bluetoothmeter.util.Utils;
import com.google.gson.Gson;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Turns meter advertisements into DeviceBean state. mBleMeterScan drives the page of the device
 * being shown, and onlyScan builds the list of nearby devices.
 */
public class DeviceFragment extends BaseFragment implements OnReceiveListener, OnSuccessListener {
    private boolean needConnect = false;
    private BluetoothLeService bluetoothLeService;// 无线蓝牙连接
    private BluetoothLe bluetoothle;
    private List<WaterFragment> mFragments = new ArrayList<>();

    /**
     * Keyed by BLE address. Insertion order is kept, and each new entry is also appended to
     * mDeviceList, so both must be changed together.
     */
    private LinkedHashMap<String, DeviceBean> mDeviceMap = new LinkedHashMap<>();//去重
    private ArrayList<DeviceBean> mDeviceList = new ArrayList<>();
    private HashMap<String, Long> mUploadMap = new HashMap<>();
    private GridView mBtnLayout;
    /**
     * Index of the page currently shown, into both mDeviceBean and mFragments.
     */
    private int mPosition;
    private FuncGridAdapter mFuncGridAdapter;
    private int length;
    private FuncBean mFuncBean;
    private List<XmlDeviceBean> mDeviceBean;
    /**
     * 扫描的回调
     */
    private OnScanListener mBleMeterScan = new OnScanListener() {
        @Override
        public void scan(String name, String address, int rssi, byte[] bytes) {
            if (!TextUtils.isEmpty(name)) {
                if (name.length() < 4) {
                    return;
                }
                if (name.startsWith("JNM-")) {
                    // A frame whose hex is all zeros carries no readings and is ignored before the
                    // iotId is taken.
                    if (Utils.isAllZero(HexTools.getHexString(bytes)))
                        return;
                    String iotId = name.substring(4);
                    BleMessageBase base = new BleMessageBase(bytes, true);
                    byte[] data = base.getData();
                    String log = HexTools.getLog(data);

                    // Only the first sighting of each iotId records a time, and later frames keep
                    // that time.
                    if (!mUploadMap.containsKey(iotId)) {
                        mUploadMap.put(iotId, System.currentTimeMillis());
                    }
                    XmlDeviceBean deviceBean = null;
                    deviceBean = Utils.getDeviceBean(iotId, mDeviceBean);
                    if (deviceBean == null) {
                        deviceBean = Utils.getDeviceBean(iotId, mDeviceBean);
                        if (deviceBean == null) {
                            return;
                        }
                    }
                    // The same index selects both the XML device and its page in mFragments, so
                    // the two lists must stay in the same order.
                    final int position = mDeviceBean.indexOf(deviceBean);
                    if (position == -1)
                        return;
                    WaterFragment fragment;
                    if (mFragments.size() == 0) {
                        return;
                    }
                    // Only the device on the page currently shown is decoded. Frames from other
                    // devices are dropped before any bean or UI change.
                    if ((mPosition == position)) {
                        if (mPosition == position) {
                            // The grid is reset to the four fixed buttons, and its column count
                            // always follows the button count.
                            if (mFuncBean.getButtons().size() != 4) {
                                mFuncBean = new Gson().fromJson("{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"},{\"icon\":7,\"func\":7,\"name\":\"设备同步\"}]}", FuncBean.class);
                                mBtnLayout.setNumColumns(mFuncBean.getButtons().size());
                            }
                            ((MainActivity) getActivity()).setScanVis(View.VISIBLE);
                            startSensor();
                            mFuncGridAdapter.setFuncBean(mFuncBean);
                            setConnectIv(deviceBean.isWrited());
                            mFuncGridAdapter.notifyDataSetChanged();
                        }
                    } else {
                        return;
                    }
                    fragment = mFragments.get(position);

                    // Pending message 14 is removed and scanning is stopped before the connect
                    // call is made.
                    if (needConnect && bluetoothLeService != null) {//扫到发送连接
                        mHandler.removeMessages(14);
                        bluetoothle.scanLeDevice(false);//停止扫描
                        bluetoothLeService.connect(address);//连接设备
                    }
                    fragment.setSignal(rssi, true);
                    deviceBean.setRssi(rssi);
                    deviceBean.setBleAddress(address);
                    String message = HexTools.getLog(bytes);
                    if (TextUtils.isEmpty(message)) {
                        return;
                    }
                    LogToFile.broadcast(message);
                    if (TextUtils.isEmpty(log)) {
                        return;
                    }
                    Log.i(TAG, log);
                    // data[24] is the last byte read below, so shorter frames are skipped before
                    // anything is written to the bean.
                    if ((bytes.length == 25 || bytes.length == 27) && data.length >= 25) {
                        deviceBean.setData(log);
                        byte[] metermodel = new byte[2];
                        System.arraycopy(data, 2, metermodel, 0, 2);
                        // The model is sent low byte first. Reversing it puts the high byte first
                        // before the comparison with "34F2".
                        BitConverter.reverse(metermodel);
                        String metermodelStr = HexTools.getHexString(metermodel);
                        deviceBean.setMetermodel(metermodelStr);
                        // Model "34F2" is decoded as type 15 and every other model as type 12. The
                        // two layouts differ in the sampling bits, the usage width and the meter
                        // code.
                        if ("34F2".equals(metermodelStr)) {//NB-IOT特殊处理
                            deviceBean.setType(15);
                            byte[] data2 = new byte[2];
                            System.arraycopy(data, 0, data2, 0, 2);
                            BitConverter.reverse(data2);
                            int suishu = Integer.parseInt(BCDDecode.bcd2Str(data2));
                            int sampling = data[24] & 0x0F;
                            // An index outside the table stops decoding here. Fields set earlier
                            // in this frame stay updated and the later ones keep their old values.
                            if (sampling >= AppConstant.NB_BLE_SAMPLINGS.length) {
                                return;
                            }

                            deviceBean.setSampling(AppConstant.NB_BLE_SAMPLINGS[sampling]);
                            data2 = new byte[4];
                            System.arraycopy(data, 13, data2, 0, 4);
                            String temp = BCDDecode.bcd2Str(data2);
                            StringBuilder sb = new StringBuilder(temp);
                            // The point goes after the fourth digit, so "00123456" becomes
                            // "0012.3456", which is 12.3456.
                            sb.insert(4, ".");
                            temp = sb.toString();
                            double remainMoney = Double.parseDouble(temp);
                            // Bit 4 of data[23] marks the balance as negative. A zero balance is
                            // never negated, so -0.0 is never stored.
                            if ((data[23] & 0x10) >> 4 == 1 && remainMoney != 0) {
                                deviceBean.setRemainMoney(-remainMoney);
                            } else {
                                deviceBean.setRemainMoney(remainMoney);
                            }

                            data2 = new byte[4];
                            System.arraycopy(data, 17, data2, 0, 4);
                            temp = HexTools.getHexString(data2);
                            // Four bytes read as hex give a count in thousandths, e.g. 00 00 30 39
                            // is 0x3039 = 12345, then 12.345. A value at or above 0x80000000 does
                            // not fit an int, so parseInt throws.
                            BigDecimal equip_used = BigDecimal.valueOf(Integer.parseInt(temp, 16));
                            equip_used = equip_used.divide(BigDecimal.valueOf(1000));//表的用量，去掉沙数
                            // When suishu is 120 or less, the count is rescaled by the sampling
                            // step: with 0.001 the value 12.345 becomes 1234.5, and with 0.01 it
                            // becomes 123.45. Other steps keep the value divided by 1000.
                            if (suishu <= 120) {
                                double sp = deviceBean.getSampling();
                                if (sp == 0.001) {//0.001的特殊处理
                                    equip_used = equip_used.multiply(BigDecimal.valueOf(100));
                                } else if (sp == 0.01) {//0.01的特殊处理
                                    equip_used = equip_used.multiply(BigDecimal.valueOf(10));
                                }
                            }
                            deviceBean.setTotalUsed(equip_used.doubleValue());
                            deviceBean.setBattery(data[22] & 0x07);
                            // The byte is masked with 0xFF before the shift. Without the mask a
                            // set bit 7 shifts to -1, and the comparison with 1 would always be
                            // false.
                            deviceBean.setUseMoney(((data[22] & 0xFF) >> 7) == 1);
                            deviceBean.setNbWork(((data[23] & 0x40) >> 6) == 1);
                            // The high nibble is the sampling-mode index and the low nibble, read
                            // above, is the sampling index. The 0xFF mask keeps a set top bit from
                            // giving a negative index.
                            int samplingmode = (data[24] & 0xFF) >> 4;
                            if (samplingmode >= AppConstant.NB_BLE_SAMPLINGS_MODE.length) {
                                return;
                            }
                            deviceBean.setSamplingMode(AppConstant.NB_BLE_SAMPLINGS_MODE[samplingmode]);

                            // The fault bit (bit 1) takes priority over bit 0, which gives closed
                            // (0) or open (1).
                            if (((data[21] & 0x02) >> 1) == 1) {
                                deviceBean.setStatusName("阀异常");
                            } else if ((data[21] & 0x01) == 0) {//阀关
                                // The animation plays only when the state flips from the opposite
                                // one. It does not play from "阀异常" or from a bean with no status
                                // yet.
                                if ("阀开".equals(deviceBean.getStatusName())) {
                                    fragment.startValveCloseAnimation();
                                }
                                deviceBean.setStatusName("阀关");
                            } else {//阀开
                                if ("阀关".equals(deviceBean.getStatusName())) {
                                    fragment.startValveOpenAnimation();
                                }
                                deviceBean.setStatusName("阀开");
                            }

                            // Bit 4 is inverted: a clear bit sets setTime to true.
                            deviceBean.setSetTime(((data[21] & 0x10) >> 4) == 0);

                            deviceBean.setForceOpenValve(((data[21] & 0x20) >> 5) == 1);

                            deviceBean.setEmp(((data[21] & 0x08) >> 3) == 1);

                            deviceBean.setLowPower(((data[21] & 0x04) >> 2) == 1);

                            deviceBean.setUsercode1(data[4]);
                            deviceBean.setUsercode2(data[5]);

                            // Bits 6 and 7 give a status from 0 to 3. The 0xFF mask keeps the
                            // shift from sign-extending.
                            deviceBean.setMeterStatus((data[21] & 0xFF) >> 6);

                            fragment.updateView(deviceBean);
                            setErrorCode(deviceBean);
                        } else {
                            deviceBean.setType(12);
                            // Here the sampling index is bits 3 to 5 of data[22], not the low
                            // nibble of data[24].
                            int sampling = (data[22] & 0x0038) >> 3;
                            if (sampling >= AppConstant.SAMPLINGS.length) {
                                return;
                            }
                            deviceBean.setSampling(AppConstant.SAMPLINGS[sampling]);

                            byte[] data2 = new byte[4];
                            System.arraycopy(data, 13, data2, 0, 4);
                            String temp = BCDDecode.bcd2Str(data2);
                            StringBuilder sb = new StringBuilder(temp);
                            sb.insert(4, ".");
                            temp = sb.toString();
                            double remainMoney1 = Double.parseDouble(temp);
                            if ((data[23] & 0x10) >> 4 == 1 && remainMoney1 != 0) {
                                deviceBean.setRemainMoney(-remainMoney1);
                            } else {
                                deviceBean.setRemainMoney(remainMoney1);
                            }

                            data2 = new byte[7];
                            System.arraycopy(data, 6, data2, 0, 7);
                            String code = BCDDecode.bcd2Str(data2);
                            // A meter code in the frame that differs from the stored meter name
                            // marks the device as needing a fix.
                            if (!code.equals(deviceBean.getMeterName())) {
                                deviceBean.setNeedFix(true);
                            } else {
                                deviceBean.setNeedFix(false);
                            }

                            data2 = new byte[3];
                            System.arraycopy(data, 17, data2, 0, 3);
                            temp = HexTools.getHexString(data2);
                            // Three bytes, so the value is at most 0xFFFFFF and always fits an
                            // int. For example 00 30 39 gives 12345, which a 0.01 or 0.1 step
                            // turns into 1234.5.
                            BigDecimal equip_used = BigDecimal.valueOf(Integer.parseInt(temp, 16));
                            if (deviceBean.getSampling() == 0.01 || deviceBean.getSampling() == 0.1) {//0.01和0.1的特殊处理
                                equip_used = equip_used.multiply(BigDecimal.valueOf(0.1));
                            }
                            double used = equip_used.doubleValue();
                            deviceBean.setTotalUsed(used);
                            deviceBean.setBattery(data[22] & 0x07);

                            if (((data[21] & 0x02) >> 1) == 1) {
                                deviceBean.setStatusName("阀异常");
                            } else if ((data[21] & 0x01) == 0) {
                                if ("阀开".equals(deviceBean.getStatusName())) {
                                    fragment.startValveCloseAnimation();
                                }
                                deviceBean.setStatusName("阀关");
                            } else {
                                if ("阀关".equals(deviceBean.getStatusName())) {
                                    fragment.startValveOpenAnimation();
                                }
                                deviceBean.setStatusName("阀开");
                            }
                            deviceBean.setSetTime(((data[21] & 0x10) >> 4) == 0);

                            deviceBean.setForceOpenValve(((data[21] & 0x20) >> 5) == 1);

                            deviceBean.setEmp(((data[21] & 0x08) >> 3) == 1);

                            deviceBean.setLowPower(((data[21] & 0x04) >> 2) == 1);

                            deviceBean.setUsercode1(data[4]);
                            deviceBean.setUsercode2(data[5]);

                            deviceBean.setMeterStatus((data[21] & 0xFF) >> 6);

                            fragment.updateView(deviceBean);
                            setErrorCode(deviceBean);
                        }
                    }
                }
            }
        }
    };

    /**
     * 扫描的回调
     */
    private OnScanListener onlyScan = new OnScanListener() {
        @Override
        public void scan(String name, String address, int rssi, byte[] bytes) {
            if (!TextUtils.isEmpty(name)) {
                // Only names with these three prefixes enter the device list. The JNM- key and
                // user-info lookup below applies to one prefix only.
                if (!(name.startsWith("JNB-") || name.startsWith("JNM-") || name.startsWith("JETSON-BLE"))) {
                    return;
                }

                DeviceBean deviceBean;
                if (mDeviceMap.containsKey(address)) {
                    deviceBean = mDeviceMap.get(address);
                    deviceBean.setBleName(name);
                    deviceBean.setBleAddress(address);
                    deviceBean.setRssi(rssi);
                    // Message 9 is sent for every sighting, new or known, even when the payload is
                    // later ignored.
                    mHandler.sendEmptyMessage(9);
                } else {
                    deviceBean = new DeviceBean(name, address, rssi);
                    mDeviceMap.put(address, deviceBean);
                    mDeviceList.add(deviceBean);
                    mHandler.sendEmptyMessage(9);
                }

                String message = HexTools.getLog(bytes);
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                LogToFile.broadcast(message);
                // Unlike the page path, the all-zero check comes after the broadcast is logged, so
                // empty frames are still written to the file.
                if (Utils.isAllZero(message.replaceAll(" ",""))) {
                    return;
                }
                BleMessageBase base = new BleMessageBase(bytes, true);
                byte[] data = base.getData();
                String log = HexTools.getLog(data);
                if (TextUtils.isEmpty(log)) {
                    return;
                }
                Log.i(TAG, log);
                // An unchanged payload is not decoded again. The stored data is updated only after
                // the length check passes.
                if (!log.equals(deviceBean.getData())) {
                    if ((bytes.length == 25 || bytes.length == 27) && data.length >= 25) {
                        deviceBean.setData(log);
                        byte[] metermodel = new byte[2];
                        System.arraycopy(data, 2, metermodel, 0, 2);
                        BitConverter.reverse(metermodel);
                        String metermodelStr = HexTools.getHexString(metermodel);
                        deviceBean.setMetermodel(metermodelStr);
                        if ("34F2".equals(metermodelStr)) {//NB-IOT特殊处理
                            deviceBean.setType(15);

                            int sampling = data[24] & 0x0F;
                            if (sampling >= AppConstant.NB_BLE_SAMPLINGS.length) {
                                return;
                            }

                            deviceBean.setSampling(AppConstant.NB_BLE_SAMPLINGS[sampling]);
                            byte[] data2 = new byte[4];
                            System.arraycopy(data, 13, data2, 0, 4);
                            String temp = BCDDecode.bcd2Str(data2);
                            StringBuilder sb = new StringBuilder(temp);
                            sb.insert(4, ".");
                            temp = sb.toString();
                            double remainMoney1 = Double.parseDouble(temp);
                            if ((data[23] & 0x10) >> 4 == 1 && remainMoney1 != 0) {
                                // The list path stores setRemain and setValusStatus, while the
                                // page path uses setRemainMoney and setStatusName.
                                deviceBean.setRemain(-remainMoney1);
                            } else {
                                deviceBean.setRemain(remainMoney1);
                            }

                            data2 = new byte[4];
                            System.arraycopy(data, 17, data2, 0, 4);
                            temp = HexTools.getHexString(data2);
                            BigDecimal equip_used = BigDecimal.valueOf(Integer.parseInt(temp, 16));
                            // No suishu rescaling is applied here, so this value is always the
                            // count divided by 1000.
                            equip_used = equip_used.divide(BigDecimal.valueOf(1000));
                            deviceBean.setTotalUsed(equip_used.doubleValue());

                            deviceBean.setBattery(data[22] & 0x07);
                            deviceBean.setUseMoney(((data[22] & 0xFF) >> 7) == 1);
                            deviceBean.setNbWork(((data[23] & 0x40) >> 6) == 1);

                            int samplingmode = (data[24] & 0xFF) >> 4;
                            if (samplingmode >= AppConstant.NB_BLE_SAMPLINGS_MODE.length) {
                                return;
                            }
                            deviceBean.setSamplingMode(AppConstant.NB_BLE_SAMPLINGS_MODE[samplingmode]);

                            if (((data[21] & 0x02) >> 1) == 1) {
                                deviceBean.setValusStatus("阀异常");
                            } else if ((data[21] & 0x01) == 0) {
                                deviceBean.setValusStatus("阀关");
                            } else {
                                deviceBean.setValusStatus("阀开");
                            }
                            deviceBean.setSetTime(((data[21] & 0x10) >> 4) == 0);
                            deviceBean.setForceOpenValve(((data[21] & 0x20) >> 5) == 1);
                            deviceBean.setEmp(((data[21] & 0x08) >> 3) == 1);
                            deviceBean.setLowPower(((data[21] & 0x04) >> 2) == 1);

                            deviceBean.setUsercode1(data[4]);
                            deviceBean.setUsercode2(data[5]);

                            deviceBean.setMeterStatus((data[21] & 0xFF) >> 6);
                        } else {
                            deviceBean.setType(12);
                            int sampling = (data[22] & 0x0038) >> 3;
                            if (sampling >= AppConstant.SAMPLINGS.length) {
                                return;
                            }
                            deviceBean.setSampling(AppConstant.SAMPLINGS[sampling]);
                            byte[] data2 = new byte[4];
                            System.arraycopy(data, 13, data2, 0, 4);
                            String temp = BCDDecode.bcd2Str(data2);
                            StringBuilder sb = new StringBuilder(temp);
                            sb.insert(4, ".");
                            temp = sb.toString();
                            double remainMoney = Double.parseDouble(temp);
                            if ((data[23] & 0x10) >> 4 == 1 && remainMoney != 0) {
                                deviceBean.setRemain(-remainMoney);
                            } else {
                                deviceBean.setRemain(remainMoney);
                            }

                            data2 = new byte[3];
                            System.arraycopy(data, 17, data2, 0, 3);
                            temp = HexTools.getHexString(data2);
                            BigDecimal equip_used = BigDecimal.valueOf(Integer.parseInt(temp, 16));
                            if (deviceBean.getSampling() == 0.01 || deviceBean.getSampling() == 0.1) {
                                equip_used = equip_used.multiply(BigDecimal.valueOf(0.1));
                            }
                            double used = equip_used.doubleValue();
                            deviceBean.setTotalUsed(used);
                            deviceBean.setBattery(data[22] & 0x07);

                            if (((data[21] & 0x02) >> 1) == 1) {
                                deviceBean.setValusStatus("阀异常");
                            } else if ((data[21] & 0x01) == 0) {
                                deviceBean.setValusStatus("阀关");
                            } else {
                                deviceBean.setValusStatus("阀开");
                            }
                            deviceBean.setSetTime(((data[21] & 0x10) >> 4) == 0);
                            deviceBean.setForceOpenValve(((data[21] & 0x20) >> 5) == 1);
                            deviceBean.setEmp(((data[21] & 0x08) >> 3) == 1);
                            deviceBean.setLowPower(((data[21] & 0x04) >> 2) == 1);
                            // Bit 2 drives both the low-power flag and the battery text.
                            if (((data[21] & 0x04) >> 2) == 1) {
                                deviceBean.setBatteryStatus("电压低");
                            } else {
                                deviceBean.setBatteryStatus("正常");
                            }
                            deviceBean.setUsercode1(data[4]);
                            deviceBean.setUsercode2(data[5]);

                            deviceBean.setMeterStatus((data[21] & 0xFF) >> 6);
                        }
                        if (name.startsWith("JNM-")) {
                            // With no key loaded yet, the user info is requested only after getKey
                            // reports success. Exceptions from getKey are only printed.
                            if (AppConstant.sKey == null) {
                                try {
                                    Utils.getKey(mContext, name.substring(4), false, new OnGetKeyListener() {
                                        @Override
                                        public void onGetKey() {
                                            getUserInfo(deviceBean);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                getUserInfo(deviceBean);
                            }
                        }
                        mHandler.sendEmptyMessage(9);
                    }
                } else {
                    mHandler.sendEmptyMessage(9);
                }
            }
        }
    };

}
