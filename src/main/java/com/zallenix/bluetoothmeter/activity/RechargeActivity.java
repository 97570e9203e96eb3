/*
 * Runs the recharge screen for one metered device. The device comes from the launching intent; the
 * screen fetches fixed fees and the member balance, takes the purchase amount through public
 * setters, and offers balance, Alipay or WeChat payment in a popup. Each server call serializes a
 * bean with Gson, encodes it with Security.desEncode and posts it. A reply starting with "{" is
 * read as a plain error or pending object; any other reply is decoded with Security.desDecode. A
 * delayed reply fetches a new key through Utils.getKey and repeats the same call. On success the
 * activity sets an OK result carrying the meter name, and closing the popup then finishes the
 * activity.
 */
package com.zallenix.bluetoothmeter.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.adapter.RechargerPagerAdapter;
import com.zallenix.bluetoothmeter.alipay.AuthResult;
import com.zallenix.bluetoothmeter.alipay.PayResult;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.bean.GetCardInfo;
import com.zallenix.bluetoothmeter.bean.GetCardInfoBean;
import com.zallenix.bluetoothmeter.bean.GetMemberInfoBean;
import com.zallenix.bluetoothmeter.bean.GetMeterOrderIdInfo;
import com.zallenix.bluetoothmeter.bean.GetNormalMeterOrderIdInfo;
import com.zallenix.bluetoothmeter.bean.GetPeopertyBean;
import com.zallenix.bluetoothmeter.bean.GetSalesResultBean;
import com.zallenix.bluetoothmeter.bean.LoginBean;
import com.zallenix.bluetoothmeter.bean.PropertyBean;
import com.zallenix.bluetoothmeter.bean.ReaderBuyInfo;
import com.zallenix.bluetoothmeter.bean.ReaderOrderInfo;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.fragment.MoneyRechargeFragment;
import com.zallenix.bluetoothmeter.fragment.WaterChargeFragment;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.SharedPreferencesUtils;
import com.zallenix.bluetoothmeter.util.Utils;
import com.zallenix.bluetoothmeter.view.PagerSlidingTabStrip;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tuyenmonkey.mkloader.MKLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The amount enters through setMoney and setMeterBuyInfo, and getDeviceBean exposes the device.
 * Every network callback and handler message updates the one shared popup built in initView.
 * Bluetooth and NB Bluetooth meter types take an extra card-info request after payment before the
 * result intent is complete.
 */
public class RechargeActivity extends BaseActivity {

    /**
     * Device deserialized from the "device" intent extra in doBusiness. Nearly every request and
     * result needs its meter name, so most methods assume it is non-null.
     */
    private XmlDeviceBean mDeviceBean;
    private RelativeLayout mBackLayout;
    private TextView mname;
    private TextView mUsername;
    private TextView mUseraddress;
    /**
     * Holds the balance label and is shown only when a cached member whose login ID matches the
     * device's is found.
     */
    private View mCountRemainLayout;
    private TextView mCountRemain;
    private PagerSlidingTabStrip mTab;
    private ViewPager mPager;
    private TextView mMoney;
    private Button mRecharge;

    private TextView mValueText;
    private TextView mValue;

    private View mPropertyLayout;
    private TextView mProperty;
    private TextView mDetail;

    private TextView mTryAgain;

    /**
     * Root layout, used as the anchor view when the payment popup is shown.
     */
    private View mLayout;
    private PopupWindow mPopupWindow;
    /**
     * Inflated once in initView and reused by every PopupWindow created in widgetClick. It holds
     * two pages, the pay-way page and the result page, which are switched by visibility.
     */
    private View mPopupView;
    private View mPayWayLayout;
    private View mCashLayout;
    private View mAliLayout;
    private View mWecLayout;
    private ImageView mAliBtn;
    private ImageView mWecBtn;
    private ImageView mCashBtn;
    private Button mConfirm;
    private ImageView mClose;
    private TextView mSuccessText;

    /**
     * Message codes for mHandler: an Alipay result posted from the pay thread, an auth result, and
     * a delayed repeat of the order-status check.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    private static final int REPEAT_GET_RESULT = 3;
    /**
     * Custom result code returned when the user chooses to sync right away after a Bluetooth meter
     * purchase.
     */
    private static final int RESULT_CONNECT = 6;

    /**
     * Pay-type codes, stored in pay and sent to the server as payType; the confirm switch and the
     * order replies branch on them.
     */
    private static final int BLANCEPAY = 2;
    private static final int ALIPAY = 3;
    private static final int WECHATPAY = 4;
    private static final int CASHPAY = 5;
    private ImageView mSuccessImage;

    private IWXAPI mMsgApi;
    private MKLoader mLoading;
    private View mSuccessLayout;
    /**
     * Amount chosen for the meter, excluding fixed fees; zero means nothing was chosen and blocks
     * the recharge button.
     */
    private double mBuyMoney;
    /**
     * mPayment is never read or written in this class.
     */
    private int mPayment;
    /**
     * mOrderList is never read or written in this class.
     */
    private ArrayList<ReaderOrderInfo> mOrderList;
    /**
     * Cached member profile. It is kept only when its login ID matches the device's and is null
     * otherwise; a non-null value enables balance payment and balance deduction in order requests.
     */
    private LoginBean mMemberInfoBean;
    /**
     * Result intent handed to setResult; the receiver can replace it with the broadcast intent,
     * whose extras then pass back to the caller.
     */
    private Intent mIntent = new Intent();
    /**
     * Set once a purchase is complete, so that dismissing the popup also finishes the activity.
     */
    private boolean isSuccess;
    /**
     * Gates the confirm button: a click returns early while this is false. Only getMeterOrderId's
     * callbacks assign it, always to true.
     */
    private boolean isBuyFinish = true;
    /**
     * Last buy info from setMeterBuyInfo; getReaderOrderId reads its buy value for range and LoRa
     * meters, so it must be set before confirming for those types.
     */
    private ReaderBuyInfo mBuyInfo;
    private double mPayValue;
    /**
     * Total to pay, which is mBuyMoney plus mPropertySum, or 0 when no amount is chosen.
     */
    private double mPayMoney;
    /**
     * Device type from the "type" intent extra, 0 when absent; it selects the fragments, the
     * buy-value field and the Bluetooth card-info step.
     */
    private int mType;
    private View mConfirmBtnLayout;
    private Button mCancelConnect;
    private Button mConfirmConnect;
    private String mHex;
    /**
     * Sum of all fixed-fee amounts from the last successful getProperty reply.
     */
    private double mPropertySum;
    /**
     * Recharge is refused until this is true; it is set on any successful fee response and cleared
     * on error or delay.
     */
    private boolean isGetProperty;
    private List<PropertyBean.PropertyFeeInfos> mPropertyFeeInfos;
    private PropertyBean mPropertyBean;
    /**
     * Chosen pay method, one of the pay-type codes. It stays 0 until a radio row is tapped, and
     * while it is 0 confirm falls to the default branch and does nothing.
     */
    private int pay;

