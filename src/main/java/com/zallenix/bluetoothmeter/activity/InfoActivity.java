/*
 * Shows one water meter's stored details (owner, address, price tiers, open date, minimum
 * consumption, a value grid and a period list) and, on pull-to-refresh, reads fresh values from
 * the meter over BLE. The refresh picks the command bytes, then connects either by scanning for
 * the meter's name or by its stored address. onConnect posts SEND_DATA two seconds later. The
 * handler then writes the first 20-byte piece and arms a 15 s timeout, and each onWriteSuccess
 * writes the next piece. Reply notifications are joined in onDataAvailable, decoded into
 * mDeviceBean and redrawn. index, length, mData, mBuilder and mDeviceBean are shared across these
 * callbacks on the main thread.
 */
package com.zallenix.bluetoothmeter.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.adapter.InfoGridAdapter;
import com.zallenix.bluetoothmeter.adapter.InfoListAdapter;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.bean.xmlbean.WaterPriceBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.broadcast.GattUpdateReceiver;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.jetsonblereader.BleMessageBase;
import com.zallenix.bluetoothmeter.jetsonblereader.JetsonBelRead;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.listener.OnScanListener;
import com.zallenix.bluetoothmeter.service.BluetoothLe;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import com.zallenix.bluetoothmeter.util.BCDDecode;
import com.zallenix.bluetoothmeter.util.BitConverter;
import com.zallenix.bluetoothmeter.util.HexTools;
import com.zallenix.bluetoothmeter.util.LogToFile;
import com.zallenix.bluetoothmeter.view.WrapContentGridView;
import com.zallenix.bluetoothmeter.view.WrapContentListView;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 表信息界面
 */

public class InfoActivity extends BaseActivity implements OnReceiveListener {

    private TextView mName, mAddress, mNumber;
    private View mBack;
    /**
     * The one meter record from the launching intent; it is both shown on screen and overwritten
     * field by field when a reply frame is decoded.
     */
    private XmlDeviceBean mDeviceBean;
    private BluetoothLe bluetoothle;//蓝牙工具类
    /**
     * Null until onServiceConnected runs, and reset to null if the service dies, so a refresh
     * before binding finishes has no service to connect with.
     */
    private BluetoothLeService bluetoothLeService;  //蓝牙服务
    private GattUpdateReceiver gattUpdateReceiver;
    private WrapContentGridView mGrid;
    private InfoGridAdapter mInfoGridAdapter;
    private InfoListAdapter mInfoListAdapter;
    private SwipeRefreshLayout mSwipe;
    private TextView mOpenDate, mMincons, mLadderOne, mLadderTwo, mLadderThree, mLadderFour, mLadderFive;
    private TextView mLadderOnePrice, mLadderTwoPrice, mLadderThreePrice, mLadderFourPrice, mLadderFivePrice;
    private View mLadderFourLayout, mLadderFiveLayout;
    private WrapContentListView mPeriodListView;

    @Override
    public int bindLayout() {
        return R.layout.activity_info;
    }


    @Override
    public void initView(View view) {
        mName = find(R.id.info_meter_address);
        mBack = find(R.id.info_back_layout);
        mNumber = find(R.id.info_meter_number);
        mAddress = find(R.id.info_address);
        mGrid = find(R.id.info_grid);
        mSwipe = find(R.id.info_swipe);
        mOpenDate = find(R.id.info_open_date);
        mMincons = find(R.id.info_min_cons);
        mLadderOne = find(R.id.info_ladder_one);
        mLadderTwo = find(R.id.info_ladder_two);
        mLadderThree = find(R.id.info_ladder_three);
        mLadderFour = find(R.id.info_ladder_four);
        mLadderFourLayout = find(R.id.info_ladder_four_layout);
        mLadderFive = find(R.id.info_ladder_five);
        mLadderFiveLayout = find(R.id.info_ladder_five_layout);
        mLadderOnePrice = find(R.id.info_ladder_one_price);
        mLadderTwoPrice = find(R.id.info_ladder_two_price);
        mLadderThreePrice = find(R.id.info_ladder_three_price);
        mLadderFourPrice = find(R.id.info_ladder_four_price);
        mLadderFivePrice = find(R.id.info_ladder_five_price);
        mPeriodListView = find(R.id.info_period_used);
    }

