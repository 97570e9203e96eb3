/*
 * Shows the static service screen from the fragment_service layout. The back layout is its only
 * control and closes the activity. No data is loaded in doBusiness.
 */
package com.zallenix.bluetoothmeter.activity;

import android.content.Context;
import android.view.View;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.base.BaseActivity;

public class ServiceActivity extends BaseActivity {

    private View mBack;

    @Override
    public void initView(View view) {
        mBack = find(R.id.service_back_layout);
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()){
            case R.id.service_back_layout:
                finish();
                break;
        }
    }

    @Override
    public void setListener() {
        mBack.setOnClickListener(this);
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_service;
    }

    @Override
    public void doBusiness(Context mContext) {

    }
}
