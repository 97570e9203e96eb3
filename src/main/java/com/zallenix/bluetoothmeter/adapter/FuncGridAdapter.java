/*
 * Shows a grid of buttons defined by a FuncBean, each with a name and an icon. The icon field
 * picks the drawable: non-negative values index AppConstant.BUTTON_ICONS, -1 uses a fixed selector
 * drawable, and other values set no image. The bean can be swapped through setFuncBean.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.bean.FuncBean;
import com.zallenix.bluetoothmeter.config.AppConstant;

public class FuncGridAdapter extends BaseAdapter {

    private Context mContext;
    private FuncBean mFuncBean;


    public FuncGridAdapter(Context context, FuncBean funcBean) {
        mContext = context;
        this.mFuncBean = funcBean;
    }

    @Override
    public int getCount() {
        // Count and items come straight from the bean's button list, so a swapped bean changes
        // both.
        return mFuncBean.getButtons().size();
    }

    @Override
    public FuncBean.Buttons getItem(int position) {
        return mFuncBean.getButtons().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device_btn,parent,false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }

        FuncBean.Buttons buttons = mFuncBean.getButtons().get(position);
        holder.mTv.setText(buttons.getName());
        // An icon value of 2 shows BUTTON_ICONS[2]. Values below -1 leave whatever image the view
        // already has.
        if (buttons.getIcon() >= 0)
            holder.mIv.setImageResource(AppConstant.BUTTON_ICONS[buttons.getIcon()]);
        else if (buttons.getIcon() == -1){
            holder.mIv.setImageResource(R.drawable.selector_message_connect_iv);
        }
        return convertView;
    }

    public void setFuncBean(FuncBean bean){
        // Only replaces the reference; the grid redraws after notifyDataSetChanged is called.
        mFuncBean = bean;
    }

    static class Holder {
        public TextView mTv;
        public ImageView mIv;

        Holder(View convertView) {
            mTv = (TextView) convertView.findViewById(R.id.item_device_tv);
            mIv = (ImageView) convertView.findViewById(R.id.item_device_iv);
        }
    }
}
