/*
 * Shows scanned Bluetooth devices as rows and picks what each row shows by the prefix of the
 * device's name. Names starting "JNM-" get the full meter view with balance, total, battery, valve
 * and meter status. Names starting "JETSON-BLE", and any other non-empty name, get only name, icon
 * and signal strength, and the method returns early for them. The adapter holds a copy of the
 * device list from setDeviceList and reuses row views through a GroupHolder kept in each view's
 * tag. formatTotalUsed turns the cumulative reading into text whose decimals follow the device's
 * sampling step.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.bean.DeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ScanAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<DeviceBean> mDevices;

    public ScanAdapter(Context context, ArrayList<DeviceBean> devices) {
        mContext = context;
        setDeviceList(devices);
    }

    @Override
    public int getCount() {
        return mDevices == null ? 0 : mDevices.size();
    }

    @Override
    public DeviceBean getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_scan_lv, null);
            holder = new GroupHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        // Every meter-only view is hidden first because a recycled row may still show them from a
        // "JNM-" device; only that branch makes them visible again.
        holder.mBattery.setVisibility(View.INVISIBLE);
        holder.mValve.setVisibility(View.INVISIBLE);
        holder.mStatus.setVisibility(View.INVISIBLE);
        holder.mTotal.setVisibility(View.INVISIBLE);
        holder.mRemain.setVisibility(View.INVISIBLE);
        holder.mAddress.setVisibility(View.INVISIBLE);
        holder.mUserName.setVisibility(View.INVISIBLE);
        holder.mBatteryText.setVisibility(View.INVISIBLE);
        holder.mValveText.setVisibility(View.INVISIBLE);
        holder.mStatusText.setVisibility(View.INVISIBLE);

        DeviceBean deviceBean = mDevices.get(position);
        holder.mRssi.setText(deviceBean.getRssi() + "db");
        // Reset here as well: the rows that return early below skip the weak-signal colouring.
        holder.mName.setTextColor(mContext.getResources().getColor(R.color.meterBlack));
        holder.mRssi.setTextColor(mContext.getResources().getColor(R.color.meterBlack));
        // A device with an empty name skips this block, so it goes on to fill the meter fields
        // below while they stay hidden.
        if (!TextUtils.isEmpty(deviceBean.getBleName())) {
            if (deviceBean.getBleName().startsWith("JNM-")) {
                // Drops the four-character "JNM-" prefix, so "JNM-0012" is shown as "0012".
                holder.mName.setText(deviceBean.getBleName().substring(4));
                holder.mIcon.setImageResource(R.mipmap.bluetooth_icon);
                holder.mBattery.setVisibility(View.VISIBLE);
                holder.mValve.setVisibility(View.VISIBLE);
                holder.mStatus.setVisibility(View.VISIBLE);
                holder.mTotal.setVisibility(View.VISIBLE);
                holder.mRemain.setVisibility(View.VISIBLE);
                holder.mAddress.setVisibility(View.VISIBLE);
                holder.mUserName.setVisibility(View.VISIBLE);
                holder.mBatteryText.setVisibility(View.VISIBLE);
                holder.mValveText.setVisibility(View.VISIBLE);
                holder.mStatusText.setVisibility(View.VISIBLE);
            } else if (deviceBean.getBleName().startsWith("JETSON-BLE")) {
                holder.mName.setText(deviceBean.getBleName());
                holder.mIcon.setImageResource(R.mipmap.card_reading_icon);
                return convertView;
            } else {
                holder.mName.setText(deviceBean.getBleName());
                holder.mIcon.setImageDrawable(null);
                return convertView;
            }
        }

        // 信号弱时文字置灰
        if (deviceBean.getRssi() < -90) {
            holder.mAddress.setTextColor(Color.GRAY);
            holder.mName.setTextColor(Color.GRAY);
            holder.mTotal.setTextColor(Color.GRAY);
            holder.mRssi.setTextColor(Color.GRAY);
            holder.mRemain.setTextColor(Color.GRAY);
            holder.mUserName.setTextColor(Color.GRAY);
        } else {
            holder.mAddress.setTextColor(mContext.getResources().getColor(R.color.meterBlack));
            holder.mName.setTextColor(mContext.getResources().getColor(R.color.meterBlack));
            holder.mUserName.setTextColor(mContext.getResources().getColor(R.color.meterBlack));
            holder.mRssi.setTextColor(mContext.getResources().getColor(R.color.meterBlack));
            holder.mTotal.setTextColor(mContext.getResources().getColor(R.color.meterBlack));
            holder.mRemain.setTextColor(mContext.getResources().getColor(R.color.meterBlack));
        }
        // 设置余额
        holder.mRemain.setText("余额：" + deviceBean.getRemain() + "元");
        // 设置累计量
        String total = formatTotalUsed(deviceBean);
        holder.mTotal.setText("累积量：" + total + "m³");

        // 设置电池电量
        holder.mBattery.setImageResource(AppConstant.POWER_ICONS[deviceBean.getBattery()]);
        // 设置地址
        holder.mAddress.setText(deviceBean.getAddress());
        holder.mUserName.setText(deviceBean.getUserName());
        // 设置阀门
        if("阀异常".equals(deviceBean.getValusStatus())) {
            holder.mValve.setImageResource(R.mipmap.valve_abnormal_icon);
        } else if("阀开".equals(deviceBean.getValusStatus())) {
            if(deviceBean.isForceOpenValve()) {
                holder.mValve.setImageResource(R.mipmap.valve_forceopen_icon);
            } else {
                holder.mValve.setImageResource(R.mipmap.valve_open_icon);
            }
        } else {
            if(deviceBean.isForceOpenValve()) {
                holder.mValve.setImageResource(R.mipmap.valve_forceclose);
            } else {
                holder.mValve.setImageResource(R.mipmap.valve_close_icon);
            }
        }
        // 设置表状态
        holder.mStatus.setImageResource(AppConstant.METER_STATUS_SMALL_ICON[deviceBean.getMeterStatus()]);
        return convertView;
    }

    /**
     * Builds the total-used text. The double's string form is cut to its last eight characters and
     * parsed again, then formatted with as many decimals as the sampling step. For example,
     * 12345.678 gives "12345.678", which is nine characters long, so it is cut to "2345.678"; with
     * a sampling of 0.01 the result is "2345.68".
     */
    private String formatTotalUsed(DeviceBean deviceBean) {
        double totalUsed = deviceBean.getTotalUsed();
        String totalUsedText = totalUsed + "";

        // 只保留末尾8个字符
        if(totalUsedText.length() > 8) {
            String substring = totalUsedText.substring(totalUsedText.length() - 8);
            totalUsed = Double.parseDouble(substring);
        }

        DecimalFormat df;
        // Sampling is matched by exact double equality. A sampling of 1.0 or 10 gives no decimals,
        // and 0.1, 0.01 and 0.001 give one, two and three. Any other value falls back to one
        // decimal.
        if(deviceBean.getSampling() == 0.1) {
            df = new DecimalFormat("#0.0");
        } else if(deviceBean.getSampling() == 1.0) {
            df = new DecimalFormat("#0");
        } else if(deviceBean.getSampling() == 10) {
            df = new DecimalFormat("#0");
        } else if(deviceBean.getSampling() == 0.01) {
            df = new DecimalFormat("#0.00");
        }else if(deviceBean.getSampling() == 0.001) {
            df = new DecimalFormat("#0.000");
        } else {
            df = new DecimalFormat("#0.0");
        }

        return df.format(totalUsed);
    }


    // 设置列表
    public void setDeviceList(ArrayList<DeviceBean> list) {
        if (list != null) {
            // Stores a shallow copy, so the caller's list can change without affecting the rows
            // until this is called again; a null list keeps the current one.
            mDevices = (ArrayList<DeviceBean>) list.clone();
            notifyDataSetChanged();
        }
    }

    // 清空列表
    public void clearDeviceList() {
        if (mDevices != null) {
            // Clears only the adapter's copy, not the list passed in.
            mDevices.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one row so getView does not search the layout again on every bind; the
     * three label views are shown and hidden together with the meter icons.
     */
    static class GroupHolder {
        ImageView mIcon;    // 图标
        TextView mName,     // 设备名称
                mAddress,   // 地址
                mUserName,  // 用户名
                mRssi;     // 信号强度
        ImageView mBattery; // 电池

        TextView mRemain;   // 余额
        TextView mTotal;    // 累计量
        ImageView mValve;   // 阀门
        ImageView mStatus;  // 表状态

        TextView mBatteryText;
        TextView mValveText;
        TextView mStatusText;

        GroupHolder(View root) {
            mIcon = (ImageView) root.findViewById(R.id.item_icon);
            mName = (TextView) root.findViewById(R.id.item_name);
            mAddress = (TextView) root.findViewById(R.id.item_address);
            mUserName = (TextView) root.findViewById(R.id.item_username);
            mRssi = (TextView) root.findViewById(R.id.item_rssi);
            mBattery = (ImageView) root.findViewById(R.id.item_battery);
            mRemain = (TextView) root.findViewById(R.id.item_remain);
            mRssi = (TextView) root.findViewById(R.id.item_rssi);
            mTotal = (TextView) root.findViewById(R.id.item_total);
            mValve = (ImageView) root.findViewById(R.id.item_valve);
            mStatus = (ImageView) root.findViewById(R.id.item_status);

            mBatteryText = (TextView) root.findViewById(R.id.item_battery_text);
            mValveText = (TextView) root.findViewById(R.id.item_valve_text);
            mStatusText = (TextView) root.findViewById(R.id.item_status_text);
        }
    }

}
