/*
 * Shows eight numbered unit buttons, labelled 1 to 8, with at most one highlighted. The highlight
 * comes from the mChosen flags, which setChoose clears, sets and then refreshes; the list passed
 * in is read only by getItem.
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

public class UnitAdapter extends BaseAdapter {

    /**
     * One flag per row; its length of eight limits the positions that getView and setChoose
     * accept.
     */
    private boolean [] mChosen = new boolean[]{false, false, false, false, false, false, false ,false};
    private List mList;
    private Context mContext;

    public UnitAdapter(Context context, List buildings) {
        mContext = context;
        mList = buildings;
    }

    @Override
    public int getCount() {
        // Always 8, matching the length of mChosen, whatever the size of the list.
        return 8;
    }

    @Override
    public Object getItem(int positon) {
        return mList.get(positon);
    }

    @Override
    public long getItemId(int positon) {
        return positon;
    }

    @Override
    public View getView(int positon, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            View root = LayoutInflater.from(mContext).inflate(R.layout.item_building, parent, false);
            // The inflated root is cast directly, so the item_building layout must have a TextView
            // as its root.
            holder = new Holder((TextView) root);
            convertView = root;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // A chosen row gets the pressed drawable and white text, and the others get the selectors;
        // this is set on every bind because rows are recycled.
        if(mChosen[positon]) {
            holder.mView.setBackgroundResource(R.drawable.rect_building_press);
            holder.mView.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            holder.mView.setBackgroundResource(R.drawable.selector_building);
            holder.mView.setTextColor(mContext.getResources().getColorStateList(R.color.selector_building_text));
        }

        // The label is the position plus one, so position 0 reads "1单元" and position 7 reads
        // "8单元".
        holder.mView.setText(positon + 1 + "单元");
        return convertView;
    }

    // 选中指定项，-1 表示全部取消
    public void setChoose(int positon) {

        for(int i = 0; i < mChosen.length; i++) {
            mChosen[i] = false;
        }
        if(positon != -1) {
            // Any value other than -1 must be from 0 to 7.
            mChosen[positon] = true;
        }

        notifyDataSetChanged();
    }

    static class Holder {
        private TextView mView;

        Holder(TextView view) {
            mView = view;
        }
    }
}
