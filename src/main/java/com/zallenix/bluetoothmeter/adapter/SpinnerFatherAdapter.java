/*
 * Feeds a spinner-style list of areas that always starts with an "All areas" entry, which the
 * constructor inserts. Each row shows the area name. An entry marked checked is drawn green on a
 * grey background, and the others use selector resources. The adapter reads the checked flag but
 * never changes it, so the selection is kept in the DeviceAreaInfo.Arealist objects themselves.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.bean.DeviceAreaInfo;

import java.util.ArrayList;
import java.util.List;

public class SpinnerFatherAdapter extends BaseAdapter {

    private Context mContext;
    private List<DeviceAreaInfo.Arealist> mList;

    public SpinnerFatherAdapter(Context context, List<DeviceAreaInfo.Arealist> list ) {
        mContext = context;

        // 列表首项为"全部区域"
        DeviceAreaInfo.Arealist arealist = new DeviceAreaInfo.Arealist();
        arealist.setName("全部区域");
        arealist.setValue(0);
        arealist.setChecked(true);

        DeviceAreaInfo.Arealist.Communitylist communitylist = new DeviceAreaInfo.Arealist.Communitylist();
        communitylist.setName("全部区域");

        ArrayList<DeviceAreaInfo.Arealist.Communitylist> communitylists = new ArrayList<>();
        communitylists.add(communitylist);

        arealist.setCommunitylist(communitylists);

        if(list != null) {
            // The caller's list is kept by reference and the entry is inserted at its index 0, so
            // the caller sees the extra first item too; with a null list a new one-item list is
            // made instead.
            mList = list;
            mList.add(0, arealist);
        } else {
            mList = new ArrayList<>();
            mList.add(arealist);
        }

    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public DeviceAreaInfo.Arealist getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = View.inflate(mContext, R.layout.spinner_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        DeviceAreaInfo.Arealist arealist = mList.get(position);
        holder.textView.setText(arealist.getName());
        if(arealist.isChecked()) {
            // Both branches set the text colour and the background, because a recycled row may
            // have been drawn in the other state.
            holder.textView.setTextColor(mContext.getResources().getColor(R.color.green));
            holder.textView.setBackgroundResource(R.color.searchGrey);
        } else {
            holder.textView.setTextColor(mContext.getResources().getColorStateList(R.color.selector_spinner_text));
            holder.textView.setBackgroundResource(R.drawable.selector_spinner);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView textView;

        ViewHolder(View itemView) {
            textView = (TextView) itemView.findViewById(R.id.text_view_spinner);
        }
    }

}
