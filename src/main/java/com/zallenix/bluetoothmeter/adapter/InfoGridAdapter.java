/*
 * Builds the basic-info grid for one XmlDeviceBean and picks its key set by device type:
 * NB_BLE_INFO_KEY for NB_BLUETOOTH_METER and USER_INFO_KEY for the rest. getCount, getItem and the
 * key label in getView all follow that choice. getView inflates a fresh row every time, fills the
 * value from the bean by position and sets the divider's visibility for that row.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;

import java.text.DecimalFormat;

public class InfoGridAdapter extends BaseAdapter {

    private Context mContext;
    private XmlDeviceBean mDeviceBean;
    private boolean mIsUser;

    public InfoGridAdapter(Context context, XmlDeviceBean deviceBean, boolean isUser) {
        mContext = context;
        this.mDeviceBean = deviceBean;
    }

    @Override
    public int getCount() {
        // The row count depends on device type, so getView is only asked for positions within the
        // chosen key array.
        if (mDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER)
            return AppConstant.NB_BLE_INFO_KEY.length;

        return AppConstant.USER_INFO_KEY.length;
    }

    @Override
    public String getItem(int position) {
        if (mDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER)
            return AppConstant.NB_BLE_INFO_KEY[position];

        return AppConstant.USER_INFO_KEY[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No view recycling here: each call inflates a new row, so no state carries over from
        // another position.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_baseinfo, parent, false);
        TextView key = (TextView) view.findViewById(R.id.item_info_key);
        TextView value = (TextView) view.findViewById(R.id.item_info_value);
        ImageView divider = (ImageView) view.findViewById(R.id.item_baseinfo_divider);
        // Dividers are hidden on rows 2, 6 and 8 and shown on the other rows.
        switch (position) {
            case 0:
                double remain = mDeviceBean.getRemainMoney();
                // Up to three decimals with no trailing zeros: 12.5 shows "12.5元" and 3.14159
                // shows "3.142元".
                DecimalFormat moneyFormat = new DecimalFormat("#0.###");
                String money = moneyFormat.format(remain);
                value.setText(money + "元");
                divider.setVisibility(View.VISIBLE);
                break;
            case 1:
                double totalUsed = mDeviceBean.getTotalUsed();
                DecimalFormat format = new DecimalFormat("#0.0");
                value.setText(format.format(totalUsed) + "m³");
                divider.setVisibility(View.VISIBLE);
                break;
            case 2:
                value.setText(mDeviceBean.getShutOffAmount() + "元");
                divider.setVisibility(View.INVISIBLE);
                break;
            case 3:
                // A status of -1 shows METER_STATUS[3]; any other value indexes the array
                // directly.
                if (mDeviceBean.getMeterStatus() == -1)
                    value.setText(AppConstant.METER_STATUS[3]);
                else
                    value.setText(AppConstant.METER_STATUS[mDeviceBean.getMeterStatus()]);
                divider.setVisibility(View.VISIBLE);
                break;
            case 4:
                // Boolean flags render as "是" (yes) or "否" (no).
                value.setText(mDeviceBean.isEmp() ? "是" : "否");
                divider.setVisibility(View.VISIBLE);
                break;
            case 5:
                value.setText(mDeviceBean.getLimitValue() + "元");
                divider.setVisibility(View.VISIBLE);
                break;
            case 6:
                // Shows "金额" (money) when isUseMoney is true, otherwise "水量" (water volume).
                value.setText(mDeviceBean.isUseMoney() ? "金额" : "水量");
                divider.setVisibility(View.INVISIBLE);
                break;
            case 7:
                value.setText(mDeviceBean.isNbWork() ? "是" : "否");
                divider.setVisibility(View.VISIBLE);
                break;
            case 8:
                value.setText(mDeviceBean.getSamplingMode());
                divider.setVisibility(View.INVISIBLE);
                break;
            case 9:
                value.setText(mDeviceBean.getSampling() + "");
                divider.setVisibility(View.VISIBLE);
                break;
        }

        // The key label is set after the value, from the same array that getCount used.
        if (mDeviceBean.getType() == AppConstant.NB_BLUETOOTH_METER)
            key.setText(AppConstant.NB_BLE_INFO_KEY[position]);
        else
            key.setText(AppConstant.USER_INFO_KEY[position]);
        return view;
    }
}
