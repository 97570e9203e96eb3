/*
 * Shows the live state of a single meter held in an XmlDeviceBean: the total reading, remaining
 * balance, signal strength, valve, battery, clock and meter-status icons, a tiered usage bar, and
 * a label that cycles between meter name, user address and remark. Callers hand over a bean
 * through setDeviceBean or updateView. updateView posts REFRESH_VIEW to mHandler, whose callback
 * runs the individual setters in a fixed order. setSignal computes a signal level and posts
 * REFRESH_RSSI. Live readings also arm 20-second delayed messages (SHOW_GRAY_SIGNAL,
 * SHOW_NB_SIGNAL) that reset the signal display if no newer reading arrives. getUserInfo fetches
 * the user address over OkGo, and its result is written back into the same shared bean.
 */
package com.zallenix.bluetoothmeter.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.UserInfoBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.Utils;
import com.zallenix.bluetoothmeter.view.MarqueeText;
import com.zallenix.bluetoothmeter.view.NumberView;
import com.google.gson.Gson;

import java.text.DecimalFormat;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Fragment built on BaseFragment's hooks: bindLayout supplies the layout, initView looks up views,
 * doBusiness creates the remark dialog, and setListener wires clicks. Most public setters return
 * early while their views are still null, so they do nothing until initView has run.
 */
public class WaterFragment extends BaseFragment {

    /**
     * Message codes for mHandler, together with SHOW_GRAY_SIGNAL (11) and SHOW_NB_SIGNAL (12).
     * They must stay distinct because removeMessages cancels pending messages by these codes.
     */
    private static final int REFRESH_VIEW = 13;
    private static final int REFRESH_RSSI = 14;

    /**
     * The single bean that every setter and handler case reads. setDeviceBean, updateView and
     * setRemark replace it, and the click and network callbacks mutate it. Most methods call it
     * without a null check, so it must be set before they run.
     */
    private XmlDeviceBean mDeviceBean;
    private NumberView mNumber;
    private ImageView mPowerView;
    private ImageView mSignalView;
    private ImageView mValveStatusIv;
    private ImageView mMeterStatus;
    private TextView mValveStatus;
    private TextView mRemain;
    private TextView mRemainUnit;
    private MarqueeText mRemark;

    /**
     * Values for remarkShow, naming which text mRemark currently displays: meter name, user
     * address or remark.
     */
    public static final int SHOW_NUMBER = 0;
    public static final int SHOW_ADDRESS = 1;
    public static final int SHOW_REMARK = 2;

    /**
     * Tracks what the label shows so the next click knows which text comes after it. Both
     * setRemark and the click listener update it to match the text they set.
     */
    private int remarkShow = SHOW_NUMBER;
    private ProgressBar mProgress;
    private TextView mProgressUnit;
    private TextView mLadderOne;
    private TextView mLadderTwo;
    private TextView mLadderThree;
    private TextView mLadderFour;
    private LinearLayout mCurrentLayout;
    private TextView mCurrent;
    private ImageView mClock;
    private View mMeterLayout;

    private SetRemarkFragment mSetRemarkFragment;
    private View mBleLayout;
    private ImageView mBleLogo;
    private ImageView mBleSignal;
    private View mNBLayout;
    private ImageView mNBLogo;
    private ImageView mNBsignal;
    /**
     * Horizontal offset, in pixels, added to every left margin computed in setProgress and
     * setMargins. It is static, so all instances share the value written by the latest initView.
     */
    private static int MARGIN_LEFT;
    private static final int SHOW_GRAY_SIGNAL = 11;
    private static final int SHOW_NB_SIGNAL = 12;
    /**
     * Applies only to NB_BLUETOOTH_METER. True means the signal icon shows getNbRssi with the NB
     * icon set; false means it shows getRssi with the BLE icon set.
     */
    private boolean showNBSignal = true;
    /**
     * Set when the user taps the NB layout. While it and showNBSignal are both true, active
     * setSignal calls return early, so a live bluetooth reading does not replace the NB signal the
     * user chose to see.
     */
    private boolean forceShow = false;
    private TextView mDbView;