    private IntentFilter mIntentFilter;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Map<String, String> map;
            PayResult payResult;
            String resultInfo;
            String resultStatus;
            switch (msg.what) {
                // msg.obj is the result map from PayTask.payV2.
                case SDK_PAY_FLAG:
                    map = (Map<String, String>) msg.obj;

                    payResult = new PayResult((map));
                    resultInfo = payResult.getResult();
                    resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 向服务端查询订单状态
                        try {
                            // On success the trade number is taken from out_trade_no nested under
                            // alipay_trade_app_pay_response. The retry counter is reset before the
                            // first status check so that earlier polls do not shorten this one.
                            JSONObject json = new JSONObject(resultInfo);
                            String tradeNum = json.getJSONObject(
                                    "alipay_trade_app_pay_response").getString(
                                    "out_trade_no");
                            Log.i(TAG, tradeNum);
                            repeatTimes = 0;
                            checkOrderStatus(tradeNum);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Any status other than success, including a user cancel, puts the popup
                        // straight onto the failure page.
                        Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT)
                                .show();
                        setPopStatus(false,"支付失败");
                    }
                    break;
                case SDK_AUTH_FLAG:
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    resultStatus = authResult.getResultStatus();
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(mContext, "授权成功\n"
                                + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(mContext, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Posted by checkOrderStatus 500 ms after a pending reply; the trade number
                // travels in the message bundle. It falls through to default, which only breaks.
                case REPEAT_GET_RESULT:
                    String tradeNum = msg.getData().getString("tradeNum");
                    checkOrderStatus(tradeNum);
                default:
                    break;
            }
        }

