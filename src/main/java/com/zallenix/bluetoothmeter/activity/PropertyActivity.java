/*
 * Lists the fee entries of a PropertyBean passed in by the launching screen, using PropertyAdapter
 * in a ListView. The only control is the back layout, which closes the screen.
 */
package com.zallenix.bluetoothmeter.activity;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.adapter.PropertyAdapter;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.bean.PropertyBean;

public class PropertyActivity extends BaseActivity {

    private ListView mListView;
    private View mBackLayout;

    @Override
    public void initView(View view) {
        mBackLayout = find(R.id.property_back_layout);
        mListView = find(R.id.property_lv);
    }

    @Override
    public void setListener() {
        mBackLayout.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        // The starting intent must carry a PropertyBean under the "data" extra. The adapter is
        // built once here, so the list does not change while the screen is open.
        PropertyBean propertyBean = (PropertyBean) getIntent().getSerializableExtra("data");
        PropertyAdapter adapter = new PropertyAdapter(mContext,propertyBean.getPropertyFeeInfos());
        mListView.setAdapter(adapter);

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.property_back_layout:
                finish();
                break;
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_property;
    }

}
