/*
 * Shows one meter name per row from a list the adapter owns. The list starts empty, so getCount
 * returns 0 and nothing is drawn until entries are added to it.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧边栏“区域”页的表列表，每行一个表名；没有数据时为空列表
 */
public class LeftAreaListAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mList = new ArrayList<>();

    public LeftAreaListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public String getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // View.inflate with a null root drops the layout params on the XML root; a row the
            // ListView offers for reuse only gets its text replaced.
            convertView = View.inflate(mContext, R.layout.item_left_area, null);
        }
        ((TextView) convertView.findViewById(R.id.item_left_area_name)).setText(mList.get(position));
        return convertView;
    }
}
