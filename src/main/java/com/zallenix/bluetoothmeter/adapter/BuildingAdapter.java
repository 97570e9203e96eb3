/*
 * Feeds the building grid a fixed number of cells, each a TextView labelled from its position, and
 * reuses recycled views through a holder stored in the view tag.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;

import java.util.List;

public class BuildingAdapter extends BaseAdapter {

    private Context mContext;
    private final List mList;

    public BuildingAdapter(Context context, List list) {
        mList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        // Fixed at six whatever list is passed in, so the grid always shows buildings 1 to 6.
        return 6;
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_building,parent,false);
            holder = new Holder((TextView) convertView);
            convertView.setTag(holder);
        } else{
            holder = (Holder) convertView.getTag();
        }

        // The label comes only from position: position 0 shows "1栋", position 5 shows "6栋".
        holder.mView.setText((position + 1) + "栋");
        return convertView;
    }

    static class Holder {
        private TextView mView;

        Holder(TextView view) {
            this.mView = view;
        }
    }
}
