/*
 * Pairs a list of per-period usage values with period labels. The constructor walks back from the
 * given year-month in steps of AppConstant.WRITE_PERIOD[writePeriod] months and formats each step
 * as year-month. Element 0 gets the starting month, and each later element gets an earlier period.
 * getView shows each label with its value and a cubic-metre suffix.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.config.AppConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InfoListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Double> mList;
    private int mWritePeriod;
    private List<String> mTimeList;
    private SimpleDateFormat mSimpleDateFormat;
    private Calendar mCalendar;

    /**
     * yearMonth is a four-digit year-month, "YYMM". openDate is six digits, "YYMMDD". Both get
     * "20" prepended before parsing.
     */
    public InfoListAdapter(Context context, List<Double> list, String yearMonth, int writePeriod, String openDate) {
        mContext = context;
        mList = new ArrayList<>();
        mWritePeriod = writePeriod;
        mTimeList = new ArrayList<>();
        // Output format for the period labels: four-digit year, a hyphen, two-digit month.
        mSimpleDateFormat = new SimpleDateFormat("yyyy-MM");
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM");
            // Prefixing 20 turns the two-digit year into a full year before it is parsed as
            // yyyyMM.
            Date m0Date = simpleDateFormat.parse(20 + yearMonth);
            simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            Date s0Date = simpleDateFormat.parse(20 + openDate);
            mCalendar = Calendar.getInstance();

            //这里不将日历取到星期日,而是从m0日期开始
            mCalendar.setTime(m0Date);//用yearMonth初始化日历
            for (Double used : list) {
                mCalendar.getTime();
                mList.add(used);
                mTimeList.add(mSimpleDateFormat.format(mCalendar.getTime()));
                // Worked example: with a 3-month step and a start in month 05, the labels run
                // month 05, month 02, then month 11 of the year before.
                mCalendar.add(Calendar.MONTH, -AppConstant.WRITE_PERIOD[mWritePeriod]);//取上一个时间段日期
            }
            mCalendar.setTime(m0Date);//数据计算完成后还原日历
        } catch (Exception e) {
            // A parse failure is only printed. Items added before it stay, so the list can be
            // empty or shorter than the input.
            e.printStackTrace();
        }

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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_info_period, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.mPeriod.setText(mTimeList.get(position));
        // The raw Double is concatenated without rounding, so 1.5 shows as "1.5m³".
        holder.mPeriodUsed.setText(mList.get(position) + "m³");

        return convertView;
    }

    static class Holder {
        private TextView mPeriod;
        private TextView mPeriodUsed;

        Holder(View view) {
            mPeriod = (TextView) view.findViewById(R.id.item_period);
            mPeriodUsed = (TextView) view.findViewById(R.id.item_period_used);
        }
    }
}
