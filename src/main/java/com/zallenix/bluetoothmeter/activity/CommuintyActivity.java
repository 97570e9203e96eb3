/*
 * Sets up a community search screen with a search field whose soft keyboard is raised and lowered
 * by hand, two spinners, and a POST to the area list endpoint. doBusiness fills both spinners with
 * the same three entries and logs the raw reply without parsing it. showSearch makes the field
 * focusable and toggles the keyboard. The keyboard's search action calls hideSearch, which lowers
 * the keyboard and makes the field unfocusable again, so the two calls are meant to alternate.
 */
package com.zallenix.bluetoothmeter.activity;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.view.nicespinner.NiceSpinner;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Response;

public class CommuintyActivity extends BaseActivity {

    private View mSearch;
    private View mBack;
    private EditText mSearchEt;
    private View mAdd;
    private NiceSpinner mArea;
    private NiceSpinner mRange;
    private TextView mMore;
    private SwipeRefreshLayout mSwipe;
    private ListView mLv;
    private MKLoader mLoad;
    private TextView mLoadText;

    @Override
    public void initView(View rootView) {
        mSearch = find(R.id.community_search);
        mBack = find(R.id.community_back);
        mSearchEt = find(R.id.community_search_et);
        mAdd = find(R.id.community_add);
        mArea = find(R.id.community_area);
        mRange = find(R.id.community_range);
        mMore = find(R.id.community_more);
        mSwipe = find(R.id.community_swipe);
        mLv = find(R.id.community_listview);
        mLoad = find(R.id.community_load);
        mLoadText = find(R.id.community_load_text);
    }

    @Override
    public void setListener() {
        mSearch.setOnClickListener(this);
        mBack.setOnClickListener(this);
        // Returning true for every action id consumes all editor actions, not only search, so
        // actions such as Enter or Done are swallowed without default handling.
        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String search = v.getText().toString();

                    hideSearch();
                }
                return true;
            }
        });
    }

    @Override
    public void doBusiness(Context mContext) {
        // Both spinners receive lists built from one array of three labels, so they always offer
        // the same choices.
        String[] area = {"1", "2", "3"};
        mArea.attachDataSource(Arrays.asList(area));
        mRange.attachDataSource(Arrays.asList(area));
        // The request carries no body, only sDevId appended as the query string; the reply is
        // written to the log and nothing else.
        OkGo.<String>post(ServerConfig.GET_AREA_LIST + "?" + AppConstant.sDevId)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        Log.i(TAG, s);
                    }
                });
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.community_back:
                finish();
                break;
            case R.id.community_search:
            case R.id.community_search_et:
                showSearch();
                break;
        }
    }

    private void showSearch() {
        // Moves the cursor to the end of any existing text so typing appends to it.
        mSearchEt.setSelection(mSearchEt.getText().toString().length());
        // Focusability has to be restored before requestFocus, because a view that is not
        // focusable refuses focus; hideSearch turns it off again.
        mSearchEt.setFocusable(true);
        mSearchEt.setFocusableInTouchMode(true);
        mSearchEt.requestFocus();
        mSearchEt.requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so
        // calling showSearch while the keyboard is already up closes it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void hideSearch(){
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the window token of whichever view currently has focus,
        // which is why this runs before the field loses its focusability below.
        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Turning focusability off drops focus from the field until showSearch turns it back on.
        mSearchEt.setFocusable(false);
        mSearchEt.setFocusableInTouchMode(false);
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_community;
    }
}
