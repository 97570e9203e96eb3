/*
 * Shows each bound meter as a ViewPager page, keeps its readings current from BLE advertisements
 * and server queries, and runs one meter or card-reader transfer session at a time. Each page's
 * WaterFragment sits at the same index as its XmlDeviceBean. A shake, the sync button or a
 * purchase result starts a session: frames are queued in dataList, the meter is found by scanning
 * or by a direct connect, onConnect posts METER_SEND_DATA, and onDataAvailable rebuilds each reply
 * from notifications, parses it, and then either sends the next queued frame or uploads the reply
 * through upLoadHex. mHandler schedules every timed step and shares countdown, index, dataList,
 * mBuilder and the connection flags with the callbacks, so an abort is usually one
 * removeCallbacksAndMessages(null). Server calls encrypt their body with AppConstant.sKey; when a
 * reply arrives through onDelayed they fetch a fresh key with Utils.getKey and call themselves
 * again.
 */
package com.zallenix.bluetoothmeter.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.activity.InfoActivity;
import com.zallenix.bluetoothmeter.activity.MainActivity;
import com.zallenix.bluetoothmeter.activity.RechargeActivity;
import com.zallenix.bluetoothmeter.activity.RecordActivity;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.adapter.FuncGridAdapter;
import com.zallenix.bluetoothmeter.adapter.LeftAreaListAdapter;
import com.zallenix.bluetoothmeter.adapter.ScanAdapter;
import com.zallenix.bluetoothmeter.adapter.SpinnerListAdapter;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.DeviceBean;
import com.zallenix.bluetoothmeter.bean.FuncBean;
import com.zallenix.bluetoothmeter.bean.GetCardInfo;
import com.zallenix.bluetoothmeter.bean.GetCardInfoBean;
import com.zallenix.bluetoothmeter.bean.GetMeterInfo;
import com.zallenix.bluetoothmeter.bean.GetMeterInfoBean;
import com.zallenix.bluetoothmeter.bean.GetMeterListBean;
import com.zallenix.bluetoothmeter.bean.MemberInfoBean;
import com.zallenix.bluetoothmeter.bean.ReaderCardInfo;
import com.zallenix.bluetoothmeter.bean.UpLoadBroadcastBean;
import com.zallenix.bluetoothmeter.bean.UploadHexBean;
import com.zallenix.bluetoothmeter.bean.UserInfoBean;
import com.zallenix.bluetoothmeter.bean.WarningBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.WaterPriceBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlBaseBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDevices;
import com.zallenix.bluetoothmeter.broadcast.GattUpdateReceiver;
import com.zallenix.bluetoothmeter.broadcast.LoadSuccessReceiver;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.jetsonblereader.BleMessageBase;
import com.zallenix.bluetoothmeter.jetsonblereader.JetsonBelRead;
import com.zallenix.bluetoothmeter.listener.OnGetConfigListener;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.listener.OnScanListener;
import com.zallenix.bluetoothmeter.listener.OnSuccessListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.okgo.request.PostRequest;
import com.zallenix.bluetoothmeter.service.BluetoothLe;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import com.zallenix.bluetoothmeter.util.BCDDecode;
import com.zallenix.bluetoothmeter.util.BitConverter;
import com.zallenix.bluetoothmeter.util.HexTools;
import com.zallenix.bluetoothmeter.util.LogToFile;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.SharedPreferencesUtils;
import com.zallenix.bluetoothmeter.util.Utils;
import com.google.gson.Gson;
import com.rd.PageIndicatorView;
import com.tuyenmonkey.mkloader.MKLoader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import okhttp3.Call;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Fragment of the main screen's devices: it sets up the warning channel, the sensor, the BLE
 * connection and the popups that control a transfer, and drives the BLE meter session, from
 * connect through read, optional card write and upload, down to disconnect. mDeviceBean and
 * mFragments are both indexed by mConnectPosition, so the two lists must keep the same order.
 *
 * It turns meter advertisements into DeviceBean state: mBleMeterScan drives the page of the device
 * being shown, and onlyScan builds the list of nearby devices.
 */
@SuppressWarnings("unchecked")
public class DeviceFragment extends BaseFragment implements OnReceiveListener, OnSuccessListener {
	/**
	 * What-codes for mHandler. Some values repeat across the groups in this class: NORMAL_OUTTIME
	 * and REQUEST_BUY_SUCCESS are both 1, and RESULT_CONNECT and STATUS_COMMUNITY are both 6. Each
	 * group is used in only one place (the handler switch, mSpinnerStatus, requestCode or
	 * resultCode), so the values never meet in the same comparison.
	 */
	private static final int METER_SEND_DATA = 0X00;//水表发送数据
	private static final int NORMAL_OUTTIME = 1;//一般异常超时
	private static final int READ_RSSI = 2;
	private static final int READER_READ = 3;
	private static final int READER_WRITE = 4;
	private static final int READER_WRITE_CONTINUE = 5;//读卡器连续写卡
	private static final int RESULT_CONNECT = 6;
	private static final int STATUS_COMMUNITY = 6;//小区
	private static final int STATUS_BUILDING = 7;//楼号
	private static final int STATUS_UNIT = 8;//房间
	private static final int NOTIFY_SCANLIST_UPDATE = 9;//通知蓝牙数据更新
	private static final int NOTIFY_SCANLIST_CLEAR = 10;//通知蓝牙数据清除
	private static final int REQUEST_ENABLE_BT = 13;
	private static final int REPEAT_SCAN = 14;
	private static final int CONNECTING_TEXT = 15;
	private static final int REPEAT_GET_METER_INFO = 16;
	private static final int SEND_OUTTIME = 17;//发送数据超时
	private static final int SEND_COUNTDOWN = 20;//发送倒计时
	private static final int REPEAT_GET_CARDINFO = 21;//读卡
	/**
	 * Request codes for startActivityForResult. onActivityResult tells them from the handler codes
	 * by where they arrive, not by value.
	 */
	private static final int REQUEST_BUY_SUCCESS = 1;
	private static final int REQUEST_LOGIN = 2;
	
	/**
	 * Milliseconds. OUTTIME bounds a single meter frame through SEND_OUTTIME and a reader read
	 * through NORMAL_OUTTIME. FIVEOUTTIME spaces the RSSI poll and the REPEAT_GET_METER_INFO poll.
	 */
	private static final int OUTTIME = 15000;
	private static final int FIVEOUTTIME = 5000;
	/**
	 * view decleration
	 */
	private DrawerLayout mDrawerLayout;
    private ImageView mLeftOrder;
    private View mLeftViewArea;
    private ListView mLeftAreaList;
    private LeftAreaListAdapter mLeftAreaListAdapter;
    private RadioGroup mLeftRadioGroup;
    private SwipeRefreshLayout mLeftViewNearby;
    private ListView mLeftListView;
    private GridView mBtnLayout;
    private ImageView mBackToBtn;
    private FuncBean mFuncBean;
    //正常显示 报警显示
    private ImageView mMarqueeIv;
    private TextView mMarqueeText;
    private List<String> mStrings = new ArrayList<>();
    private PageIndicatorView mIndicator;
    /**
     * Set true by onConnect and false by a full disconnect, by SEND_OUTTIME and by unbindService.
     * CONNECTING_TEXT restarts the scan only while this is false during a reconnect, and onResume
     * copies it onto the Bluetooth logo of the connected page.
     */
    private boolean isConnected = false;//yes,蓝牙连接成功
    /**
     * The frame now in flight. sendData takes it off the head of dataList, sendSubpacData cuts it
     * into 20-byte chunks for NB meters, and SEND_OUTTIME puts it back at the head so the next
     * connection sends the same frame again.
     */
    private byte[] mData;
	/**
	 * viewpage
	 */
    private ViewPager mViewPager;
    private DeviceViewpagerAdapter mDeviceViewpagerAdapter;
    //当前指数
    private int index;
    private int length;
	/**
	 * When true, a successful meter reply that is not the time-card step is uploaded. When false,
	 * the session ends with the success popup instead. Each sync start sets it false. The
	 * Bluetooth time-card step and a data-only sync set it true, and NB replies outside the time
	 * step upload whatever its value.
	 */
	private boolean isNeedUpload = true;
    //是否是充值卡
	private boolean isRecharge = true;	//是否充值,true为正在充值
    //当前显示种类
	private List<XmlDeviceBean> mDeviceBean;
	/**
	 * Index of the page on screen. It can differ from mConnectPosition when the user swipes during
	 * a transfer. Session steps mostly use mConnectPosition and display steps use mPosition.
	 */
	private int mPosition;
	private ImageView mConnectingIv;
	private TextView mConnectingTv;
	private MKLoader mConnecting;
	private Button mConnectingBtn;
	private View mConnectingView;
    //连接蓝牙弹窗
	private PopupWindow mConnectPop;
	private ImageView mConnectingClose;
    private Vibrator mVibrator;
    /**
     * While true, mBleMeterScan connects to the address of the next matching advertisement for the
     * page on screen. It is cleared when the connect popup closes, when the drawer closes, on a
     * full disconnect, on clearData and when the transfer countdown runs out.
     */
    private boolean needConnect = false;
    private boolean isOnlyRead = false;
    //数据暂存列表
    private List<byte[]> dataList = new ArrayList<>();
    private ReaderCardInfo mCardInfo;
    /**
     * Seconds shown in the connect popup. Each session start sets it to 40, and the
     * CONNECTING_TEXT or SEND_COUNTDOWN loop takes one off per tick, aborting the session when it
     * reaches 0.
     */
    private int countdown = 100;
    /**当前连接设备的位置*/
    //当前连接位置，默认-1防止连接第一个位置
    private int mConnectPosition = -1;
    /**
     * Set by serviceConnection and cleared by onServiceDisconnected and onDestroy. sendData,
     * writeCard, the connect paths and the upload callbacks call it without a null check, so a
     * session can only start after onServiceConnected has run.
     */
    private BluetoothLeService bluetoothLeService;// 无线蓝牙连接
    //数据管理
	private BluetoothLe bluetoothle;
	/**
	 * Holds what bindService returned. onDestroy and unbindService unbind only when it is set, and
	 * setBle binds again and overwrites it on every onResume.
	 */
	private boolean isServiceBind = false;
	private GattUpdateReceiver gattUpdateReceiver;
	private Intent mGattServiceIntent;
    //弹窗显示状态
	private int mSpinnerStatus;
	private TextView mSpinnerCommunity;
	private TextView mSpinnerBuilding;
	private TextView mSpinnerUnit;
	
	/**
	 * Tells the reader reply handler whether a 56-character block is the read-back after a write,
	 * to be compared with the write hex, or a plain read that may start a write.
	 */
	private boolean isWriteCard = false;
	/**
	 * Ticks counted by READER_WRITE_CONTINUE, one per second; at 5 the card write is restarted.
	 */
	private int timeout;
	
	private SpinnerListAdapter mSpinnerListAdapter;
	private View mResultLayout;
    //排序，倒序 false,正序true
	private boolean isOrder = true;
	
	private FuncGridAdapter mFuncGridAdapter;
	private LoadSuccessReceiver mLoadSuccessReceiver;
	private SensorManager mManager;
    //更多弹窗
	// 更多功能弹窗
	private PopupWindow mMorePop;
	/**
	 * The card image written block by block, as characters index*8 up to (index+1)*8. A
	 * 56-character image is therefore blocks 0 to 6 (7 × 8 = 56), the same length the read-back is
	 * checked at.
	 */
	private String mReaderWriteHex;
	
	/**
	 * Write attempts. startWriteCard sets it to 0 and then increments it, and onDataAvailable
	 * compares it with 3 when the read-back differs from the image.
	 */
	private int times;

    //传输允许判断
	private boolean isConnectBtnShow = false;

    //标志位 是否补卡
    private boolean isTimeCard = false;
    /**待发送数据*/
    private byte[] mTimeData;
    
    /**
     * Set by a data-only sync in onConnect. While it is set, setErrorCode treats error code 2 as
     * normal.
     */
    private boolean isGetVersion = false;
    /**
     * Hex text of incoming notifications. For meters it grows until handleData finds a whole
     * frame, and is then replaced by that frame alone. sendData empties it before each new frame
     * so leftover bytes are not joined to the next reply. The card-reader path reuses it for the
     * 56-character card block.
     */
    private StringBuilder mBuilder = new StringBuilder();
	/**
	 * Anchor view for the connect popup in showConnectPop.
	 */
	private View mMainLayout;
    //当前显示列表
	private List<WaterFragment> mFragments = new ArrayList<>();
    /**
     * Nearby devices keyed by BLE address, so a repeat advertisement updates one DeviceBean
     * instead of adding a row. mDeviceList holds the same beans in first-seen order for
     * ScanAdapter.
     */
    private LinkedHashMap<String, DeviceBean> mDeviceMap = new LinkedHashMap<>();//去重
	/**搜索到的设备*/
    //传输的数据
	private ArrayList<DeviceBean> mDeviceList = new ArrayList<>();
	private ScanAdapter mScanAdapter;
	/**
	 * Set by SEND_OUTTIME before it drops the link. While it is set, onDisconnect does no
	 * teardown, and the next onConnect only queues METER_SEND_DATA and clears it.
	 */
	private boolean isReconnect = false;	//判断是否重新连接

