/*
 * Binds each DetailBean to a four-column row of date, usage, state and recharge. The first time a
 * row view is inflated, a Holder looks up its four TextViews and is stored as the view's tag, so
 * recycled rows skip the lookups and only get new text.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.bean.DetailBean;

import java.util.List;

/**
 * 明细列表：日期、用量、状态、充值方式
 */
public class DetailListAdapter extends BaseAdapter {

    private Context mContext;
    private List<DetailBean> mList;

    public DetailListAdapter(Context context, List<DetailBean> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_detail_list, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled view always carries a Holder, because every view this adapter creates
            // gets one attached before it is returned.
            holder = (Holder) convertView.getTag();
        }
        // The bean's four strings are written as they are, with no formatting.
        DetailBean bean = mList.get(position);
        holder.mDate.setText(bean.getDate());
        holder.mTotal.setText(bean.getTotal());
        holder.mState.setText(bean.getState());
        holder.mRecharge.setText(bean.getRecharge());
        return convertView;
    }

    /**
     * Caches the four TextViews of one row, so findViewById runs once per inflated view rather
     * than once per bind.
     */
    static class Holder {
        private TextView mDate;
        private TextView mTotal;
        private TextView mState;
        private TextView mRecharge;

        Holder(View view) {
            mDate = (TextView) view.findViewById(R.id.item_detail_list_date);
            mTotal = (TextView) view.findViewById(R.id.item_detail_list_total);
            mState = (TextView) view.findViewById(R.id.item_detail_list_state);
            mRecharge = (TextView) view.findViewById(R.id.item_detail_list_recharge);
        }
    }
}