        ;
    };
    /**
     * Counts pending replies from checkOrderStatus. With the reset to 0, the sixth pending reply
     * stops polling, so about five retries spaced 500 ms apart are made.
     */
    private int repeatTimes = 0;

    /**
     * Asks the server whether the given trade has settled. A "{" reply counts as pending and
     * schedules another check through mHandler. An encoded reply counts as settled and completes
     * the purchase, directly or through a card-info fetch for Bluetooth types.
     */
    private void checkOrderStatus(final String tradeNum) {
        try {
            GetSalesResultBean getSalesResultBean = new GetSalesResultBean();
            getSalesResultBean.setClientID(AppConstant.sClientID);
            getSalesResultBean.setOut_trade_no(tradeNum);
            String json = new Gson().toJson(getSalesResultBean);
            String secret = Security.desEncode(json, AppConstant.sKey);
            OkGo.<String>post(ServerConfig.GET_SALES_RESULT + "?" + AppConstant.sDevId)
                    .upString(secret)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            try {
                                Log.i(TAG, s);
                                // An empty reply and the literal "NULL" end polling without
                                // changing the popup, so the loader stays visible.
                                if (!TextUtils.isEmpty(s)) {
                                    if ("NULL".equals(s)) {
                                        Toast.makeText(mContext, "程序异常，请联系管理员", Toast
                                                .LENGTH_SHORT)
                                                .show();
                                    } else if ("{".equals(s.substring(0, 1))) {
                                        // Worked limit: replies 1 to 5 each post a retry. Reply 6
                                        // takes repeatTimes to 6, which is above 5, so its
                                        // "message" is shown as the failure text instead.
                                        repeatTimes++;
                                        if (repeatTimes > 5){
                                            JSONObject jsonObject = new JSONObject(s);
                                            String message = jsonObject.getString("message");
                                            showToast(message);
                                            setPopStatus(false,message);
                                            return;
                                        }
                                        Message message = new Message();
                                        message.what = REPEAT_GET_RESULT;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("tradeNum",tradeNum);
                                        message.setData(bundle);

                                        // Delayed through the handler so the popup's dismiss
                                        // listener can cancel it with removeCallbacksAndMessages.
                                        mHandler.sendMessageDelayed(message,500);
                                    } else {
                                        // The decoded body is only logged; reaching this branch
                                        // alone marks the trade as paid.
                                        String result = Security.desDecode(s, AppConstant.sKey);

                                        Log.i(TAG, result);
                                        // Bluetooth meters still need card data for the result
                                        // intent, so the success page is set by
                                        // getBlueToothCardInfo instead of here.
                                        if (mType == AppConstant.BLUETOOTH_METER || mType == AppConstant.NB_BLUETOOTH_METER){
                                            getBlueToothCardInfo(mDeviceBean.getMeterName());
                                            return;
                                        }

                                        setPopStatus(true,"您已支付成功，关闭窗口回到主界面");
                                        mIntent.putExtra("name", mDeviceBean.getMeterName());
                                        setResult(Activity.RESULT_OK, mIntent);
                                        Toast.makeText(mContext, "购买成功", Toast.LENGTH_SHORT).show();

                                        isSuccess = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // On a delayed reply the key is refreshed and the same trade is checked
                        // again. This path does not touch repeatTimes, so it is not bounded by the
                        // retry limit.
                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            super.onDelayed(s, call, response);
                            try {
                                Utils.getKey(mContext, mDeviceBean.getMeterName(), true, new
                                        OnGetKeyListener() {
                                    @Override
                                    public void onGetKey() {
                                        checkOrderStatus(tradeNum);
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
     * Handles the purchase outcome broadcast registered in doBusiness, using its boolean "success"
     * and string "reason" extras.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {

                // Bluetooth types still fetch card data before the result is set, matching the
                // balance and Alipay paths.
                if (mType == AppConstant.BLUETOOTH_METER || mType == AppConstant.NB_BLUETOOTH_METER){
                    getBlueToothCardInfo(mDeviceBean.getMeterName());
                    return;
                }

            // The broadcast intent becomes the result intent, so any extras it carries are
            // returned along with the meter name.
            mIntent = intent;

                mIntent.putExtra("name", mDeviceBean.getMeterName());
                RechargeActivity.this.setResult(Activity.RESULT_OK, mIntent);
                Toast.makeText(mContext, "购买成功", Toast.LENGTH_SHORT).show();

                setPopStatus(true,"您已支付成功，关闭窗口回到主界面");
                isSuccess = true;
            } else {

                // The reason string becomes the failure text in the popup.
                String reason = intent.getStringExtra("reason");
                setPopStatus(false,reason);
            }
        }
    };

    @Override
    public int bindLayout() {
        return R.layout.activity_recharge;
    }

    @Override
    public void initView(View view) {
        mLayout = find(R.id.recharge_layout);
        mBackLayout = find(R.id.recharge_back_layout);
        mname = find(R.id.recharge_meter_name);
        mUsername = find(R.id.recharge_username);
        mUseraddress = find(R.id.recharge_useraddress);
        mCountRemainLayout = find(R.id.recharge_remain_layout);
        mCountRemain = find(R.id.recharge_remain);
        mTab = find(R.id.recharge_tab);
        mPager = find(R.id.recharge_pager);
        mMoney = find(R.id.recharge_money_text);
        mValueText = find(R.id.recharge_value_text);
        mValue = find(R.id.recharge_value);
        mProperty = find(R.id.recharge_property);
        mPropertyLayout = find(R.id.recharge_property_layout);
        mDetail = find(R.id.recharge_detail);
        mTryAgain = find(R.id.recharge_try_again);

        mRecharge = find(R.id.recharge_recharge);

        mPopupView = getLayoutInflater().inflate(R.layout.pop_payway, null);
        mPayWayLayout = mPopupView.findViewById(R.id.confirm_pay_way);
        mCashLayout = mPopupView.findViewById(R.id.confirm_cash_layout);
        mCashBtn = mPopupView.findViewById(R.id.confirm_cash_btn);
        mAliLayout = mPopupView.findViewById(R.id.confirm_ali_layout);
        mAliBtn = mPopupView.findViewById(R.id.confirm_ali_btn);
        mWecLayout = mPopupView.findViewById(R.id.confirm_wec_layout);
        mWecBtn = mPopupView.findViewById(R.id.confirm_wec_btn);
        mConfirm = mPopupView.findViewById(R.id.confirm_confirm);
        mClose = mPopupView.findViewById(R.id.confirm_close);
        mSuccessText = mPopupView.findViewById(R.id.confirm_pay_success_text);
        mSuccessImage = mPopupView.findViewById(R.id.confirm_pay_success_image);
        mLoading = mPopupView.findViewById(R.id.confirm_loading);
        mConfirmBtnLayout = mPopupView.findViewById(R.id.comfirm_btn_layout);
        mCancelConnect = mPopupView.findViewById(R.id.confirm_cancel_connect);
        mConfirmConnect = mPopupView.findViewById(R.id.confirm_confirm_connect);

        mSuccessLayout = mPopupView.findViewById(R.id.confirm_success_layout);

    }

    @Override
    public void setListener() {
        mBackLayout.setOnClickListener(this);
        mRecharge.setOnClickListener(this);
        mAliLayout.setOnClickListener(this);
        mWecLayout.setOnClickListener(this);
        mCashLayout.setOnClickListener(this);
        mClose.setOnClickListener(this);
        mConfirm.setOnClickListener(this);
        mCancelConnect.setOnClickListener(this);
        mConfirmConnect.setOnClickListener(this);
        mDetail.setOnClickListener(this);
        mTryAgain.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        Intent intent = getIntent();

        mDeviceBean = (XmlDeviceBean) intent.getSerializableExtra("device");
        getProperty();

        mType = intent.getIntExtra("type", 0);
        List<Fragment> list = new ArrayList<>();
        // The money fragment is always present; range and LoRa meters also get the water fragment
        // and the visible buy-value fields.
        list.add(new MoneyRechargeFragment());
        if (mType == AppConstant.RANGE_METER || mType == AppConstant.LORA_METER){
            mHex = intent.getStringExtra("hex");
            mValueText.setVisibility(View.VISIBLE);
            mValue.setVisibility(View.VISIBLE);
            list.add(new WaterChargeFragment());
        } else {
            mValueText.setVisibility(View.INVISIBLE);
            mValue.setVisibility(View.INVISIBLE);
        }

        String loginID = mDeviceBean.getLoginID();
        // 获取用户信息
        String memberInfo = SharedPreferencesUtils.getString(mContext, "BLUEMETER", "MEMBER_INFO", "");
        // The Gson result is checked together with the raw string, because an empty cached string
        // yields no bean.
        mMemberInfoBean = new Gson().fromJson(memberInfo, LoginBean.class);
        // The cached balance is trusted only when its login ID equals the device's. It is shown at
        // once and then refreshed from the server; otherwise the member is dropped so that no
        // balance logic applies.
        if (!TextUtils.isEmpty(memberInfo) && mMemberInfoBean != null && !TextUtils.isEmpty(loginID) && loginID.equals(mMemberInfoBean.getLoginID())){
            double balance = mMemberInfoBean.getBalance();
            // "#0.0#" keeps one to two decimals: 12 shows as "12.0", 12.5 as "12.5" and 3.456 as
            // "3.46".
            DecimalFormat df = new DecimalFormat("#0.0#");
            mCountRemain.setText(df.format(balance) + "元");
            mCountRemainLayout.setVisibility(View.VISIBLE);
            getAccountBalance(loginID);
        } else {
            mMemberInfoBean = null;
            mCountRemainLayout.setVisibility(View.GONE);
        }

        // A payment setting of -1 is read as not loaded yet, and the configuration is requested
        // for this meter.
        if (AppConstant.sPayment == -1){
            Utils.getConfig(mContext, mDeviceBean.getMeterName(),null);
        }



        mname.setText(mDeviceBean.getMeterName());
        mUseraddress.setText(mDeviceBean.getUserAddress());
        mUsername.setText(mDeviceBean.getUserName());

        RechargerPagerAdapter adapter = new RechargerPagerAdapter(getSupportFragmentManager(), list);
        mPager.setAdapter(adapter);

        mTab.setViewPager(mPager);
        mTab.setSelectedTextColor(mContext.getResources().getColor(R.color.textColorBlue));
        mTab.setTextColor(mContext.getResources().getColor(R.color.textColorBlue));
        mTab.setTextSize(Utils.sp2px(mContext, 16));
        /**
         * 注册APP
         */
        mMsgApi = WXAPIFactory.createWXAPI(this, null);
        // Registered here and unregistered in onDestroy; the action must match the one the
        // purchase broadcast is sent with.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.zallenix.bluetoothmeter.buysuccess");
        registerReceiver(mBroadcastReceiver,mIntentFilter);

    }

    /**
     * Refreshes the member profile for the given login. A "{" reply is ignored and leaves the
     * cached balance in place. An encoded reply replaces mMemberInfoBean, updates the label and
     * rewrites the same preference key that doBusiness reads, so the next screen starts from the
     * new balance.
     */
    private void getAccountBalance(final String loginID) {
        try {
            GetMemberInfoBean getMemberInfoBean = new GetMemberInfoBean();
            getMemberInfoBean.setClientID(AppConstant.sClientID);
            getMemberInfoBean.setLoginID(loginID);
            String json = new Gson().toJson(getMemberInfoBean);
            String secret = Security.desEncode(json, AppConstant.sKey);
            OkGo.<String>post(ServerConfig.GET_MEMBER_INFO + "?" + AppConstant.sDevId)
                    .upString(secret)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response
                                response) {
                            try {
                                if ("{".equals(s.substring(0, 1))) {

                                } else {
                                    String result = Security.desDecode(s, AppConstant.sKey);
                                    Log.i(TAG, result);
                                    mMemberInfoBean = new Gson().fromJson(result,
                                            LoginBean.class);

                                    DecimalFormat df = new DecimalFormat("#0.0#");
                                    mCountRemain.setText(df.format(mMemberInfoBean.getBalance()) + "元");
                                    SharedPreferencesUtils.put(mContext,
                                            "BLUEMETER", "MEMBER_INFO",
                                            result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response
                                response) {
                            // Delayed reply: refresh the key, then repeat with the same login ID.
                            super.onDelayed(s, call, response);
                            try {
                                Utils.getKey(mContext, mDeviceBean.getMeterName(), true, new
                                        OnGetKeyListener() {
                                    @Override
                                    public void onGetKey() {
                                        getAccountBalance(loginID);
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

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            // Back closes the screen without setting a result.
            case R.id.recharge_back_layout:
                this.finish();
                break;
            case R.id.recharge_recharge:
                // Checked in order: network, a chosen amount, meter status 0, and fees loaded.
                // Each failing check shows a message and stops before any popup is built.
                if (!Utils.isNetworkAvailable(mContext)) {
                    Toast.makeText(mContext, "当前无网络连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mBuyMoney == 0) {
                    Toast.makeText(mContext, "您没有选择充值金额", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mDeviceBean.getMeterStatus() != 0) {
                    Toast.makeText(mContext, "该表不是开户状态，无法充值", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The fee must be known before paying, because mPayMoney includes mPropertySum;
                // the retry link is revealed so getProperty can be run again.
                if (!isGetProperty){
                    showToast("未能获取到固定费用信息，请检查网络状态并重新获取");
                    mTryAgain.setVisibility(View.VISIBLE);
                    return;
                }

                // A new popup 300 dp tall is created on each tap and wraps the shared popup view.
                mPopupWindow = new PopupWindow(mPopupView, ViewGroup.LayoutParams.MATCH_PARENT,
                        Utils.dip2px(mContext, 300), true);

                // When a matching member's balance covers the whole mPayMoney, balance is the only
                // option offered. Example: balance 70 and total 62.5 shows only balance; balance
                // 40 shows the online options instead.
                if (mMemberInfoBean != null && mMemberInfoBean.getBalance() >= mPayMoney && !TextUtils.isEmpty(mDeviceBean.getLoginID()) && mDeviceBean.getLoginID().equals(mMemberInfoBean.getLoginID())) {

                    mCashLayout.setVisibility(View.VISIBLE);
                    mAliLayout.setVisibility(View.GONE);
                    mWecLayout.setVisibility(View.GONE);

                } else {
                    mCashLayout.setVisibility(View.GONE);
                    mWecLayout.setVisibility(View.VISIBLE);
                    mAliLayout.setVisibility(View.VISIBLE);
                    // sPayment is read as bit flags: value 1 keeps WeChat and value 2 keeps
                    // Alipay. So 3 shows both, 2 shows only Alipay, and 0 stops here before the
                    // popup is shown.
                    if (AppConstant.sPayment == 0){
                        showToast("没有设置付款方式");
                        return;
                    }
                    if ((AppConstant.sPayment & 1) != 1){
                        mWecLayout.setVisibility(View.GONE);
                    }
                    if ((AppConstant.sPayment & 2) != 2){
                        mAliLayout.setVisibility(View.GONE);
                    }
                }


                mPopupWindow.setFocusable(true);
                mPopupWindow.setOutsideTouchable(true);
                // A background drawable is set so outside touches dismiss the popup; the drawable
                // itself is empty.
                mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
                mPopupWindow.showAtLocation(mLayout, Gravity.BOTTOM, 0, 0);
                mPayWayLayout.setVisibility(View.VISIBLE);
                mSuccessLayout.setVisibility(View.INVISIBLE);
                setBackgroundAlpha(0.5f);
                // On dismiss the dimming is undone and pending status-check messages are dropped,
                // so polling ends with the popup. After a completed purchase the activity
                // finishes, returning the result set earlier.
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setBackgroundAlpha(1f);
                        mHandler.removeCallbacksAndMessages(null);
                        if (isSuccess){
                            RechargeActivity.this.finish();
                        }
                    }
                });
                break;
            case R.id.recharge_detail:
                // Opens the fee detail only when the last fee reply listed at least one item,
                // passing the whole bean as the "data" extra.
                if (mPropertyBean != null && mPropertyBean.getPropertyFeeInfos() != null && mPropertyBean.getPropertyFeeInfos().size() !=0){
                    Intent intent = new Intent(mContext, PropertyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data",mPropertyBean);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    return;
                }

                showToast("没有获取到物业费详情");
                break;
            case R.id.confirm_ali_layout:
                // The three radio rows each store their pay code and mark their own icon selected
                // while clearing the other two.
                pay = ALIPAY;
                mAliBtn.setImageResource(R.mipmap.radio_icon02);
                mWecBtn.setImageResource(R.mipmap.radio_icon01);
                mCashBtn.setImageResource(R.mipmap.radio_icon01);
                break;
            case R.id.confirm_wec_layout:

                pay = WECHATPAY;
                mWecBtn.setImageResource(R.mipmap.radio_icon02);
                mAliBtn.setImageResource(R.mipmap.radio_icon01);
                mCashBtn.setImageResource(R.mipmap.radio_icon01);

                break;
            case R.id.confirm_cash_layout:
                pay = BLANCEPAY;
                mCashBtn.setImageResource(R.mipmap.radio_icon02);
                mAliBtn.setImageResource(R.mipmap.radio_icon01);
                mWecBtn.setImageResource(R.mipmap.radio_icon01);
                break;
            case R.id.confirm_close:
                mPopupWindow.dismiss();
                break;
            case R.id.recharge_try_again:
                // Repeats the fee request; its success callback hides this link again.
                getProperty();
                break;
            case R.id.confirm_confirm:
                // Confirm requires a non-zero total and a chosen pay method. Every method shows
                // the loading page and requests an order through getReaderOrderId; the method is
                // carried in the request's payType.
                if (!isBuyFinish) {
                    return;
                }

                if (mPayMoney == 0) {
                    showToast("您没有选择购买量");
                    return;
                }
                switch (pay) {
                    case BLANCEPAY:
                        mPayWayLayout.setVisibility(View.INVISIBLE);
                        mSuccessLayout.setVisibility(View.VISIBLE);
                        mLoading.setVisibility(View.VISIBLE);
                        mSuccessImage.setVisibility(View.GONE);
                        mSuccessText.setText("正在充值购买中，请稍候");
                        getReaderOrderId();
                        break;
                    case WECHATPAY:
                        // WeChat is only attempted when the WeChat app is present; otherwise the
                        // popup stays on the pay-way page.
                        if (!mMsgApi.isWXAppInstalled()) {
                            showToast("本机没有安装微信");
                            break;
                        }
                        mPayWayLayout.setVisibility(View.INVISIBLE);
                        mSuccessLayout.setVisibility(View.VISIBLE);
                        mLoading.setVisibility(View.VISIBLE);
                        mSuccessImage.setVisibility(View.GONE);
                        mSuccessText.setText("正在充值购买中，请稍候");
                        getReaderOrderId();
                        break;
                    case ALIPAY:
                        mPayWayLayout.setVisibility(View.INVISIBLE);
                        mSuccessLayout.setVisibility(View.VISIBLE);
                        mLoading.setVisibility(View.VISIBLE);
                        mSuccessImage.setVisibility(View.GONE);
                        mSuccessText.setText("正在充值购买中，请稍候");
                        getReaderOrderId();
                        break;
                    default:
                        break;


                }
                break;
            case R.id.confirm_cancel_connect:
                // Dismissing runs the dismiss listener, which finishes the activity if the
                // purchase succeeded.
                mPopupWindow.dismiss();
                break;
            case R.id.confirm_confirm_connect:
                // The listener is removed first so dismiss does not finish the activity on its
                // own. The activity then returns RESULT_CONNECT with the same result intent, which
                // already holds the name and card data.
                mPopupWindow.setOnDismissListener(null);
                mPopupWindow.dismiss();
                setResult(RESULT_CONNECT, mIntent);
                this.finish();
                break;
            default:
                break;

        }
    }

    /**
     * Dims the activity window behind the popup: 0.5 adds the dim flag and 1 clears it, with the
     * alpha applied through the window attributes.
     */
    private void setBackgroundAlpha(float f) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = f;
        if (f == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        getWindow().setAttributes(lp);

    }

    /**
     * Recomputes the total from the chosen amount and the fee sum. Example: amount 50 and fees
     * 12.5 give 62.5, shown as "62.5元". An amount of 0 forces a total of 0, so the fees alone are
     * never charged.
     */
    public void setMoney(double money) {
        mBuyMoney = money;
        if (money == 0){
            mPayMoney = 0;
        } else {
            mPayMoney = mBuyMoney + mPropertySum;
        }
        mMoney.setText(mPayMoney + "元");
    }

    /**
     * Builds a sales order for the meter and posts it to the sales endpoint. The amount left to
     * pay is the total minus the member balance, floored at 0. Example: total 62.5 with balance 40
     * sends 22.5, and with balance 70 sends 0. The reply's "message" field feeds Alipay or WeChat;
     * a balance payment reads "cardInfo" directly.
     */
    private void getMeterOrderId() {
        GetMeterOrderIdInfo getMeterOrderIdInfo = new GetMeterOrderIdInfo();
        try {
            getMeterOrderIdInfo.setPayType(pay);
            getMeterOrderIdInfo.setBuyInfo(null);
            getMeterOrderIdInfo.setBuyAmount(mPayMoney);
            getMeterOrderIdInfo.setClientID(AppConstant.sClientID);
            if (mMemberInfoBean != null) {

                if (mMemberInfoBean.getBalance() >= mPayMoney) {
                    getMeterOrderIdInfo.setPayAmount(0);
                } else {
                    getMeterOrderIdInfo.setPayAmount(mPayMoney - mMemberInfoBean.getBalance());
                }
                getMeterOrderIdInfo.setLoginID(mMemberInfoBean.getLoginID());
            } else {
                getMeterOrderIdInfo.setPayAmount(mPayMoney);
            }
            String hardwareID = mDeviceBean.getMeterName();
            // The first four characters are removed from the device's stored meter name when it
            // begins with that prefix. This changes mDeviceBean itself, so every later request and
            // the result extra use the shortened name.
            if (hardwareID.startsWith("JNM-")) {
                mDeviceBean.setMeterName(hardwareID.substring(4, hardwareID.length()));
            }

            getMeterOrderIdInfo.setHardwareID(mDeviceBean.getMeterName());


            String json = new Gson().toJson(getMeterOrderIdInfo);
            Log.i(TAG, json);
            String secret = Security.desEncode(json, AppConstant.sKey);
            OkGo.<String>post(ServerConfig.SALES + "?" + AppConstant.sDevId + "&v=2")
                    .upString(secret)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response
                                response) {
                            // Any response, including an error object, re-enables confirm.
                            isBuyFinish = true;
                            Log.i(TAG, s);
                            try {
                                if (!TextUtils.isEmpty(s)) {
                                    if ("NULL".equals(s)){
                                        Toast.makeText(mContext, "程序异常，请联系管理员", Toast
                                                .LENGTH_SHORT)
                                                .show();
                                    } else
                                    if ("{".equals(s.substring(0, 1))) {

                                        JSONObject jsonObject = new JSONObject(s);
                                        String message = jsonObject.getString("message");
                                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
                                                    .show();
                                        setPopStatus(false,message);

                                    } else {

                                        String result = Security.desDecode(s, AppConstant.sKey);
                                        Log.i(TAG, result);
                                        JSONObject jsonObject = new JSONObject(result);

                                        if (pay == ALIPAY) {
                                            doAlipay(jsonObject.getString("message"));

                                        } else if (pay == WECHATPAY) {
                                            doWechatPay(jsonObject.getString("message"));
                                        } else if (pay == BLANCEPAY) {
                                            String hex = jsonObject.getString("cardInfo");

                                            setPopStatus(true,"您已支付成功，关闭窗口回到主界面");
                                            mIntent.putExtra("hex", hex);
                                            mIntent.putExtra("name", mDeviceBean.getMeterName());
                                            setResult(Activity.RESULT_OK, mIntent);
                                            Toast.makeText(mContext, "购买成功", Toast.LENGTH_SHORT).show();

                                            isSuccess = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Network or parse failure: confirm is re-enabled and the exception
                        // message is shown, but the popup stays on its loading page.
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            isBuyFinish = true;
                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            super.onDelayed(s, call, response);
                            try {
                                Utils.getKey(mContext, mDeviceBean.getMeterName(), true, new
                                        OnGetKeyListener() {
                                    @Override
                                    public void onGetKey() {
                                        getMeterOrderId();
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
     * Builds the order actually used by confirm. It sends meter ID, platform, pay type, water
     * parameter, buy amount, fee items and, for range and LoRa meters, the buy value. The reply's
     * "payInfo" is then handed to Alipay or WeChat, or a balance purchase is completed.
     */
    private void getReaderOrderId() {
        GetNormalMeterOrderIdInfo getMeterOrderIdInfo = new GetNormalMeterOrderIdInfo();
        try {
            getMeterOrderIdInfo.setHardwareID(mDeviceBean.getMeterName());
            getMeterOrderIdInfo.setPlatform("3");
            getMeterOrderIdInfo.setPayType(pay);
            if (mType == AppConstant.RANGE_METER || mType == AppConstant.LORA_METER){
                getMeterOrderIdInfo.setBuyValue(mBuyInfo.getBuyValue());
            }
            getMeterOrderIdInfo.setWp(mDeviceBean.getWp());
            // payAmount starts as the full total and is overwritten below when a member is known.
            getMeterOrderIdInfo.setPayAmount(mPayMoney);
            getMeterOrderIdInfo.setBuyMoney(mBuyMoney);
            getMeterOrderIdInfo.setPropertyFeeInfos(mPropertyFeeInfos);
            if (mMemberInfoBean != null) {

                // Splits the total between balance and external payment. Example: total 62.5 with
                // balance 40 sends payAmount 22.5 and useBalance 40; with balance 70 it sends
                // payAmount 0 and useBalance 62.5.
                if (mMemberInfoBean.getBalance() >= mPayMoney) {
                    getMeterOrderIdInfo.setPayAmount(0);
                    getMeterOrderIdInfo.setUseBalance(mPayMoney);
                } else {
                    getMeterOrderIdInfo.setPayAmount(mPayMoney - mMemberInfoBean.getBalance());
                    getMeterOrderIdInfo.setUseBalance(mMemberInfoBean.getBalance());
                }
                getMeterOrderIdInfo.setLoginID(mMemberInfoBean.getLoginID());
            } else {
                getMeterOrderIdInfo.setPayAmount(mPayMoney);
            }
            getMeterOrderIdInfo.setClientID(AppConstant.sClientID);


            String json = new Gson().toJson(getMeterOrderIdInfo);
            Log.i(TAG, json);
            String secret = Security.desEncode(json, AppConstant.sKey);
            OkGo.<String>post(ServerConfig.NORMAL_GET_ORDER_ID + "?" + AppConstant.sDevId)
                    .upString(secret)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response
                                response) {
                            Log.i(TAG, s);
                            try {
                                if (!TextUtils.isEmpty(s)) {
                                    if ("NULL".equals(s)){
                                        Toast.makeText(mContext, "程序异常，请联系管理员", Toast.LENGTH_SHORT)
                                                .show();
                                    } else
                                    if ("{".equals(s.substring(0, 1))) {

                                        JSONObject jsonObject = new JSONObject(s);
                                        String message = jsonObject.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
                                                .show();
                                        setPopStatus(false,message);

                                    } else {
                                        String result = Security.desDecode(s, AppConstant.sKey);
                                        Log.i(TAG, result);
                                        JSONObject jsonObject = new JSONObject(result);

                                        if (pay == ALIPAY) {
                                            doAlipay(jsonObject.getString("payInfo"));

                                        } else if (pay == WECHATPAY) {
                                            doWechatPay(jsonObject.getString("payInfo"));
                                        } else if (pay == BLANCEPAY) {
                                            // A balance purchase on Bluetooth types finishes
                                            // through the card-info fetch, which adds the card
                                            // data to the result.
                                            if (mType == AppConstant.BLUETOOTH_METER || mType == AppConstant.NB_BLUETOOTH_METER){
                                                getBlueToothCardInfo(mDeviceBean.getMeterName());
                                                return;
                                            }
                                            setPopStatus(true,"您已支付成功，关闭窗口回到主界面");

                                            mIntent.putExtra("name", mDeviceBean.getMeterName());
                                            setResult(Activity.RESULT_OK, mIntent);
                                            Toast.makeText(mContext, "购买成功", Toast.LENGTH_SHORT).show();

                                            isSuccess = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any exception while reading the reply, such as a missing
                                // "payInfo", moves the popup to the failure page instead of
                                // leaving the loader running.
                                setPopStatus(false,"程序异常，请联系管理员");
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);


                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                            // Transport failure is shown both as a toast and on the popup's
                            // failure page.
                            setPopStatus(false,e.getMessage());
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            super.onDelayed(s, call, response);
                            try {
                                Utils.getKey(mContext, mDeviceBean.getMeterName(), true, new
                                        OnGetKeyListener() {
                                    @Override
                                    public void onGetKey() {
                                        getReaderOrderId();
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
     * PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its result map
     * is posted back to mHandler under SDK_PAY_FLAG, where status checking continues.
     */
    private void doAlipay(String payInfo) {
        final String orderInfo = payInfo;// 订单信息
        Log.i(TAG,orderInfo);
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(RechargeActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * payInfo must be a JSON object carrying the WeChat request fields; a missing field throws
     * JSONException, which is only printed, and the popup keeps loading.
     */
    private void doWechatPay(String payInfo) {
        try {
             JSONObject json = new JSONObject(payInfo);
            String appid = json.getString("appid");
            // The app ID and trade number are stored in preferences before sending, and the app ID
            // is registered with the API object, which sendReq requires.
            SharedPreferencesUtils.put(mContext, "BLUEMETER", "WXAPPID", appid);
            SharedPreferencesUtils.put(mContext, "BLUEMETER", "WX_TRADE_NUM", json.getString("out_trade_no"));
            mMsgApi.registerApp(appid);
            PayReq req = new PayReq();
            req.appId = appid;
            req.partnerId = json.getString("partnerId");
            req.prepayId = json.getString("prepayId");
            req.packageValue = json.getString("packageValue");
            req.nonceStr = json.getString("nonceStr");
            req.timeStamp = json.getString("timeStamp");
            req.sign = json.getString("sign");
            req.extData = "app data";
            // Returns once the request is handed to WeChat; this method does not observe the
            // outcome.
            mMsgApi.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests card data after payment. isMeter picks both the key and the endpoint: the shared
     * key with the recharge card-info URL, or the reader key with the write-info URL. The reply is
     * decoded with the same key. A delayed reply is not retried here, unlike the other requests.
     */
    private void getCardInfoByWX(final String json,final boolean isMeter){
        try {
            final String secret;
            final String url;
            if (isMeter){
                secret = Security.desEncode(json, AppConstant.sKey);
                url = ServerConfig.GET_RECHARGE_CARDINFO;
            } else {
                secret = Security.desEncode(json, AppConstant.sReaderKey);
                url = ServerConfig.GET_WRITE_INFO;
            }

            Log.i(TAG, secret);
            OkGo.<String>post(url + "?" + AppConstant.sDevId)
                    .upString(secret)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response
                                response) {
                            try {
                                Log.i(TAG,s);
                                if (!TextUtils.isEmpty(s)) {
                                    if ("NULL".equals(s)){
                                        Toast.makeText(mContext, "程序异常，请联系管理员", Toast
                                                .LENGTH_SHORT)
                                                .show();
                                    } else  if ("{".equals(s.substring(0, 1))) {

                                        JSONObject jsonObject = new JSONObject(s);
                                        String message = jsonObject.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
                                                .show();
                                        setPopStatus(false,message);
                                    } else {
                                        String result;

                                        if (isMeter){
                                            result = Security.desDecode(s, AppConstant.sKey);
                                        } else {
                                            result = Security.desDecode(s, AppConstant.sReaderKey);
                                        }
                                        Log.i(TAG, result);
                                        JSONObject jsonObject = new JSONObject(result);
                                        // The decoded "cardInfo" hex goes into the result intent
                                        // with the meter name.
                                        String hex = jsonObject.getString("cardInfo");
                                        setPopStatus(true,"您已支付成功，关闭窗口回到主界面");
                                        mIntent.putExtra("hex", hex);
                                        mIntent.putExtra("name", mDeviceBean.getMeterName());
                                        setResult(Activity.RESULT_OK, mIntent);
                                        Toast.makeText(mContext, "购买成功", Toast.LENGTH_SHORT).show();

                                        isSuccess = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            super.onDelayed(s, call, response);
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public XmlDeviceBean getDeviceBean() {
        return mDeviceBean;
    }

    public void setMeterBuyInfo(ReaderBuyInfo buyInfo) {
        // Order matters: setMoney computes mPayMoney first, and updateUI then rewrites the total
        // and the buy-value labels from those fields.
        mBuyInfo = buyInfo;
        setMoney(mBuyInfo.getBuyMoney());
        mPayValue = mBuyInfo.getBuyValue();

        updateUI();
    }

    /**
     * Both labels show raw doubles, for example "62.5元" and "3.0吨".
     */
    private void updateUI() {
        mMoney.setText(mPayMoney + "元");
        mValueText.setText(mPayValue + "吨");
    }

    public void clearMeterBuyInfo(){

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered to match the registration in doBusiness, and a
        // still-showing popup is dismissed so its window is not left attached to the destroyed
        // activity.
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    // 根据支付是否成功设置窗口状态
    private void setPopStatus(boolean isSuccess,String message) {
        // Switches the shared popup from the loading page to the result page. It checks the type
        // stored on mDeviceBean, not mType. For Bluetooth types a success replaces the caller's
        // message with a sync prompt and shows the cancel/connect buttons; a failure always hides
        // them.
        mPayWayLayout.setVisibility(View.INVISIBLE);
        mSuccessLayout.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.GONE);
        mSuccessImage.setVisibility(View.VISIBLE);
        if (isSuccess) {
            if (mDeviceBean.getType() == AppConstant.BLUETOOTH_METER || mDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER) {
                mConfirmBtnLayout.setVisibility(View.VISIBLE);
                message = "您已支付成功，是否立即同步数据？";
            }else {
                mConfirmBtnLayout.setVisibility(View.GONE);
            }
            mSuccessImage.setImageResource(R.mipmap.consuccess_icon);
        } else {
            mSuccessImage.setImageResource(R.mipmap.fail_icon);
            mConfirmBtnLayout.setVisibility(View.GONE);
        }
        mSuccessText.setText(message);

    }

    /**
     * Fetches card data for a Bluetooth meter after payment and completes the purchase with name,
     * hex and "coding" extras. An error object only shows a toast. An empty cardInfo sets nothing,
     * so in both cases the popup stays on its loading page.
     */
    private void getBlueToothCardInfo(final String hardwareID){
        try {
            GetCardInfoBean getCardInfoBean = new GetCardInfoBean();
            getCardInfoBean.setClientID(AppConstant.sClientID);
            getCardInfoBean.setMeterHardwareID(hardwareID);

            String json = new Gson().toJson(getCardInfoBean);
            String secret = Security.desEncode(json, AppConstant.sKey);
            Log.i("json",json);
            OkGo.<String>post(ServerConfig.GET_CARD_INFO + "?" + AppConstant.sDevId)
                    .upString(secret)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response
                                response) {
                            Log.i(TAG, s);
                            try {
                                if (!TextUtils.isEmpty(s)) {
                                    if ("NULL".equals(s)) {
                                        Toast.makeText(mContext, "程序异常，请联系管理员", Toast.LENGTH_SHORT)
                                                .show();
                                    } else if ("{".equals(s.substring(0, 1))) {
                                        JSONObject jsonObject = new JSONObject(s);
                                        showToast(jsonObject.getString("message"));
                                    } else {
                                        String result = Security.desDecode(s, AppConstant.sKey);
                                        Log.i("cardinfo", result);
                                        GetCardInfo getCardInfo = new Gson().fromJson(result,GetCardInfo.class);
                                        if (! TextUtils.isEmpty(getCardInfo.getCardInfo())){
                                            String hex = getCardInfo.getCardInfo();
                                            setPopStatus(true,"您已支付成功，关闭窗口回到主界面");
                                            mIntent.putExtra("name", mDeviceBean.getMeterName());
                                            mIntent.putExtra("hex", hex);
                                            mIntent.putExtra("coding",getCardInfo.getCoding());
                                            setResult(Activity.RESULT_OK, mIntent);
                                            Toast.makeText(mContext, "购买成功", Toast.LENGTH_SHORT).show();

                                            isSuccess = true;
                                        }




                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            super.onDelayed(s, call, response);
                            try {
                                Utils.getKey(mContext, mDeviceBean.getMeterName(), true, new
                                        OnGetKeyListener() {
                                    @Override
                                    public void onGetKey() {
                                        // Delayed reply: refresh the key, then repeat with the
                                        // same hardware ID.
                                        getBlueToothCardInfo(hardwareID);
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
     * Loads the fixed fees for the meter. It sums their amounts into mPropertySum (example: items
     * of 10 and 2.5 give 12.5), shows the total and the detail link, and reapplies setMoney so the
     * payable total includes the fees.
     */
    private void getProperty(){
        try {
            GetPeopertyBean getPeopertyBean = new GetPeopertyBean();
            getPeopertyBean.setClientID(AppConstant.sClientID);
            getPeopertyBean.setHardwareID(mDeviceBean.getMeterName());
            String json = new Gson().toJson(getPeopertyBean);
            String secret = Security.desEncode(json, AppConstant.sKey);
            OkGo.<String>post(ServerConfig.GET_PROPERTY + "?" + AppConstant.sDevId)
                    .upString(secret)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response
                                response) {
                            // Any successful HTTP reply counts as loaded, including "NULL" and
                            // error objects, which leave the fee sum at its previous value.
                            isGetProperty = true;
                            mTryAgain.setVisibility(View.GONE);
                            try {
                                if (!TextUtils.isEmpty(s)) {
                                    if ("NULL".equals(s)) {
                                        Toast.makeText(mContext, "程序异常，请联系管理员", Toast.LENGTH_SHORT)
                                                .show();
                                    } else if ("{".equals(s.substring(0, 1))) {
                                        new JSONObject(s);
                                    } else {
                                        String result = Security.desDecode(s, AppConstant.sKey);
                                        Log.i("property", result);
                                        mPropertyBean = new Gson().fromJson(result, PropertyBean.class);
                                        mPropertyFeeInfos = mPropertyBean.getPropertyFeeInfos();
                                        mPropertySum = 0;
                                        // A missing fee list in the reply throws here; the
                                        // exception is caught below and the sum stays at 0.
                                        for (PropertyBean.PropertyFeeInfos propertyFeeInfos : mPropertyFeeInfos){
                                            mPropertySum += propertyFeeInfos.getAmount();
                                        }
                                        mDetail.setVisibility(View.VISIBLE);
                                        mProperty.setText(mPropertySum + "元");

                                        setMoney(mBuyMoney);

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // On failure recharge stays blocked and the retry link is shown.
                            isGetProperty = false;
                            mTryAgain.setVisibility(View.VISIBLE);
                            showToast("获取固定费用失败，系统正忙，请稍后再试");
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            super.onDelayed(s, call, response);
                            // Recharge is blocked until the refreshed key lets the repeated
                            // request succeed.
                            isGetProperty = false;
                            try {
                                Utils.getKey(mContext, mDeviceBean.getMeterName(), true, new
                                        OnGetKeyListener() {
                                    @Override
                                    public void onGetKey() {
                                        getProperty();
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
}
