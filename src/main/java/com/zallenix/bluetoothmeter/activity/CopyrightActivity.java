package com.zallenix.bluetoothmeter.activity;

import android.content.Context;
import android.view.View;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.base.BaseActivity;

/**
 * 版权声明
 */

public class CopyrightActivity extends BaseActivity {

    private View mBack;

    @Override
    public void initView(View rootView) {
        mBack = find(R.id.copyright_back_layout);
    }

    @Override
    public void setListener() {
        mBack.setOnClickListener(this);
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.copyright_back_layout:
                finish();
                break;
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_copyright;
    }

    /**
     * Left empty because this screen has nothing to fetch or fill in.
     */
    @Override
    public void doBusiness(Context mContext) {

    }
}
