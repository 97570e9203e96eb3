/*
 * Backs a list with one row per community and shows each entry's name; the adapter keeps a
 * reference to the caller's list rather than a copy.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.bean.GetAreaInfo;

import java.util.List;

/**
 * 开户时选择小区的列表，每行一个小区名
 */
public class CommunityListAdapter extends BaseAdapter {

    private Context mContext;
    private List<GetAreaInfo.Communitys> mList;

    public CommunityListAdapter(Context context, List<GetAreaInfo.Communitys> list) {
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
        // The row id is just the position, so ids shift whenever entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when no recycled view is offered; passing parent with
            // attachToRoot false applies the parent's layout params without adding the row twice.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_community, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_community_name)).setText(mList.get(position).getName());
        return convertView;
    }
}
