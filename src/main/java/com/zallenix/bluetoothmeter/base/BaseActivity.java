/*
 * onCreate fixes the order of the subclass hooks. bindLayout is inflated and set as content,
 * mContext is set, and then initView, setListener and doBusiness run in turn, so views exist
 * before listeners are wired and listeners exist before business logic starts.
 */
package com.zallenix.bluetoothmeter.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

/**
 * Base for activities that supply a layout and hooks, like BaseFragment. It is also the click
 * listener and forwards every click to widgetClick.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Uses the runtime subclass's simple name, so each activity logs under its own name.
     */
    protected final String TAG = this.getClass().getSimpleName();

    protected Context mContext;
    private View mContextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContextView = getLayoutInflater().inflate(bindLayout(), null);
        setContentView(mContextView);
        mContext = this;
        initView(mContextView);
        setListener();
        doBusiness(this);
    }

    @Override
    public void onClick(View v) {
        // Only views whose click listener is this activity reach here, so setListener must
        // register them for widgetClick to see their clicks.
        widgetClick(v);
    }

    /***********************
     * 子类实现
     ****************************/
    public abstract int bindLayout();

    public abstract void initView(View view);

    public abstract void setListener();

    public abstract void doBusiness(Context mContext);

    public abstract void widgetClick(View v);

    /**
     * find view by id
     */
    public <T extends View> T find(int id) {
        return mContextView.findViewById(id);
    }

    protected void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
