/*
 * Lets the user pick a water quantity from four presets or a ruler, and reports it, converted to
 * money, to the hosting RechargeActivity. doBusiness caps the ruler at the device's limit. The
 * listeners store the quantity in mPaywater and call confirm, which turns it into a ReaderBuyInfo
 * with Utils.getMoney before passing it on. setRulerView keeps the displayed value within the
 * limit.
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
import com.zallenix.bluetoothmeter.util.Utils;
import com.zallenix.bluetoothmeter.view.RulerView;

public class WaterChargeFragment extends BaseFragment {

    private RadioGroup mRadioGroup;
    private RadioButton mRb10;
    private RadioButton mRb50;
    private RadioButton mRb100;
    private RadioButton mRb200;
    private RulerView mRulerView;
    private TextView mRulerText;
    /**
     * Quantity last chosen by a preset or by a finished ruler scroll; it is the only input confirm
     * converts.
     */
    private double mPaywater;
    private ReaderBuyInfo mBuyInfo;
    private RechargeActivity mActivity;
    private XmlDeviceBean mDeviceBean;

    @Override
    public void initView(View view) {
        mRadioGroup = find(R.id.water_rg);
        mRb10 = find(R.id.water_rb_10);
        mRb50 = find(R.id.water_rb_50);
        mRb100 = find(R.id.water_rb_100);
        mRb200 = find(R.id.water_rb_200);
        mRulerView = find(R.id.water_ruler);
        mRulerText = find(R.id.water_ruler_text);
    }

    @Override
    public void doBusiness(Context mContext) {
        // The cast ties this fragment to RechargeActivity, and the bean is used without a null
        // check, so the activity must already hold a device bean.
        mActivity = (RechargeActivity) getActivity();
        mDeviceBean = mActivity.getDeviceBean();
        // The limit is truncated to an int: 99.9 gives a ruler maximum of 99.
        mRulerView.setMaxValue((int) mDeviceBean.getLimitValue());
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
        }
    }

    private void confirm() {
        mBuyInfo = Utils.getMoney(mDeviceBean, mPaywater);
        // Error -3 or -2 ends with a toast and no call to the activity, which keeps its previous
        // buy info.
        if (mBuyInfo.getErr() == -3) {
            Toast.makeText(getContext(), "超过限购量，请重新选择或输入", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mBuyInfo.getErr() == -2) {
            Toast.makeText(getContext(), "价格异常，请联系管理员", Toast.LENGTH_SHORT).show();
            return;
        }
        mActivity.setMeterBuyInfo(mBuyInfo);
    }

    @Override
    public void setListener() {
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // mPaywater keeps the preset even when setRulerView clamps the ruler. With a limit
                // of 80 and the 100 preset, the ruler shows 80 but confirm converts 100. Id -1
                // from clearCheck leaves the quantity to the ruler.
                switch (checkedId) {
                    case R.id.water_rb_10:
                        mPaywater = 10;
                        setRulerView(10);
                        break;
                    case R.id.water_rb_50:
                        mPaywater = 50;
                        setRulerView(50);
                        break;
                    case R.id.water_rb_100:
                        mPaywater = 100;
                        setRulerView(100);
                        break;
                    case R.id.water_rb_200:
                        mPaywater = 200;
                        setRulerView(200);
                        break;
                    default:
                        return;
                }
                confirm();
            }
        });
        mRulerView.setScrollingListener(new RulerView.OnRulerViewScrollListener() {
            @Override
            public void onScrollingStarted(RulerView rulerView) {

            }

            @Override
            public void onChanged(RulerView rulerView, Object oldValue, Object newValue) {
                // Moving the ruler drops any preset highlight and refreshes the label on each
                // change; the quantity is taken only when scrolling ends.
                mRadioGroup.clearCheck();
                int value = rulerView.getCurrentValue();
                mRulerText.setText("" + value);
            }

            @Override
            public void onScrollingFinished(RulerView rulerView) {
                mPaywater = rulerView.getCurrentValue();
                confirm();
            }
        });
    }

    /**
     * Clamps only what is displayed. With a limit of 35.6, truncated to 35, choosing 50 shows a
     * toast and sets both the ruler and the label to 35. A choice of 35 or less is shown as is.
     */
    private void setRulerView(int currentValue) {
        int value = (int) mDeviceBean.getLimitValue();
        if (currentValue > value) {
            Toast.makeText(getContext(), "选择的水量超过可用水量", Toast.LENGTH_SHORT).show();
            mRulerView.setCurrentValue(value);
            mRulerText.setText("" + value);
        } else {
            mRulerView.setCurrentValue(currentValue);
            mRulerText.setText("" + currentValue);
        }


    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_water_recharge;
    }

}
