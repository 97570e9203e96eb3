package com.zallenix.bluetoothmeter.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.adapter.FuncGridAdapter;
import com.zallenix.bluetoothmeter.adapter.LeftAreaListAdapter;
import com.zallenix.bluetoothmeter.adapter.ScanAdapter;
import com.zallenix.bluetoothmeter.adapter.SpinnerListAdapter;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.DeviceBean;
import com.zallenix.bluetoothmeter.bean.FuncBean;
import com.zallenix.bluetoothmeter.bean.ReaderCardInfo;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.broadcast.GattUpdateReceiver;
import com.zallenix.bluetoothmeter.broadcast.LoadSuccessReceiver;
import com.zallenix.bluetoothmeter.jetsonblereader.JetsonBelRead;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.listener.OnSuccessListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.service.BluetoothLe;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import com.rd.PageIndicatorView;
import com.tuyenmonkey.mkloader.MKLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class DeviceFragment extends BaseFragment implements OnReceiveListener, OnSuccessListener {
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
	private static final int REQUEST_BUY_SUCCESS = 1;
	private static final int REQUEST_LOGIN = 2;
	
	/**
	 * Timeouts in milliseconds: 15 s and 5 s.
	 */
	private static final int OUTTIME = 15000;
	private static final int FIVEOUTTIME = 5000;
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
    private ImageView mMarqueeIv;
    private TextView mMarqueeText;
    private List<String> mStrings = new ArrayList<>();
    private PageIndicatorView mIndicator;
    private boolean isConnected = false;//yes,蓝牙连接成功
    private byte[] mData;
    private ViewPager mViewPager;
    private DeviceViewpagerAdapter mDeviceViewpagerAdapter;
    //当前指数
    private int index;
    private int length;
	private boolean isNeedUpload = true;
	private boolean isRecharge = true;
	private List<XmlDeviceBean> mDeviceBean;
	private int mPosition;
	private ImageView mConnectingIv;
	private TextView mConnectingTv;
	private MKLoader mConnecting;
	private Button mConnectingBtn;
	private View mConnectingView;
	private PopupWindow mConnectPop;
	private ImageView mConnectingClose;
    private Vibrator mVibrator;
    private boolean needConnect = false;
    private boolean isOnlyRead = false;
    private List<byte[]> dataList = new ArrayList<>();
    private ReaderCardInfo mCardInfo;
    /**
     * Tick counter shared by CONNECTING_TEXT and SEND_COUNTDOWN. It is decremented once per
     * message and shown in the popup text.
     */
    private int countdown = 100;
    
    
    /**当前连接设备的位置*/
    private int mConnectPosition = -1;
	private BluetoothLeService bluetoothLeService;
	private BluetoothLe bluetoothle;
	private boolean isServiceBind = false;
	private GattUpdateReceiver gattUpdateReceiver;
	private Intent mGattServiceIntent;
    
    
	private int mSpinnerStatus;
	private TextView mSpinnerCommunity;
	private TextView mSpinnerBuilding;
	private TextView mSpinnerUnit;
	
	private boolean isWriteCard = false;
	private int timeout;
	
	private SpinnerListAdapter mSpinnerListAdapter;
	private View mResultLayout;
	private boolean isOrder = true;
	
	private FuncGridAdapter mFuncGridAdapter;
	private LoadSuccessReceiver mLoadSuccessReceiver;
	private SensorManager mManager;
	private PopupWindow mMorePop;
	private String mReaderWriteHex;
	
	private int times;

	private boolean isConnectBtnShow = false;

    private boolean isTimeCard = false;
    /**待发送数据*/
    private byte[] mTimeData;
    
    private boolean isGetVersion = false;
    private StringBuilder mBuilder = new StringBuilder();
	private View mMainLayout;
	private List<WaterFragment> mFragments = new ArrayList<>();
	private LinkedHashMap<String, DeviceBean> mDeviceMap = new LinkedHashMap<>();
	/**搜索到的设备*/
	private ArrayList<DeviceBean> mDeviceList = new ArrayList<>();
	private ScanAdapter mScanAdapter;
	private boolean isReconnect = false;

    /**
     * 蓝牙服务绑定的回调
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "准备绑定蓝牙服务");
            bluetoothLeService = ((BluetoothLeService.BluetoothLeBinder) service)
                    .getService();
            // If initialization fails, no scan is ever scheduled from this binding.
            if (!bluetoothLeService.initialize()) {
                Log.e(TAG, "蓝牙服务绑定失败");
                return;
            }
            Log.i(TAG, "蓝牙服务绑定成功");
            final BluetoothAdapter bleAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // Set the scan listener and start scanning 3 s after binding, but only when Bluetooth
            // is already on.
            if (bleAdapter.isEnabled()) {
				bluetoothle.setOnScanListener(mBleMeterScan);
				mHandler.sendEmptyMessageDelayed(REPEAT_SCAN, 3000);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Null it so the handler's null checks skip service calls after the service is lost.
            bluetoothLeService = null;
        }
    };
	
	/**
	 * Returning true marks every message as handled.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
				case METER_SEND_DATA:// 水表发送指令
					sendData();
					// A plain meter send clears the read-only mode that READER_READ sets.
					isOnlyRead = false;
					break;
				case NORMAL_OUTTIME://正常超时(水表)
					index = 0;
					dataList.clear();
					showConnectPop(false, true, "搜索设备时超时，请重试");
					// mConnectPosition must index mFragments when this fires; the default of -1
					// would throw.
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

					// Reschedule even when the service is null, so the RSSI poll keeps running
					// every 5 seconds until the messages are removed.
					mHandler.sendEmptyMessageDelayed(READ_RSSI, FIVEOUTTIME);
					break;
				case READER_READ:
					byte[] data = JetsonBelRead.rfRead(0);
					bluetoothLeService.write(data);
					userInterfaceFragment = mFragments.get(mConnectPosition);
					userInterfaceFragment.startBleSignalAnimation(true);
					isOnlyRead = true;
					// Arm the 15-second timeout that resets the transfer if the reader does not
					// answer.
					mHandler.sendEmptyMessageDelayed(NORMAL_OUTTIME, OUTTIME);
					// Later replies are treated as a card read, not a write.
					isWriteCard = false;
					break;
				case READER_WRITE:// 调用写卡方法
					startWriteCard();
					isWriteCard = true;
					break;
				case READER_WRITE_CONTINUE:
					// Poll once a second. After five waits, start the write again. timeout is not
					// reset here, so later ticks retry at once.
					if (timeout >= 5) {
						showToast("写卡超时，正在重新写卡");
						startWriteCard();
					} else {
						timeout++;
						mHandler.sendEmptyMessageDelayed(READER_WRITE_CONTINUE, 1 * 1000);
					}
					break;
				case NOTIFY_SCANLIST_UPDATE:
					mScanAdapter.setDeviceList(mDeviceList);
					break;
				case NOTIFY_SCANLIST_CLEAR:
					mScanAdapter.clearDeviceList();
					break;
				case REPEAT_SCAN://重复搜索
					// Remove queued scans first so only one 60-second scan chain runs.
					mHandler.removeMessages(REPEAT_SCAN);
					if (bluetoothle.isEnable()) {
						bluetoothle.scanLeDevice(false);
						bluetoothle.scanLeDevice(true);
					}
					mHandler.sendEmptyMessageDelayed(REPEAT_SCAN, 60000);
					break;
				case CONNECTING_TEXT:
					// At zero, remove every pending message, including the RSSI poll and the
					// timeouts, and then restart the periodic scan.
					if (countdown==0) {
						mHandler.removeCallbacksAndMessages(null);
						mHandler.sendEmptyMessage(REPEAT_SCAN);
						showConnectPop(false, true, "传输数据超时，请重试");
						needConnect = false;
						break;
					}
					// Restart the scan when countdown is 68, 35 or 2, but only while reconnecting
					// and not yet connected. From a start of 100 that is at most three rescans per
					// countdown.
					if (countdown%33==2&&isReconnect&&!isConnected) {
						bluetoothle.scanLeDevice(false);
						bluetoothle.scanLeDevice(true);
					}
					countdown--;
					showConnectPop(true, false, "连接成功，正在传输数据..."+countdown);
					break;
				case SEND_COUNTDOWN://发送倒计时
					if (countdown==0) {
						mHandler.removeCallbacksAndMessages(null);
						mHandler.sendEmptyMessage(REPEAT_SCAN);
						showConnectPop(false, true, "搜索设备时超时，请重试");
						break;
					}
					// On every tenth tick (100, 90 … 10), stop scanning. Rescan if the selected
					// device has no stored address; otherwise connect to that address directly.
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
					if (mDeviceBean.size() > 0) {
						XmlDeviceBean deviceBean = mDeviceBean.get(mPosition);
						// Only device types 12 and 15 fetch card info.
						if ((deviceBean.getType() == 12)||(deviceBean.getType() == 15)) {
							OkGo.getInstance().cancelTag("getCardinfo");
							mHandler.removeMessages(REPEAT_GET_CARDINFO);
							getCardInfo(deviceBean, true);
						}
					}
					break;
				case REPEAT_GET_METER_INFO:
					if (mDeviceBean.size() > 0) {
						XmlDeviceBean bean = mDeviceBean.get(mPosition);
						// Cancel any in-flight request with the same tag so that only one
						// meter-info request is outstanding.
						OkGo.getInstance().cancelTag("getMeterInfo");
						mHandler.removeMessages(REPEAT_GET_METER_INFO);
						// A meter already in mUploadMap ends the poll; this break skips the
						// 5-second reschedule.
						if (mUploadMap.containsKey(bean.getMeterName())) {
							break;
						}
							getMeterInfo(bean.getMeterName(), false);
							mHandler.sendEmptyMessageDelayed(REPEAT_GET_METER_INFO, FIVEOUTTIME);
					}
					break;
				case SEND_OUTTIME:
					// Put the unsent frame back at the head of dataList so it goes out first after
					// the reconnect that these flags request.
					dataList.add(0, mData);
					isReconnect = true;
					isConnected = false;
					needConnect = true;
					bluetoothLeService.disconnect();
				// SEND_OUTTIME falls through to here, which only breaks.
				default:
					break;
			}
	        return true;
	        
        }
    });
	private HashMap<String, Long> mUploadMap = new HashMap<>();

}
