package com.zallenix.bluetoothmeter.fragment;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.jetsonblereader.BleMessageBase;
import com.zallenix.bluetoothmeter.jetsonblereader.JetsonBelRead;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.listener.OnSuccessListener;
import com.zallenix.bluetoothmeter.service.BluetoothLe;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import com.zallenix.bluetoothmeter.util.BCDDecode;
import com.zallenix.bluetoothmeter.util.BitConverter;
import com.zallenix.bluetoothmeter.util.HexTools;
import com.zallenix.bluetoothmeter.util.LogToFile;
import com.zallenix.bluetoothmeter.util.Utils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment that drives the BLE meter session, from connect through read, optional card write and
 * upload, down to disconnect. mDeviceBean and mFragments are both indexed by mConnectPosition, so
 * the two lists must keep the same order.
 */
public class DeviceFragment extends BaseFragment
        implements OnReceiveListener,OnSuccessListener {

    private List<XmlDeviceBean> mDeviceBean;
    private boolean isConnected = false;
    private BluetoothLeService bluetoothLeService;
    private boolean isNeedUpload = true;
    private boolean isRecharge = true;
    private boolean needConnect = false;
    private int mPosition;
    private BluetoothLe bluetoothle;
    private boolean isWriteCard = false;
    private int index;
    private String mReaderWriteHex;
    private boolean isServiceBind = false;
    private GridView mBtnLayout;
    private boolean isTimeCard = false;
    private boolean isGetVersion = false;
    private boolean isReconnect = false;
    private List<byte[]> dataList = new ArrayList<>();
    private int countdown = 100;
    private int length;

    private PopupWindow mMorePop;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Temporary entries are dropped when the fragment goes away. The iterator's remove avoids
        // a ConcurrentModificationException, and the XML is rewritten only if something was
        // removed.
        if (mDeviceBean.size()>0){
            boolean changed=false;
            for(Iterator<XmlDeviceBean> it = mDeviceBean.iterator();it.hasNext();){
                XmlDeviceBean x = it.next();
                if(x.isTemp()){
                    changed=true;
                    it.remove();
                }
            }
            if(changed){
                Utils.updateXml(mContext);
            }
        }
        // Unbinding happens only when a bind succeeded, so an unbound connection is never unbound.
        if (isServiceBind){
            getActivity().unbindService(serviceConnection);
            if (bluetoothLeService!=null){
                bluetoothLeService.close();
                bluetoothLeService= null;
            }
        }
        if (mConnectPop.isShowing()){
            mConnectPop.dismiss();
        }
        if (mMorePop.isShowing()){
            mMorePop.dismiss();
        }
        // Clearing every queued message stops delayed steps such as message 0 from firing after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onConnect() {
        XmlDeviceBean bean = mDeviceBean.get(mConnectPosition);
        WaterFragment fragment = mFragments.get(mConnectPosition);
        fragment.setBleLogoBg(true);
        fragment.startMeterRotate(false);
        // A reconnect only re-queues message 0; the full session setup below runs only on a fresh
        // connection.
        if (!isReconnect){
            mHandler.removeCallbacksAndMessages(null);
            isConnected = true;
            // Queues the data-only sync command once. The empty dataList check keeps a second
            // connect from queuing it again.
            if (bean.isWrited()&&(bean.getType()==12||bean.getType()==15)&&dataList.size()==0){
                isTimeCard = false;
                isNeedUpload =true;
                isRecharge = false;
                Toast.makeText(getContext(),"此次同步只同步数据",Toast.LENGTH_SHORT).show();
                isGetVersion = true;
                dataList.add(JetsonBelRead.card(HexTools.hexStr2Bytes("45D50A6DA1A0A3A22D19A5E05084ABAAB5B4B7B6B1B0B3C908AC0F36"),
                        HexTools.hexStr2Bytes(bean.getMeterName())));
            }
            if (bean.getType() == 12 || bean.getType() == 15) {
                // The fix command goes in at index 0, ahead of anything already queued, so it is
                // sent first.
                if (bean.isNeedFix()&&bean.getType()==12){
                    dataList.add(0,HexTools.hexStr2Bytes("FEFEFEFE6810AAAAAAAAAAAAAA0303810A00AF16"));
                }
                mHandler.sendEmptyMessageDelayed(0,2000);
            }
            // The countdown restarts at 40 on every fresh connection and is shown in the popup
            // text.
            countdown = 40;
            showConnectPop(true,false,"连接成功，正在传输数据..."+countdown);
            startSensor();
        }else{
            if (bean.getType() == 12 || bean.getType() == 15) {
                if (bean.isNeedFix()&&bean.getType()==12){
                    dataList.add(0,HexTools.hexStr2Bytes("FEFEFEFE6810AAAAAAAAAAAAAA0303810A00AF16"));
                }
                mHandler.sendEmptyMessageDelayed(0,2000);
            }
            isConnected=true;
            isReconnect = false;
        }
    }

    @Override
    public void onDisconnect() {
        // A disconnect during a reconnect is ignored. Otherwise scanning restarts with an empty
        // name filter.
        if (!isReconnect){
            isConnected = false;
            needConnect = false;
            mHandler.removeMessages(2);
            WaterFragment fragment = mFragments.get(mConnectPosition);
            fragment.setBleLogoBg(false);
            fragment.startBleSignalAnimation(false);
            startSensor();
            bluetoothle.setBleName("");
            bluetoothle.setOnScanListener(mBleMeterScan);
            mHandler.sendEmptyMessage(14);
            mHandler.sendEmptyMessage(21);
        }
    }

    private StringBuilder mBuilder = new StringBuilder();
    /**
     * Returns the suffix that starts with "68" and whose byte 10 equals total byte length minus
     * 13. It returns null if there is none. For example, a 20-byte frame needs byte 10 to be 7.
     * Parse failures, such as odd length or too few bytes, are swallowed and the scan moves on.
     */
    private String handleData(String data){
        for (int i = 0;i<data.length();i++){
            if (data.startsWith("68")){
                try {
                    byte[] bytes = HexTools.hexStr2Bytes(data);
                    byte b = bytes[10];
                    if (bytes.length - 13 == b){
                        return data;
                    }
                }catch (Exception e){

                }

            }
            // The scan drops one hex character at a time, so a candidate may start at an odd
            // nibble offset.
            data = data.substring(1);
        }
        return null;
    }

    @Override
    public void onDataAvailable(Intent intent) {
        byte[] message = intent.getByteArrayExtra("com.jdkm.bluetoothmeter.EXTRA_DATA");
        String hexString = HexTools.getHexString(message);
        LogToFile.get(hexString);
        Log.i(TAG, "收到数据：" + hexString);
        // One-byte notifications are skipped and never reach the frame buffer.
        if (message.length == 1 || hexString.length() == 2) return;
        mBuilder.append(hexString);
        String s = handleData(mBuilder.toString());
        // The frame is still incomplete. The partial data stays in mBuilder until more arrives.
        if (TextUtils.isEmpty(s)){
            return;
        }
        // The buffer is replaced by the located frame, which discards any leading bytes before it.
        mBuilder.delete(0,mBuilder.length());
        mBuilder.append(s);
        Log.i(TAG,mBuilder.toString());

        final XmlDeviceBean deviceBean = mDeviceBean.get(mConnectPosition);
        WaterFragment fragment = mFragments.get(mConnectPosition);
        // The fix reply is 20 or 16 bytes (40 or 32 hex characters). The longer form carries 4
        // extra leading bytes, which are removed so both forms share offsets.
        if (deviceBean.isNeedFix()&&(mBuilder.length()==40||mBuilder.length()==32)){
            byte[] bytes;
            if (mBuilder.length() ==40){
                mBuilder.delete(0,8);
            }
            bytes=  HexTools.hexStr2Bytes(mBuilder.toString());
            // Hex characters 18 to 25 are bytes 9 to 12. Bytes 2 to 8, reversed and read as BCD,
            // must equal the stored meter name.
            String statusStr = mBuilder.toString().substring(18,26);
            byte[] b = new byte[7];
            System.arraycopy(bytes,2,b,0,7);
            BitConverter.reverse(b);
            String s1 = BCDDecode.bcd2Str(b);
            if ("8303810A".equals(statusStr) && deviceBean.getMeterName().equals(s1)){
                mHandler.sendEmptyMessage(0);
                deviceBean.setNeedFix(false);
            }else{
                bluetoothLeService.disconnect();
                mHandler.removeCallbacksAndMessages(null);
                showConnectPop(false,true,"下发命令失败，请联系管理员");
            }
            return;

        }
        if (deviceBean.getType() != 12 && deviceBean.getType() != 15) {
            BleMessageBase messageBase = new BleMessageBase(message);
            if (messageBase.getCommand() == -123) {
                Log.e(TAG, "无卡通知【" + hexString + "】");
                showConnectPop(false,true,"没有检测到卡，请重新插卡");
                return;
            } else if (messageBase.getStatus() != 0) {
                showConnectPop(false,true,"读卡异常，请重试");
                return;
            }

            String status = hexString.substring(2, 4);
            if (status.equals("81")) {
                mBuilder.append(HexTools.getHexString(messageBase.getData()));
                // 56 hex characters are 28 bytes. Nothing happens until the card content is
                // complete.
                if (mBuilder.length() == 56) {
                    Log.i(TAG, mBuilder.toString());
                    if (isWriteCard) {
                        if (mBuilder.toString().equals(deviceBean.getWriteHex())) {
                            mHandler.removeCallbacksAndMessages(null);
                            Toast.makeText(mContext,"写卡完毕，充值完成，请刷表后重新读卡",Toast.LENGTH_SHORT).show();
                            showConnectPop(true,true,"写卡完毕，充值完成，请刷表后重新读卡");
                            deviceBean.setWriteHex("");
                            deviceBean.setWrited(true);
                            setConnectIv(true);
                            bluetoothLeService.disconnect();
                        } else {
                            // Each mismatch restarts the write from index 0 while times is at most
                            // 3.
                            if (times <= 3) {
                                index = 0;
                                startWriteCard();
                            } else {
                                index = 0;
                                times = 0;
                                showConnectPop(false,true,"写卡失败，请联系管理员");
                                Toast.makeText(mContext,"写卡失败，请联系管理员",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }else {
                        mHandler.removeCallbacksAndMessages(null);
                        if (!deviceBean.isWrited() && !TextUtils.isEmpty(deviceBean.getWriteHex())) {
                            showConnectPop(true,false,"读卡成功，正在写卡");
                            Toast.makeText(getContext(),"读卡成功，正在写卡",Toast.LENGTH_SHORT).show();
                            mReaderWriteHex = deviceBean.getWriteHex();
                            mHandler.sendEmptyMessageDelayed(4, 1000);
                        } else {
                            if (AppConstant.sReaderKey == null){
                                try {
                                    Utils.getReaderKey(mContext, new OnGetKeyListener() {
                                        @Override
                                        public void onGetKey() {
                                            getReaderCardInfo(mBuilder.toString());
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else {
                                getReaderCardInfo(mBuilder.toString());
                            }
                            fragment.startBleSignalAnimation(false);
                        }
                    }

                }

            } else {
                writeCard();
            }
        } else {
            BleMessageBase messageBase = new BleMessageBase(HexTools.hexStr2Bytes(mBuilder.toString()), false);
            fragment.startBleSignalAnimation(false);
            if (messageBase.isSuccess()) {
                if (deviceBean.getType() == 15) {
                    if (isTimeCard) {
                        isTimeCard = false;
                        if (deviceBean.getRemainMoney()>0&&deviceBean.getRemainMoney()<=deviceBean.getShutOffAmount()&&"阀关".equals(deviceBean.getStatusName())){
                            mHandler.removeCallbacksAndMessages(null);
                            mHandler.sendEmptyMessageDelayed(0,20000);
                        }else {
                            mHandler.sendEmptyMessage(0);
                        }
                        return;
                    }
                    deviceBean.setUpload(mBuilder.toString());
                    upLoadHex(deviceBean);
                    return;
                } else if (deviceBean.getType() == 12) {
                    byte[] data = messageBase.getData();
                    Log.i(TAG, HexTools.getHexString(data));
                    // Bits 3 to 5 of byte 30 give an index from 0 to 7, so SAMPLINGS must hold at
                    // least 8 entries.
                    int anInt = (data[30] & 0b00111000) >> 3;
                    deviceBean.setSampling(AppConstant.SAMPLINGS[anInt]);

                    byte[] money = new byte[4];
                    System.arraycopy(data, 4, money, 0, money.length);
                    // Four BCD bytes give 8 digits, and a point goes after the fourth. For
                    // example, "00123456" becomes 0012.3456, which is 12.3456.
                    StringBuilder builder = new StringBuilder(BCDDecode.bcd2Str(money));
                    builder.insert(4, ".");
                    double net = Double.parseDouble(builder.toString());
                    int netSign = (data[25] & 0b00010000) >> 4;
                    // Bit 4 of byte 25 is the sign. The net != 0 check keeps a zero balance from
                    // being stored as -0.0.
                    if (netSign == 1 && net != 0) {
                        deviceBean.setRemainMoney(-net);
                    } else {
                        deviceBean.setRemainMoney(net);
                    }

                    if (!BCDDecode.bcd2Str(messageBase.getMeter()).equals(deviceBean.getMeterName())){
                        deviceBean.setNeedFix(true);
                    }else {
                        deviceBean.setNeedFix(false);
                    }
                    byte[] totalBuys = new byte[3];
                    System.arraycopy(data, 18, totalBuys, 0, totalBuys.length);
                    // Three bytes are read as big-endian unsigned. For example, 00 01 F4 is 500,
                    // which becomes 50.0 when sampling is 0.01 or 0.1.
                    BigDecimal totalBuy = BigDecimal.valueOf(Integer.parseInt(HexTools.getHexString(totalBuys), 16));
                    if (deviceBean.getSampling() == 0.01 ||
                            deviceBean.getSampling() == 0.1) {
                        totalBuy = totalBuy.multiply(BigDecimal.valueOf(0.1));
                    }
                    deviceBean.setTotalUsed(totalBuy.doubleValue());

                    byte[] shutOffMoneyBytes = new byte[2];
                    System.arraycopy(data, 21, shutOffMoneyBytes, 0, shutOffMoneyBytes.length);
                    // Two BCD bytes give at most 9999.
                    deviceBean.setShutOffAmount(Integer.parseInt(BCDDecode.bcd2Str(shutOffMoneyBytes)));

                    // Bit 1 of byte 29 marks a valve fault and overrides the open/closed bit 0.
                    int valueStatus = (data[29] & 0b00000010) >> 1;

                    if (valueStatus == 1) {
                        deviceBean.setStatusName("阀异常");
                    } else {
                        boolean valveStatus = (data[29] & 0b00000001) == 0;
                        if (valveStatus) {
                            // Animations run only on a change from the opposite state, not on
                            // repeated reads.
                            if ("阀开".equals(deviceBean.getStatusName())){
                                fragment.startValveCloseAnimation();
                            }
                            deviceBean.setStatusName("阀关");
                        } else {
                            if ("阀关".equals(deviceBean.getStatusName())){
                                fragment.startValveOpenAnimation();
                            }
                            deviceBean.setStatusName("阀开");
                        }
                    }

                    // 开阀标志
                    deviceBean.setForceOpenValve(((data[29] & 0b00100000) >> 5) == 1);

                    // 表时间设置标志
                    deviceBean.setSetTime(((data[29] & 0b00010000) >> 4) == 0);

                    // 磁场干扰
                    deviceBean.setEmp(((data[29] & 0b00001000) >> 3) == 1);

                    // 低电压
                    deviceBean.setLowPower(((data[29] & 0b00000100) >> 2) == 1);

                    // 写卡成功标志
                    deviceBean.setBuySuccess((data[25] & 0B00000001) == 1);

                    // 电池电压
                    deviceBean.setBattery(data[30] & 0b00000111);

                    // 阶梯档位
                    boolean a = (data[49] & 0b00001000) == 0;

                    // A 14-bit value built from bits 6 and 7 of byte 49 (as bits 12 and 13), all
                    // of byte 50 (bits 4 to 11) and the high nibble of byte 51. For example, 0x40,
                    // 0x12, 0x3_ gives 4096 + 288 + 3 = 4387, which is 438.7 when bit 3 of byte 49
                    // is clear.
                    BigDecimal a_bit = BigDecimal.valueOf((data[49] & 0xFF & 0b11000000) << 6);
                    a_bit = a_bit.add(BigDecimal.valueOf((data[50] & 0xFF) << 4));
                    a_bit = a_bit.add(BigDecimal.valueOf((data[51] & 0xFF) >> 4));
                    if (a){
                        a_bit = a_bit.multiply(BigDecimal.valueOf(0.1));
                    }
                    deviceBean.setEndNum1(a_bit.doubleValue());

                    // Bits 4 and 5 of byte 49 become bits 12 and 13, the low nibble of byte 51
                    // becomes bits 8 to 11, and byte 52 fills the low byte. For example, 0x10,
                    // 0x_5, 0x20 gives 4096 + 1280 + 32 = 5408.
                    BigDecimal b_bit = BigDecimal.valueOf((data[49] & 0xFF & 0b00110000) << 8);
                    b_bit = b_bit.add(BigDecimal.valueOf((data[51] & 0xFF & 0b00001111 ) << 8));
                    b_bit = b_bit.add(BigDecimal.valueOf(data[52] & 0xFF));
                    if (a){
                        b_bit = b_bit.multiply(BigDecimal.valueOf(0.1));
                    }
                    deviceBean.setEndNum2(b_bit.doubleValue());
                    deviceBean.setAreacode(data[0]);
                    deviceBean.setUsercode1(data[1]);
                    deviceBean.setUsercode2(data[2]);
                    // A buy count more than one ahead of the stored count stops processing while
                    // offline. data[3] is a signed byte, so counts above 127 compare as negative.
                    if (data[3]-deviceBean.getBuyCount()>1 && !Utils.isNetworkAvailable(mContext)){
                        showConnectPop(false,true,"您的表购买次数不正确，请联网后重新获取最新指令");
                        return;
                    }
                    deviceBean.setBuyCount(data[3]);
                    deviceBean.setCardError(((data[30] & 0b01000000) >> 6) == 1);
                    deviceBean.setErrorCode(data[17]);
                    byte[] meterTypes = new byte[]{data[44]};
                    BitConverter.reverse(meterTypes);
                    //表的型号
                    deviceBean.setMetermodel(BCDDecode.bcd2Str(meterTypes));
                    //版本
                    deviceBean.setVersionmodel(BCDDecode.bcd2Str(new byte[]{data[46]}));
                    // This is the same bit 3 of byte 49 that chooses the 0.1 scaling for the
                    // ladder ends above.
                    deviceBean.setRate((data[49] & 0b00001000) >> 3);
                    //表状态
                    deviceBean.setMeterStatus((data[29] & 0xFF) >> 6);
                    //阶梯价格
                    byte dj[] = new byte[2];
                    System.arraycopy(data, 53, dj, 0, 2);
                    // Each price is two BCD bytes scaled by 0.01. For example, "1234" becomes
                    // 12.34.
                    deviceBean.setLadderOnePrice(BigDecimal.valueOf(Double.parseDouble(BCDDecode.bcd2Str(dj))).multiply(BigDecimal.valueOf(0.01)).doubleValue());
                    System.arraycopy(data, 55, dj, 0, 2);
                    deviceBean.setLadderTwoPrice(BigDecimal.valueOf(Double.parseDouble(BCDDecode.bcd2Str(dj))).multiply(BigDecimal.valueOf(0.01)).doubleValue());
                    System.arraycopy(data, 57, dj, 0, 2);
                    deviceBean.setLadderThreePrice(BigDecimal.valueOf(Double.parseDouble(BCDDecode.bcd2Str(dj))).multiply(BigDecimal.valueOf(0.01)).doubleValue());

                    //当前周期
                    byte dz[] = new byte[2];
                    System.arraycopy(data, 66, dz, 0, 2);
                    deviceBean.setCurrentPeriod(BCDDecode.bcd2Str(dz));

                    byte[] openDates = new byte[3];
                    System.arraycopy(data,63,openDates,0,openDates.length);
                    deviceBean.setOpenDate(BCDDecode.bcd2Str(openDates));
                    //写周期数
                    deviceBean.setWritePeriod((data[26] & 0xFF) >> 5);
                    //周期用量
                    List<Double> numbs = new ArrayList<>();
                    // There are 13 two-byte big-endian values at bytes 68 to 93, so data must be
                    // at least 94 bytes long.
                    for (int i = 0; i <= 12; i++) {
                        byte bs[] = new byte[2];
                        System.arraycopy(data, (68 + i * 2), bs, 0, 2);
                        BigDecimal o = BigDecimal.valueOf(Integer.parseInt(HexTools.getHexString(bs), 16));
                        if (deviceBean.getSampling() == 0.01 ||
                                deviceBean.getSampling() == 0.1) {
                           o = o.multiply(BigDecimal.valueOf(0.1));
                        }
                        numbs.add(o.doubleValue());
                    }
                    deviceBean.setPeriodUsed(numbs);
                    //周期数
                    deviceBean.setCycleNum(numbs.get(0));

                    //有无常量
                    boolean constantNum = ((data[25] & 0b00100000) >> 5) == 1;
                    deviceBean.setMinCons(constantNum);
                    if (constantNum) {
                        //常量标志字节
                        boolean zFlag = ((data[25] & 0b00000100) >> 2) == 1;
                        deviceBean.setMoneyCons(zFlag);
                        byte[] constant = new byte[3];
                        System.arraycopy(data, 60, constant, 0, constant.length);
                        double c = 0.00d;
                        if (zFlag) {
                            // A money constant is BCD scaled by 0.01. Otherwise it is read as hex
                            // and scaled by 0.1 only for sampling index 0 or 3.
                            c = Integer.parseInt(BCDDecode.bcd2Str(constant));
                            c = c * 0.01;
                        } else {
                            c = Integer.parseInt(HexTools.getHexString(constant), 16);
                            if (anInt == 0 || anInt == 3) {
                                c = c * 0.1;
                            }
                        }
                        deviceBean.setMinConsumption(c);
                    }
                    fragment.updateView(deviceBean);
                    setErrorCode(deviceBean);
                    // With a positive balance at or below the shut-off amount and the valve
                    // closed, the next read is pushed back by 20 seconds instead of running at
                    // once.
                    if (isTimeCard){
                        isTimeCard = false;
                        if (deviceBean.getRemainMoney()>0&&deviceBean.getRemainMoney()<=deviceBean.getShutOffAmount()&&"阀关".equals(deviceBean.getStatusName())){
                            mHandler.removeCallbacksAndMessages(null);
                            mHandler.sendEmptyMessageDelayed(0,20000);
                            isNeedUpload = true;
                        }else {
                            mHandler.sendEmptyMessage(0);
                            isNeedUpload = true;
                        }
                        return;
                    }
                }
                if (isNeedUpload) {
                    // Offline, nothing is uploaded. The meter's write-success bit alone decides
                    // whether the pending write counts as done.
                    if (Utils.isNetworkAvailable(mContext)){
                        deviceBean.setUpload(mBuilder.toString());
                        upLoadHex(deviceBean);
                    }else {
                        bluetoothLeService.disconnect();
                        mHandler.removeCallbacksAndMessages(null);
                        if (deviceBean.isBuySuccess()){
                            deviceBean.setWrited(true);
                            setConnectIv(true);
                            deviceBean.setWriteHex("");
                            showConnectPop(true,true,"本次数据传输成功");
                        }else{
                            showConnectPop(false,true,"本次数据传输失败");
                        }
                    }

                } else {
                    bluetoothLeService.disconnect();
                    mHandler.removeCallbacksAndMessages(null);
                    showConnectPop(true,true,"本次数据传输成功");
                }
            }
        }
    }

    @Override
    public void onWriteSuccess() {
        // Only type 15 meters send data in subpackets, one more after each acknowledged write.
        if (mDeviceBean.size()>0&&mDeviceBean.get(mPosition).getType()==15){
            sendSubpacData();
        }
    }

    private void setBackgroundAlpha(float param) {
        WindowManager.LayoutParams window = getActivity().getWindow().getAttributes();
        window.alpha = param;
        // Full opacity also clears the dim flag, so the dimmed background does not stay behind a
        // dismissed popup.
        if (param == 1f) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getActivity().getWindow().setAttributes(window);
    }

    private PopupWindow mConnectPop;
    /**
     * Stays -1 until a connection target is chosen. The BLE callbacks index both device lists with
     * it.
     */
    private int mConnectPosition = -1;
    private int times;
    private List<WaterFragment> mFragments = new ArrayList<>();
    private void setVisible(int visible){
        mBtnLayout.setVisibility(visible);
    }
}
