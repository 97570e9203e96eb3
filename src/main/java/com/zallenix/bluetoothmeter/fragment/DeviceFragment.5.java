package com.zallenix.bluetoothmeter.fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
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
import com.zallenix.bluetoothmeter.activity.RechargeActivity;
import com.zallenix.bluetoothmeter.activity.RecordActivity;
import com.zallenix.bluetoothmeter.adapter.FuncGridAdapter;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.DeviceBean;
import com.zallenix.bluetoothmeter.bean.FuncBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.listener.OnReceiveListener;
import com.zallenix.bluetoothmeter.listener.OnSuccessListener;
import com.zallenix.bluetoothmeter.service.BluetoothLe;
import com.zallenix.bluetoothmeter.service.BluetoothLeService;
import com.zallenix.bluetoothmeter.util.HexTools;
import com.zallenix.bluetoothmeter.util.LogToFile;
import com.zallenix.bluetoothmeter.util.Utils;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DeviceFragment extends BaseFragment
		implements  OnReceiveListener, OnSuccessListener {



	/**
	 * view decleration
	 */
	private DrawerLayout mDrawerLayout;
	private SwipeRefreshLayout mLeftViewNearby;
	private View mLeftViewArea;
	private ImageView mBackToBtn;
	private TextView mSpinnerCommunity;
	private TextView mSpinnerBuilding;
	private TextView mSpinnerUnit;
	private ListView mLeftListView;
	private RadioGroup mLeftRadioGroup;
	private ImageView mLeftOrder;
	private Button mConnectingBtn;
	private ImageView mConnectingClose;


	/**
	 * viewpage
	 */
	private ViewPager mViewPager;
	private List<XmlDeviceBean> mDeviceBean;
	private List<WaterFragment> mFragments = new ArrayList<>();

	private int mPosition;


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
						// Pull-to-refresh only drops the scanned list and map, then stops the
						// spinner at once.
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
				// The position is stored before the empty check, so it stays current even with no
				// devices.
				mPosition=position;
				if (mDeviceBean==null||mDeviceBean.size()==0){
					return;
				}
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
				// Only types 12 and 15 get the fourth "设备同步" button (func 7). Every other type
				// gets three buttons, and the grid column count follows the button count.
				if(xmlDeviceBean.getType() == 12 || xmlDeviceBean.getType() == 15){
					String newjson = "{\"buttons\":[" +
							"{\"icon\":3,\"func\":3,\"name\":\"立即充值\"}," +
							"{\"icon\":4,\"func\":4,\"name\":\"购买记录\"}," +
							"{\"icon\":5,\"func\":5,\"name\":\"设备信息\"}," +
							"{\"icon\":7,\"func\":7,\"name\":\"设备同步\"}" +
							"]}";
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
				FuncBean.Buttons btn = (FuncBean.Buttons) mFuncGridAdapter.getItem(position);
				int func = btn.getFunc();
				switch (func) {
					//立即充值
					case 3:
						// Checking the list first keeps get(mPosition) from failing when no device
						// is bound.
						if (mDeviceBean.size()==0) {
							Toast.makeText(getContext(), "请先通过扫一扫绑定设备", Toast
									.LENGTH_SHORT).show();
							return;
						}
						XmlDeviceBean xmlDeviceBean = mDeviceBean.get(mPosition);
						// A childIndex of -1 blocks recharge for every type except 1.
						if (xmlDeviceBean.getChildIndex()==-1&&xmlDeviceBean.getType()!=1) {
							showToast("该表没有开户");
							return;
						}
						// The price check is skipped for types 1, 12, 15 and 13. Because this is
						// an else-if, a type-0 meter with wp 0 gets the price toast, so the type-0
						// toast appears only when wp is non-zero.
						if (xmlDeviceBean.getWp() == 0&&xmlDeviceBean
								.getType() != 1&&xmlDeviceBean.getType()!=12
								&&xmlDeviceBean.getType()!=15&&xmlDeviceBean
								.getType()!=13) {
							showToast("没有获取到该表的价格信息");
							mHandler.sendEmptyMessage(16);
							return;
						} else if (xmlDeviceBean.getType()==0){
							showToast("没有获取到表具类型");
							return;
						}
						//跳转立即充值界面
						mIntent = new Intent(getContext(),RechargeActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("type",mDeviceBean.get(mPosition).getType());
						bundle.putSerializable("device",(Serializable) mDeviceBean.get(mPosition));
						mIntent.putExtras(bundle);
						startActivityForResult(mIntent,1);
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
									13);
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
						// A write hex is queued only when one exists. With a network, getTimeCard
						// takes over and returns early, so nothing below runs: no scan, connect,
						// countdown or flag reset. Offline, the time data is queued first and the
						// write hex second, so they are sent in that order.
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
						// The 40-second countdown and these flags are set only on the offline or
						// no-write-hex path.
						countdown = 40;
						showConnectPop(true, false, "正在搜索蓝牙设备..." + countdown);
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
									     (Serializable) mDeviceBean.get(mPosition));
						infoBundle.putBoolean("isUser",true);
						// The service is unbound before InfoActivity starts.
						unbindService();
						mIntent.putExtras(infoBundle);
						startActivity(mIntent);
						break;
					//断开功能
					case -1:
						// The name filter is cleared before disconnecting.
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
				// The long press is consumed only for func 1. Every other button lets it fall
				// through.
				FuncBean.Buttons btn = (FuncBean.Buttons) mFuncGridAdapter.getItem(position);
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
						13);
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
						13);
				} else {
					// On close, the shared scan listener is restored with an empty name filter and
					// needConnect cleared before message 14 is sent.
					bluetoothle.setOnScanListener(mBleMeterScan);
					bluetoothle.setBleName("");
					needConnect = false;
					mHandler.sendEmptyMessage(14);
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
				if (mDeviceList.size()==0) {
					return false;
				}
				DeviceBean deviceBean = mDeviceList.get(position);
				String metername = deviceBean.getBleName();
				// The "JNM-" prefix is removed only when present. The lookup below always drops
				// the first four characters.
				if (metername.startsWith("JNM-")) {
					metername = metername.substring("JNM-".length());
				}
				//根据蓝牙名称(表号)来和本地获取过的表计信息做对比
				XmlDeviceBean xmlbean = Utils.getDeviceBean(deviceBean.getBleName().substring(4),
					mDeviceBean);
				if (xmlbean==null) {
					XmlDeviceBean bean = new XmlDeviceBean();
					// A 14-character name is handled as a type-12 meter, filled from the scan
					// data. "JETSON-BLE" becomes type 1. Any other name keeps the bean's default
					// type.
					if (metername.length() == 14) {
						bean.setType(12);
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
					}
					//设备名字
					bean.setMeterName(metername);
					bean.setWrited(true);
					bean.setTemp(true);
					addTempDevice(bean);
					openOrCloseDrawerLayout();
				} else {
					// The bound meter is switched to its page and then overwritten with the scan
					// values. Its type is forced to 12 whatever it was before.
					int index = mDeviceBean.indexOf(xmlbean);
					mViewPager.setCurrentItem(index);
					openOrCloseDrawerLayout();
					xmlbean.setType(12);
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
				if (checkedId==R.id.device_left_radiobtn_nearby) {
					// INVISIBLE keeps the hidden panel's space, so the drawer layout does not
					// shift when toggling.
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
		// isTmp stays true when the list is empty, so the sync icon shows as 7. Types other than
		// 12 and 15 return here and leave the current buttons untouched.
		boolean isTmp = true;
		if (mDeviceBean.size()>0) {
			if (mDeviceBean.get(mPosition).getType()==12 || mDeviceBean.get(mPosition).getType() == 15) {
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
			// The JSON above always has four entries, so index 3 is the sync button.
			if (buttons.size() >= 4) {
				FuncBean.Buttons button = buttons.get(3);
				// The sync button shows icon 7 when the meter is paired or has no write hex.
				// Otherwise it shows -1.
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

	private boolean isNeedUpload = true;
	private boolean isRecharge = true;	//是否充值,true为正在充值
	private boolean needConnect = false;
	private boolean isTimeCard = false;
	private boolean isReconnect = false;	//判断是否重新连接
	private List<byte[]> dataList = new ArrayList<>();
	private int countdown = 100;

	private int mConnectPosition = -1;

	private BluetoothLe bluetoothle;
	private BluetoothLeService bluetoothLeService;

	private byte[] mTimeData;

	private LinkedHashMap<String, DeviceBean> mDeviceMap = new LinkedHashMap<>();
	private ArrayList<DeviceBean> mDeviceList = new ArrayList<>();

	private FuncGridAdapter mFuncGridAdapter;

	private GridView mBtnLayout;
	private int length;

	private FuncBean mFuncBean;

	// 更多功能弹窗
	private PopupWindow mMorePop;

	/**
	 * Pending handler messages are dropped so none run against a detached fragment.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		/* remove all pending callbacks and messages */
		mHandler.removeCallbacksAndMessages(null);
	}
}
