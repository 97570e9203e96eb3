/*
 * Lists property-fee records, one row per PropertyBean.PropertyFeeInfos. Each row shows the name,
 * price, fee type, amount, period, date range, number of periods bought and area. Rows are
 * recycled through a Holder that caches the eight TextViews, and a null list counts as empty.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.bean.PropertyBean;

import java.util.List;

/**
 * PropertyAdapter
 *
 */

public class PropertyAdapter extends BaseAdapter {

    private Context mContext;
    private List<PropertyBean.PropertyFeeInfos> mList;

    public PropertyAdapter(Context context, List<PropertyBean.PropertyFeeInfos> list) {
        mContext = context;
        mList = list;
    }


    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is not called while the list is null.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        // With a null list this returns the boxed integer 0 instead of a fee record.
        return mList == null ? 0 : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_property, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        PropertyBean.PropertyFeeInfos property = mList.get(position);
        holder.mName.setText(property.getName());
        // Appending an empty string turns the numeric price into text. A bare int passed to
        // setText would be read as a string resource id.
        holder.mPrice.setText(property.getPrice() + "");
        holder.mPaytype.setText(property.getFeeType());
        holder.mAmount.setText(property.getAmount() + "元");
        holder.mPeriod.setText("周期：" + property.getPeriod());
        // The dates are joined with " 至 " (to), and the count is wrapped as "共N期": 12 gives
        // "共12期".
        holder.mDate.setText(property.getStartDate()+" 至 " + property.getEndDate());
        holder.mCount.setText("共"+property.getBuyCount()+"期");
        holder.mArea.setText("面积："+property.getArea()+"㎡");
        return convertView;
    }

    static class Holder {
        private TextView mName;
        private TextView mPrice;
        private TextView mPaytype;
        private TextView mAmount;
        private TextView mPeriod;
        private TextView mDate;
        private TextView mCount;
        private TextView mArea;

        /**
         * Looks up all eight views once for each inflated row, so recycled rows skip findViewById.
         */
        public Holder(View view) {
            mName = (TextView) view.findViewById(R.id.item_property_name);
            mPrice = (TextView) view.findViewById(R.id.item_property_price);
            mPaytype = (TextView) view.findViewById(R.id.item_property_paytype);
            mAmount = (TextView) view.findViewById(R.id.item_property_amount);
            mPeriod = (TextView) view.findViewById(R.id.item_property_period);
            mDate = (TextView) view.findViewById(R.id.item_property_date);
            mCount = (TextView) view.findViewById(R.id.item_property_count);
            mArea = (TextView) view.findViewById(R.id.item_property_area);
        }
    }
}