    /**
     * 蓝牙服务绑定的回调
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        // After the service initializes, meter scanning is scheduled 3 s later, but only when
        // Bluetooth is already on; otherwise the REQUEST_ENABLE_BT result starts it. If initialize
        // fails, the service reference stays set but no scan is scheduled.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "准备绑定蓝牙服务");
            bluetoothLeService = ((BluetoothLeService.BluetoothLeBinder) service)
                    .getService();
            if (!bluetoothLeService.initialize()) {
                Log.e(TAG, "蓝牙服务绑定失败");
                return;
            }
            Log.i(TAG, "蓝牙服务绑定成功");
            final BluetoothAdapter bleAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (bleAdapter.isEnabled()) {
				bluetoothle.setOnScanListener(mBleMeterScan);
				mHandler.sendEmptyMessageDelayed(REPEAT_SCAN, 3000);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothLeService = null;
        }
    };
	
	/**
	 * The state machine behind sessions and polling. Each case either runs a step and reposts
	 * itself (scan, RSSI, countdowns, server polls) or arms a timeout. Code that finishes or
	 * aborts a session calls removeCallbacksAndMessages(null), which stops every loop at once, so
	 * anything still wanted afterwards, such as REPEAT_SCAN, has to be posted again.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
				case METER_SEND_DATA:// 水表发送指令
					// Sends the head of dataList. onDataAvailable posts this code again after each
					// successful reply, so the queue drains one frame per answer.
					sendData();
					isOnlyRead = false;
					break;
				case NORMAL_OUTTIME://正常超时(水表)
					// Posted only by READER_READ, 15 s after a card read request; the reader reply
					// path cancels it by clearing the handler. When it fires, the queue is
					// dropped, the link is closed and the page animations stop.
					index = 0;
					dataList.clear();
					showConnectPop(false, true, "搜索设备时超时，请重试");
					// mConnectPosition must already point at the session's page; at its -1 default
					// this get throws.
					WaterFragment userInterfaceFragment = mFragments.get(mConnectPosition);
					if (bluetoothLeService!=null) {
						bluetoothLeService.disconnect();
					}
					userInterfaceFragment.startBleSignalAnimation(false);
					userInterfaceFragment.startMeterRotate(false);
					userInterfaceFragment.setBleLogoBg(false);
					break;
				case READ_RSSI: // 读RSSI

					if (bluetoothLeService != null) {
						bluetoothLeService.readRemoteRssi();
					}

					// Reposts itself every 5 s. onDisconnect's teardown and any full handler clear
					// stop it.
					mHandler.sendEmptyMessageDelayed(READ_RSSI, FIVEOUTTIME);
					break;
				case READER_READ:
					// Reader session: ask for a card read, show the signal animation, and arm the
					// 15 s NORMAL_OUTTIME that the reply cancels.
					byte[] data = JetsonBelRead.rfRead(0);
					if (bluetoothLeService != null) {
						bluetoothLeService.write(data);
					}
					userInterfaceFragment = mFragments.get(mConnectPosition);
					userInterfaceFragment.startBleSignalAnimation(true);
					isOnlyRead = true;
					mHandler.sendEmptyMessageDelayed(NORMAL_OUTTIME, OUTTIME);
					isWriteCard = false;
					break;
				case READER_WRITE:// 调用写卡方法
					startWriteCard();
					isWriteCard = true;
					break;
				case READER_WRITE_CONTINUE:
					// Watchdog for card writes. startWriteCard posts it at once and resets
					// timeout, so it ticks at timeout 0, 1, 2, 3 and 4, one second apart, and at 5
					// rewrites the card; that rewrite posts it again and restarts the cycle.
					// writeSuccess and a matching read-back remove it.
					if (timeout >= 5) {
						showToast("写卡超时，正在重新写卡");
						startWriteCard();
					} else {
						timeout++;
						mHandler.sendEmptyMessageDelayed(READER_WRITE_CONTINUE, 1 * 1000);
					}
					break;
				case NOTIFY_SCANLIST_UPDATE:
					// Scan callbacks and user-info replies post these codes, so the adapter
					// updates run on the handler's thread and not inside the callback.
					mScanAdapter.setDeviceList(mDeviceList);
					break;
				case NOTIFY_SCANLIST_CLEAR:
					mScanAdapter.clearDeviceList();
					break;
				case REPEAT_SCAN://重复搜索
					// Removing first folds repeated posts into one pending rescan. The
					// stop-then-start restarts the scan once a minute; while Bluetooth is off,
					// only the next minute's attempt is scheduled.
					mHandler.removeMessages(REPEAT_SCAN);
					if (bluetoothle.isEnable()) {
						bluetoothle.scanLeDevice(false);
						bluetoothle.scanLeDevice(true);
					}
					mHandler.sendEmptyMessageDelayed(REPEAT_SCAN, 60000);
					break;
				case CONNECTING_TEXT:
					// Transfer phase. It ticks once a second because showConnectPop posts this
					// code again with each "connected, transferring" message. At 0 every pending
					// step is dropped, scanning resumes and the timeout text is shown. While a
					// reconnect is pending and the link is still down, the scan is restarted
					// whenever countdown%33 == 2, which from 40 means at 35 and again at 2.
					if (countdown==0) {
						mHandler.removeCallbacksAndMessages(null);
						mHandler.sendEmptyMessage(REPEAT_SCAN);
						showConnectPop(false, true, "传输数据超时，请重试");
						needConnect = false;
						break;
					}
					if (countdown%33==2&&isReconnect&&!isConnected) {
						bluetoothle.scanLeDevice(false);
						bluetoothle.scanLeDevice(true);
					}
					countdown--;
					showConnectPop(true, false, "连接成功，正在传输数据..."+countdown);
					break;
				case SEND_COUNTDOWN://发送倒计时
					// Search phase, also posted again each second by showConnectPop. Counting down
					// from 40, the branch below runs at 40, 30, 20 and 10. With no stored address
					// it restarts the scan; otherwise it retries a direct connect to the address
					// of the bean at mPosition. At 0 the session ends with the search-timeout
					// text.
					if (countdown==0) {
						mHandler.removeCallbacksAndMessages(null);
						mHandler.sendEmptyMessage(REPEAT_SCAN);
						showConnectPop(false, true, "搜索设备时超时，请重试");
						break;
					}
					if (countdown%10==0) {
						bluetoothle.scanLeDevice(false);
					if (TextUtils.isEmpty(mDeviceBean.get(mPosition).getBleAddress())) {
						bluetoothle.scanLeDevice(true);
					}else {
						bluetoothle.scanLeDevice(false);
						bluetoothLeService.connect(mDeviceBean.get(mPosition).getBleAddress());
					}
					}
					countdown--;
					showConnectPop(true, false, "正在搜索蓝牙设备..."+countdown);
					break;
				case REPEAT_GET_CARDINFO:
					// Only for the Bluetooth meter types on the shown page. The in-flight request
					// tagged "getCardinfo" is cancelled and sent again. getCardInfo itself
					// schedules this code 10 s later, so card info keeps polling until the handler
					// is cleared or another device type is shown.
					if (mDeviceBean.size() > 0) {
						XmlDeviceBean deviceBean = mDeviceBean.get(mPosition);
						if ((deviceBean.getType() == AppConstant.BLUETOOTH_METER)||(deviceBean.getType() == AppConstant.NB_BLUETOOTH_METER)) {
							OkGo.getInstance().cancelTag("getCardinfo");
							mHandler.removeMessages(REPEAT_GET_CARDINFO);
							getCardInfo(deviceBean, true);
						}
					}
					break;
				case REPEAT_GET_METER_INFO:
					// Polls server meter info for the shown page every 5 s. Once the meter has
					// been heard over BLE (its id is in mUploadMap), polling stops without another
					// post. getMeterInfo also removes this code for plain Bluetooth meters.
					if (mDeviceBean.size() > 0) {
						XmlDeviceBean bean = mDeviceBean.get(mPosition);
						OkGo.getInstance().cancelTag("getMeterInfo");
						mHandler.removeMessages(REPEAT_GET_METER_INFO);
						if (mUploadMap.containsKey(bean.getMeterName())) {
							break;
						}
							getMeterInfo(bean.getMeterName(), false);
							mHandler.sendEmptyMessageDelayed(REPEAT_GET_METER_INFO, FIVEOUTTIME);
					}
					break;
				case SEND_OUTTIME:
					// No reply within 15 s. The unanswered frame goes back to the head of the
					// queue, the link is dropped, and needConnect lets mBleMeterScan reconnect on
					// the next advertisement. isReconnect keeps that disconnect from tearing the
					// session down and makes the reconnect only send again. The case then falls
					// into default, which just breaks.
					dataList.add(0, mData);
					isReconnect = true;
					isConnected = false;
					needConnect = true;
					if (bluetoothLeService != null) {
						bluetoothLeService.disconnect();
					}
				default:
					break;
			}
	        return true;
	        
        }
    });
	/**
	 * Meter ids heard in BLE advertisements, each with the time it was first heard. A present id
	 * ends REPEAT_GET_METER_INFO polling and keeps getMeterInfo from overwriting live readings.
	 * onActivityResult uses it to decide whether an NB meter is nearby, and clearData empties it.
	 */
	private HashMap<String, Long> mUploadMap = new HashMap<>();
    /**
     * 扫描的回调
     */
    private OnScanListener mBleMeterScan = new OnScanListener() {
        @Override
        public void scan(String name, String address, int rssi, byte[] bytes) {
            // Names shorter than four characters are dropped before substring(4) could fail. Only
            // "JNM-" names with a payload that is not all zero go further, and readings are
            // applied only when the meter's bean is the page on screen. For that page, the
            // four-button grid and the shake sensor are restored and a pending connect is issued
            // before the payload is decoded.
            if (!TextUtils.isEmpty(name)) {
                if (name.length() < 4) {
                    return;
                }
                if (name.startsWith("JNM-")) {
                    if (Utils.isAllZero(HexTools.getHexString(bytes)))
                        return;
                    String iotId = name.substring(4);
                    BleMessageBase base = new BleMessageBase(bytes, true);
                    byte[] data = base.getData();
                    String log = HexTools.getLog(data);

                    // Recorded before the bean lookup, so any "JNM-" meter heard, bound or not,
                    // lands here. Later sightings keep the first time.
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
                    final int position = mDeviceBean.indexOf(deviceBean);
                    if (position == -1)
                        return;
                    WaterFragment fragment;
                    if (mFragments.size() == 0) {
                        return;
                    }
                    // Advertisements of bound meters whose page is not on screen are ignored until
                    // that page is selected.
                    if ((mPosition == position)) {
                        if (mPosition == position) {
                            // The grid is rebuilt only when it has lost the sync button.
                            // setConnectIv just below rebuilds it again and picks the sync icon
                            // from the bean's write state.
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

                    // A pending REPEAT_SCAN is removed and scanning is stopped before the connect
                    // call is made.
                    if (needConnect && bluetoothLeService != null) {//扫到发送连接
                        mHandler.removeMessages(REPEAT_SCAN);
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
                    // Only 25- or 27-byte advertisements with at least 25 decoded bytes are
                    // parsed, which keeps every index below, up to data[24], in range. Bytes 2-3,
                    // reversed, give the model text; "34F2" selects the NB layout, and any other
                    // model uses the plain Bluetooth layout.
                    if ((bytes.length == 25 || bytes.length == 27) && data.length >= 25) {
                        deviceBean.setData(log);
                        byte[] metermodel = new byte[2];
                        System.arraycopy(data, 2, metermodel, 0, 2);
                        BitConverter.reverse(metermodel);
                        String metermodelStr = HexTools.getHexString(metermodel);
                        deviceBean.setMetermodel(metermodelStr);
                        if ("34F2".equals(metermodelStr)) {//NB-IOT特殊处理
                            deviceBean.setType(AppConstant.NB_BLUETOOTH_METER);
                            byte[] data2 = new byte[2];
                            System.arraycopy(data, 0, data2, 0, 2);
                            BitConverter.reverse(data2);
                            // suishu is bytes 0-1, reversed and read as BCD. It decides below
                            // whether the total is rescaled for fine sampling steps.
                            int suishu = Integer.parseInt(BCDDecode.bcd2Str(data2));
                            // The low nibble of byte 24 indexes NB_BLE_SAMPLINGS. An index past
                            // the end of that table ends parsing here, after data, model and type
                            // have already been stored.
                            int sampling = data[24] & 0x0F;
                            if (sampling >= AppConstant.NB_BLE_SAMPLINGS.length) {
                                return;
                            }

                            deviceBean.setSampling(AppConstant.NB_BLE_SAMPLINGS[sampling]);
                            data2 = new byte[4];
                            System.arraycopy(data, 13, data2, 0, 4);
                            String temp = BCDDecode.bcd2Str(data2);
                            StringBuilder sb = new StringBuilder(temp);
                            // BCD bytes 13-16 give eight digits, and a point is placed after the
                            // fourth. If bcd2Str yields "00123456", this makes "0012.3456", which
                            // parses to 12.3456. Bit 4 of byte 23 marks a negative balance, but a
                            // zero balance is never negated, so -0.0 cannot appear.
                            sb.insert(4, ".");
                            temp = sb.toString();
                            double remainMoney = Double.parseDouble(temp);
                            if ((data[23] & 0x10) >> 4 == 1 && remainMoney != 0) {
                                deviceBean.setRemainMoney(-remainMoney);
                            } else {
                                deviceBean.setRemainMoney(remainMoney);
                            }

                            data2 = new byte[4];
                            System.arraycopy(data, 17, data2, 0, 4);
                            temp = HexTools.getHexString(data2);
                            BigDecimal equip_used = BigDecimal.valueOf(Integer.parseInt(temp, 16));
                            // Bytes 17-20 are read as one hex number and divided by 1000, so 00 01
                            // E2 40 (123456) becomes 123.456. When suishu is 120 or less, the
                            // total is also multiplied by 100 for sampling 0.001 (giving 12345.6)
                            // or by 10 for sampling 0.01. Integer.parseInt accepts at most
                            // 7FFFFFFF, so a top byte of 80 or more throws out of this callback.
                            equip_used = equip_used.divide(BigDecimal.valueOf(1000));//表的用量，去掉沙数
                            if (suishu <= 120) {
                                double sp = deviceBean.getSampling();
                                if (sp == 0.001) {//0.001的特殊处理
                                    equip_used = equip_used.multiply(BigDecimal.valueOf(100));
                                } else if (sp == 0.01) {//0.01的特殊处理
                                    equip_used = equip_used.multiply(BigDecimal.valueOf(10));
                                }
                            }
                            deviceBean.setTotalUsed(equip_used.doubleValue());
                            // Byte 22 carries the battery level in bits 0-2 and the money flag in
                            // bit 7. Bit 6 of byte 23 is the NB work flag, and the high nibble of
                            // byte 24 indexes NB_BLE_SAMPLINGS_MODE. An out-of-range mode ends
                            // parsing with the valve and status fields left from the previous
                            // advertisement.
                            deviceBean.setBattery(data[22] & 0x07);
                            deviceBean.setUseMoney(((data[22] & 0xFF) >> 7) == 1);
                            deviceBean.setNbWork(((data[23] & 0x40) >> 6) == 1);
                            int samplingmode = (data[24] & 0xFF) >> 4;
                            if (samplingmode >= AppConstant.NB_BLE_SAMPLINGS_MODE.length) {
                                return;
                            }
                            deviceBean.setSamplingMode(AppConstant.NB_BLE_SAMPLINGS_MODE[samplingmode]);

                            // Byte 21 holds the status bits: bit 1 valve fault, bit 0 valve open,
                            // bit 2 low power, bit 3 emp, bit 4 set while the clock is unset (so
                            // setSetTime gets true when it is 0), bit 5 forced open, and bits 6-7
                            // the meter status. The open and close animations run only on a change
                            // from the stored status text, so a reading that follows a fault or an
                            // empty status never animates.
                            if (((data[21] & 0x02) >> 1) == 1) {
                                deviceBean.setStatusName("阀异常");
                            } else if ((data[21] & 0x01) == 0) {//阀关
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

                            deviceBean.setSetTime(((data[21] & 0x10) >> 4) == 0);

                            deviceBean.setForceOpenValve(((data[21] & 0x20) >> 5) == 1);

                            deviceBean.setEmp(((data[21] & 0x08) >> 3) == 1);

                            deviceBean.setLowPower(((data[21] & 0x04) >> 2) == 1);

                            deviceBean.setUsercode1(data[4]);
                            deviceBean.setUsercode2(data[5]);

                            deviceBean.setMeterStatus((data[21] & 0xFF) >> 6);

                            // Each parsed advertisement redraws the page and recomputes the
                            // warning line. setErrorCode skips beans that are not at mPosition.
                            fragment.updateView(deviceBean);
                            setErrorCode(deviceBean);
                        } else {
                            deviceBean.setType(AppConstant.BLUETOOTH_METER);
                            // Plain Bluetooth layout: bits 3-5 of byte 22 index SAMPLINGS, and the
                            // index is checked against the table length.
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
                                deviceBean.setRemainMoney(-remainMoney);
                            } else {
                                deviceBean.setRemainMoney(remainMoney);
                            }

                            data2 = new byte[7];
                            System.arraycopy(data, 6, data2, 0, 7);
                            String code = BCDDecode.bcd2Str(data2);
                            // Bytes 6-12, read as BCD, are the meter number the meter reports
                            // about itself. When it differs from the bound name, needFix makes
                            // onConnect send the FIX frame first and changes how onDataAvailable
                            // treats the first reply.
                            if (!code.equals(deviceBean.getMeterName())) {
                                deviceBean.setNeedFix(true);
                            } else {
                                deviceBean.setNeedFix(false);
                            }

                            data2 = new byte[3];
                            System.arraycopy(data, 17, data2, 0, 3);
                            temp = HexTools.getHexString(data2);
                            // A 24-bit total from bytes 17-19, taken as tenths for sampling 0.01
                            // or 0.1: 00 04 57 is 1111, stored as 111.1.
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
        // Fills the nearby list in the drawer. Names with any of three prefixes are accepted. Each
        // sighting updates or adds the DeviceBean for its address and refreshes the list, and the
        // payload is decoded only when its text differs from the text stored last time. Unlike
        // mBleMeterScan, it writes list fields (setRemain, setValusStatus) and never touches
        // pages.
        @Override
        public void scan(String name, String address, int rssi, byte[] bytes) {
            if (!TextUtils.isEmpty(name)) {
                if (!(name.startsWith("JNB-") || name.startsWith("JNM-") || name.startsWith("JETSON-BLE"))) {
                    return;
                }

                DeviceBean deviceBean;
                if (mDeviceMap.containsKey(address)) {
                    deviceBean = mDeviceMap.get(address);
                    deviceBean.setBleName(name);
                    deviceBean.setBleAddress(address);
                    deviceBean.setRssi(rssi);
                    // NOTIFY_SCANLIST_UPDATE is sent for every sighting, new or known, even when the payload is
                    // later ignored.
                    mHandler.sendEmptyMessage(NOTIFY_SCANLIST_UPDATE);
                } else {
                    deviceBean = new DeviceBean(name, address, rssi);
                    mDeviceMap.put(address, deviceBean);
                    mDeviceList.add(deviceBean);
                    mHandler.sendEmptyMessage(NOTIFY_SCANLIST_UPDATE);
                }

                String message = HexTools.getLog(bytes);
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                LogToFile.broadcast(message);
                // The all-zero test runs on the logged hex with spaces removed. A blank
                // advertisement still updates the name and RSSI above, but no readings.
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
                // Text identical to the last decoded payload means nothing new. The list is still
                // refreshed so RSSI changes show.
                if (!log.equals(deviceBean.getData())) {
                    if ((bytes.length == 25 || bytes.length == 27) && data.length >= 25) {
                        deviceBean.setData(log);
                        byte[] metermodel = new byte[2];
                        System.arraycopy(data, 2, metermodel, 0, 2);
                        BitConverter.reverse(metermodel);
                        String metermodelStr = HexTools.getHexString(metermodel);
                        deviceBean.setMetermodel(metermodelStr);
                        if ("34F2".equals(metermodelStr)) {//NB-IOT特殊处理
                            deviceBean.setType(AppConstant.NB_BLUETOOTH_METER);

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
                            double remainMoney = Double.parseDouble(temp);
                            if ((data[23] & 0x10) >> 4 == 1 && remainMoney != 0) {
                                deviceBean.setRemain(-remainMoney);
                            } else {
                                deviceBean.setRemain(remainMoney);
                            }

                            data2 = new byte[4];
                            System.arraycopy(data, 17, data2, 0, 4);
                            temp = HexTools.getHexString(data2);
                            BigDecimal equip_used = BigDecimal.valueOf(Integer.parseInt(temp, 16));
                            // The NB total here is only divided by 1000, without the suishu and
                            // sampling rescale that mBleMeterScan applies to page readings.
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
                            deviceBean.setType(AppConstant.BLUETOOTH_METER);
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
                            // The plain layout also turns the low-power bit into the battery
                            // status text shown in the list row.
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
                            // For "JNM-" rows, user name and address are fetched once a key
                            // exists. getUserInfo returns at once when both are already known, so
                            // repeated payloads cost no request.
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
                        mHandler.sendEmptyMessage(NOTIFY_SCANLIST_UPDATE);
                    }
                } else {
                    mHandler.sendEmptyMessage(NOTIFY_SCANLIST_UPDATE);
                }
            }
        }
    };
    /**
     * Builds the pages from the persisted list. Temporary beans are removed, a bean without write
     * hex counts as written, and with no beans a single empty WaterFragment keeps the pager from
     * being empty while the grid is hidden. With no saved data at all, a new XmlBaseBean is made
     * whose one XmlDevices holds mDeviceBean. The first page gets the sync button only if it is a
     * Bluetooth meter type.
     */
    @Override
    public void initView(View view) {
        mMainLayout=find(R.id.device_mainlayout);
        mViewPager=find(R.id.device_viewpager);
        mDrawerLayout=find(R.id.device_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mIndicator=find(R.id.device_indicator);
        mLeftViewNearby =find(R.id.device_left_nearby);
        mLeftViewArea =find(R.id.device_left_area);
        mMarqueeText = find(R.id.device_marquee);
        mMarqueeIv = find(R.id.device_marquee_iv);
        mLeftListView =find(R.id.user_manage_lv);
        mBtnLayout =find(R.id.device_btn_layout);
        mBackToBtn =find(R.id.device_back_to_btn);
        mResultLayout =find(R.id.device_result_layout);
        mSpinnerCommunity=find(R.id.device_spinner_community);
        mSpinnerBuilding=find(R.id.device_spinner_building);
        mSpinnerUnit=find(R.id.device_spinner_unit);
        mLeftAreaList=find(R.id.device_left_area_list);
        mLeftRadioGroup=find(R.id.device_left_rg);
        mLeftOrder=find(R.id.device_left_order);
        InitPopView();

        mFuncBean=new Gson().fromJson("{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"}]}",FuncBean.class);
        if (AppConstant.sXmlBaseBean!=null&&AppConstant.sXmlBaseBean.getDevices()!=null&&AppConstant.sXmlBaseBean.getDevices().size()!=0&&AppConstant.sXmlBaseBean.getDevices().get(0)!=null&& AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean()!=null&&AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean().size()!=0) {
            mDeviceBean = AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean();
            WaterFragment fragment;
            for (Iterator<XmlDeviceBean> iterator = mDeviceBean.iterator(); iterator.hasNext(); ) {
                XmlDeviceBean next = iterator.next();
                if (next.isTemp()){
                    // Temporary beans added from the drawer are removed here as well as in
                    // onDestroy, so they never get a page after a restart.
                    iterator.remove();
                    continue;
                }
                fragment = new WaterFragment();
                fragment.updateView(next);
                mFragments.add(fragment);
                if (TextUtils.isEmpty(next.getWriteHex()))
                    next.setWrited(true);
            }
            mPosition=0;
            if (mDeviceBean.size()==0){
                fragment = new WaterFragment();
                mFragments.add(fragment);
                setVisible(View.INVISIBLE);
            }else {
                XmlDeviceBean bean = mDeviceBean.get(0);
                setErrorCode(bean);
                setConnectIv(bean.isWrited());
                if (bean.getType()==AppConstant.BLUETOOTH_METER||bean.getType()==AppConstant.NB_BLUETOOTH_METER)
                    mFuncBean=new Gson().fromJson("{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"},{\"icon\":7,\"func\":7,\"name\":\"设备同步\"}]}",FuncBean.class);
                else
                    mFuncBean=new Gson().fromJson("{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"}]}",FuncBean.class);
                mBtnLayout.setNumColumns(mFuncBean.getButtons().size());
                setVisible(View.VISIBLE);
                // Fetches user info, meter info and warnings for page 0 here, because the
                // page-change listener does not fire for the initial page.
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
            setVisible(View.INVISIBLE);
            WaterFragment fragment = new WaterFragment();
            mFragments.add(fragment);
        }
        mFuncGridAdapter =new FuncGridAdapter(mContext,mFuncBean );
        mBtnLayout.setAdapter(mFuncGridAdapter);
        mBtnLayout.setNumColumns(mFuncBean.getButtons().size());
        mDeviceViewpagerAdapter =new DeviceViewpagerAdapter(getChildFragmentManager(),mFragments);
        mViewPager.setAdapter(mDeviceViewpagerAdapter);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setCount(mFragments.size());
    }

    /**
     * Creates both popups once. The connect popup is 300 × 270 dp, not focusable and not closed by
     * outside touches, so only its own buttons or code can dismiss it. The more popup is focusable
     * and closes on an outside touch, which the background drawable set below makes work.
     */
    private void InitPopView() {
        mConnectPop = new PopupWindow(Utils.dip2px(getContext(),300),Utils.dip2px(getContext(),270));
        mConnectPop.setFocusable(false);
        mConnectPop.setOutsideTouchable(false);
        // Closing the connect popup restores the background, cancels the pending SEND_COUNTDOWN
        // and CONNECTING_TEXT messages, clears needConnect and posts REPEAT_SCAN.
        mConnectPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1);
                mHandler.removeMessages(SEND_COUNTDOWN);
                mHandler.removeMessages(CONNECTING_TEXT);
                needConnect=false;
                mHandler.sendEmptyMessage(REPEAT_SCAN);
            }
        });
        mConnectingView = getActivity().getLayoutInflater().inflate(R.layout.pop_connecting, null);
        mConnectingIv = mConnectingView.findViewById(R.id.pop_connecting_iv);
        mConnectingClose = mConnectingView.findViewById(R.id.pop_connecting_close);
        mConnectingTv = mConnectingView.findViewById(R.id.pop_connecting_tv);
        mConnecting = mConnectingView.findViewById(R.id.pop_connecting);
        mConnectingBtn = mConnectingView.findViewById(R.id.pop_connecting_btn);
        mConnectPop.setContentView(mConnectingView);

        mMorePop = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mMorePop.setFocusable(true);
        mMorePop.setOutsideTouchable(true);
        mMorePop.setBackgroundDrawable(new BitmapDrawable());
        mMorePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1);
            }
        });
        View view = getActivity().getLayoutInflater().inflate(R.layout.pop_more, null);
        // Every entry in the more popup is handled by widgetClick, through this fragment as click
        // listener.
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