    @Override
    public void setListener() {
        mBack.setOnClickListener(this);
        // A pull either asks for Bluetooth to be enabled, or ends at once with a toast, or starts
        // a connection whose reply later stops the spinner in onDataAvailable or in the timeout.
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With the adapter off, this pull only opens the system enable request and starts
                // no read.
                if (!bluetoothle.isEnable()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(intent);
                } else {
                    // An empty write hex means there is no command to send, so the spinner is
                    // stopped here.
                    if (TextUtils.isEmpty(mDeviceBean.getWriteHex())) {
                        Toast.makeText(mContext, "暂无可刷新的数据", Toast.LENGTH_SHORT).show();
                        mSwipe.setRefreshing(false);
                    } else {
                        // Only types 12 and 15 are read over BLE; for other types the refresh
                        // ends here.
                        if (mDeviceBean.getType() == AppConstant.BLUETOOTH_METER || mDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                            // the write hex is already the whole card frame, as DeviceFragment sends it
                            mData = HexTools.hexStr2Bytes(mDeviceBean.getWriteHex());
                        } else {
                            showToast("当前设备不是蓝牙表设备");
                            mSwipe.setRefreshing(false);
                            return;
                        }
                        // With no stored address, a scan for this meter's name is started and the
                        // first device the scan listener reports is connected.
                        if (TextUtils.isEmpty(mDeviceBean.getBleAddress())) {
                            bluetoothle.setBleName("JNM-" + mDeviceBean.getMeterName());
                            bluetoothle.scanLeDevice(true);
                        } else {
                            // Any scan still running is stopped before connecting straight to the
                            // known address.
                            bluetoothle.scanLeDevice(false);
                            bluetoothLeService.connect(mDeviceBean.getBleAddress());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void doBusiness(Context mContext) {
        Intent intent = getIntent();
        // The record travels as a Serializable extra; a missing isUser flag is treated as true.
        mDeviceBean = (XmlDeviceBean) intent.getSerializableExtra("device");
        boolean isUser = intent.getBooleanExtra("isUser", true);
        // The grid and list adapters are built only when a record arrived.
        if (mDeviceBean != null) {
            mInfoGridAdapter = new InfoGridAdapter(mContext, mDeviceBean, isUser);
            mInfoListAdapter = new InfoListAdapter(mContext, mDeviceBean.getPeriodUsed(), mDeviceBean.getCurrentPeriod(), mDeviceBean.getWritePeriod(), mDeviceBean.getOpenDate());
            mGrid.setAdapter(mInfoGridAdapter);
            mPeriodListView.setAdapter(mInfoListAdapter);
        }
        bluetoothle = new BluetoothLe();
        bluetoothle.init(InfoActivity.this);
        bluetoothle.setOnScanListener(new OnScanListener() {
            @Override
            public void scan(String deviceName, String deviceAddress, int rssi, byte[] data) {
                // The scan stops on the first result, which BluetoothLe lets through only under
                // this meter's name, and connects to that address.
                bluetoothle.scanLeDevice(false);
                bluetoothLeService.connect(deviceAddress);
            }
        });
        Intent gattServiceIntent = new Intent(InfoActivity.this, BluetoothLeService.class);
        // Binding is asynchronous: bluetoothLeService is filled in later by serviceConnection, not
        // by this call.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        gattUpdateReceiver = new GattUpdateReceiver();
        gattUpdateReceiver.setOnReceiveListener(this);
        // Fills the labels from the stored record before any BLE read has happened.
        setChartData();
    }

    protected ServiceConnection serviceConnection = new ServiceConnection() {
        //当Activity与Service成功绑定时会调用该方法
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "准备绑定蓝牙服务");
            bluetoothLeService = ((BluetoothLeService.BluetoothLeBinder) service).getService();
            //需要把特征UUID的通知特征，修改为表的一样
            BluetoothLeService.UUID_NOTIFY = BluetoothLeService.UUID_METER_NOTIFY;
            if (!bluetoothLeService.initialize()) {
                Log.e(TAG, "蓝牙服务绑定失败");
            } else {
                Log.i(TAG, "蓝牙服务绑定成功");
            }
        }

        //当意外退出时会调用该方法
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothLeService = null;
        }
    };

    /**
     * Writes every label from mDeviceBean. It is called once at start and again after each decoded
     * reply, so it must show whatever the record holds at that moment.
     */
    private void setChartData() {
        // Five tiers are shown only when the price list has exactly five entries; otherwise tiers
        // four and five are hidden and tier three is open-ended above end number 2.
        if (mDeviceBean.getWaterPrice() == null || mDeviceBean.getWaterPrice().size() != 5) {
            mLadderFourLayout.setVisibility(View.GONE);
            mLadderFiveLayout.setVisibility(View.GONE);
            mLadderOne.setText("0 ~ " + mDeviceBean.getEndNum1() + "m³(含)");
            mLadderTwo.setText(mDeviceBean.getEndNum1() + " ~ " + mDeviceBean.getEndNum2() + "m³(含)");
            mLadderThree.setText(mDeviceBean.getEndNum2() + "m³以上");
            mLadderOnePrice.setText(mDeviceBean.getLadderOnePrice() + "元/m³");
            mLadderTwoPrice.setText(mDeviceBean.getLadderTwoPrice() + "元/m³");
            mLadderThreePrice.setText(mDeviceBean.getLadderThreePrice() + "元/m³");
        } else {
            List<WaterPriceBean> mList = mDeviceBean.getWaterPrice();
            mLadderFourLayout.setVisibility(View.VISIBLE);
            mLadderFiveLayout.setVisibility(View.VISIBLE);
            mLadderOne.setText("0 ~ " + mDeviceBean.getEndNum1() + "m³(含)");
            mLadderTwo.setText(mDeviceBean.getEndNum1() + " ~ " + mDeviceBean.getEndNum2() + "m³(含)");
            // Tiers one and two come from the record's own end numbers and prices. Tier three ends
            // at list item 2, tier four ends at list item 3, and tier five is open-ended. The
            // prices of tiers four and five come from list items 3 and 4.
            mLadderThree.setText(mDeviceBean.getEndNum2() + " ~ " + mList.get(2).getEndNum() + "m³(含)");
            mLadderFour.setText(mList.get(2).getEndNum() + " ~ " + mList.get(3).getEndNum() + "m³(含)");
            mLadderFive.setText(mList.get(3).getEndNum() + "m³以上");
            mLadderOnePrice.setText(mDeviceBean.getLadderOnePrice() + "元/m³");
            mLadderTwoPrice.setText(mDeviceBean.getLadderTwoPrice() + "元/m³");
            mLadderThreePrice.setText(mDeviceBean.getLadderThreePrice() + "元/m³");
            mLadderFourPrice.setText(mList.get(3).getPrice() + "元/m³");
            mLadderFivePrice.setText(mList.get(4).getPrice() + "元/m³");
        }
        // A non-empty remark takes the place of the user name in the title.
        if (TextUtils.isEmpty(mDeviceBean.getRemark())) {
            mName.setText(mDeviceBean.getUserName());
        } else {
            mName.setText(mDeviceBean.getRemark());
        }
        mNumber.setText(mDeviceBean.getMeterName());
        mAddress.setText(mDeviceBean.getUserAddress());
        if (TextUtils.isEmpty(mDeviceBean.getOpenDate())) {
            mOpenDate.setText("开户日期：暂无开户日期");
        } else {
            SimpleDateFormat orginDateFormat = new SimpleDateFormat("yyyyMMdd");
            Date currDate = null;
            try {
                // The stored date is six digits (yyMMdd); prefixing "20" lets the yyyyMMdd pattern
                // parse it, and it is then shown with slashes.
                currDate = orginDateFormat.parse("20" + mDeviceBean.getOpenDate());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                String strDate = dateFormat.format(currDate);
                mOpenDate.setText("开户日期：" + strDate);
            } catch (ParseException e) {
                // If parsing fails the open-date label keeps its previous text.
                e.printStackTrace();
            }

        }
        // The unit follows the money flag: yuan when the minimum is a money amount, cubic metres
        // when it is a volume.
        if (mDeviceBean.isMinCons()) {
            mMincons.setVisibility(View.VISIBLE);
            mMincons.setText("最低消费：" + mDeviceBean.getMinConsumption() + (mDeviceBean.isMoneyCons() ? "元" : "m³"));
        } else {
            mMincons.setVisibility(View.GONE);
        }
    }

    @Override
    public void widgetClick(View v) {
        if (v.getId() == R.id.info_back_layout) {
            finish();
        }
    }

    @Override
    public void onDiscovered() {

    }

    @Override
    public void onConnect() {
        // Only the two BLE meter types start the send, and the first write waits two seconds after
        // the connection is reported.
        if (mDeviceBean.getType() != AppConstant.BLUETOOTH_METER && mDeviceBean.getType() != AppConstant.NB_BLUETOOTH_METER) {
            return;
        }
        mHandler.sendEmptyMessageDelayed(SEND_DATA, 2000);
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onRssiChanged(Intent intent) {

    }

    @Override
    public void onDataAvailable(Intent intent) {
        // Each notification carries one piece of a reply frame; a piece and a whole frame are not
        // the same thing.
        byte[] data = intent.getByteArrayExtra("com.jdkm.bluetoothmeter.EXTRA_DATA");
        String hexString = HexTools.getHexString(data);
        Log.i(TAG, "收到数据：" + hexString);
        // Every piece is logged to file before the type check, so pieces are recorded even for
        // devices that are then ignored.
        LogToFile.get(hexString);
        if (mDeviceBean.getType() != AppConstant.BLUETOOTH_METER && mDeviceBean.getType() != AppConstant.NB_BLUETOOTH_METER) {
            return;
        }
        if (hexString.startsWith("68")) {
            //如果是68开头，则是新的数据
            mBuilder.setLength(0);
            // A piece starting with 68 begins a new frame, so the buffer is cleared. Byte 10 of
            // that first piece is kept as the expected length, so the piece must hold at least 11
            // bytes.
            length = data[10] & 0xff;
        }
        mBuilder.append(hexString);
        // Frames close with 16; only then is the buffered hex parsed, and a piece not ending in 16
        // just waits for more.
        if (hexString.endsWith("16")) {
            BleMessageBase base = new BleMessageBase(HexTools.hexStr2Bytes(mBuilder.toString()), false);
            if (base.isSuccess()) {
                // The frame is used only when its payload plus three equals the recorded length: a
                // length byte of 0x63 (99) needs a 96-byte payload. A mismatch or failed check is
                // dropped silently and leaves the timeout pending.
                if ((base.getData().length + 3) == length) {
                    //package 校验成功，并且长度一样
                    if (mDeviceBean.getType() == AppConstant.BLUETOOTH_METER || mDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                        mDeviceBean.setWrited(true);
                        if (mDeviceBean.getType() == AppConstant.BLUETOOTH_METER || mDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                            byte[] package_ = base.getData();
                            Log.i(TAG, HexTools.getHexString(package_));
                            byte[] remoneyByte = new byte[4];
                            // Payload bytes 4 to 7 are BCD, and a point is put after the fourth
                            // digit, so an eight-digit string 00123456 becomes 0012.3456, i.e.
                            // 12.3456 remaining money.
                            System.arraycopy(package_, 4, remoneyByte, 0, 4);
                            StringBuilder sb = new StringBuilder(BCDDecode.bcd2Str(remoneyByte));
                            sb.insert(4, ".");
                            double remainMoney = Double.parseDouble(sb.toString());
                            mDeviceBean.setRemainMoney(remainMoney);
                            byte[] useNumByte = new byte[3];
                            System.arraycopy(package_, 18, useNumByte, 0, 3);
                            // Bytes 18 to 20 form one big-endian number in tenths: 00 01 F4 is
                            // 500, stored as 50.0 total used.
                            BigDecimal decimal = BigDecimal.valueOf(Integer.parseInt(HexTools.getHexString(useNumByte), 16));
                            mDeviceBean.setTotalUsed(decimal.multiply(BigDecimal.valueOf(0.1)).doubleValue());
                            byte statusByte = package_[29];
                            // Bit 1 of status byte 29 wins over bit 0. For example, 0x02 gives the
                            // valve-error text. 0x00 gives closed and 0x01 gives open.
                            int valveFlag = ((statusByte & 0xff) & 0x02) >> 1;
                            if (valveFlag == 1) {
                                mDeviceBean.setStatusName("阀异常");
                            } else if (((statusByte & 0xff) & 0x01) == 0) {
                                mDeviceBean.setStatusName("阀关");
                            } else {
                                mDeviceBean.setStatusName("阀开");
                            }
                            // Bit 4 clear means setSetTime(true); bit 5 set means a forced-open
                            // valve.
                            int valveTimeFlag = (statusByte & 0x10) >> 4;
                            mDeviceBean.setSetTime(valveTimeFlag == 0);
                            int forceValveFlag = (statusByte & 0x20) >> 5;
                            mDeviceBean.setForceOpenValve(forceValveFlag == 1);
                            // Only the low three bits of byte 30 are kept, so the battery level is
                            // 0 to 7.
                            int batteryFlag = package_[30] & 0x07;

                            mDeviceBean.setBattery(batteryFlag);
                            // End number 1 is built in tenths from the top two bits of byte 49,
                            // all of byte 50 and the high nibble of byte 51. For example, byte 49
                            // = 0x00, byte 50 = 0x0C and byte 51 = 0x80 give 192 + 8 = 200, stored
                            // as 20.0.
                            BigDecimal decimalLadderOne = BigDecimal.valueOf(((package_[49] & 0xff) & 192) << 6).add(BigDecimal.valueOf(((package_[50] & 0xff) << 4))).add(BigDecimal.valueOf(((package_[51] & 0xff) >> 4)));
                            mDeviceBean.setEndNum1(decimalLadderOne.multiply(BigDecimal.valueOf(0.1)).doubleValue());
                            // End number 2 is built from bits 4 to 5 of byte 49, the low nibble of
                            // byte 51 and all of byte 52. For example, byte 51 = 0x81 and byte 52
                            // = 0x2C give 256 + 44 = 300, stored as 30.0.
                            BigDecimal decimalLadderTwo = BigDecimal.valueOf(((package_[49] & 0xff) & 0x30) << 8).add(BigDecimal.valueOf(((package_[51] & 0xff) & 0x0F) << 8)).add(BigDecimal.valueOf(package_[52] & 0xff));
                            mDeviceBean.setEndNum2(decimalLadderTwo.multiply(BigDecimal.valueOf(0.1)).doubleValue());
                            // Bytes 0 to 3 are stored as raw signed bytes with no decoding.
                            mDeviceBean.setAreacode(package_[0]);
                            mDeviceBean.setUsercode1(package_[1]);
                            mDeviceBean.setUsercode2(package_[2]);
                            mDeviceBean.setBuyCount(package_[3]);
                            byte[] metermodelbyte = new byte[1];
                            metermodelbyte[0] = package_[44];
                            BitConverter.reverse(metermodelbyte);
                            mDeviceBean.setMetermodel(BCDDecode.bcd2Str(metermodelbyte));
                            byte[] versionmodelbyte = new byte[1];
                            versionmodelbyte[0] = package_[46];
                            mDeviceBean.setVersionmodel(BCDDecode.bcd2Str(versionmodelbyte));
                            int written = package_[48];
                            // The low two bits of byte 48 index SAMPLINGS, so that table needs at
                            // least four entries.
                            int sampling = written & 0x03;
                            mDeviceBean.setSampling(AppConstant.SAMPLINGS[sampling]);
                            // Bit 3 of byte 49 gives a rate of 0 or 1.
                            int rate = (package_[49] & 0x08) >> 3;
                            mDeviceBean.setRate(rate);

                            // The top two bits of status byte 29 give a meter status of 0 to 3.
                            int meter_status = (package_[29] & 0x00ff) >> 6;
                            mDeviceBean.setMeterStatus(meter_status);

                            byte[] ladderOnePrice = new byte[2];
                            System.arraycopy(package_, 53, ladderOnePrice, 0, 2);
                            // Each price is two BCD bytes in hundredths: 0350 parses as 350 and
                            // becomes 3.5 yuan.
                            double ladderOne = Double.parseDouble(BCDDecode.bcd2Str(ladderOnePrice)) * 0.01;
                            mDeviceBean.setLadderOnePrice(ladderOne);
                            byte[] ladderTwoPrice = new byte[2];
                            System.arraycopy(package_, 55, ladderTwoPrice, 0, 2);
                            double ladderTwo = Double.parseDouble(BCDDecode.bcd2Str(ladderTwoPrice)) * 0.01;
                            mDeviceBean.setLadderTwoPrice(ladderTwo);
                            byte[] ladderThreePrice = new byte[2];
                            System.arraycopy(package_, 57, ladderThreePrice, 0, 2);
                            double ladderThree = Double.parseDouble(BCDDecode.bcd2Str(ladderThreePrice)) * 0.01;
                            mDeviceBean.setLadderThreePrice(ladderThree);
                            byte[] currentPeriod = new byte[2];
                            System.arraycopy(package_, 66, currentPeriod, 0, 2);
                            // The current period (bytes 66 to 67) and the open date (bytes 63 to
                            // 65) are kept as BCD digit strings, and setChartData parses the date.
                            mDeviceBean.setCurrentPeriod(BCDDecode.bcd2Str(currentPeriod));
                            byte[] openCard = new byte[3];
                            System.arraycopy(package_, 63, openCard, 0, 3);
                            mDeviceBean.setOpenDate(BCDDecode.bcd2Str(openCard));
                            // The top three bits of byte 26 give a write period of 0 to 7.
                            int writePeriod = (package_[26] & 0xff) >> 5;
                            mDeviceBean.setWritePeriod(writePeriod);
                            ArrayList<Double> periodData = new ArrayList<>();
                            // Thirteen two-byte big-endian counts from byte 68 through byte 93 are
                            // each scaled by the sampling factor, so the payload must reach at
                            // least 94 bytes.
                            for (int i = 0; i <= 12; i++) {
                                int startPosition = 68 + i * 2;
                                byte[] pBuffer = new byte[2];
                                System.arraycopy(package_, startPosition, pBuffer, 0, 2);
                                periodData.add(BigDecimal.valueOf(Integer.parseInt(HexTools.getHexString(pBuffer), 16)).multiply(BigDecimal.valueOf((mDeviceBean.getSampling()))).doubleValue());
                            }
                            mDeviceBean.setPeriodUsed(periodData);
                            // The first period's value is also kept as the cycle amount.
                            mDeviceBean.setCycleNum(periodData.get(0));
                            boolean minCcons = ((package_[25] & 0x32) >> 5) == 1;
                            mDeviceBean.setMinCons(minCcons);
                            // Money flag and amount are decoded only when the minimum flag is set;
                            // otherwise their earlier values stay in the record.
                            if (minCcons) {
                                boolean moneyCons = ((package_[25] & 0x04) >> 2) == 1;
                                mDeviceBean.setMoneyCons(moneyCons);
                                double minConsumption = 0.0d;
                                byte[] minConbsbyte = new byte[3];
                                System.arraycopy(package_, 60, minConbsbyte, 0, 3);
                                if (moneyCons) {
                                    // As money, bytes 60 to 62 are BCD in hundredths, so 001500
                                    // gives 15.0 yuan.
                                    minConsumption = 0.01 * (Integer.parseInt(BCDDecode.bcd2Str(minConbsbyte)));
                                } else {
                                    // As a volume they form one hex number: 00 03 E8 is 1000, cut
                                    // to 100.0 when the sampling index is 0 or 3.
                                    minConsumption = Integer.parseInt(HexTools.getHexString(minConbsbyte), 16);
                                    if (sampling == 0 || sampling == 3) {
                                        minConsumption *= 0.1d;
                                    }
                                }
                                mDeviceBean.setMinConsumption(minConsumption);
                            }
                        }
                    }

                    // The UI is refreshed only after every field is decoded; the link is then
                    // dropped so the next pull reconnects. Only this whole, valid frame cancels
                    // the 15 s timeout posted after the first packet was sent.
                    setChartData();
                    // The grid adapter holds the same record, so notifying it is enough to show
                    // the new values.
                    mInfoGridAdapter.notifyDataSetChanged();
                    // the list adapter copies the periods when it is made, so it is made anew
                    mInfoListAdapter = new InfoListAdapter(mContext, mDeviceBean.getPeriodUsed(), mDeviceBean.getCurrentPeriod(), mDeviceBean.getWritePeriod(), mDeviceBean.getOpenDate());
                    mPeriodListView.setAdapter(mInfoListAdapter);
                    mHandler.removeMessages(NORMAL_OUTTIME);
                    mSwipe.setRefreshing(false);
                    bluetoothLeService.disconnect();
                    Toast.makeText(mContext, "更新数据成功", Toast.LENGTH_SHORT).show();
                }

            }

        }

    }


    @Override
    public void onWriteSuccess() {
        //写成功
        sendData();
    }

    /**
     * Message code for the timeout that ends a refresh with no valid reply.
     */
    private static final int NORMAL_OUTTIME = 1; //延迟发送消息
    private static final int OUTTIME = 15 * 1000; //超时时间 15s
    /**
     * Message code for starting the three-piece send.
     */
    private static final int SEND_DATA = 0;
    /**
     * Runs on the main thread, which keeps index, mData and the views in the same thread as the
     * BLE callbacks that touch them.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_DATA:
                    // Resetting index makes every send begin with the first piece, even if an
                    // earlier send stopped midway.
                    index = 0;
                    sendData();
                    // The timeout is armed after the first piece, and only a whole valid frame
                    // removes it.
                    mHandler.sendEmptyMessageDelayed(NORMAL_OUTTIME, OUTTIME);
                    break;
                case NORMAL_OUTTIME:
                    // The timeout only informs the user and stops the spinner; the connection is
                    // left as it is.
                    Toast.makeText(mContext, "操作超时", Toast.LENGTH_SHORT).show();
                    mSwipe.setRefreshing(false);
                    break;
            }
            return true;
        }

    });
    /**
     * index is the next piece to write (0 to 3); length is the expected length byte of the frame
     * being collected.
     */
    private int index, length;
    /**
     * The full command frame; it must be at least 46 bytes for the three pieces.
     */
    private byte[] mData; //发送的数据
    /**
     * Hex text of the reply pieces collected since the last 68 start.
     */
    private StringBuilder mBuilder = new StringBuilder();

    /**
     * Writes piece number index and moves index on; the next call comes from onWriteSuccess.
     */
    private void sendData() {
        // After the third piece index is 3, so the write success that follows resets it and sends
        // nothing.
        if (index == 3) {
            index = 0;
            return;
        }
        // Without a command frame nothing is written and the spinner stops.
        if (mData == null) {
            Toast.makeText(mContext, "暂无可刷新的数据", Toast.LENGTH_SHORT).show();
            mSwipe.setRefreshing(false);
            index = 0;
            return;
        }

        // 数据分三包发送：20、20、6 字节
        byte[] temp;
        if (index < 2) {
            temp = new byte[20];
            // Pieces 0 and 1 copy bytes 0 to 19 and 20 to 39, and piece 2 copies bytes 40 to 45.
            System.arraycopy(mData, index * 20, temp, 0, 20);
        } else {
            temp = new byte[6];
            System.arraycopy(mData, index * 20, temp, 0, 6);
        }
        // The connected service must exist here; it is the same one that produced the
        // write-success callback.
        bluetoothLeService.write(temp);
        index++;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping queued messages keeps a pending send or timeout from touching views after the
        // screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        // Unbinds the service that was bound in doBusiness.
        unbindService(serviceConnection);
    }
}
