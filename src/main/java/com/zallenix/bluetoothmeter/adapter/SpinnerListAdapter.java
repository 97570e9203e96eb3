/*
 * Drop-down adapter that shows one name string per row from the caller's list, kept by reference;
 * getItem returns that String, so a selection can be read without a cast.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;

import java.util.List;

/**
 * 小区/楼号/房间下拉列表，每行一个名称
 */
public class SpinnerListAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mList;

    public SpinnerListAdapter(Context context, List<String> list) {
        mContext = context;
        mList = list;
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
            // Inflated with no parent, so layout params on the XML root are dropped; a recycled
            // view only has its text replaced.
            convertView = View.inflate(mContext, R.layout.spinner_list_item, null);
        }
        ((TextView) convertView.findViewById(R.id.text_view_spinner)).setText(mList.get(position));
        return convertView;
    }
}
