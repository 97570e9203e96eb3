/*
 * Renders five key/value rows for one device: remaining money, cumulative usage, battery level,
 * valve status and run status. Keys come from the static KEY array, and each value is read from
 * the DeviceBean in a switch on position. All text turns grey when the device's signal strength is
 * below -90.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.bean.DeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;

import java.text.DecimalFormat;

public class ChildGridAdapter extends BaseAdapter {

    /**
     * Row labels in display order; getCount returns their length, and getView's switch pairs each
     * index with a DeviceBean getter.
     */
    private static final String[] KEY = {"剩余金额：", "累计用量：", "电量等级：", "阀门状态：","运行状态："};
    private Context mContext;
    private DeviceBean mDeviceBean;

    public ChildGridAdapter(Context context, DeviceBean deviceBean) {
        mContext = context;
        this.mDeviceBean = deviceBean;
    }

    @Override
    public int getCount() {
        return KEY.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_child_grid, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // RSSI is in dBm, so values under -90 mean a weak signal. The colours are set on every
        // bind because a recycled view keeps the previous row's colours.
        if (mDeviceBean.getRssi() < -90) {
            holder.mKey.setTextColor(Color.GRAY);
            holder.mValue.setTextColor(Color.GRAY);
        } else {
            holder.mKey.setTextColor(mContext.getResources().getColor(R.color.meterBlack));
            holder.mValue.setTextColor(mContext.getResources().getColor(R.color.meterBlack));
        }

        holder.mKey.setText(KEY[position]);

        switch (position) {
            case 0:
                double remain = mDeviceBean.getRemain();
                // One decimal place with at least one integer digit: 12.34 shows as "12.3元" and
                // 0.5 as "0.5元".
                DecimalFormat moneyFormat = new DecimalFormat("#0.0");
                String money = moneyFormat.format(remain);
                holder.mValue.setText(money + "元");
                break;
            case 1:
                double totalUsed = mDeviceBean.getTotalUsed();
                DecimalFormat format = new DecimalFormat("#0.0");
                // Same one-decimal format, with a cubic-metre suffix.
                holder.mValue.setText(format.format(totalUsed) + "m³");
                break;
            case 2:
                holder.mValue.setText(mDeviceBean.getBattery() + "级");
                break;
            case 3:
                holder.mValue.setText(mDeviceBean.getValusStatus());
                break;
            case 4:
                // The meter status is used directly as an index into AppConstant.METER_STATUS.
                holder.mValue.setText(AppConstant.METER_STATUS[mDeviceBean.getMeterStatus()]);
                break;
        }
        return convertView;
    }

    static class Holder {
        private TextView mKey;
        private TextView mValue;

        Holder(View v) {
            mKey = (TextView) v.findViewById(R.id.item_child_grid_key);
            mValue = (TextView) v.findViewById(R.id.item_child_grid_value);
        }
    }
}
