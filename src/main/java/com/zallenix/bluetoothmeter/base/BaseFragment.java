/*
 * Template for fragments: onCreateView inflates the layout a subclass names, then calls the
 * subclass hooks in a fixed order (initView, setListener, doBusiness) before returning the view.
 * Clicks on any view that uses the fragment as its listener are forwarded to widgetClick.
 */
package com.zallenix.bluetoothmeter.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected final String TAG = this.getClass().getSimpleName();

    protected Context mContext;
    /**
     * Root of the inflated layout. It stays null until onCreateView runs, and find depends on it.
     */
    private View mContextView = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mContextView = inflater.inflate(bindLayout(), container, false);
        // mContext is set before the hooks run, so initView, doBusiness and showToast can use it.
        mContext = getContext();
        initView(mContextView);
        // Listeners are attached after initView, so views looked up there already exist.
        setListener();
        doBusiness(getActivity());
        return mContextView;
    }

    @Override
    public void onClick(View v) {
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
        // Works only after onCreateView; before that mContextView is null. The type is unchecked,
        // so a wrong T fails at the caller.
        return mContextView.findViewById(id);
    }

    /**
     * Uses mContext, which is assigned only in onCreateView, so calling this earlier passes null.
     */
    protected void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
