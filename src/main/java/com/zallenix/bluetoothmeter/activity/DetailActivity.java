/*
 * Shows a meter detail screen with a record list, a horizontal bar with value marks beneath it,
 * and a calendar popup. doBusiness fills DetailListAdapter with ten generated DetailBean rows and
 * then calls setPbScale. setPbScale waits for the bar to be laid out before placing the 0, 180,
 * 260 and 500 marks in mPbLayout. Tapping the calendar icon opens a popup built from pop_calendar
 * and dims the window. Dismissing it by close, outside touch or back restores full opacity through
 * the dismiss listener.
 */
package com.zallenix.bluetoothmeter.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.adapter.DetailListAdapter;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.bean.DetailBean;
import com.zallenix.bluetoothmeter.view.RodHoriztalProgressBar;
import com.zallenix.bluetoothmeter.view.ScaleView;

import java.util.ArrayList;

public class DetailActivity extends BaseActivity {

    private RelativeLayout mBack;
    private ImageView mCalendar;
    private TextView mname;
    private TextView mMeterAdd;
    private TextView mTotal;
    private RodHoriztalProgressBar mPb;
    private ListView mListview;
    private LinearLayout mPbLayout;
    /**
     * Inflated once in initView so its close and search buttons can be wired before any popup
     * exists; each calendar tap wraps this same view in a new PopupWindow.
     */
    private View mPopupView;
    /**
     * Stays null until the calendar icon is first tapped; the close case in widgetClick relies on
     * the popup having been opened.
     */
    private PopupWindow mPopupWindow;
    private ImageView mClose;
    private ImageView mSearch;

    @Override
    public void initView(View rootView) {
        mBack = find(R.id.detail_back_layout);
        mCalendar = find(R.id.detail_calendar);
        mname = find(R.id.detail_name);
        mMeterAdd = find(R.id.detail_address);
        mTotal = find(R.id.detail_total);
        mPb = find(R.id.detail_pb);
        mListview = find(R.id.detail_lv);
        mPbLayout = find(R.id.detail_pb_layout);
        mPopupView = getLayoutInflater().inflate(R.layout.pop_calendar, null);
        mClose = mPopupView.findViewById(R.id.calendar_close);
        mSearch = mPopupView.findViewById(R.id.calendar_serach);
    }

    @Override
    public void setListener() {
        mBack.setOnClickListener(this);
        mCalendar.setOnClickListener(this);

        mClose.setOnClickListener(this);
        mSearch.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        ArrayList<DetailBean> list = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            DetailBean bean = new DetailBean();
            // Each row's date string is the fixed prefix followed by the loop index, and its total
            // is the index as text.
            bean.setDate("2017-10-1" + i);
            bean.setTotal(i + "");
            bean.setState("状态异常");
            bean.setRecharge("支付宝");
            list.add(bean);
        }
        DetailListAdapter adapter = new DetailListAdapter(mContext, list);
        mListview.setAdapter(adapter);
        setPbScale();
    }

    private void setPbScale() {
        // Posting to the bar defers the work until after layout, when getWidth returns the
        // measured width instead of 0.
        mPb.post(new Runnable() {
            @Override
            public void run() {
                int mPbWidth = mPb.getWidth();
                int sw180 = 0, sw260 = 0;
                int max = mPb.getMax();
                final ScaleView scaleView1 = new ScaleView(mContext);
                final ScaleView scaleView2 = new ScaleView(mContext);
                final ScaleView scaleView3 = new ScaleView(mContext);
                final ScaleView scaleView4 = new ScaleView(mContext);
                scaleView1.setText(0);
                scaleView2.setText(180);
                scaleView3.setText(260);
                scaleView4.setText(500);
                LinearLayout.LayoutParams scaleParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams scaleParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams scaleParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                scaleParams1.leftMargin = 0;
                scaleView1.setLayoutParams(scaleParams1);
                mPbLayout.addView(scaleView1, 0);
                // Worked example: with max 500 and a 1000 px bar, 180 / 500 * 1000 = 360, so the
                // 180 mark sits 360 px after the 0 mark; the int cast drops any fraction.
                sw180 = (int) ((180.0f / max) * mPbWidth);
                scaleParams2.leftMargin = sw180;
                scaleView2.setLayoutParams(scaleParams2);
                mPbLayout.addView(scaleView2, 1);
                // margin is relative to the previous mark: 260 - 180
                sw260 = (int) (80.0f / max * mPbWidth);
                scaleParams3.leftMargin = sw260;
                scaleView3.setLayoutParams(scaleParams3);
                mPbLayout.addView(scaleView3, 2);
                // The 500 mark gets no margin and is appended after all existing children, while
                // the other three are inserted at indices 0 to 2 ahead of anything mPbLayout
                // already holds.
                mPbLayout.addView(scaleView4, mPbLayout.getChildCount());
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.calendar_close:
                // Dismissing fires the listener registered when the popup was opened, which resets
                // the alpha to 1.
                mPopupWindow.dismiss();
                break;
            case R.id.calendar_serach:
                Toast.makeText(mContext, "搜索", Toast.LENGTH_SHORT).show();
                break;
            case R.id.detail_back_layout:
                finish();
                break;
            case R.id.detail_calendar:
                // Passing focusable true lets the popup take focus, so back presses and outside
                // taps reach it and dismiss it.
                mPopupWindow = new PopupWindow(mPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mPopupWindow.setFocusable(true);
                mPopupWindow.setOutsideTouchable(true);
                // An empty drawable is set because PopupWindow depends on having a background to
                // dismiss on outside touch on older Android versions.
                mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
                mPopupWindow.showAsDropDown(mCalendar);
                // Dimming is applied after the popup is shown; the listener registered just below
                // undoes it on every kind of dismissal.
                setBackgroundAlpha(0.5f);//设置屏幕透明度
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setBackgroundAlpha(1f);
                    }
                });
                break;
        }
    }

    /**
     * 设置屏幕透明度，范围0~1，1为完全不透明
     */
    private void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        // The exact comparison works because callers pass only the literals 0.5f and 1f; any value
        // other than 1 keeps FLAG_DIM_BEHIND set.
        if (bgAlpha == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // setAttributes pushes the edited alpha to the window; changing the fetched params alone
        // does not refresh it.
        getWindow().setAttributes(lp);
    }


    @Override
    public int bindLayout() {
        return R.layout.activity_detail;
    }
}