    /**
     * A variant of the nearby-list parser that accepts only "JNM-" names and only 25-byte
     * payloads, decoded with the plain Bluetooth layout. It shares mDeviceMap and mDeviceList with
     * onlyScan, and skips payloads whose decoded text matches the stored one.
     */
    private OnScanListener sleepScan = new OnScanListener() {
        @Override
        public void scan(String name, String ble_address, int rssi, byte[] data) {
            if (!TextUtils.isEmpty(name)) {
                if (!name.startsWith("JNM-"))
                    return;
                DeviceBean deviceBean;
                if (mDeviceMap.containsKey(ble_address)){
                    deviceBean = mDeviceMap.get(ble_address);
                    deviceBean.setBleName(name);
                    deviceBean.setRssi(rssi);
                    mHandler.sendEmptyMessage(NOTIFY_SCANLIST_UPDATE);
                }else {
                    deviceBean = new DeviceBean(name, ble_address, rssi);
                    mDeviceMap.put(ble_address, deviceBean);
                    mDeviceList.add(deviceBean);
                    mHandler.sendEmptyMessage(NOTIFY_SCANLIST_UPDATE);
                }
                String dataHex = HexTools.getLog(data);
                if (TextUtils.isEmpty(dataHex))
                    return;
                if (Utils.isAllZero(dataHex.replaceAll(" ", "")))
                    return;
                BleMessageBase bleMessageBase = new BleMessageBase(data, true);
                byte[] messageData = bleMessageBase.getData();
                String message = HexTools.getLog(messageData);
                if (TextUtils.isEmpty(message))
                    return;
                Log.i(TAG, message);
                if (message.equals(deviceBean.getData())){
                    mHandler.sendEmptyMessage(NOTIFY_SCANLIST_UPDATE);
                    return;
                }
                if (data.length==25) {
                    deviceBean.setData(message);
                    int sampling = (messageData[22] & 0x38) >> 3;
                    deviceBean.setSampling(AppConstant.SAMPLINGS[sampling]);
                    byte[] bcdRemain = new byte[4];
                    System.arraycopy(messageData, 13, bcdRemain, 0, 4);
                    StringBuilder stringBuilder = new StringBuilder(BCDDecode.bcd2Str(bcdRemain));
                    stringBuilder.insert(4, ".");
                    double surplus = Double.parseDouble(stringBuilder.toString());
                    if (((messageData[23] & 0x10) >> 4) ==1&&surplus!=0) {
                        deviceBean.setRemain(-surplus);
                    }else{
                        deviceBean.setRemain(surplus);
                    }

                    byte[] totalUsed = new byte[3];
                    System.arraycopy(messageData, 17, totalUsed, 0, 3);
                    BigDecimal big = BigDecimal.valueOf(Integer.parseInt(HexTools.getHexString(totalUsed), 16));
                    if (deviceBean.getSampling() == 0.01||deviceBean.getSampling() == 0.1)
                        big = big.multiply(BigDecimal.valueOf(0.1));
                    deviceBean.setTotalUsed(big.doubleValue());
                    deviceBean.setBattery(messageData[22] & 0x07);
                    int valveFault = (messageData[21] & 0x02) >> 1;
                    if (valveFault == 1) {
                        deviceBean.setValusStatus("阀异常");
                    } else {
                        if ((messageData[21] & 0x01) == 0) {
                            deviceBean.setValusStatus("阀关");
                        } else {
                            deviceBean.setValusStatus("阀开");
                        }
                    }
                    int timeBit = (messageData[21] & 0x10) >> 4;
                    deviceBean.setSetTime(timeBit == 0);

                    int forceOpenBit = (messageData[21] & 0x20) >> 5;
                    deviceBean.setForceOpenValve(forceOpenBit == 1);

                    int empBit = (messageData[21] & 0x08) >> 3;
                    deviceBean.setEmp(empBit == 1);

                    byte lowPowerBit = (byte) ((messageData[21] & 0x04) >> 2);
                    deviceBean.setLowPower(lowPowerBit == 1);
                    if (lowPowerBit == 1) {
                        deviceBean.setBatteryStatus("电压低");
                    } else {
                        deviceBean.setBatteryStatus("正常");
                    }
                    deviceBean.setUsercode1(messageData[4]);
                    deviceBean.setUsercode2(messageData[5]);

                    deviceBean.setMeterStatus(((messageData[21] & 0x0ff) >> 6));
                    // A copy for the key callback. deviceBean is already effectively final, so
                    // both names refer to the same bean.
                    final DeviceBean finalDeviceBean = deviceBean;
                    if (name.startsWith("JNM-")) {
                        if (AppConstant.sKey==null){
                            try {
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

                    mHandler.sendEmptyMessage(NOTIFY_SCANLIST_UPDATE);
                }
            }
        }
    };
    /**
     * Shake to sync. An acceleration above 25 on any axis (m/s², where gravity alone is about 9.8)
     * starts the same session as the sync button for the page on screen.
     */
    private SensorEventListener mMySensorEvent = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType=event.sensor.getType();
            float[] values=event.values;
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // 任意轴加速度超过25视为摇一摇
                if (Math.abs(values[0]) > 25 || Math.abs(values[1]) > 25|| Math.abs(values[2]) > 25) {
                    // The listener unregisters itself first, so one shake starts one session.
                    // startSensor registers it again on connect, on disconnect, on page change and
                    // when no device is bound.
                    mManager.unregisterListener(mMySensorEvent);
                    Log.d("sensor x ", "============ values[0] = " + values[0]);
                    Log.d("sensor y ", "============ values[1] = " + values[1]);
                    Log.d("sensor z ", "============ values[2] = " + values[2]);
                    mVibrator.vibrate(200);
                    // With no device bound, the shake only shows a toast and re-arms the sensor.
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
                    bluetoothle.scanLeDevice(false);
                    int type = xmlDeviceBean.getType();
                    if ((type ==AppConstant.BLUETOOTH_METER || type ==AppConstant.NB_BLUETOOTH_METER)){
                        bluetoothle.setBleName("JNM-"+meterName);
                        bluetoothle.setOnScanListener(mBleMeterScan);
                        bluetoothLeService.UUID_NOTIFY=BluetoothLeService.UUID_METER_NOTIFY;
                        if (!TextUtils.isEmpty(xmlDeviceBean.getWriteHex())) {
                            dataList.clear();
                            // Unlike the sync button, which chooses by network availability, this
                            // path chooses by meterStatus: status 0 fetches the time frame through
                            // getTimeCard, which starts the connect from its own callback, hence
                            // the return. Any other status builds the frame locally and queues it
                            // ahead of the write hex.
                            if (xmlDeviceBean.getMeterStatus()==0)
                            {
                                getTimeCard(xmlDeviceBean);
                                return;
                            }
                            makeTimeCardData(xmlDeviceBean);
                            dataList.add(mTimeData);
                            dataList.add(HexTools.hexStr2Bytes(xmlDeviceBean.getWriteHex()));
                        }
                    }
                    // A stored address is connected directly. Otherwise the scan, filtered to
                    // "JNM-" plus the meter name, lets mBleMeterScan connect, because needConnect
                    // is set below.
                    if(TextUtils.isEmpty(xmlDeviceBean.getBleAddress())){
                        bluetoothle.scanLeDevice(true);
                    }else{
                        bluetoothle.scanLeDevice(false);
                        bluetoothLeService.connect(xmlDeviceBean.getBleAddress());
                    }
                    LogToFile.connect("准备连接的表号"+xmlDeviceBean.getMeterName()+"，地址；"+xmlDeviceBean.getBleAddress());
                    // Session start: a 40-second search with SEND_COUNTDOWN, the time-card step
                    // pending, a fresh connection expected, and no upload until the time step is
                    // answered.
                    countdown=40;
                    showConnectPop(true,false,"正在搜索蓝牙设备..."+countdown);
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

    /**
     * Creates notification channel "1", which notifycation posts to, and registers this fragment
     * as the load-success receiver's listener. It starts shake detection only when the first bound
     * device is a Bluetooth meter type, sets up both list adapters, and calls initBle last, which
     * relies on mDeviceBean having been set by initView.
     */
    @Override
    public void doBusiness(Context mContext) {
        //设置通知栏渠道
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationManager manager= (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel=new NotificationChannel("1","warningChannel",NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setVibrationPattern(new long[]{100,200, 300, 400, 500, 400, 300, 200, 400});
            manager.createNotificationChannel(channel);
        }

        mLoadSuccessReceiver = new LoadSuccessReceiver();
        mLoadSuccessReceiver.setOnReceiveListener(this);
        //获取传感器管理者
        mManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        //获取震动器
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        if (mDeviceBean.size() > 0) {
            if (mDeviceBean.get(0).getType() == AppConstant.BLUETOOTH_METER || mDeviceBean.get(0).getType() == AppConstant.NB_BLUETOOTH_METER) {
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
     * Creates the scan wrapper, the service intent and the GATT receiver. Binding happens later,
     * in setBle from onResume.
     */
    public void initBle() {
        bluetoothle = new BluetoothLe();
        bluetoothle.init(getActivity());
        mGattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        gattUpdateReceiver = new GattUpdateReceiver();
        if (mDeviceBean.size() > 0) {


            boolean hasBleMeter = false;
            for (XmlDeviceBean bean : mDeviceBean) {
                if (bean.getType() == AppConstant.BLUETOOTH_METER || bean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                    hasBleMeter = true;
                    break;
                }
            }
            // Ask the user to turn Bluetooth on when a Bluetooth device type is present
            if (hasBleMeter) {
                // The check covers every bound device, not just the first, so one Bluetooth meter
                // anywhere in the list is enough to ask.
                if (!bluetoothle.isEnable()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The answer comes back to onActivityResult with REQUEST_ENABLE_BT.
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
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
                if (isOrder) {
                    mLeftOrder.setImageResource(R.mipmap.reverse_order_icon);
                } else {
                    mLeftOrder.setImageResource(R.mipmap.order_icon);
                }
                isOrder = !isOrder;
                break;
            // Spinner taps only record which level was tapped; nothing is filtered here.
            case R.id.device_spinner_community:
                mSpinnerStatus = STATUS_COMMUNITY;
                break;
            case R.id.device_spinner_building:
                mSpinnerStatus = STATUS_BUILDING;
                break;
            case R.id.device_spinner_unit:
                mSpinnerStatus = STATUS_UNIT;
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
                // isConnectBtnShow mirrors the last showConnectPop call. A finished session closes
                // at once; a running one asks first. Confirming removes every pending step, clears
                // the name filter, drops the link and empties the queue. The dismiss listener then
                // clears needConnect and restarts scanning.
                if (isConnectBtnShow) {
                    mConnectPop.dismiss();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("取消传输");
                    builder.setMessage("正在传输数据，确认终止传输并关闭窗口吗？");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            mHandler.removeCallbacksAndMessages(null);
                            bluetoothle.setBleName("");
                            bluetoothLeService.disconnect();
                            dataList.clear();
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


	@Override
	public void setListener() {
		//绑定控件监听
		mConnectingBtn.setOnClickListener(this);
		mConnectingClose.setOnClickListener(this);
		mBackToBtn.setOnClickListener(this);
		mSpinnerCommunity.setOnClickListener(this);
		mSpinnerBuilding.setOnClickListener(this);
		mSpinnerUnit.setOnClickListener(this);

		mLeftOrder.setOnClickListener(this);

		//下拉刷新蓝牙设备
		mLeftViewNearby.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Pull-to-refresh empties the map and the list. The adapter shows the
						// change when the next advertisement posts NOTIFY_SCANLIST_UPDATE.
						mDeviceList.clear();
						mDeviceMap.clear();
						mLeftViewNearby.setRefreshing(false);
					}
				});

		//水表轮播滑动
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels){}

			@Override
			public void onPageScrollStateChanged(int state){}

			@Override
			public void onPageSelected(int position) {
				// mPosition changes even when there is no bean, so it stays 0 for the placeholder
				// page.
				mPosition=position;
				if (mDeviceBean==null||mDeviceBean.size()==0){
					return;
				}
				// For each newly selected page: the sync icon, user info, meter-info polling and
				// warnings, the warning line, and then the button set for the device type.
				XmlDeviceBean xmlDeviceBean = mDeviceBean.get(position);
				//蓝牙连接小图标
				setConnectIv(xmlDeviceBean.isWrited());
				onPageSlectedGetInfo(xmlDeviceBean);
				//设置设备故障码
				setErrorCode(xmlDeviceBean);
				String json = "{\"buttons\":[" +
						"{\"icon\":3,\"func\":3,\"name\":\"立即充值\"}," +
						"{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},"+
						"{\"icon\":5,\"func\":5,\"name\":\"设备信息\"}"+
						"]}";
				if(xmlDeviceBean.getType() == AppConstant.BLUETOOTH_METER || xmlDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER){
					String newjson = "{\"buttons\":[" +
							"{\"icon\":3,\"func\":3,\"name\":\"立即充值\"}," +
							"{\"icon\":4,\"func\":4,\"name\":\"购买记录\"}," +
							"{\"icon\":5,\"func\":5,\"name\":\"设备信息\"}," +
							"{\"icon\":7,\"func\":7,\"name\":\"设备同步\"}" +
							"]}";
					// setConnectIv above already built these four buttons with the sync icon.
					if (mFuncBean.getButtons().size() != 4)
						mFuncBean = new Gson().fromJson(newjson,FuncBean.class);

				}else{
					mFuncBean = new Gson().fromJson(json,FuncBean.class);
				}

				mFuncGridAdapter.setFuncBean(mFuncBean);
				mBtnLayout.setNumColumns(mFuncBean.getButtons().size());
				mFuncGridAdapter.notifyDataSetChanged();
			}
		});

		mBtnLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id){
				//Gridview点击事件
				Intent mIntent;
				// The func ids come from the grid JSON: 3 recharge, 4 records, 5 info, 7 sync. The
				// cases 6, 8, 9 and -1 are handled too.
				FuncBean.Buttons btn = mFuncGridAdapter.getItem(position);
				int func = btn.getFunc();
				switch (func) {
					//立即充值
					case 3:
						if (mDeviceBean.size()==0) {
							Toast.makeText(getContext(), "请先通过扫一扫绑定设备", Toast
									.LENGTH_SHORT).show();
							return;
						}
						XmlDeviceBean xmlDeviceBean = mDeviceBean.get(mPosition);
						// A childIndex of -1 blocks recharge with the "not opened" toast, except
						// for type 1. A price of 0 blocks it only for types other than 1,
						// Bluetooth, NB Bluetooth and NB meters, and starts a meter-info poll.
						// Type 0 means the type is still unknown.
						if (xmlDeviceBean.getChildIndex()==-1&&xmlDeviceBean.getType()!=1) {
							showToast("该表没有开户");
							return;
						}
						if (xmlDeviceBean.getWp() == 0&&xmlDeviceBean
								.getType() != 1&&xmlDeviceBean.getType()!=AppConstant.BLUETOOTH_METER
								&&xmlDeviceBean.getType()!=AppConstant.NB_BLUETOOTH_METER&&xmlDeviceBean
								.getType()!=AppConstant.NB_METER) {
							showToast("没有获取到该表的价格信息");
							mHandler.sendEmptyMessage(REPEAT_GET_METER_INFO);
							return;
						} else if (xmlDeviceBean.getType()==0){
							showToast("没有获取到表具类型");
							return;
						}
						//跳转立即充值界面
						mIntent = new Intent(getContext(),RechargeActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("type",mDeviceBean.get(mPosition).getType());
						bundle.putSerializable("device",mDeviceBean.get(mPosition));
						mIntent.putExtras(bundle);
						// RechargeActivity answers in onActivityResult. RESULT_OK stores the write
						// hex; RESULT_CONNECT stores it and starts a sync at once.
						startActivityForResult(mIntent,REQUEST_BUY_SUCCESS);
						break;
					//设备同步
					case 7:
						if (mDeviceBean.size()==0) {
							Toast.makeText(getContext(), "请先通过扫一扫绑定设备", Toast
									.LENGTH_SHORT).show();
							return;
						}
						//判断蓝牙是否打开
						if (!bluetoothle.isEnable()) {
							Intent enableBtIntent = new Intent(BluetoothAdapter
									.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent,
									REQUEST_ENABLE_BT);
							return;
						}
						XmlDeviceBean xmlDeviceBean3 = mDeviceBean.get(mPosition);
						// 提取检测名称
						String meterName = xmlDeviceBean3.getMeterName();
						Toast.makeText(getContext(), "正在扫描蓝牙设备，请靠近您的蓝牙设备", Toast.LENGTH_SHORT)
								.show();
						mConnectPosition = mPosition;
						WaterFragment fragment = mFragments.get(mPosition);
						fragment.startBleLogoAnimation();
						fragment.startMeterRotate(true);
						//开始绑定蓝牙
						bluetoothle.scanLeDevice(false);
						bluetoothle.setBleName("JNM-" + meterName);
						bluetoothle.setOnScanListener(mBleMeterScan);
						BluetoothLeService.UUID_NOTIFY = BluetoothLeService.UUID_METER_NOTIFY;
						// With a pending write hex, the queue becomes the time frame followed by
						// the write hex. Online, getTimeCard fetches the time frame and starts the
						// connect from its callback, hence the early return; offline,
						// makeTimeCardData builds it locally. Without write hex the queue is left
						// as it is, and onConnect adds a read frame for a written meter.
						if(!TextUtils.isEmpty(xmlDeviceBean3.getWriteHex())){
							dataList.clear();
							//生成对时命令
							if(Utils.isNetworkAvailable(mContext)){
								getTimeCard(xmlDeviceBean3);
								return;
							}else{
								makeTimeCardData(xmlDeviceBean3);
								dataList.add(mTimeData);
								dataList.add(HexTools.hexStr2Bytes(xmlDeviceBean3.getWriteHex()));
							}
						}

						if (TextUtils.isEmpty(xmlDeviceBean3.getBleAddress())) {
							bluetoothle.scanLeDevice(true);
						} else {
							bluetoothle.scanLeDevice(false);
							bluetoothLeService.connect(xmlDeviceBean3.getBleAddress());
						}
						LogToFile.connect("准备连接的表号" + xmlDeviceBean3.getMeterName() +
								"，地址；" + xmlDeviceBean3.getBleAddress());
						countdown = 40;
						showConnectPop(true, false, "正在搜索蓝牙设备..." + countdown);
						// The sync uploads as "recharge" unless onConnect turns it into a
						// data-only sync.
						isRecharge = true;
						isTimeCard = true;
						isReconnect = false;
						needConnect = true;
						isNeedUpload=false;
						break;
					//缴费记录
					case 4:
						mIntent = new Intent(getContext(), RecordActivity.class);
						mIntent.putExtra("type",
								        mDeviceBean.get(mPosition).getType());
						mIntent.putExtra("metername",
								        mDeviceBean.get(mPosition).getMeterName());
						mIntent.putExtra("address",
								        mDeviceBean.get(mPosition).getUserAddress());
						mIntent.putExtra("username",
								mDeviceBean.get(mPosition).getUserName());
						startActivity(mIntent);
						break;
					//更多功能
					case 6:
						if (mMorePop.isShowing()) {
							mMorePop.dismiss();
							return;
						}
						// 获取需要在其上方显示的控件的位置信息
						int[] location = new int[2];
						// Places the more popup above the tapped cell, shifted left by two thirds
						// of the cell width. measure(0, 0) provides the content height before the
						// popup has been shown.
						view.getLocationInWindow(location);
						Log.i(TAG, location[0]+"..."+location[1]);
				        // 在控件上方显示
					        // 计算Y坐标，在控件上方（坐标带负数）
						// 需要先测量PopupWindow还未弹出时的宽高
						mMorePop.getContentView().measure(0, 0);
						mMorePop.showAtLocation(view, Gravity.NO_GRAVITY
										,location[0] - (view.getWidth()/3*2)
								,location[1] - mMorePop.getContentView().getMeasuredHeight());
						//设置背景颜色变暗
						setBackgroundAlpha(0.5f);
						break;
					//设备信息
					case 5:
						//跳转设备信息界面
						mIntent = new Intent(getContext(),InfoActivity.class);
						Bundle infoBundle = new Bundle();
						infoBundle.putSerializable("device",
									     mDeviceBean.get(mPosition));
						infoBundle.putBoolean("isUser",true);
						// unbindService drops the link, clears every pending step and queues a
						// meter-info poll before the info screen opens. setBle binds again on the
						// next onResume.
						unbindService();
						mIntent.putExtras(infoBundle);
						startActivity(mIntent);
						break;
					//断开功能
					case -1:
						bluetoothle.setBleName("");
						bluetoothLeService.disconnect();
						showToast("已断连");
						break;
					case 8:
						showToast("该功能正在开发");
						break;
					case 9:
						showToast("该功能正在开发");
						break;
				}
			}
		});

		mBtnLayout.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,View view,int position,long id){
				// Only func 1 consumes the long click.
				FuncBean.Buttons btn = mFuncGridAdapter.getItem(position);
				int func = btn.getFunc();
				//只有功能1消费长按事件
				return func== 1;
			}
		});

		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				//判断蓝牙是否打开
				if (!bluetoothle.isEnable()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter
							.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent,
						REQUEST_ENABLE_BT);
					return;
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				//判断蓝牙是否打开
				if (!bluetoothle.isEnable()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter
							.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent,
						REQUEST_ENABLE_BT);
				} else {
					// On close, the shared scan listener is restored with an empty name filter and
					// needConnect cleared before REPEAT_SCAN is sent.
					bluetoothle.setOnScanListener(mBleMeterScan);
					bluetoothle.setBleName("");
					needConnect = false;
					mHandler.sendEmptyMessage(REPEAT_SCAN);
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		});

		//listview长按绑定设备
		mLeftListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,View view,int position,long id){
				// Long press binds a nearby device. Rows come from onlyScan, whose prefix filter
				// guarantees at least four characters for the substring below.
				if (mDeviceList.size()==0) {
					return false;
				}
				DeviceBean deviceBean = mDeviceList.get(position);
				String metername = deviceBean.getBleName();
				if (metername.startsWith("JNM-")) {
					metername = metername.substring("JNM-".length());
				}
				//根据蓝牙名称(表号)来和本地获取过的表计信息做对比
				XmlDeviceBean xmlbean = Utils.getDeviceBean(deviceBean.getBleName().substring(4),
					mDeviceBean);
				// An unbound row whose number after "JNM-" has 14 characters becomes a temporary
				// Bluetooth meter page that copies the row's readings. A row named exactly like
				// the third prefix onlyScan accepts becomes a temporary type 1 page. Temporary
				// pages count as written, are never saved as bound, and are dropped in onDestroy.
				if (xmlbean==null) {
					XmlDeviceBean bean = new XmlDeviceBean();
					if (metername.length() == 14) {
						bean.setType(AppConstant.BLUETOOTH_METER);
						//关阀状态描述
						bean.setStatusName(deviceBean.getValusStatus());
						//表通信状态
						bean.setMeterStatus(deviceBean.getMeterStatus());
						// 蓝牙信号强度
						bean.setRssi(deviceBean.getRssi());
						// 累计用气量
						bean.setTotalUsed(deviceBean.getTotalUsed());
						// 剩余金额/剩余气量
						bean.setRemainMoney(deviceBean.getRemain());
						// 用户地址
						bean.setUserAddress(deviceBean.getAddress());
						// 电池电压
						bean.setBattery(deviceBean.getBattery());
						//蓝牙地址
						bean.setBleAddress(deviceBean.getBleAddress());

						bean.setForceOpenValve(deviceBean.isForceOpenValve());
						bean.setLowPower(deviceBean.isLowPower());
						bean.setEmp(deviceBean.isEmp());
						bean.setSetTime(deviceBean.isSetTime());
						bean.setUserName(deviceBean.getUserName());
					} else if (metername.equals("JETSON-BLE")) {
						bean.setType(1);
						bean.setBleAddress(deviceBean.getBleAddress());
					}
					//设备名字
					bean.setMeterName(metername);
					bean.setWrited(true);
					bean.setTemp(true);
					addTempDevice(bean);
					openOrCloseDrawerLayout();
				} else {
					int index = mDeviceBean.indexOf(xmlbean);
					mViewPager.setCurrentItem(index);
					openOrCloseDrawerLayout();
					// A bound match gets its page selected and is forced to BLUETOOTH_METER,
					// whatever type it had, before the row's readings are copied onto it.
					xmlbean.setType(AppConstant.BLUETOOTH_METER);
					//关阀状态描述
					xmlbean.setStatusName(deviceBean.getValusStatus());
					//表通信状态
					xmlbean.setMeterStatus(deviceBean.getMeterStatus());
					// 蓝牙信号强度
					xmlbean.setRssi(deviceBean.getRssi());
					// 累计用气量
					xmlbean.setTotalUsed(deviceBean.getTotalUsed());
					// 剩余金额/剩余气量
					xmlbean.setRemainMoney(deviceBean.getRemain());
					// 用户地址
					xmlbean.setUserAddress(deviceBean.getAddress());
					// 电池电压
					xmlbean.setBattery(deviceBean.getBattery());
					//蓝牙mac地址
					xmlbean.setBleAddress(deviceBean.getBleAddress());

					xmlbean.setForceOpenValve(deviceBean.isForceOpenValve());
					xmlbean.setLowPower(deviceBean.isLowPower());
					xmlbean.setEmp(deviceBean.isEmp());
					xmlbean.setSetTime(deviceBean.isSetTime());
					xmlbean.setUserName(deviceBean.getUserName());
				}
				return true;
			}
		});

		mLeftRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The nearby and area panels share one space; exactly one of them is visible.
				if (checkedId==R.id.device_left_radiobtn_nearby) {
					mLeftViewArea.setVisibility(View.INVISIBLE);
					mLeftViewNearby.setVisibility(View.VISIBLE);
				} else {
					mLeftViewArea.setVisibility(View.VISIBLE);
					mLeftViewNearby.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * 更新设备同步按钮的图标
	 * @param isWrited 表示该设备已经配对连接
	 */
	private void setConnectIv(boolean isWrited) {
		// Rebuilds the four-button grid and picks the sync cell's icon: 7 when the argument says
		// written or the shown bean has no write hex, and -1 when a write is pending. If the shown
		// device is not a Bluetooth meter type, the grid is left as it is. With no devices isTmp
		// stays true, so the icon is 7. Exceptions from parsing or the adapter are swallowed.
		boolean isTmp = true;
		if (mDeviceBean.size()>0) {
			if (mDeviceBean.get(mPosition).getType()==AppConstant.BLUETOOTH_METER || mDeviceBean.get(mPosition).getType() == AppConstant.NB_BLUETOOTH_METER) {
				String writeHex = mDeviceBean.get(mPosition).getWriteHex();
				isTmp = TextUtils.isEmpty(writeHex);
			} else{
				return;
			}
		}
		try {
			String newjson = "{\"buttons\":[" +
							 "{\"icon\":3,\"func\":3,\"name\":\"立即充值\"}," +
							 "{\"icon\":4,\"func\":4,\"name\":\"购买记录\"}," +
							 "{\"icon\":5,\"func\":5,\"name\":\"设备信息\"}," +
							 "{\"icon\":7,\"func\":7,\"name\":\"设备同步\"}" +
							 "]}";
			mFuncBean = new Gson().fromJson(newjson, FuncBean.class);
			List<FuncBean.Buttons> buttons = mFuncBean.getButtons();
			if (buttons.size() >= 4) {
				FuncBean.Buttons button = buttons.get(3);
				if (isWrited || isTmp) {
					button.setIcon(7);
				} else {
					button.setIcon(-1);
				}
				mBtnLayout.setNumColumns(mFuncBean.getButtons().size());
				mFuncGridAdapter.setFuncBean(mFuncBean);
				mFuncGridAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onDetach() {
		// Pending handler work is dropped when the fragment leaves its activity, so no step runs
		// against a detached fragment.
		super.onDetach();
		/* remove all pending callbacks and messages */
		mHandler.removeCallbacksAndMessages(null);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Temporary beans are removed, and the list is written back only if at least one was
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
        if (isServiceBind){
            // The service is unbound and closed, and the reference dropped.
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
        // Clearing every queued message stops delayed steps such as METER_SEND_DATA from firing after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onConnect() {
        // Runs on each GATT connect for the session page at mConnectPosition.
        XmlDeviceBean bean = mDeviceBean.get(mConnectPosition);
        WaterFragment fragment = mFragments.get(mConnectPosition);
        fragment.setBleLogoBg(true);
        fragment.startMeterRotate(false);
        // A reconnect only re-queues METER_SEND_DATA; the full session setup below runs only on a fresh
        // connection.
        if (!isReconnect){
            mHandler.removeCallbacksAndMessages(null);
            isConnected = true;
            // A written Bluetooth meter with nothing queued gets a data-only sync: no time step,
            // upload as "read", and one read frame built from DEFAULT_DATA and the meter name.
            if (bean.isWrited()&&(bean.getType()==AppConstant.BLUETOOTH_METER||bean.getType()==AppConstant.NB_BLUETOOTH_METER)&&dataList.size()==0){
                isTimeCard = false;
                isNeedUpload =true;
                isRecharge = false;
                Toast.makeText(getContext(),"此次同步只同步数据",Toast.LENGTH_SHORT).show();
                isGetVersion = true;
                dataList.add(JetsonBelRead.card(HexTools.hexStr2Bytes(AppConstant.DEFAULT_DATA),
                        HexTools.hexStr2Bytes(bean.getMeterName())));
            }
            if (bean.getType() == AppConstant.BLUETOOTH_METER || bean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                // Only plain Bluetooth meters get the FIX frame. It goes at the head so it is sent
                // first, and onDataAvailable checks its reply before anything else is sent.
                if (bean.isNeedFix()&&bean.getType()==AppConstant.BLUETOOTH_METER){
                    dataList.add(0,HexTools.hexStr2Bytes(AppConstant.FIX));
                }
                // The first meter frame goes 2 s after connecting; card readers get a card read
                // instead.
                mHandler.sendEmptyMessageDelayed(METER_SEND_DATA,2000);
            } else {
                mHandler.sendEmptyMessageDelayed(READER_READ, 2000);
            }
            // Calling showConnectPop with the "connected, transferring" text starts the
            // CONNECTING_TEXT loop from 40. The handler clear above has already stopped the search
            // loop.
            countdown = 40;
            showConnectPop(true,false,"连接成功，正在传输数据..."+countdown);
            startSensor();
        }else{
            // On a reconnect the handler is not cleared, so the CONNECTING_TEXT countdown from the
            // first connection keeps running. The whole session, reconnects included, therefore
            // shares one 40-second budget. The FIX frame is queued again while needFix is still
            // set.
            if (bean.getType() == AppConstant.BLUETOOTH_METER || bean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                if (bean.isNeedFix()&&bean.getType()==AppConstant.BLUETOOTH_METER){
                    dataList.add(0,HexTools.hexStr2Bytes(AppConstant.FIX));
                }
                mHandler.sendEmptyMessageDelayed(METER_SEND_DATA,2000);
            }
            isConnected=true;
            isReconnect = false;
        }
    }

    @Override
    public void onDisconnect() {
        // A disconnect caused by SEND_OUTTIME is skipped entirely. Any other disconnect stops RSSI
        // polling, resets the page, restores the scan listener with no name filter, resumes
        // scanning and refreshes card info.
        if (!isReconnect){
            isConnected = false;
            needConnect = false;
            mHandler.removeMessages(READ_RSSI);
            WaterFragment fragment = mFragments.get(mConnectPosition);
            fragment.setBleLogoBg(false);
            fragment.startBleSignalAnimation(false);
            startSensor();
            bluetoothle.setBleName("");
            bluetoothle.setOnScanListener(mBleMeterScan);
            mHandler.sendEmptyMessage(REPEAT_SCAN);
            mHandler.sendEmptyMessage(REPEAT_GET_CARDINFO);
        }
    }
    /**
     * Scans the hex text one character at a time for a start of "68" where byte 10 equals the
     * total byte count minus 13, and returns the text from that point. For example, 20 bytes with
     * byte 10 = 7 form a complete frame. The frame must end exactly at the end of the buffer.
     * Short buffers, odd-length text and parse errors are caught and scanning moves on. Null means
     * no complete frame yet, so the caller keeps buffering. Byte 10 is signed, so lengths of 128
     * or more never match.
     */
    private String handleData(String data){
        for (int i = 0, n = data.length();i<n;i++){
            if (data.startsWith("68")){
                try {
                    byte[] bytes = HexTools.hexStr2Bytes(data);
                    byte dataLength = bytes[10];
                    if (bytes.length - 13 == dataLength){
                        return data;
                    }
                }catch (Exception e){

                }

            }
            data = data.substring(1);
        }
        return null;
    }

    @Override
    public void onDataAvailable(Intent intent) {
        // The payload is read from a fixed intent extra key.
        byte[] message = intent.getByteArrayExtra("com.jdkm.bluetoothmeter.EXTRA_DATA");
        String hexString = HexTools.getHexString(message);
        LogToFile.get(hexString);
        Log.i(TAG, "收到数据：" + hexString);
        // One-byte notifications are logged but never buffered or parsed.
        if (message.length == 1 || hexString.length() == 2) return;
        // Only a meter answers in 68 frames; a card reader's reply is read whole below.
        if (mDeviceBean.get(mConnectPosition).getType() == AppConstant.BLUETOOTH_METER || mDeviceBean.get(mConnectPosition).getType() == AppConstant.NB_BLUETOOTH_METER) {
        mBuilder.append(hexString);
        String frame = handleData(mBuilder.toString());
        if (TextUtils.isEmpty(frame)){
            return;
        }
        // The buffer now holds only the frame; anything received before the "68" start is
        // discarded.
        mBuilder.delete(0,mBuilder.length());
        mBuilder.append(frame);
        Log.i(TAG,mBuilder.toString());
        }

        final XmlDeviceBean deviceBean = mDeviceBean.get(mConnectPosition);
        WaterFragment fragment = mFragments.get(mConnectPosition);
        // While needFix is set, a 32- or 40-character reply is treated as the FIX answer, and a
        // 40-character one first loses its leading 8 characters (4 bytes). Characters 18-25 must
        // equal the fixed status text, and bytes 2-8 reversed as BCD must equal the bound meter
        // name. Then the next frame is sent; otherwise the session aborts with an error popup.
        if (deviceBean.isNeedFix()&&(mBuilder.length()==40||mBuilder.length()==32)){
            byte[] bytes;
            if (mBuilder.length() ==40){
                mBuilder.delete(0,8);
            }
            bytes=  HexTools.hexStr2Bytes(mBuilder.toString());
            String statusStr = mBuilder.toString().substring(18,26);
            byte[] meterBytes = new byte[7];
            System.arraycopy(bytes,2,meterBytes,0,7);
            BitConverter.reverse(meterBytes);
            String meterNo = BCDDecode.bcd2Str(meterBytes);
            if ("8303810A".equals(statusStr) && deviceBean.getMeterName().equals(meterNo)){
                mHandler.sendEmptyMessage(METER_SEND_DATA);
                deviceBean.setNeedFix(false);
            }else{
                bluetoothLeService.disconnect();
                mHandler.removeCallbacksAndMessages(null);
                showConnectPop(false,true,"下发命令失败，请联系管理员");
            }
            return;

        }
        // Card reader path: the raw notification is parsed as it arrived, without the frame
        // buffer.
        if (deviceBean.getType() != AppConstant.BLUETOOTH_METER && deviceBean.getType() != AppConstant.NB_BLUETOOTH_METER) {
            BleMessageBase messageBase = new BleMessageBase(message);
            // Command -123 is reported as "no card", and any non-zero status as a read error; both
            // end with a retry popup.
            if (messageBase.getCommand() == -123) {
                Log.e(TAG, "无卡通知【" + hexString + "】");
                showConnectPop(false,true,"没有检测到卡，请重新插卡");
                return;
            } else if (messageBase.getStatus() != 0) {
                showConnectPop(false,true,"读卡异常，请重试");
                return;
            }

            // Status "81" in the second byte carries card data. Any other status is taken as the
            // acknowledgement of a written block, and writeCard sends the next block.
            String status = hexString.substring(2, 4);
            if (status.equals("81")) {
                mBuilder.setLength(0);
                mBuilder.append(HexTools.getHexString(messageBase.getData()));
                // Only a full 28-byte block, 56 hex characters, is acted on.
                if (mBuilder.length() == 56) {
                    Log.i(TAG, mBuilder.toString());
                    if (isWriteCard) {
                        // After a write, the read-back must equal the image exactly. A mismatch
                        // restarts the write from block 0.
                        if (mBuilder.toString().equals(deviceBean.getWriteHex())) {
                            mHandler.removeCallbacksAndMessages(null);
                            writeSuccess();
                        } else {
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
                        // A plain read with an unwritten image starts the write 1 s later.
                        // Otherwise the card block is sent to the server, after fetching the
                        // reader key if none is cached.
                        if (!deviceBean.isWrited() && !TextUtils.isEmpty(deviceBean.getWriteHex())) {
                            showConnectPop(true,false,"读卡成功，正在写卡");
                            Toast.makeText(getContext(),"读卡成功，正在写卡",Toast.LENGTH_SHORT).show();
                            mReaderWriteHex = deviceBean.getWriteHex();
                            mHandler.sendEmptyMessageDelayed(READER_WRITE, 1000);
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
            // Meter path. Replies that fail isSuccess are ignored, and SEND_OUTTIME then retries
            // the frame.
            BleMessageBase messageBase = new BleMessageBase(HexTools.hexStr2Bytes(mBuilder.toString()), false);
            fragment.startBleSignalAnimation(false);
            if (messageBase.isSuccess()) {
                if (deviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                    // NB time step: the next frame goes out at once, or 20 s later when the
                    // balance is above 0, at most the shut-off amount and the valve is closed.
                    // That 20 s wait first drops every pending step, the countdown and
                    // SEND_OUTTIME included. Later NB replies are uploaded as they are, with no
                    // local parsing.
                    if (isTimeCard) {
                        isTimeCard = false;
                        if (deviceBean.getRemainMoney()>0&&deviceBean.getRemainMoney()<=deviceBean.getShutOffAmount()&&"阀关".equals(deviceBean.getStatusName())){
                            mHandler.removeCallbacksAndMessages(null);
                            mHandler.sendEmptyMessageDelayed(METER_SEND_DATA,20000);
                        }else {
                            mHandler.sendEmptyMessage(METER_SEND_DATA);
                        }
                        return;
                    }
                    deviceBean.setUpload(mBuilder.toString());
                    upLoadHex(deviceBean);
                    return;
                } else if (deviceBean.getType() == AppConstant.BLUETOOTH_METER) {
                    byte[] data = messageBase.getData();
                    Log.i(TAG, HexTools.getHexString(data));
                    // Plain Bluetooth reply layout. Bits 3-5 of byte 30 index SAMPLINGS; bytes 4-7
                    // are a BCD balance with a point after four digits; bit 4 of byte 25 is the
                    // sign, never applied to zero.
                    int sampling = (data[30] & 0b00111000) >> 3;
                    deviceBean.setSampling(AppConstant.SAMPLINGS[sampling]);

                    byte[] money = new byte[4];
                    System.arraycopy(data, 4, money, 0, money.length);
                    StringBuilder builder = new StringBuilder(BCDDecode.bcd2Str(money));
                    builder.insert(4, ".");
                    double net = Double.parseDouble(builder.toString());
                    int netSign = (data[25] & 0b00010000) >> 4;
                    if (netSign == 1 && net != 0) {
                        deviceBean.setRemainMoney(-net);
                    } else {
                        deviceBean.setRemainMoney(net);
                    }

                    // The meter number carried in the reply header is compared with the bound
                    // name, the same test mBleMeterScan makes on advertisements.
                    if (!BCDDecode.bcd2Str(messageBase.getMeter()).equals(deviceBean.getMeterName())){
                        deviceBean.setNeedFix(true);
                    }else {
                        deviceBean.setNeedFix(false);
                    }
                    byte[] totalBuys = new byte[3];
                    System.arraycopy(data, 18, totalBuys, 0, totalBuys.length);
                    // A 24-bit total from bytes 18-20, taken as tenths for sampling 0.01 or 0.1.
                    BigDecimal totalBuy = BigDecimal.valueOf(Integer.parseInt(HexTools.getHexString(totalBuys), 16));
                    if (deviceBean.getSampling() == 0.01 ||
                            deviceBean.getSampling() == 0.1) {
                        totalBuy = totalBuy.multiply(BigDecimal.valueOf(0.1));
                    }
                    deviceBean.setTotalUsed(totalBuy.doubleValue());

                    byte[] shutOffMoneyBytes = new byte[2];
                    System.arraycopy(data, 21, shutOffMoneyBytes, 0, shutOffMoneyBytes.length);
                    // Bytes 21-22 are the shut-off amount as a BCD integer; if bcd2Str gives
                    // "0050", the amount is 50.
                    deviceBean.setShutOffAmount(Integer.parseInt(BCDDecode.bcd2Str(shutOffMoneyBytes)));

                    // Byte 29 carries the same status bits as byte 21 of an advertisement.
                    int valveFault = (data[29] & 0b00000010) >> 1;

                    if (valveFault == 1) {
                        deviceBean.setStatusName("阀异常");
                    } else {
                        boolean valveStatus = (data[29] & 0b00000001) == 0;
                        if (valveStatus) {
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
                    boolean endsInTenths = (data[49] & 0b00001000) == 0;

                    // The 14-bit first step end: bits 6-7 of byte 49 become bits 12-13, byte 50
                    // bits 4-11, and the high nibble of byte 51 bits 0-3. For bytes 40 12 30 this
                    // is 4096 + 288 + 3 = 4387. With bit 3 of byte 49 clear it is tenths, so
                    // 438.7.
                    BigDecimal endNum1 = BigDecimal.valueOf((data[49] & 0xFF & 0b11000000) << 6);
                    endNum1 = endNum1.add(BigDecimal.valueOf((data[50] & 0xFF) << 4));
                    endNum1 = endNum1.add(BigDecimal.valueOf((data[51] & 0xFF) >> 4));
                    if (endsInTenths){
                        endNum1 = endNum1.multiply(BigDecimal.valueOf(0.1));
                    }
                    deviceBean.setEndNum1(endNum1.doubleValue());

                    // The second step end: bits 4-5 of byte 49 become bits 12-13, the low nibble
                    // of byte 51 bits 8-11, and byte 52 bits 0-7. For 10, 02 and 34 this is 4096 +
                    // 512 + 52 = 4660, or 466.0 in tenths.
                    BigDecimal endNum2 = BigDecimal.valueOf((data[49] & 0xFF & 0b00110000) << 8);
                    endNum2 = endNum2.add(BigDecimal.valueOf((data[51] & 0xFF & 0b00001111 ) << 8));
                    endNum2 = endNum2.add(BigDecimal.valueOf(data[52] & 0xFF));
                    if (endsInTenths){
                        endNum2 = endNum2.multiply(BigDecimal.valueOf(0.1));
                    }
                    deviceBean.setEndNum2(endNum2.doubleValue());
                    deviceBean.setAreacode(data[0]);
                    deviceBean.setUsercode1(data[1]);
                    deviceBean.setUsercode2(data[2]);
                    // A buy count more than one ahead of the stored count stops processing while
                    // offline. data[3] is read unsigned, so counts above 127 stay positive.
                    if ((data[3] & 0xFF)-deviceBean.getBuyCount()>1 && !Utils.isNetworkAvailable(mContext)){
                        showConnectPop(false,true,"您的表购买次数不正确，请联网后重新获取最新指令");
                        return;
                    }
                    deviceBean.setBuyCount(data[3] & 0xFF);
                    deviceBean.setCardError(((data[30] & 0b01000000) >> 6) == 1);
                    deviceBean.setErrorCode(data[17]);
                    byte[] meterTypes = new byte[]{data[44]};
                    BitConverter.reverse(meterTypes);
                    //表的型号
                    deviceBean.setMetermodel(BCDDecode.bcd2Str(meterTypes));
                    //版本
                    deviceBean.setVersionmodel(BCDDecode.bcd2Str(new byte[]{data[46]}));
                    // Rate is that same bit 3 of byte 49; 0 means the step ends above were taken
                    // as tenths.
                    deviceBean.setRate((data[49] & 0b00001000) >> 3);
                    //表状态
                    deviceBean.setMeterStatus((data[29] & 0xFF) >> 6);
                    //阶梯价格
                    byte dj[] = new byte[2];
                    System.arraycopy(data, 53, dj, 0, 2);
                    // Each step price is 2 BCD bytes in hundredths, at bytes 53, 55 and 57; 03 50
                    // reads "0350", giving 3.5.
                    deviceBean.setLadderOnePrice(BigDecimal.valueOf(Double.parseDouble(BCDDecode.bcd2Str(dj))).multiply(BigDecimal.valueOf(0.01)).doubleValue());
                    System.arraycopy(data, 55, dj, 0, 2);
                    deviceBean.setLadderTwoPrice(BigDecimal.valueOf(Double.parseDouble(BCDDecode.bcd2Str(dj))).multiply(BigDecimal.valueOf(0.01)).doubleValue());
                    System.arraycopy(data, 57, dj, 0, 2);
                    deviceBean.setLadderThreePrice(BigDecimal.valueOf(Double.parseDouble(BCDDecode.bcd2Str(dj))).multiply(BigDecimal.valueOf(0.01)).doubleValue());

                    //当前周期
                    byte dz[] = new byte[2];
                    // Bytes 66-67 (current period) and 63-65 (open date) are kept as BCD text.
                    // Bits 5-7 of byte 26 are the count of written periods.
                    System.arraycopy(data, 66, dz, 0, 2);
                    deviceBean.setCurrentPeriod(BCDDecode.bcd2Str(dz));

                    byte[] openDates = new byte[3];
                    System.arraycopy(data,63,openDates,0,openDates.length);
                    deviceBean.setOpenDate(BCDDecode.bcd2Str(openDates));
                    //写周期数
                    deviceBean.setWritePeriod((data[26] & 0xFF) >> 5);
                    //周期用量
                    List<Double> numbs = new ArrayList<>();
                    // Thirteen period totals, two bytes each, from bytes 68 to 93, so the reply
                    // data must hold at least 94 bytes. They get the same tenths rule as the
                    // total, and the first one becomes cycleNum.
                    for (int i = 0; i <= 12; i++) {
                        byte bs[] = new byte[2];
                        System.arraycopy(data, (68 + i * 2), bs, 0, 2);
                        BigDecimal used = BigDecimal.valueOf(Integer.parseInt(HexTools.getHexString(bs), 16));
                        if (deviceBean.getSampling() == 0.01 ||
                                deviceBean.getSampling() == 0.1) {
                           used = used.multiply(BigDecimal.valueOf(0.1));
                        }
                        numbs.add(used.doubleValue());
                    }
                    deviceBean.setPeriodUsed(numbs);
                    //周期数
                    deviceBean.setCycleNum(numbs.get(0));

                    //有无常量
                    boolean constantNum = ((data[25] & 0b00100000) >> 5) == 1;
                    deviceBean.setMinCons(constantNum);
                    // Minimum consumption, present when bit 5 of byte 25 is set, is read from
                    // bytes 60-62. When bit 2 marks it as money, they are BCD hundredths ("001250"
                    // gives 12.5). Otherwise they are a 24-bit count, taken as tenths for sampling
                    // index 0 or 3.
                    if (constantNum) {
                        //常量标志字节
                        boolean moneyCons = ((data[25] & 0b00000100) >> 2) == 1;
                        deviceBean.setMoneyCons(moneyCons);
                        byte[] constant = new byte[3];
                        System.arraycopy(data, 60, constant, 0, constant.length);
                        double minConsumption = 0.00d;
                        if (moneyCons) {
                            minConsumption = Integer.parseInt(BCDDecode.bcd2Str(constant));
                            minConsumption = minConsumption * 0.01;
                        } else {
                            minConsumption = Integer.parseInt(HexTools.getHexString(constant), 16);
                            if (sampling == 0 || sampling == 3) {
                                minConsumption = minConsumption * 0.1;
                            }
                        }
                        deviceBean.setMinConsumption(minConsumption);
                    }
                    fragment.updateView(deviceBean);
                    setErrorCode(deviceBean);
                    // Time step answered: send the next frame, or wait 20 s under the same
                    // condition as the NB branch, and upload the reply after that.
                    if (isTimeCard){
                        isTimeCard = false;
                        if (deviceBean.getRemainMoney()>0&&deviceBean.getRemainMoney()<=deviceBean.getShutOffAmount()&&"阀关".equals(deviceBean.getStatusName())){
                            mHandler.removeCallbacksAndMessages(null);
                            mHandler.sendEmptyMessageDelayed(METER_SEND_DATA,20000);
                            isNeedUpload = true;
                        }else {
                            mHandler.sendEmptyMessage(METER_SEND_DATA);
                            isNeedUpload = true;
                        }
                        return;
                    }
                }
                // Online, the whole frame is uploaded. Offline, the link is closed and the meter's
                // own buy-success bit decides whether the pending write counts as done.
                if (isNeedUpload) {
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
                    // Without upload the session ends here as a success.
                    bluetoothLeService.disconnect();
                    mHandler.removeCallbacksAndMessages(null);
                    showConnectPop(true,true,"本次数据传输成功");
                }
            }
        }
    }

    @Override
    public void onWriteSuccess() {
        // For NB meters, each write acknowledgement sends the next 20-byte chunk. A 45-byte frame
        // goes out as 20, 20 and 5 bytes at index 0, 1 and 2, and the call at index 3 sends
        // nothing.
        if (mDeviceBean.size()>0&&mDeviceBean.get(mConnectPosition).getType()==AppConstant.NB_BLUETOOTH_METER){
            sendSubpacData();
        }
    }

    /**
     * Window alpha and the dim-behind flag change together; 1 restores full brightness and clears
     * the flag.
     */
    private void setBackgroundAlpha(float param) {
        WindowManager.LayoutParams window = getActivity().getWindow().getAttributes();
        window.alpha = param;
        if (param == 1f) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getActivity().getWindow().setAttributes(window);
    }
    private void setVisible(int visible){
        mBtnLayout.setVisibility(visible);
    }

    private void sendData() {
        WaterFragment fragment = mFragments.get(mConnectPosition);
        // An empty queue only stops the signal animation and arms no SEND_OUTTIME, so the session
        // then waits for its countdown or for a reply that was already requested.
        if (dataList.size() == 0) {
            fragment.startBleSignalAnimation(false);
            return;
        } else {
            fragment.startBleSignalAnimation(true);
        }
        index = 0;
        mData = dataList.remove(0);
        // The 15 s timeout is armed before the write, so a reply that fails or never comes still
        // re-queues mData.
        mHandler.sendEmptyMessageDelayed(SEND_OUTTIME, OUTTIME);
        mBuilder.setLength(0);

        if (mDeviceBean.get(mConnectPosition).getType() == AppConstant.NB_BLUETOOTH_METER) {
            sendSubpacData();
        } else {
            bluetoothLeService.write(mData);
        }
    }

    // Sends the current packet in 20-byte chunks, one chunk per call
    private void sendSubpacData() {
        // Sends bytes index*20 up to at most index*20+20 of mData, and does nothing once past the
        // end.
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
        // Starts a card write from block 0. It posts the watchdog, resets the counters and writes
        // characters 0-7 of the image. With an empty image only the watchdog runs.
        mHandler.sendEmptyMessage(READER_WRITE_CONTINUE);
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
        // Called for each block acknowledgement. Blocks 1 to 6 are written in turn (characters
        // 8-15 up to 48-55), and the acknowledgement of block 6 triggers a read-back of the card
        // for onDataAvailable to compare.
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
        // A purchase came back. For Bluetooth meter types the write hex and buy coding are stored
        // and the bean marked unwritten, waiting for a sync. Other types only refresh meter info.
        if (requestCode == REQUEST_BUY_SUCCESS && resultCode == Activity.RESULT_OK) {
            String meterno = data.getStringExtra("name");
            XmlDeviceBean deviceBean = Utils.getDeviceBean(meterno, mDeviceBean);
            if (deviceBean.getType() == AppConstant.BLUETOOTH_METER || deviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                String hex = data.getStringExtra("hex");
                deviceBean.setBuyCoding(data.getStringExtra("coding"));
                Log.i(TAG, hex);
                deviceBean.setWriteHex(hex);
                deviceBean.setWrited(false);
                setConnectIv(deviceBean.isWrited());
            } else {
                mHandler.sendEmptyMessage(REPEAT_GET_METER_INFO);
            }
        }

        // Result code 1 refreshes card info, whatever the request code.
        if (resultCode == 1) {
            mHandler.sendEmptyMessage(REPEAT_GET_CARDINFO);
        }

        if (requestCode == REQUEST_BUY_SUCCESS && resultCode == RESULT_CONNECT) {
            String meterNo = data.getStringExtra("name");
            XmlDeviceBean deviceBean = Utils.getDeviceBean(meterNo, mDeviceBean);
            // An NB meter not heard over BLE ends with an informational popup, before any hex is
            // stored.
            if (deviceBean.getType() == AppConstant.NB_BLUETOOTH_METER && !mUploadMap.containsKey(meterNo)) {
                showConnectPop(true, true, "当前表具不在附近，24小时后会自动充值成功");
                return;
            }
            if (deviceBean.getType() == AppConstant.BLUETOOTH_METER || deviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                String hex = data.getStringExtra("hex");
                deviceBean.setBuyCoding(data.getStringExtra("coding"));
                Log.i(TAG, hex);
                deviceBean.setWriteHex(hex);
                deviceBean.setWrited(false);
                setConnectIv(deviceBean.isWrited());
                Toast.makeText(getContext(), "正在扫描蓝牙设备，请靠近您的蓝牙设备", Toast.LENGTH_SHORT).show();
                mConnectPosition = mPosition;
                final WaterFragment fragment = mFragments.get(mPosition);
                fragment.startBleLogoAnimation();
                fragment.startMeterRotate(true);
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
                mHandler.sendEmptyMessage(REPEAT_GET_METER_INFO);
            }
        }

        // Result of the request to enable Bluetooth
        if (requestCode == REQUEST_ENABLE_BT) {
            // Bluetooth was turned on: scanning is restarted with the meter listener 1 s later.
            if (resultCode == Activity.RESULT_OK) {
                bluetoothle.setOnScanListener(mBleMeterScan);
                mHandler.sendEmptyMessageDelayed(REPEAT_SCAN, 1000);
                Toast.makeText(mContext, "启动蓝牙成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "启动蓝牙失败，请手动启动蓝牙", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Builds the time-sync card: current time as BCD at offset 8, checksum of bytes 0..22 at 23
    private void makeTimeCardData(XmlDeviceBean bean) {
        // A 28-byte record: 0x61 in byte 0, the current time as yyMMddHHmmss BCD in bytes 8-13,
        // and the low byte of the sum of bytes 0-22 in byte 23. Bytes are summed as signed values,
        // but the (byte) cast keeps only the low 8 bits, so the result equals the unsigned sum mod
        // 256; a sum of 300 stores 44. The record then passes through HexTools.handleData and is
        // wrapped with the meter name into mTimeData.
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
        // The placeholder page is reused only when it is the sole page and no bean exists.
        // Otherwise a page is appended, and the pager moves to it when there is more than one
        // page.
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
        // Like addDevice, but the bean keeps its temporary flag and the list is not saved here.
        // The grid is reset to four buttons and a meter-info poll is queued.
        if (mFragments.size() == 1 && mDeviceBean.size() == 0) {
            fragment = mFragments.get(0);
        } else {
            fragment = new WaterFragment();
            mFragments.add(fragment);
        }
        // The page is filled with updateView, whereas addDevice uses setDeviceBean.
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
        mHandler.sendEmptyMessage(REPEAT_GET_METER_INFO);

    }

    public void getCardInfo(final XmlDeviceBean xmlDeviceBean, final boolean connect) {
        // Fetches any pending card image for a Bluetooth meter.
        try {
            GetCardInfoBean param = new GetCardInfoBean();
            param.setClientID(AppConstant.sClientID);
            param.setMeterHardwareID(xmlDeviceBean.getMeterName());
            String json = new Gson().toJson(param);
            String des = Security.desEncode(json, AppConstant.sKey);
            Log.i("json", json);
            // The 10 s repeat is scheduled before the request is sent, so polling continues
            // whatever the outcome.
            mHandler.removeMessages(REPEAT_GET_CARDINFO);
            mHandler.sendEmptyMessageDelayed(REPEAT_GET_CARDINFO, 10000);
            OkGo.post(ServerConfig.GET_CARD_INFO + "?" + AppConstant.sDevId).tag("getCardinfo")
                    .upString(des).execute(new StringCallback() {

                @Override
                public void onSuccess(String s, Call call, Response response) {
                    Log.i(TAG, s);
                    if (xmlDeviceBean.getType() != AppConstant.BLUETOOTH_METER && xmlDeviceBean.getType() != AppConstant.NB_BLUETOOTH_METER) {
                        return;
                    }
                    try {
                        if (!TextUtils.isEmpty(s)) {
                            // Three reply shapes: "NULL" (error toast), plain JSON (code -42010
                            // marks the bean written), or DES text decoded with sKey into
                            // GetCardInfo.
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
                                // A non-empty image becomes the pending write, and connect decides
                                // whether the sync icon is refreshed.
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
                    // A reply through onDelayed means the key must be renewed. The key is fetched
                    // again and the same request repeated, but only while devices remain bound.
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
        // Temporary beans are skipped. Without a key, Utils.getKey runs first; with one,
        // Utils.getConfig does. Either callback then fetches user info, starts meter-info polling
        // and fetches warnings.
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
                        mHandler.sendEmptyMessage(REPEAT_GET_METER_INFO);
                        getWarning();
                    }
                });
            } else {
                Utils.getConfig(mContext, xmlDeviceBean.getMeterName(), new OnGetConfigListener() {
                    @Override
                    public void onGetConfig(int type) {
                        getUserInfo(xmlDeviceBean);
                        mHandler.sendEmptyMessage(REPEAT_GET_METER_INFO);
                        getWarning();
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Whatever the fetch above did, the sensor and the main activity's scan button follow the
        // device type.
        if (xmlDeviceBean.getType() == AppConstant.BLUETOOTH_METER || xmlDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
            startSensor();
            ((MainActivity) getActivity()).setScanVis(View.VISIBLE);

        } else {
            closeSensor();
            ((MainActivity) getActivity()).setScanVis(View.GONE);
        }
    }

  private void upLoadHex(final XmlDeviceBean deviceBean) {
    // Uploads the buffered meter reply with meter name, client id and RSSI, and the action chosen
    // by isRecharge.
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
      PostRequest request = OkGo
          .post(ServerConfig.UPLOAD_HEX + "?" + AppConstant.sDevId).upString(encode);

      request.execute(new StringCallback() {
        @Override
        public void onSuccess(String s, Call call, Response response) {
          try {
            // "NULL" fails the session. Otherwise the decoded reply decides the outcome: code -1
            // succeeds, a coding with card info asks for another write, and anything else fails
            // with the server's message.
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

              // Success: the link is closed, the server's readings replace the local ones, and the
              // pending write and upload text are cleared.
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
                // Step ends and prices need at least two price entries; the third price needs a
                // third entry.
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
                // The server returned another frame to write. It is queued and sent on the
                // still-open link, and its reply comes back here through onDataAvailable.
                deviceBean.setBuyCoding(getMeterInfo.getCoding());
                deviceBean.setWriteHex(getMeterInfo.getCardInfo());
                dataList.add(HexTools.hexStr2Bytes(getMeterInfo.getCardInfo()));
                mHandler.sendEmptyMessage(METER_SEND_DATA);
              } else {
                // Failure: link closed, steps dropped, and the bean left unwritten so the sync
                // icon shows the pending state.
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
          // Network error: the session is aborted and isRecharge reset to true.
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
          // After a key renewal the upload is repeated only while isNeedUpload is still set.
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
      // Encryption or request setup failed: the session is aborted the same way as a network
      // error.
      bluetoothLeService.disconnect();
      mHandler.removeCallbacksAndMessages(null);
      e.printStackTrace();
      deviceBean.setWrited(false);
      showConnectPop(false, true, "本次操作失败");
    }
  }

  @Override
  public void onSuccess(Intent intent) {
    // Applies member info delivered by broadcast to the bean with the given BLE address, using
    // only the first meter in the list, and saves the list.
    Bundle bundle = intent.getExtras();
    bundle.getString("NAME");
    String address = bundle.getString("bleaddress");

    MemberInfoBean infoBean = (MemberInfoBean) bundle.getSerializable("member");
    MemberInfoBean.Memberinfo memberinfo = infoBean.getMemberinfo();
    MemberInfoBean.Memberinfo.Meter meter = memberinfo.getMeter().get(0);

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

    if (deviceBean.getType() == AppConstant.BLUETOOTH_METER || deviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
      WaterFragment waterFragment = mFragments.get(index);
      // The valve animation runs only on a change between the stored status text and the broadcast
      // valve name.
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
      // The card block itself is encrypted with sReaderKey and posted.
      String encode = Security.desEncode(hex, AppConstant.sReaderKey);

      Log.i(TAG, encode);

      PostRequest request = OkGo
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
                // Plain JSON carries a message, shown with the success icon. DES text is decoded
                // with the reader key into ReaderCardInfo.
                if ("{".equals(s.substring(0, 1))) {
                  JSONObject jsonObject = new JSONObject(s);
                  String message = jsonObject.getString("message");
                  showConnectPop(true, true, message);
                  Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                  String result = Security.desDecode(s, AppConstant.sReaderKey);
                  mCardInfo = new Gson().fromJson(result, ReaderCardInfo.class);
                  Log.i(TAG, mCardInfo.toString());
                  // Only code -1 updates the page. Its readings, the read block and any returned
                  // image are stored, and a missing image counts as written.
                  if (mCardInfo.getCode() != -1) {
                    Toast.makeText(getContext(), mCardInfo.getMessage(), Toast.LENGTH_SHORT).show();
                  } else {
                    XmlDeviceBean deviceBean = mDeviceBean.get(mConnectPosition);
                    WaterFragment waterFragment = mFragments.get(mConnectPosition);

                    deviceBean.setTotalUsed(mCardInfo.getMemberinfo().getUseValue());
                    deviceBean.setRemainMoney(mCardInfo.getMemberinfo().getBalance());
                    deviceBean.setMeterStatus(-1);
                    deviceBean.setReadHex(hex);
                    deviceBean.setWriteHex(mCardInfo.getCardInfo());
                    deviceBean.setWrited(TextUtils.isEmpty(mCardInfo.getCardInfo()));
                    waterFragment.updateView(deviceBean);

                    showConnectPop(true, true, "读卡成功");
                    Toast.makeText(getContext(), "读卡成功", Toast.LENGTH_SHORT).show();
                  }
                }
              }
            }
          } catch (Exception exception) {
            exception.printStackTrace();
            showConnectPop(false, true, "读卡异常，请重试");
          }
        }

        @Override
        public void onError(Call call, Response response, Exception e) {
          // A network error only logs through super, so the popup keeps its last text.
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
    // Resets to one empty page, with no bound device, an empty seen-list and all indexes at 0,
    // then saves the empty list.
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
    // Set to 0 rather than -1, so onResume will later touch page 0's logo.
    mConnectPosition = 0;
    setConnectIv(true);
    setVisible(View.INVISIBLE);
    setErrorCode(null);
    Toast.makeText(mContext, "清空数据成功", Toast.LENGTH_SHORT).show();
  }

  public boolean isPopShowing() {
    // True while a session or a result popup is open.
    return mConnectPop.isShowing();
  }

  public void startSensor() {
    // The null checks cover calls that arrive before doBusiness has fetched the sensor manager.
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
    // Binds the service on every resume. The type of the first bound device decides between shake
    // plus scanning (with meter-info polling for NB) and meter-info polling alone.
    super.onResume();
    setBle();
    if (mDeviceBean.size() > 0) {
      if(mDeviceBean.get(0).getType() == AppConstant.BLUETOOTH_METER || mDeviceBean.get(0).getType() == AppConstant.NB_BLUETOOTH_METER) {
        startSensor();
        mHandler.sendEmptyMessage(REPEAT_SCAN);
        if(mDeviceBean.get(0).getType() == AppConstant.NB_BLUETOOTH_METER) {
          mHandler.sendEmptyMessage(REPEAT_GET_METER_INFO);
        }
      }else {
        closeSensor();
        MainActivity mainActivity = (MainActivity) getActivity();
        // After a QR scan the flag is cleared and no poll is queued from here.
        if (mainActivity.isScanQR()) {
          mainActivity.setScanQR(false);
        } else {
          mHandler.sendEmptyMessage(REPEAT_GET_METER_INFO);
        }
      }
      // The logo update needs a session page; at -1 it is skipped.
      if(mConnectPosition == -1) {
        return;
      }
      mFragments.get(mConnectPosition).setBleLogoBg(isConnected);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // The stored advertisement text of the shown bean is cleared, the list saved, and the sensor
    // released.
    if (mDeviceBean.size() != 0) {
      mDeviceBean.get(mPosition).setData("");
    }
    Utils.updateXml(getContext());
    mManager.unregisterListener(mMySensorEvent);
  }

  public void setBle() {
    // Each call binds again and re-registers this fragment with the GATT receiver;
    // serviceConnection then starts scanning.
    isServiceBind = getActivity().bindService(mGattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    gattUpdateReceiver.setOnReceiveListener(this);
  }

  public void unbindService() {
    // Detaches the receiver listener first, so no GATT callback reaches this fragment while the
    // link is closed.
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

    // Every pending step is dropped, and one meter-info poll is queued.
    mHandler.removeCallbacksAndMessages(null);
    mHandler.sendEmptyMessage(REPEAT_GET_METER_INFO);
  }

  public void handleActivityResult(String result) {
    try {
      // A meter QR code is "JNM-" or "JNB-" plus the number, or a bare 14-character number;
      // "JNM-12345678901234" gives "12345678901234". The number must be numeric and 14 long.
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
            // New beans start as written. "JNB-" gives NB_METER and "JNM-" gives BLUETOOTH_METER;
            // a bare number is left without a type until meter info arrives.
            if (result.startsWith("JNB-")) {
              deviceBean.setType(AppConstant.NB_METER);
            } else if (result.startsWith("JNM-")) {
              deviceBean.setType(AppConstant.BLUETOOTH_METER);
            }
            addDevice(deviceBean);

            final String name = meterName;
            final XmlDeviceBean finalDeviceBean = deviceBean;
            // Once a key is fetched, meter info is requested, and card info too for Bluetooth
            // meter types.
            Utils.getKey(getContext(), meterName, true, new OnGetKeyListener() {
              @Override
              public void onGetKey() {
                getMeterInfo(name, true);
                if (finalDeviceBean.getType() == AppConstant.BLUETOOTH_METER || finalDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                  getCardInfo(finalDeviceBean, true);
                }
              }
            });
          } else {
            // A meter that is already bound just has its page selected.
            deviceBean = Utils.getDeviceBean(meterName, mDeviceBean);
            int index = mDeviceBean.indexOf(deviceBean);
            mViewPager.setCurrentItem(index);
          }

          // Scanning restarts with the meter listener in every valid case.
          bluetoothle.setOnScanListener(mBleMeterScan);
          mHandler.sendEmptyMessage(REPEAT_SCAN);
        }
      } else if (result.startsWith("{\"hardwareID\":")) {
        // A JSON code carries hardwareID and address. A "JNM-" prefix on the address is stripped,
        // and the rest is stored as the user address.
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
            deviceBean.setType(AppConstant.BLUETOOTH_METER);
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
            // A bound meter is made permanent, and its card and meter info refreshed.
            deviceBean.setTemp(false);
            getCardInfo(deviceBean, true);
            mHandler.sendEmptyMessage(REPEAT_GET_METER_INFO);
          }
          bluetoothle.setOnScanListener(mBleMeterScan);
          bluetoothle.scanLeDevice(false);
          mHandler.removeMessages(REPEAT_SCAN);
          mHandler.sendEmptyMessage(REPEAT_SCAN);
        }
      } else if (result.startsWith("mainurl=") && result.endsWith("/")) {
        // A "mainurl=" code ending in "/" replaces the server base URL and saves it, removes the
        // cached member info, then renews the key and polls meter info for the shown meter.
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
              mHandler.sendEmptyMessage(REPEAT_GET_METER_INFO);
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

    public void openOrCloseDrawerLayout() {
        // Toggles the drawer; opening also switches scanning to the nearby-list listener.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            showScanLayout();

        }
    }

    public void showScanLayout() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
        // The scan wrapper has one listener, so while the drawer is open the page readings stop
        // updating; onDrawerClosed switches back to mBleMeterScan.
        bluetoothle.setOnScanListener(onlyScan);
    }

    public boolean isScanLayoutShow() {
        // Lets the activity ask whether the nearby drawer is open.
        return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    private void showConnectPop(boolean isConnectSuccess, boolean isConnectBtnShow, String message) {
        // Stored for the close button in widgetClick: true means the popup may close without
        // confirmation.
        this.isConnectBtnShow = isConnectBtnShow;

        // The popup is shown only once, and only while the activity is alive; later calls just
        // update its contents.
        if (!mConnectPop.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
            mConnectPop.showAtLocation(mMainLayout, Gravity.CENTER, 0, 0);
            setBackgroundAlpha(0.5f);
        }

        // The message prefix picks the loop: "connected, transferring" posts CONNECTING_TEXT and
        // "searching" posts SEND_COUNTDOWN, each one second later. Because the handler cases call
        // back here, each call continues the loop.
        if (message.startsWith("连接成功，正在传输数据")) {
            mHandler.sendEmptyMessageDelayed(CONNECTING_TEXT, 1000);
            mConnectingIv.setVisibility(View.INVISIBLE);
            mConnecting.setVisibility(View.VISIBLE);
        } else if (message.startsWith("正在搜索蓝牙设备")) {
            mHandler.sendEmptyMessageDelayed(SEND_COUNTDOWN, 1000);
            mConnectingIv.setVisibility(View.INVISIBLE);
            mConnecting.setVisibility(View.VISIBLE);
        } else {
            // Any other message is a final result. Only CONNECTING_TEXT is removed here; callers
            // clear SEND_COUNTDOWN themselves.
            mHandler.removeMessages(CONNECTING_TEXT);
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
            // Skips the request when both address and name are already known.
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
                                // Plain JSON replies carry an error message, shown as a toast. DES
                                // text is decoded into UserInfoBean and copied onto the bean.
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
            // The same request for a nearby-list row. The meter id is the BLE name without its
            // first four characters.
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
                                // The list row is refreshed once the name and address arrive.
                                mHandler.sendEmptyMessage(NOTIFY_SCANLIST_UPDATE);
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
        // Restores the meter listener and restarts scanning 1 s later.
        bluetoothle.setOnScanListener(mBleMeterScan);
        mHandler.sendEmptyMessageDelayed(REPEAT_SCAN, 1000);
    }

    private void setErrorCode(XmlDeviceBean device) {
        // Null hides the warning line.
        if (device == null) {
            mMarqueeText.setVisibility(View.INVISIBLE);
            mMarqueeIv.setVisibility(View.INVISIBLE);
            return;
        }

        // Only the bean on screen updates the line.
        if (mDeviceBean.indexOf(device) != mPosition) {
            return;
        }

        // Normal means error code 0 (or 2 after a data-only sync), clock set, no emp, no low power
        // and no valve fault. NB Bluetooth meters add update and NB times, with "暂无" for empty
        // values, and NB meters add the update time.
        if ((device.getErrorCode() == 0 || (device.getErrorCode() == 2 && isGetVersion)) && device.isSetTime() && !device.isEmp() && !device.isLowPower()
                && !"阀异常".equals(device.getStatusName())) {
            if (device.getType() == AppConstant.NB_BLUETOOTH_METER) {
                String updateTime = device.getUpdateTime();
                String nbDate = device.getNbDate();

                updateTime = TextUtils.isEmpty(updateTime) ? "暂无" : updateTime;
                nbDate = TextUtils.isEmpty(nbDate) ? "暂无" : nbDate;

                mMarqueeText.setText("正常，更新时间：" + updateTime + "，NB通道：" + nbDate);
            } else if (device.getType() == AppConstant.NB_METER) {
                mMarqueeText.setText("正常，更新时间：" + device.getUpdateTime());
            } else {
                mMarqueeText.setText("正常");
            }

            mMarqueeIv.setImageResource(R.mipmap.prompt_icon);
            mMarqueeText.setTextColor(getResources().getColor(R.color.warnTextColorBlue));
        } else {
            StringBuilder errorBuilder = new StringBuilder();
            // Otherwise a comma-joined list is built. Error code 5 with the clock unset and low
            // power gives "code：5，时间未设置，换电池". For code 2 after a data-only sync, the "正常" set here
            // is overwritten below by the rest of the list.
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

            if (device.getType() == AppConstant.NB_BLUETOOTH_METER) {
                String updateTime = device.getUpdateTime();
                String nbDate = device.getNbDate();

                updateTime = TextUtils.isEmpty(updateTime) ? "暂无" : updateTime;
                nbDate = TextUtils.isEmpty(nbDate) ? "暂无" : nbDate;

                errorBuilder.append("，更新时间：" + updateTime + "，NB通道：" + nbDate);
            } else if (device.getType() == AppConstant.NB_METER) {
                String updateTime = device.getUpdateTime();
                updateTime = TextUtils.isEmpty(updateTime) ? "暂无" : updateTime;
                errorBuilder.append("，更新时间：" + updateTime);
            }

            // The orange text and the animated icon mark the warning state; the drawable must be
            // an AnimationDrawable for the cast.
            mMarqueeText.setText(errorBuilder.toString());
            mMarqueeIv.setImageResource(R.drawable.animation_error_icon);
            mMarqueeText.setTextColor(getResources().getColor(R.color.warnTextColorOrange));

            AnimationDrawable animationDrawable = (AnimationDrawable) mMarqueeIv.getDrawable();
            animationDrawable.start();
        }
    }

    private void writeSuccess() {
        try {
            // Reports the finished card write with an empty body and DES-decodes the reply.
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
                        // Code -1 clears the pending image and closes the link. Either outcome
                        // stops the write watchdog and resets the counters.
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
                        mHandler.removeMessages(READER_WRITE_CONTINUE);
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

    //获取补卡信息
    private void getTimeCard(final XmlDeviceBean device) {
        try {
            // Fetches the server-built time frame for a pending write.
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

                                // Code -1 queues the time frame followed by the write hex, then
                                // starts the search or direct connect with the same flags as the
                                // sync button.
                                if (code == -1) {
                                    mTimeData = HexTools.hexStr2Bytes(jsonObject.getString("cardInfo"));

                                    dataList.add(mTimeData);
                                    dataList.add(HexTools.hexStr2Bytes(device.getWriteHex()));
                                    // No stored address means scanning, and needConnect below lets
                                    // mBleMeterScan connect.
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
                        showToast("程序异常，请联系管理员");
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
    /**
     * 获取表信息，isAddDevice为true时为添加设备
     */
    public void getMeterInfo(final String hardwareID, final boolean isAddDevice){
        try {
            // Requests server meter info. The tag keeps add-device requests apart from the polls
            // that REPEAT_GET_METER_INFO cancels.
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
                                // Any code other than -1 only shows the server's message.
                                if (meterInfo.getCode()!=-1){
                                    showToast(meterInfo.getMessage());
                                    return;
                                }
                                XmlDeviceBean xmlDeviceBean = Utils.getDeviceBean(hardwareID, mDeviceBean);
                                // When adding, an unknown meter gets a new bean with the server
                                // type. A reply for a known meter that is not on screen is
                                // dropped.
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
                                // Bluetooth meter types also fetch card info, get the four-button
                                // grid and the shake sensor. Plain Bluetooth meters stop polling,
                                // and other types get three buttons and no sensor.
                                if (meter.getType()==AppConstant.BLUETOOTH_METER||meter.getType()==AppConstant.NB_BLUETOOTH_METER){
                                    getCardInfo(xmlDeviceBean,true);
                                    String func="{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"},{\"icon\":7,\"func\":7,\"name\":\"设备同步\"}]}";
                                    mFuncBean = new Gson().fromJson(func, FuncBean.class);
                                    ((MainActivity)getActivity()).setScanVis(View.VISIBLE);
                                    if (meter.getType()==AppConstant.BLUETOOTH_METER){
                                        mHandler.removeMessages(REPEAT_GET_METER_INFO);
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
                                // A meter already heard over BLE keeps its advertisement readings;
                                // only price, dates, card and user info above are refreshed.
                                if (mUploadMap.containsKey(xmlDeviceBean.getMeterName())){
                                    return;
                                }
                                // Signal goes to nbRssi for NB Bluetooth meters. Other
                                // non-Bluetooth types take RSSI and the clock flag from the
                                // server.
                                if (meter.getType()!=AppConstant.BLUETOOTH_METER){
                                    if (meter.getType()==AppConstant.NB_BLUETOOTH_METER){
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

                                // The page is found by the bean's index, so the bean must already
                                // be in mDeviceBean.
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
            // A failure while building the request, such as encryption without a key, renews the
            // key and tries again.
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
            // Fetches the meters of a login; plain JSON replies are ignored.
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
        // Merges server meters into the pages. Unknown meters reuse the placeholder page or append
        // one, and each meter's fields are then overwritten from the server.
        GetMeterListBean getMeterListBean = new Gson().fromJson(result, GetMeterListBean.class);
        List<GetMeterInfo.Meter> meters = getMeterListBean.getMeters();
        boolean isAddFragment=false;
        for (GetMeterInfo.Meter meter:meters){
            XmlDeviceBean xmlDeviceBean = Utils.getDeviceBean(meter.getHardwareID(), mDeviceBean);
            if (xmlDeviceBean==null){
                xmlDeviceBean = new XmlDeviceBean();
                WaterFragment waterFragment;
                // Reusing the placeholder also sets the grid for the new meter's type.
                if (mFragments.size()==1&&mDeviceBean.size()==0){
                    //只有一个还没有数据的fragment时直接复用它
                    waterFragment = mFragments.get(0);
                    String func;
                    if (meter.getType()==AppConstant.BLUETOOTH_METER||meter.getType()==AppConstant.NB_BLUETOOTH_METER){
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
            // Clock flag and RSSI come from the server only for types that do not report them over
            // BLE.
            if (xmlDeviceBean.getType()!=AppConstant.BLUETOOTH_METER&&xmlDeviceBean.getType()!=AppConstant.NB_BLUETOOTH_METER){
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
            if ((meter.getType()==AppConstant.BLUETOOTH_METER||meter.getType()==AppConstant.NB_BLUETOOTH_METER)&&mDeviceBean.indexOf(xmlDeviceBean)==0){
                getCardInfo(xmlDeviceBean,true);
                bluetoothle.setOnScanListener(mBleMeterScan);
                mHandler.sendEmptyMessageDelayed(REPEAT_SCAN,5000);
            }
            // When index 0 is another type, every pending step is dropped and meter-info polling
            // starts 5 s later.
            if (meter.getType()!=AppConstant.BLUETOOTH_METER&&meter.getType()!=AppConstant.NB_BLUETOOTH_METER&&mDeviceBean.indexOf(xmlDeviceBean)==0){
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessageDelayed(REPEAT_GET_METER_INFO,5000);
            }
            int index = mDeviceBean.indexOf(xmlDeviceBean);
            WaterFragment waterFragment = mFragments.get(index);
            waterFragment.updateView(xmlDeviceBean);
            setErrorCode(xmlDeviceBean);
        }
        // The adapter and indicator are refreshed only when pages were appended; a reused
        // placeholder needs neither.
        if (isAddFragment){
            mDeviceViewpagerAdapter.notifyDataSetChanged();
            mIndicator.setCount(mFragments.size());
        }
    }

    public XmlDeviceBean getCurrentBean(){
        // Returns the bean on screen, or null when none is bound.
        if (mDeviceBean.size()>0){
            return mDeviceBean.get(mPosition);
        }
        return null;
    }

    private void upLoadBroadcast(final String hardwareID,final String hex,final int signal){
        // Uploads one advertisement with its signal, and renews the key on onDelayed before trying
        // again.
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
            // When building the request fails, the id is removed from mUploadMap.
            mUploadMap.remove(hardwareID);
        }
    }



    private void getWarning(){
        // Warnings are requested for the first bound meter, whichever page is shown.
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
                                // Messages are joined with "," and the last one ends with "。",
                                // then shown as one notification.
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
        // Posts to channel "1" created in doBusiness. On API 26 and later, a channel the user has
        // switched off opens its settings screen.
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
        // A fixed id of 1 means each new warning replaces the previous one.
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
        // Requires API 26, as the annotation marks.
        NotificationManager notificationManager=(NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager!=null){
            // 通知栏管理器，创建该通道
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int bindLayout() {
        // Layout inflated by the base fragment.
        return R.layout.fragment_device;
    }

    /**
     * RSSI broadcasts are ignored; READ_RSSI requests them, and scans update the signal.
     */
    @Override
    public void onRssiChanged(Intent intent) {

    }

    /**
     * Service discovery needs no action here; onConnect starts the session.
     */
    @Override
    public void onDiscovered() {

    }


}
