/*
 * Lets the user pick a recharge amount from four preset radio buttons or by scrolling a ruler, and
 * reports each choice to the hosting RechargeActivity. doBusiness caps the ruler using the device
 * bean. The listeners store the picked amount in mPaymoney and call confirm, which handles it
 * according to the meter type. Range and LoRa meters get a ReaderBuyInfo built by Utils.getValue,
 * while other types get the bare amount.
 */
package com.zallenix.bluetoothmeter.fragment;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.activity.RechargeActivity;
import com.zallenix.bluetoothmeter.base.BaseFragment;
import com.zallenix.bluetoothmeter.bean.ReaderBuyInfo;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.util.Utils;
import com.zallenix.bluetoothmeter.view.RulerView;

public class MoneyRechargeFragment extends BaseFragment {

    private RadioGroup mRadioGroup;
    private RadioButton mRb10;
    private RadioButton mRb50;
    private RadioButton mRb100;
    private RadioButton mRb200;
    private RulerView mRuler;
    private TextView mRulerText;
    private XmlDeviceBean mDeviceBean;
    private ReaderBuyInfo mBuyInfo;
    /**
     * Buy info computed for the device's limit value; its buy money becomes the ruler maximum for
     * range and LoRa meters.
     */
    private ReaderBuyInfo mMaxBuy;
    /**
     * Amount last chosen by a preset or by a finished ruler scroll; confirm reads it.
     */
    private double mPaymoney;
    private RechargeActivity mRechargeActivity;

    public MoneyRechargeFragment() {
        // Required empty public constructor
    }

    @Override
    public void initView(View view) {
        mRadioGroup = find(R.id.money_rg);
        mRb10 = find(R.id.money_rb_10);
        mRb50 = find(R.id.money_rb_50);
        mRb100 = find(R.id.money_rb_100);
        mRb200 = find(R.id.money_rb_200);
        mRuler = find(R.id.money_ruler);
        mRulerText = find(R.id.money_ruler_text);
    }

    @Override
    public void doBusiness(Context mContext) {
        // The cast means this fragment only works inside RechargeActivity; any other host throws
        // ClassCastException here.
        mRechargeActivity = (RechargeActivity) getActivity();
        mDeviceBean = mRechargeActivity.getDeviceBean();
        // With no device bean the ruler keeps whatever maximum it already had.
        if (mDeviceBean != null) {
            if (mDeviceBean.getType() == AppConstant.RANGE_METER || mDeviceBean.getType() == AppConstant.LORA_METER) {
                mMaxBuy = Utils.getMoney(mDeviceBean, mDeviceBean.getLimitValue());
                mRuler.setMaxValue((int) mMaxBuy.getBuyMoney());
            } else {
                // Other meter types cap the ruler at 80 percent of the limit, truncated: a limit
                // of 125.9 gives 100.72 and a maximum of 100.
                mRuler.setMaxValue((int) (mDeviceBean.getLimitValue() * 0.8));
            }

        }
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {

        }
    }

    private void confirm() {
        // Reads mDeviceBean directly, so confirm relies on doBusiness having found a device bean.
        if (mDeviceBean.getType() == AppConstant.RANGE_METER || mDeviceBean.getType() == AppConstant.LORA_METER) {
            mBuyInfo = Utils.getValue(mDeviceBean, mPaymoney);
            // Errors -3 and -2 stop here with a toast, so the activity keeps whatever buy info it
            // was last given.
            if (mBuyInfo.getErr() == -3) {
                Toast.makeText(getContext(), "超过限购量", Toast.LENGTH_SHORT).show();
                return;
            }
            if (mBuyInfo.getErr() == -2) {
                Toast.makeText(getContext(), "价格异常，请联系管理员", Toast.LENGTH_SHORT).show();
                return;
            }
            mRechargeActivity.setMeterBuyInfo(mBuyInfo);
        } else {
            mRechargeActivity.setMoney(mPaymoney);
        }

    }

    @Override
    public void setListener() {
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each preset updates the amount, the ruler and the label together. Id -1, fired
                // by clearCheck, leaves the amount to the ruler.
                switch (checkedId) {
                    case R.id.money_rb_10:
                        mPaymoney = 10;
                        mRuler.setCurrentValue(10);
                        mRulerText.setText("10");
                        break;
                    case R.id.money_rb_50:
                        mPaymoney = 50;
                        mRuler.setCurrentValue(50);
                        mRulerText.setText("50");
                        break;
                    case R.id.money_rb_100:
                        mPaymoney = 100;
                        mRuler.setCurrentValue(100);
                        mRulerText.setText("100");
                        break;
                    case R.id.money_rb_200:
                        mPaymoney = 200;
                        mRuler.setCurrentValue(200);
                        mRulerText.setText("200");
                        break;
                    default:
                        return;
                }
                confirm();
            }
        });
        mRuler.setScrollingListener(new RulerView.OnRulerViewScrollListener() {
            @Override
            public void onScrollingStarted(RulerView rulerView) {

            }

            @Override
            public void onChanged(RulerView rulerView, Object oldValue, Object newValue) {
                // Any ruler movement drops the preset highlight and updates the label, but the
                // amount is committed only in onScrollingFinished.
                mRadioGroup.clearCheck();
                int value = rulerView.getCurrentValue();
                mRulerText.setText("" + value);
            }

            @Override
            public void onScrollingFinished(RulerView rulerView) {
                // The ruler value is an int, so a scrolled amount is always whole.
                mPaymoney = rulerView.getCurrentValue();
                confirm();
            }
        });
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_money_recharge;
    }

}
