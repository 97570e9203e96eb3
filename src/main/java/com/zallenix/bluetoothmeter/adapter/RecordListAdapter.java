/*
 * Binds a list of trade records to list rows, one item_detail layout per trade. The adapter keeps
 * its own copy of the list, which it takes in setRecordList, and getView reads from that copy. Row
 * views are recycled through a Holder stored in each view's tag. Rows alternate between grey and
 * white backgrounds, and clearRecordList empties the copy and refreshes the views.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.bean.BuyHistoryInfoBean;

import java.util.ArrayList;
import java.util.List;

public class RecordListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Shallow copy of the caller's list, made in setRecordList, so later changes to the caller's
     * list do not show until setRecordList is called again.
     */
    private List<BuyHistoryInfoBean.Trades> mList;

    public RecordListAdapter(Context context, ArrayList<BuyHistoryInfoBean.Trades> list) {
        setRecordList(list);
        mContext = context;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList == null ? i : mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int postion, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the row the parent's layout
            // parameters without adding it, since the list view adds the row itself.
            View root = LayoutInflater.from(mContext).inflate(R.layout.item_detail, parent, false);
            holder = new Holder(root);
            root.setTag(holder);
            convertView = root;
        } else {
            holder = (Holder) convertView.getTag();
        }

        BuyHistoryInfoBean.Trades trades = mList.get(postion);
        // Even positions get the grey background and odd ones white, so position 0 is grey, 1 is
        // white and 2 is grey; both branches set it because a recycled row keeps its old
        // background.
        if (postion % 2 == 0) {
            holder.mRootView.setBackgroundResource(R.color.garyBg);
        } else {
            holder.mRootView.setBackgroundResource(R.color.white);
        }
        holder.mTime.setText(trades.getLogDate());
        holder.mStatus.setText(trades.getStatus());
        holder.mType.setText(trades.getPayType());
        holder.mPayAmount.setText(trades.getPayAmount());
        holder.mBalance.setText(trades.getUseBalance());
        holder.mPlatform.setText("交易平台：" + trades.getPlatform());
        return convertView;
    }

    // 设置列表
    public void setRecordList(ArrayList<BuyHistoryInfoBean.Trades> list) {
        if (list != null) {
            // A null list is ignored and the current rows stay in place.
            mList = (ArrayList<BuyHistoryInfoBean.Trades>) list.clone();
            notifyDataSetChanged();
        }
    }

    // 清空列表
    public void clearRecordList() {
        if (mList != null) {
            // Only the adapter's copy is cleared; the list first passed in keeps its items.
            mList.clear();
        }
        notifyDataSetChanged();
    }

    static class Holder {

        public View mRootView;
        public TextView mTime;
        public TextView mStatus;
        public TextView mType;
        public TextView mPayAmount;
        public TextView mBalance;
        public TextView mPlatform;

        public Holder(View root) {
            mRootView = root;
            mTime = (TextView) mRootView.findViewById(R.id.item_detail_time);
            mStatus = (TextView) mRootView.findViewById(R.id.item_detail_status);
            mType = (TextView) mRootView.findViewById(R.id.item_detail_type);
            mPayAmount = (TextView) mRootView.findViewById(R.id.item_detail_pay_amount);
            mBalance = (TextView) mRootView.findViewById(R.id.item_detail_use_balance);
            mPlatform = (TextView) mRootView.findViewById(R.id.item_detail_platform);
        }
    }
}
