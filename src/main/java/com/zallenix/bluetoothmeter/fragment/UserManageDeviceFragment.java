/*
 * Binds the user management layout and looks up its list view during initView. The other
 * BaseFragment hooks have empty bodies, so the list gets no adapter, listener or data from this
 * class.
 */
package com.zallenix.bluetoothmeter.fragment;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.base.BaseFragment;

public class UserManageDeviceFragment extends BaseFragment{
    private ListView mListView;

    public UserManageDeviceFragment() {
        // Required empty public constructor
    }


    @Override
    public void initView(View view) {
        mListView = find(R.id.user_manage_lv);
    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void widgetClick(View v) {

    }

    @Override
    public void setListener() {

    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_user_manage;
    }

}