    @Override
    public void initView(View view) {
        // Looks up each view the setters use. The ids must exist in the layout returned by
        // bindLayout.
        mMeterLayout = find(R.id.meter_layout);
        mNumber = find(R.id.meter_number);
        mMeterStatus = find(R.id.meter_status);
        mRemark = find(R.id.meter_remark);
        mNumber = find(R.id.meter_number);
        mPowerView = find(R.id.meter_power);
        mSignalView = find(R.id.meter_signal);
        mValveStatusIv = find(R.id.meter_valve_iv);
        mValveStatus = find(R.id.meter_valve_text);

        mRemain = find(R.id.meter_remain);
        mRemainUnit = find(R.id.meter_remain_unit);
        mDbView = find(R.id.meter_db);
        mProgress = find(R.id.meter_progress);
        mProgressUnit = find(R.id.meter_progress_unit);
        mLadderOne = find(R.id.meter_progress_ladder_one);
        mLadderTwo = find(R.id.meter_progress_ladder_two);
        mLadderThree = find(R.id.meter_progress_ladder_three);
        mLadderFour = find(R.id.meter_progress_ladder_four);
        mCurrentLayout = find(R.id.meter_progress_current_layout);
        mCurrent = find(R.id.meter_progress_current);
        mClock = find(R.id.meter_clock);

        mBleLayout = find(R.id.meter_ble_layout);
        mBleLogo = find(R.id.meter_ble_logo);
        mBleSignal = find(R.id.meter_ble_signal);
        mNBLayout = find(R.id.meter_nb_layout);
        mNBLogo = find(R.id.meter_nb_logo);
        mNBsignal = find(R.id.meter_nb_signal);

        // Converts 10 dp to pixels for the current screen density, e.g. 30 px at density 3.
        MARGIN_LEFT = Utils.dip2px(mContext, 10);

        mProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

            }
        });

        // Draws a bean stored earlier through setDeviceBean now that the views exist. With no bean
        // stored, updateView returns without posting anything.
        updateView(mDeviceBean);
    }

    @Override
    public void doBusiness(Context mContext) {
        // The dialog's callback stores the new remark, sets SHOW_REMARK and redraws through
        // setRemark. setRemark then recomputes remarkShow itself, so an empty remark falls back to
        // the address or meter name and resets the state to match.
        mSetRemarkFragment = new SetRemarkFragment();
        mSetRemarkFragment.setCallback(new SetRemarkFragment.Callback() {
            @Override
            public void onSetRemark(String remark) {
                mDeviceBean.setRemark(remark);
                remarkShow = SHOW_REMARK;
                setRemark(mDeviceBean);
            }
        });

        if (mDeviceBean == null) {
            return;
        }

    }

    @Override
    public void setListener() {

        // One tap advances the label through a cycle: name, then address, then remark if one
        // exists, then back to name. With no remark the cycle is just name and address.
        mRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (remarkShow) {
                    case SHOW_NUMBER:
                        // 表号
                        if (TextUtils.isEmpty(mDeviceBean.getUserAddress())) {
                            // The address is fetched asynchronously, and the label only changes in
                            // getUserInfo's onSuccess. remarkShow still moves to SHOW_ADDRESS at
                            // once, so the next tap proceeds as if the address were already shown.
                            getUserInfo();
                        } else {
                            mRemark.setText(mDeviceBean.getUserAddress());
                        }
                        remarkShow = SHOW_ADDRESS;
                        break;
                    case SHOW_ADDRESS:
                        // 用户地址
                        if (TextUtils.isEmpty(mDeviceBean.getRemark())) {
                            mRemark.setText(mDeviceBean.getMeterName());
                            remarkShow = SHOW_NUMBER;
                        } else {
                            mRemark.setText(mDeviceBean.getRemark());
                            remarkShow = SHOW_REMARK;
                        }
                        break;
                    case SHOW_REMARK:
                        // 备注名称
                        mRemark.setText(mDeviceBean.getMeterName());
                        remarkShow = SHOW_NUMBER;
                        break;
                    default:
                        break;
                }
            }
        });

        // Returning true consumes the long press, so the ordinary click handler does not also
        // advance the label.
        mRemark.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mSetRemarkFragment.show(
                        getFragmentManager());
                return true;
            }
        });

        // On an NB_BLUETOOTH_METER, a tap flips between the NB and bluetooth RSSI and pins the
        // choice through forceShow. isActive is false here, so neither 20-second timer is armed or
        // cancelled.
        mNBLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNBLayout.getVisibility() == View.VISIBLE) {
                    if (mDeviceBean.getType() != AppConstant.NB_BLUETOOTH_METER) {
                        return;
                    }
                    showNBSignal = !showNBSignal;
                    forceShow = true;
                    setSignal(
                            showNBSignal ? mDeviceBean.getNbRssi()
                                    : mDeviceBean.getRssi(), false);
                }
            }
        });

    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_watermeter;
    }


    /**
     * Created without an explicit Looper, so it uses the looper of the thread that constructs the
     * fragment. All view refreshes go through it and run in posting order on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Full redraw from mDeviceBean. Only NB_BLUETOOTH_METER resets its logo here;
                // other types keep whatever setBleLogoBg last drew.
                case REFRESH_VIEW:
                    setRemark(mDeviceBean);

                    if (mDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                        // NB表的蓝牙信号
                        setSignal(
                                showNBSignal ? mDeviceBean.getNbRssi()
                                        : mDeviceBean.getRssi(), false);
                        setBleLogoBg(false);
                    } else {
                        setSignal(mDeviceBean.getRssi(), false);
                    }

                    setRemainMoney(mDeviceBean);
                    setTotalUsed(mDeviceBean.getTotalUsed());
                    setStatusName(mDeviceBean);
                    // The ladder end values are truncated to int, e.g. 10.8 becomes 10, before
                    // setProgress scales the bar with them.
                    setProgress((int) mDeviceBean.getEndNum1(),
                            (int) mDeviceBean.getEndNum2(),
                            mDeviceBean.getCycleNum());

                    setMeterStatus(mDeviceBean.getMeterStatus());

                    setPower(mDeviceBean.getBattery());
                    setTimeIcon(mDeviceBean.isSetTime());
                    break;
                // Fires 20 s after the last active BLUETOOTH_METER reading. It zeroes rssi and
                // redraws. For this type a 0 does not hide the views, so the icon drops to level 0
                // and the text reads "0db".
                case SHOW_GRAY_SIGNAL:
                    mDeviceBean.setRssi(0);
                    setBleLogoBg(false);
                    setSignal(0, false);
                    break;
                // Fires 20 s after the last active bluetooth reading on an NB_BLUETOOTH_METER. It
                // switches back to the NB signal and clears nbWork, so setBleLogoBg stops the NB
                // logo animation on its first frame.
                case SHOW_NB_SIGNAL:
                    showNBSignal = true;
                    mDeviceBean.setRssi(0);
                    mDeviceBean.setNbWork(false);
                    setBleLogoBg(false);
                    mNBsignal
                            .setImageResource(R.mipmap.bluetooth_ricon01);
                    setSignal(mDeviceBean.getNbRssi(), false);
                    break;
                // level (0 to 4) indexes the icon arrays, and the icon set is chosen from
                // showNBSignal as it stands when the message is handled, not when it was posted.
                // Example: level 3 with rssi -85 shows BLE_SINGAL_ICONS[3] and "-85db" for a
                // BLUETOOTH_METER.
                case REFRESH_RSSI:
                    Bundle bundle = msg.getData();
                    int signal = bundle.getInt("signal");
                    int db = bundle.getInt("db");
                    if ((showNBSignal && mDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER)
                            || mDeviceBean.getType() == AppConstant.NB_METER) {
                        mSignalView.setImageResource(AppConstant.NB_SINGAL_ICONS[signal]);
                    } else {
                        mSignalView.setImageResource(AppConstant.BLE_SINGAL_ICONS[signal]);
                    }
                    mDbView.setText(db + "db");
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A null bean is ignored and the previous one kept. The redraw is queued rather than run
     * inline. Several quick calls queue several refreshes, and each one reads whatever mDeviceBean
     * holds when it is handled.
     */
    public void updateView(XmlDeviceBean deviceBean) {
        if (deviceBean == null) {
            return;
        }
        mDeviceBean = deviceBean;
        mHandler.sendEmptyMessage(REFRESH_VIEW);

    }

    /**
     * Makes the clock visible and picks clock_icon when the time is set, clock_icon01 otherwise.
     */
    private void setTimeIcon(boolean isSetTime) {
        if (mClock == null) {
            return;
        }
        mClock.setVisibility(View.VISIBLE);

        mClock.setImageResource(isSetTime ? R.mipmap.clock_icon : R.mipmap.clock_icon01);
    }

    /**
     * Stores the bean without posting a redraw. It is drawn by the next updateView call, such as
     * the one at the end of initView.
     */
    public void setDeviceBean(XmlDeviceBean deviceBean) {
        mDeviceBean = deviceBean;
    }

    /**
     * Chooses the label text by priority: remark first, then user address, then meter name. It
     * sets remarkShow to match so the click cycle continues from the text actually shown.
     */
    public void setRemark(XmlDeviceBean deviceBean) {
        if (deviceBean == null) {
            return;
        }
        if (mRemark == null) {
            return;
        }
        mDeviceBean = deviceBean;
        String remark = deviceBean.getRemark();
        if (TextUtils.isEmpty(remark)) {
            // 没有备注名称
            String userAddress = deviceBean.getUserAddress();
            if (TextUtils.isEmpty(userAddress)) {
                // 没有用户地址
                mRemark.setText(deviceBean.getMeterName());
                remarkShow = SHOW_NUMBER;
            } else {
                // 有用户地址
                mRemark.setText(userAddress);
                remarkShow = SHOW_ADDRESS;
            }
        } else {
            remarkShow = SHOW_REMARK;
            mRemark.setText(remark);
        }
    }

    /**
     * rssi of 0 means no reading. isActive marks a live reading, which restarts the 20-second
     * reset timer for bluetooth types. The level is worked out here, but the icon itself is drawn
     * later by the REFRESH_RSSI case.
     */
    public void setSignal(int rssi, boolean isActive) {
        if (mDbView == null || mSignalView == null) {
            return;
        }

        // A live reading on an NB_BLUETOOTH_METER switches the display to bluetooth RSSI. It
        // cancels any pending SHOW_NB_SIGNAL before re-arming it, so only one is queued and every
        // new reading pushes the switch-back another 20 s out.
        if (isActive && mDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
            // NB表
            if (forceShow && showNBSignal) {
                // 手动显示NB信号，不自动变色
                return;
            }
            showNBSignal = false;
            mHandler.removeMessages(SHOW_NB_SIGNAL);
            mHandler.sendEmptyMessageDelayed(SHOW_NB_SIGNAL, 20000);
            mNBsignal
                    .setImageResource(R.mipmap.bluetooth_ricon05);
        }

        // Same rearming pattern for a plain BLUETOOTH_METER, but its timeout greys the signal
        // rather than switching sources. The logo is set to a static icon while readings arrive.
        if (isActive && mDeviceBean.getType() == AppConstant.BLUETOOTH_METER) {
            mHandler.removeMessages(SHOW_GRAY_SIGNAL);
            mHandler.sendEmptyMessageDelayed(SHOW_GRAY_SIGNAL, 20000);
            mBleLogo.setBackgroundResource(R.mipmap.bluetooth_icon01);
        }
        // For meter types other than the two bluetooth ones, an rssi of 0 hides the icon and the
        // dB text instead of showing level 0.
        if (mDeviceBean.getType() != AppConstant.BLUETOOTH_METER && mDeviceBean.getType() != AppConstant.NB_BLUETOOTH_METER && rssi == 0) {
            mSignalView.setVisibility(View.INVISIBLE);
            mDbView.setVisibility(View.INVISIBLE);
            return;
        } else {
            mDbView.setVisibility(View.VISIBLE);
            mSignalView.setVisibility(View.VISIBLE);
            // getResources needs the fragment attached to a context, so the colour reset is
            // skipped while detached.
            if (isAdded()) {
                mDbView.setTextColor(getResources().getColor(R.color.meterBlack));
            }
        }

        // Thresholds map rssi to a level: -71 or above gives 4, -93 gives 3, -103 gives 2, -113
        // gives 1. Example: -85 fails the -71 check and passes -93, so it gets level 3. At -120
        // the level stays 0 and the text turns grey, while 0 keeps level 0 in black.
        int level = 0;
        if (rssi != 0) {
            if (rssi >= -71) {
                level = 4;
            } else if (rssi >= -93) {
                level = 3;
            } else if (rssi >= -103) {
                level = 2;
            } else if (rssi >= -113) {
                level = 1;
            } else {
                mDbView.setTextColor(Color.GRAY);
            }
        }

        if (mSignalView == null || mDbView == null) {
            return;
        }
        // Posted rather than applied directly, so the icon is drawn on the handler's thread after
        // the current call returns.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("signal", level);
        bundle.putInt("db", rssi);
        msg.what = REFRESH_RSSI;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * 精确到小数点
     *
     * @param deviceBean
     */
    public void setRemainMoney(XmlDeviceBean deviceBean) {
        // The "#0.###" pattern keeps up to three decimals and drops trailing zeros: 12.5 shows as
        // "12.5", 3.14159 as "3.142" and 0 as "0". LORA_METER and RANGE_METER show the value in
        // m³, and every other type uses the currency unit.
        if (mRemain == null || mRemainUnit == null) {
            return;
        }
        DecimalFormat decimalFormat = new DecimalFormat("#0.###");
        String format = decimalFormat.format(deviceBean.getRemainMoney());
        mRemain.setText(format);
        if (deviceBean.getType() == AppConstant.LORA_METER || deviceBean.getType() == AppConstant.RANGE_METER) {
            mRemainUnit.setText("m³");
        } else {
            mRemainUnit.setText("元");
        }
    }

    /**
     * Keeps only the last eight integer digits and adds back the fraction. Example: 123456789.5
     * gives the string "123456789", cut to "23456789", plus 0.5, so the result is 23456789.5.
     * Values with eight or fewer integer digits pass through unchanged.
     */
    public void setTotalUsed(double totalUsed) {
        if (mNumber == null) {
            return;
        }
        double used;
        String s = (long) totalUsed + "";
        if (s.length() > 8) {
            s = s.substring(s.length() - 8);
            used = Double.parseDouble(s) + totalUsed % 1;
        } else {
            used = totalUsed;
        }

        DecimalFormat decimalFormat = null;
        // The sampling step selects the digit pattern through exact double comparison, so only
        // these literal values match; anything else, including 0, gets one decimal. Example with
        // 0.1: 42.37 becomes "000042.4". Steps 1 and 10 share seven integer digits with no
        // decimals, so 42.6 becomes "0000043".
        if (mDeviceBean.getSampling() == 0.1) {
            decimalFormat = new DecimalFormat("000000.0");
        } else if (mDeviceBean.getSampling() == 1) {
            decimalFormat = new DecimalFormat("0000000");
        } else if (mDeviceBean.getSampling() == 10) {
            decimalFormat = new DecimalFormat("0000000");
        } else if (mDeviceBean.getSampling() == 0.01) {
            decimalFormat = new DecimalFormat("00000.00");
        } else if (mDeviceBean.getSampling() == 0.001) {
            decimalFormat = new DecimalFormat("0000.000");
        } else {
            decimalFormat = new DecimalFormat("000000.0");
        }
        String format = decimalFormat.format(used);
        mNumber.setNumber(format);
    }

    /**
     * An empty status hides the valve icon. The exact string "阀异常" selects the abnormal icon, and
     * "阀开" selects the open or forced-open icon depending on isForceOpenValve. Any other non-empty
     * status counts as closed, forced or not. The text view receives the status even when it is
     * empty.
     */
    public void setStatusName(XmlDeviceBean deviceBean) {
        String statusName = deviceBean.getStatusName();

        if (mValveStatusIv != null) {
            if (TextUtils.isEmpty(statusName)) {
                mValveStatusIv.setVisibility(View.INVISIBLE);
            } else {
                mValveStatusIv.setVisibility(View.VISIBLE);
                if ("阀异常".equals(statusName)) {
                    mValveStatusIv
                            .setImageResource(R.mipmap.valve_abnormal_icon);
                } else if ("阀开".equals(statusName)) {
                    if (deviceBean.isForceOpenValve()) {
                        mValveStatusIv.setImageResource(
                                R.mipmap.valve_forceopen_icon);
                    } else {
                        mValveStatusIv
                                .setImageResource(R.mipmap.valve_open_icon);
                    }
                } else {
                    if (deviceBean.isForceOpenValve()) {
                        mValveStatusIv
                                .setImageResource(R.mipmap.valve_forceclose);
                    } else {
                        mValveStatusIv
                                .setImageResource(R.mipmap.valve_close_icon);
                    }
                }
            }
        }

        if (mValveStatus != null) {
            mValveStatus.setText(statusName);
        }
    }

    /**
     * -1 is mapped to index 3. Every other value indexes METER_STATUS_ICON directly, so it must
     * lie inside that array.
     */
    public void setMeterStatus(int meterStatus) {
        if (mMeterStatus != null) {
            mMeterStatus.setVisibility(View.VISIBLE);
            if (meterStatus == -1) {
                mMeterStatus.setImageResource(
                        AppConstant.METER_STATUS_ICON[3]);
            } else {
                mMeterStatus.setImageResource(
                        AppConstant.METER_STATUS_ICON[meterStatus]);
            }
        }
    }

    /**
     * The battery value is used directly as an index, so it must be a valid position in
     * POWER_ICONS.
     */
    public void setPower(int power) {
        if (mPowerView != null) {
            mPowerView.setImageResource(AppConstant.POWER_ICONS[power]);
        }
    }

    /**
     * @param ladderOne  第一阶梯
     * @param ladderTwo  第二阶梯
     * @param usedNumber 当前周期已用
     */
    public void setProgress(int ladderOne, int ladderTwo,
                            double usedNumber) {
        // Draws the tiered usage bar. Both ladders at 0, or meter status 2 or 3, hides every part
        // of it. Otherwise the layout depends on the price list: no list (bluetooth types only),
        // three entries (two ladder marks) or five entries (four marks). A list of any other size
        // leaves the views visible with their previous content.
        if (mLadderOne == null) {
            return;
        }
        if ((ladderOne == 0 && ladderTwo == 0)
                || mDeviceBean.getMeterStatus() == 3
                || mDeviceBean.getMeterStatus() == 2) {
            mLadderOne.setVisibility(View.INVISIBLE);
            mLadderTwo.setVisibility(View.INVISIBLE);
            mLadderThree.setVisibility(View.INVISIBLE);
            mLadderFour.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.INVISIBLE);
            mCurrentLayout.setVisibility(View.INVISIBLE);
            mProgressUnit.setVisibility(View.INVISIBLE);
            return;
        } else {
            mLadderOne.setVisibility(View.VISIBLE);
            mLadderTwo.setVisibility(View.VISIBLE);
            mLadderThree.setVisibility(View.VISIBLE);
            mLadderFour.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mCurrentLayout.setVisibility(View.VISIBLE);
            mProgressUnit.setVisibility(View.VISIBLE);
        }

        // With no price list, only BLUETOOTH_METER and NB_BLUETOOTH_METER draw a two-ladder bar.
        // All other types fall through to the hide block below.
        if (mDeviceBean.getWaterPrice() == null
                || mDeviceBean.getWaterPrice().size() == 0) {
            if (mDeviceBean.getType() == AppConstant.BLUETOOTH_METER || mDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                mLadderOne.setText(ladderOne + "");
                mLadderTwo.setText(ladderTwo + "");
                mLadderThree.setVisibility(View.INVISIBLE);
                mLadderFour.setVisibility(View.INVISIBLE);

                mProgress.setBackgroundResource(
                        R.mipmap.pipe_icon);
                // The usage bubble sits below meter_progress_layout, and each branch sets its left
                // margin so the bubble is centred on the fill point, offset by MARGIN_LEFT.
                RelativeLayout.LayoutParams parms2 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                parms2.addRule(RelativeLayout.BELOW, R.id.meter_progress_layout);

                // "#0.#" shows at most one decimal, e.g. 12.34 as "12.3" and 7.0 as "7".
                DecimalFormat decimalFormat = new DecimalFormat("#0.#");
                String current = decimalFormat.format(usedNumber);
                mCurrent.setText(current + "");

                // Above the second ladder, the bar is pinned at 5/6 of a max of 1.5 × ladderTwo,
                // with integer division. Example: ladderTwo 20 gives max 30 and progress 25;
                // ladderTwo 15 gives 15*3/2 = 22 and progress 22*5/6 = 18.
                if (usedNumber > ladderTwo) {
                    int ladderThree = ladderTwo * 3 / 2;
                    mProgress.setMax(ladderThree);
                    mProgress.setProgress(ladderThree * 5 / 6);
                    parms2.setMargins(
                            (int) (mProgress.getWidth() * 5.0 / 6)
                                    - mCurrentLayout.getWidth() / 2
                                    + MARGIN_LEFT, 0, 0,
                            0);
                } else if (usedNumber == 0) {
                    // Zero usage gives an empty bar, with the bubble at the left edge offset only
                    // by MARGIN_LEFT.
                    int ladderThree = ladderTwo * 3 / 2;
                    mProgress.setMax(ladderThree);
                    mProgress.setProgress((int) usedNumber);
                    parms2.setMargins(MARGIN_LEFT, 0, 0, 0);
                } else {
                    // A max of 3 × ladderOne places ladderOne at 1/3 of the bar, where setMargins
                    // puts its label. Example: ladderOne 10 gives max 30, and used 5 fills 1/6.
                    // With a width of 600, a bubble of 80 and MARGIN_LEFT 30, the margin is
                    // 5*600/30 - 40 + 30 = 90. Widths come from the last layout pass and are 0
                    // before the first one.
                    if (usedNumber <= ladderOne) {
                        int ladderThree = 3 * ladderOne;
                        mProgress.setMax(ladderThree);
                        mProgress.setProgress((int) usedNumber);
                        parms2.setMargins(
                                (int) (usedNumber * mProgress.getWidth() / ladderThree
                                        - mCurrentLayout.getWidth() / 2
                                        + MARGIN_LEFT), 0, 0, 0);
                    } else {
                        // Between the ladders, a max of 1.5 × ladderTwo places ladderTwo at 2/3 of
                        // the bar, matching its label. Example: ladderTwo 20 gives max 30, and
                        // used 15 fills half.
                        int ladderThree = 3 * ladderTwo / 2;
                        mProgress.setMax(ladderThree);
                        mProgress.setProgress((int) usedNumber);
                        parms2.setMargins(
                                (int) (usedNumber * mProgress.getWidth() / ladderThree
                                        - mCurrentLayout.getWidth() / 2
                                        + MARGIN_LEFT), 0, 0, 0);
                    }
                }
                mCurrentLayout.setLayoutParams(parms2);
                // Must run after the ladder texts are set, because it measures the label text to
                // centre each label on its fraction of the bar.
                setMargins();
                // Returns so the bar just drawn is not hidden by the no-price block that follows.
                return;
            }
            // 未设置阶梯水价
            mLadderOne.setVisibility(View.INVISIBLE);
            mLadderTwo.setVisibility(View.INVISIBLE);
            mLadderThree.setVisibility(View.INVISIBLE);
            mLadderFour.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.INVISIBLE);
            mCurrentLayout.setVisibility(View.INVISIBLE);
            mProgressUnit.setVisibility(View.INVISIBLE);
            return;
        }

        // A three-entry price list uses exactly the same scaling and label positions as the
        // no-price bluetooth case.
        if (mDeviceBean.getWaterPrice().size() == 3) {
            mLadderOne.setVisibility(View.VISIBLE);
            mLadderTwo.setVisibility(View.VISIBLE);
            mLadderThree.setVisibility(View.INVISIBLE);
            mLadderFour.setVisibility(View.INVISIBLE);
            mLadderOne.setText(ladderOne + "");
            mLadderTwo.setText(ladderTwo + "");

            mProgress.setBackgroundResource(R.mipmap.pipe_icon);

            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            parms.addRule(RelativeLayout.BELOW, R.id.meter_progress_layout);

            DecimalFormat decimalFormat = new DecimalFormat("#0.#");
            String current = decimalFormat.format(usedNumber);
            mCurrent.setText(current + "");

            if (usedNumber > ladderTwo) {
                int ladderThree = 3 * ladderTwo / 2;
                mProgress.setMax(ladderThree);
                mProgress.setProgress(ladderThree * 5 / 6);
                parms.setMargins(
                        (int) (mProgress.getWidth() * 5.0 / 6) - mCurrentLayout.getWidth() / 2
                                + MARGIN_LEFT, 0, 0, 0);
            } else if (usedNumber == 0.0) {
                int ladderThree = ladderTwo * 3 / 2;
                mProgress.setMax(ladderThree);
                mProgress.setProgress((int) usedNumber);
                parms.setMargins(MARGIN_LEFT, 0, 0, 0);
            } else {
                if (usedNumber <= ladderOne) {
                    int ladderThree = 3 * ladderOne;
                    mProgress.setMax(ladderThree);
                    mProgress.setProgress((int) usedNumber);
                    parms.setMargins(
                            (int) (usedNumber * mProgress.getWidth() / ladderThree - mCurrentLayout
                                    .getWidth() / 2 + MARGIN_LEFT),
                            0, 0, 0);
                } else {
                    int ladderThree = 3 * ladderTwo / 2;
                    mProgress.setMax(ladderThree);
                    mProgress.setProgress((int) usedNumber);
                    parms.setMargins(
                            (int) (usedNumber * mProgress.getWidth() / ladderThree - mCurrentLayout
                                    .getWidth() / 2 + MARGIN_LEFT),
                            0, 0, 0);
                }
            }
            mCurrentLayout.setLayoutParams(parms);
            setMargins();
        } else if (mDeviceBean.getWaterPrice().size() == 5) {
            // A five-entry price list shows four ladder labels over the pipe_icon5 background. The
            // first two come from the arguments, and the next two from the end values at indices 2
            // and 3.
            mLadderOne.setVisibility(View.VISIBLE);
            mLadderTwo.setVisibility(View.VISIBLE);
            mLadderThree.setVisibility(View.VISIBLE);
            mLadderFour.setVisibility(View.VISIBLE);
            mLadderOne.setText(ladderOne + "");
            mLadderTwo.setText(ladderTwo + "");

            mProgress.setBackgroundResource(
                    R.mipmap.pipe_icon5);
            // The end values are truncated to int. Index 4 (ladderFive) is not shown as a label;
            // it only sets the scale.
            int ladderThree = (int) mDeviceBean.getWaterPrice().get(2)
                    .getEndNum();
            int ladderFour = (int) mDeviceBean.getWaterPrice().get(3)
                    .getEndNum();
            int ladderFive = (int) mDeviceBean.getWaterPrice().get(4)
                    .getEndNum();
            mLadderThree.setText(ladderThree + "");
            mLadderFour.setText(ladderFour + "");

            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            parms.addRule(RelativeLayout.BELOW, R.id.meter_progress_layout);

            DecimalFormat decimalFormat = new DecimalFormat("#0.#");
            String current = decimalFormat.format(usedNumber);
            mCurrent.setText(current + "");

            // Above the last ladder, the bar is pinned at 5/6 of a max of 1.5 × ladderFive.
            // Example: ladderFive 50 gives max 75 and progress 62.
            if (usedNumber > ladderFive) {
                int ladderSix = 3 * ladderFive / 2;
                mProgress.setMax(ladderSix);
                mProgress.setProgress(ladderSix * 5 / 6);
                parms.setMargins(
                        (int) (mProgress.getWidth() * 5.0 / 6) - mCurrentLayout.getWidth() / 2
                                + MARGIN_LEFT, 0, 0, 0);
            } else if (usedNumber == 0.0) {
                int ladderSix = 3 * ladderFive / 2;
                mProgress.setMax(ladderSix);
                mProgress.setProgress((int) usedNumber);
                parms.setMargins(MARGIN_LEFT, 0, 0, 0);
            } else {
                // A max of 5 × ladderOne places ladderOne at 1/5 of the bar, where setMargins puts
                // the first of its five-part labels.
                if (usedNumber <= ladderOne) {
                    int ladderSix = 5 * ladderOne;
                    mProgress.setMax(ladderSix);
                    mProgress.setProgress((int) usedNumber);
                    parms.setMargins(
                            (int) (usedNumber * mProgress.getWidth() / ladderSix - mCurrentLayout
                                    .getWidth() / 2 + MARGIN_LEFT),
                            0, 0, 0);
                } else {
                    // Past the first ladder, usage is scaled against 1.5 × ladderFive. Example:
                    // ladderFive 50 gives max 75, so used 30 fills 0.4 of the width.
                    int ladderSix = 3 * ladderFive / 2;
                    mProgress.setMax(ladderSix);
                    mProgress.setProgress((int) usedNumber);
                    parms.setMargins(
                            (int) (usedNumber * mProgress.getWidth() / ladderSix - mCurrentLayout
                                    .getWidth() / 2 + MARGIN_LEFT),
                            0, 0, 0);
                }
            }
            mCurrentLayout.setLayoutParams(parms);
            setMargins();
        }
    }

    /**
     * Runs only for BLUETOOTH_METER. If the current background is not an AnimationDrawable (for
     * example the static icon set by setSignal), the cast throws; the catch then installs
     * animation_ble_logo and starts that instead.
     */
    public void startBleLogoAnimation() {
        if (mBleLogo == null) {
            return;
        }
        if (mDeviceBean.getType() == AppConstant.BLUETOOTH_METER) {
            try {
                AnimationDrawable background = (AnimationDrawable) mBleLogo.getBackground();
                background.start();
            } catch (Exception e) {
                mBleLogo.setBackgroundResource(R.drawable.animation_ble_logo);
                AnimationDrawable background = (AnimationDrawable) mBleLogo.getBackground();
                background.start();
            }
        }
    }

    /**
     * Runs only for BLUETOOTH_METER and needs mBleSignal's background to be an AnimationDrawable.
     * Stopping rewinds it to frame 0 and hides the view.
     */
    public void startBleSignalAnimation(boolean isStart) {
        if (mBleSignal == null) {
            return;
        }
        if (mDeviceBean.getType() == AppConstant.BLUETOOTH_METER) {
            AnimationDrawable background = (AnimationDrawable) mBleSignal.getBackground();
            if (isStart) {
                mBleSignal.setVisibility(View.VISIBLE);
                background.start();
            } else {
                mBleSignal.setVisibility(View.INVISIBLE);
                background.selectDrawable(0);
                background.stop();
            }
        }
    }

    /**
     * 开启阀门
     */
    public void startValveOpenAnimation() {
        // Replaces the valve icon with the opening animation. It stays until the next
        // setStatusName call picks a static icon.
        if (mValveStatusIv == null) {
            return;
        }
        mValveStatusIv.setImageResource(R.drawable.animation_valve_open);
        AnimationDrawable animationDrawable = (AnimationDrawable) mValveStatusIv.getDrawable();
        animationDrawable.start();
    }

    /**
     * 关闭阀门
     */
    public void startValveCloseAnimation() {
        // Closing counterpart of the method above. The animation likewise stays until
        // setStatusName next runs.
        if (mValveStatusIv == null) {
            return;
        }
        mValveStatusIv.setImageResource(R.drawable.animation_valve_close);
        AnimationDrawable animationDrawable = (AnimationDrawable) mValveStatusIv.getDrawable();
        animationDrawable.start();
    }

    /**
     * 开始表盘旋转动画
     */
    public void startMeterRotate(boolean isStart) {
        // Starting plays rotate_meter_bg on the blue background. Stopping plays
        // rotate_meter_bg_no_repeat and only when it ends swaps to water_meter_box, so the plain
        // box appears once the final turn finishes.
        if (mMeterLayout == null) {
            return;
        }
        if (isStart) {
            Animation loadAnimation = AnimationUtils.loadAnimation(
                    mContext, R.anim.rotate_meter_bg);
            mMeterLayout.setBackgroundResource(
                    R.mipmap.water_meter_boxbgblue);
            mMeterLayout.setAnimation(loadAnimation);
            mMeterLayout.startAnimation(loadAnimation);
        } else {
            mMeterLayout.setBackgroundResource(
                    R.mipmap.water_meter_boxbgblue);
            Animation loadAnimation = AnimationUtils.loadAnimation(mContext,
                    R.anim.rotate_meter_bg_no_repeat);
            mMeterLayout.setAnimation(loadAnimation);
            mMeterLayout.startAnimation(loadAnimation);
            loadAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mMeterLayout.setBackgroundResource(
                            R.mipmap.water_meter_box);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Positions the ladder labels above the bar, centred at fixed fractions of its width: thirds
     * with no list or three entries, fifths with five. Example: width 600, a label measuring 24 px
     * and MARGIN_LEFT 30 give 600/3 - 12 + 30 = 218.
     */
    private void setMargins() {
        int width = mProgress.getWidth();
        if (mDeviceBean.getWaterPrice() == null
                || mDeviceBean.getWaterPrice().size() == 0) {
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // width/3 is integer division, and the half text width is a float, so the sum is
            // truncated once by the int cast.
            parms.setMargins(
                    (int) (width / 3 - (mLadderOne.getPaint().measureText(
                            mLadderOne.getText().toString()) / 2) + MARGIN_LEFT), 0,
                    0, 0);
            parms.addRule(RelativeLayout.ABOVE, R.id.meter_progress_layout);
            mLadderOne.setLayoutParams(parms);

            RelativeLayout.LayoutParams parms1 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            parms1.setMargins(
                    (int) (width * 2 / 3 - (mLadderTwo.getPaint().measureText(
                            mLadderTwo.getText().toString()) / 2) + MARGIN_LEFT), 0,
                    0, 0);
            parms1.addRule(RelativeLayout.ABOVE, R.id.meter_progress_layout);
            mLadderTwo.setLayoutParams(parms1);
            return;
        }

        // The four labels go at 1/5, 2/5, 3/5 and 4/5 of the width, matching the 5 × ladderOne
        // scale in setProgress for the first mark.
        if (mDeviceBean.getWaterPrice().size() == 5) {
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            parms.setMargins(
                    (int) (width / 5 - (mLadderOne.getPaint().measureText(
                            mLadderOne.getText().toString()) / 2) + MARGIN_LEFT), 0,
                    0, 0);
            parms.addRule(RelativeLayout.ABOVE, R.id.meter_progress_layout);
            mLadderOne.setLayoutParams(parms);

            RelativeLayout.LayoutParams parms1 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            parms1.setMargins(
                    (int) (width * 2 / 5 - (mLadderTwo.getPaint()
                            .measureText(mLadderTwo.getText().toString()) / 2)
                            + MARGIN_LEFT), 0, 0, 0);
            parms1.addRule(RelativeLayout.ABOVE, R.id.meter_progress_layout);
            mLadderTwo.setLayoutParams(parms1);

            RelativeLayout.LayoutParams parms2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            parms2.setMargins(
                    (int) (width * 3 / 5 - (mLadderThree.getPaint()
                            .measureText(mLadderThree.getText().toString()) / 2)
                            + MARGIN_LEFT), 0, 0, 0);
            parms2.addRule(RelativeLayout.ABOVE, R.id.meter_progress_layout);
            mLadderThree.setLayoutParams(parms2);

            RelativeLayout.LayoutParams parms3 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            parms3.setMargins(
                    (int) (width * 4 / 5 - (mLadderFour.getPaint()
                            .measureText(mLadderFour.getText().toString()) / 2)
                            + MARGIN_LEFT), 0, 0, 0);
            parms3.addRule(RelativeLayout.ABOVE, R.id.meter_progress_layout);
            mLadderFour.setLayoutParams(parms3);
        } else if (mDeviceBean.getWaterPrice().size() == 3) {
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            parms.setMargins(
                    (int) (width / 3 - (mLadderOne.getPaint().measureText(
                            mLadderOne.getText().toString()) / 2) + MARGIN_LEFT), 0,
                    0, 0);
            parms.addRule(RelativeLayout.ABOVE, R.id.meter_progress_layout);
            mLadderOne.setLayoutParams(parms);

            RelativeLayout.LayoutParams parms1 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            parms1.setMargins(
                    (int) (width * 2 / 3 - (mLadderTwo.getPaint().measureText(
                            mLadderTwo.getText().toString()) / 2) + MARGIN_LEFT), 0,
                    0, 0);
            parms1.addRule(RelativeLayout.ABOVE, R.id.meter_progress_layout);
            mLadderTwo.setLayoutParams(parms1);
        }

    }

    /**
     * Returns the bean last stored, which is null until one is set.
     */
    public XmlDeviceBean getDeviceBean() {
        return mDeviceBean;
    }

    /**
     * Chooses between the single-logo layout and the NB layout by meter type. For BLUETOOTH_METER,
     * the connected state shows a static icon, and the disconnected state installs the animation
     * rewound to frame 0 and stopped. Types not listed here leave both layouts unchanged.
     */
    public void setBleLogoBg(boolean isConnected) {
        if (mBleLogo == null) {
            return;
        }
        if (mDeviceBean.getType() == AppConstant.BLUETOOTH_METER) {
            // 蓝牙表
            mBleLayout.setVisibility(View.VISIBLE);
            mNBLayout.setVisibility(View.INVISIBLE);
            if (isConnected) {
                mBleLogo.setBackgroundResource(R.mipmap.bluetooth_icon01);
            } else {
                mBleLogo.setBackgroundResource(R.drawable.animation_ble_logo);
                AnimationDrawable background = (AnimationDrawable) mBleLogo.getBackground();
                background.selectDrawable(0);
                background.stop();
            }
        } else if (mDeviceBean.getType() == AppConstant.NB_METER) {
            // NB表
            mBleLayout.setVisibility(View.VISIBLE);
            mNBLayout.setVisibility(View.INVISIBLE);
            mBleLogo.setBackgroundResource(R.mipmap.nb);
        } else if (mDeviceBean.getType() == AppConstant.LORA_METER) {
            // Lora表
            mBleLayout.setVisibility(View.VISIBLE);
            mNBLayout.setVisibility(View.INVISIBLE);
            mBleLogo.setBackgroundResource(R.mipmap.lora_icon);
        } else if (mDeviceBean.getType() == AppConstant.RANGE_METER) {
            mBleLayout.setVisibility(View.VISIBLE);
            mNBLayout.setVisibility(View.INVISIBLE);
            mBleLogo.setBackgroundResource(R.mipmap.yckb_icon);
        } else if (mDeviceBean.getType() == 1) {
            mBleLayout.setVisibility(View.VISIBLE);
            mNBLayout.setVisibility(View.INVISIBLE);
            mBleLogo.setBackgroundResource(R.mipmap.yc_icon);
        } else if (mDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
            // NB表，显示NB图标布局
            mBleLayout.setVisibility(View.INVISIBLE);
            mNBLayout.setVisibility(View.VISIBLE);
            // For NB_BLUETOOTH_METER the NB logo animates while isNbWork is true. Otherwise it
            // rests on its first frame, which is how SHOW_NB_SIGNAL stops it.
            AnimationDrawable background = (AnimationDrawable) mNBLogo.getBackground();
            if (mDeviceBean.isNbWork()) {
                background.start();
            } else {
                background.selectDrawable(0);
                background.stop();
            }
        }
    }

    /**
     * Does nothing when both the user name and address are already known. Otherwise it encodes the
     * meter name with Security.desEncode and AppConstant.sKey and posts it as the body to
     * GET_USER_INFO, with sDevId as the query string. Every failure is only printed.
     */
    public void getUserInfo() {
        try {
            if (!TextUtils.isEmpty(mDeviceBean.getUserName()) && !TextUtils.isEmpty(
                    mDeviceBean.getUserAddress())) {
                return;
            }
            String meterName = Security.desEncode(
                    mDeviceBean.getMeterName(), AppConstant.sKey);
            OkGo.post(ServerConfig.GET_USER_INFO + "?" + AppConstant.sDevId)
                    .upString(meterName).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        if (!TextUtils.isEmpty(s)) {
                            // The literal response "NULL" shows an error toast, and nothing is
                            // stored.
                            if ("NULL".equals(s)) {
                                Toast.makeText(getContext(), "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // s is known to be non-empty here, so taking its first character
                                // cannot fail. A leading "{" is parsed as JSON; any other response
                                // is decoded with the same key and read by Gson.
                                if ("{".equals(s.substring(0, 1))) {
                                    final JSONObject jsonObject = new JSONObject(s);
                                } else {
                                    String result = Security.desDecode(s,
                                            AppConstant.sKey);
                                    Log.i("userInfo", result);
                                    UserInfoBean userInfoBean = new Gson()
                                            .fromJson(result,
                                                    UserInfoBean.class);
                                    // Name and address are stored on the bean, so later taps and
                                    // setRemark use them without fetching again. The label shows
                                    // the address, matching the SHOW_ADDRESS state the click
                                    // handler already set.
                                    mDeviceBean.setUserAddress(
                                            userInfoBean.getAddress());
                                    mDeviceBean.setUserName(
                                            userInfoBean.getName());

                                    // 刷新当前显示用户信息

                                    mRemark.setText(userInfoBean.getAddress());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDelayed(String s, Call call, Response response) {
                    // Asks Utils.getKey for the meter's key. When its listener fires, getUserInfo
                    // runs again from the start and re-encodes the meter name.
                    super.onDelayed(s, call, response);
                    try {
                        Utils.getKey(mContext, mDeviceBean.getMeterName(), true,
                                new OnGetKeyListener() {

                                    @Override
                                    public void onGetKey() {
                                        getUserInfo();
                                    }
                                });
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void widgetClick(View v) {

    }

}
