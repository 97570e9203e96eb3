/*
 * Shows a meter's purchase history as a paged list with pull-to-refresh and pull-to-load-more.
 * Each page is fetched by getBuyHistoryRecord, which DES-encodes the page request, posts it,
 * decodes the reply, and appends the trades to mBuyHistoryInfo. mHandler switches between the
 * loading spinner, the failure views and the list. finishPull ends whichever pull gesture started
 * the request. When the callback reports onDelayed, a new key is fetched and the same page is
 * requested again.
 */
package com.zallenix.bluetoothmeter.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.adapter.RecordListAdapter;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.bean.BuyHistoryInfoBean;
import com.zallenix.bluetoothmeter.bean.GetBuyHistoryInfo;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.okgo.request.PostRequest;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.Utils;
import com.zallenix.bluetoothmeter.view.pullableview.PullToRefreshLayout;
import com.zallenix.bluetoothmeter.view.pullableview.PullableListView;
import com.google.gson.Gson;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class RecordActivity extends BaseActivity {

    private RelativeLayout mBack;
    private PullableListView mListView;
    /**
     * Holds all pages loaded so far. It is cleared only by a refresh and is handed to the adapter
     * after each successful page.
     */
    private ArrayList<BuyHistoryInfoBean.Trades> mBuyHistoryInfo = new ArrayList<>();
    private RecordListAdapter mRecordListAdapter;
    private PullToRefreshLayout mRefresh;
    private int pageSize = 10;
    /**
     * The page number is 1-based. A refresh resets it to 1, and a load-more raises it before
     * sending, so the first load-more asks for page 2.
     */
    private int pageNo = 1;
    private String mMetername;
    private static final int SUCCESS = 0;
    private static final int FAILED = 1;
    /**
     * SUCCESS hides the spinner and failure views and shows the list. FAILED shows the failure
     * icon and text in place of the list. The failure text is set by callers before they send
     * FAILED.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    mLoad.setVisibility(View.INVISIBLE);
                    mLoadFail.setVisibility(View.INVISIBLE);
                    mLoadText.setVisibility(View.INVISIBLE);
                    mRefresh.setVisibility(View.VISIBLE);
                    break;
                case FAILED:
                    mLoad.setVisibility(View.INVISIBLE);
                    mLoadFail.setVisibility(View.VISIBLE);
                    mLoadText.setVisibility(View.VISIBLE);
                    mRefresh.setVisibility(View.INVISIBLE);
                    break;
            }
            return true;
        }
    });
    private MKLoader mLoad;
    private ImageView mLoadFail;
    private TextView mLoadText;

    @Override
    public void initView(View view) {
        mBack = find(R.id.record_back_layout);
        mListView = find(R.id.record_lv);
        mRefresh = find(R.id.record_pull_refresh);
        mLoad = find(R.id.record_load);
        mLoadFail = find(R.id.record_fail);
        mLoadText = find(R.id.record_load_text);
    }

    @Override
    public void setListener() {
        mBack.setOnClickListener(this);
        mRefresh.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                getBuyHistoryRecord(true, false);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                getBuyHistoryRecord(false, true);
            }
        });
    }

    @Override
    public void doBusiness(Context mContext) {
        mMetername = getIntent().getStringExtra("metername");

        mRecordListAdapter = new RecordListAdapter(mContext, mBuyHistoryInfo);
        mListView.setAdapter(mRecordListAdapter);

        // The first load is neither a refresh nor a load-more. It asks for page 1, and finishPull
        // does nothing for it.
        getBuyHistoryRecord(false, false);
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.record_back_layout:
                finish();
                break;
        }
    }

    public void getBuyHistoryRecord(final boolean isRefresh, final boolean isLoadMore) {
        // A refresh drops both the list and the adapter's rows before page 1 is requested, so old
        // entries never mix with new ones.
        if (isRefresh) {
            mBuyHistoryInfo.clear();
            mRecordListAdapter.clearRecordList();
            pageNo = 1;
        }

        if (isLoadMore) {
            pageNo++;
        }

        try {
            GetBuyHistoryInfo getBuyHistoryInfo = new GetBuyHistoryInfo();
            getBuyHistoryInfo.setHardwareID(mMetername);
            getBuyHistoryInfo.setPageNo(pageNo);
            getBuyHistoryInfo.setPageSize(pageSize);
            getBuyHistoryInfo.setClientID(AppConstant.sClientID);

            Gson gson = new Gson();
            String data = gson.toJson(getBuyHistoryInfo);

            String encode = Security.desEncode(data, AppConstant.sKey);
            Log.i(TAG, data);
            PostRequest postRequest = OkGo.post(ServerConfig.GET_BUY_HISTORY
                    + "?" + AppConstant.sDevId);
            postRequest.upString(encode)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            try {
                                if (!TextUtils.isEmpty(s)) {
                                    if ("NULL".equals(s)) {
                                        Toast.makeText(mContext, "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
                                        mLoadText.setText("程序异常，请联系管理员");
                                        mHandler.sendEmptyMessage(FAILED);
                                    } else if ("{".equals(s.substring(0, 1))) {
                                        JSONObject json = new JSONObject(s);
                                        String message = json.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                        mLoadText.setText(message);
                                        mHandler.sendEmptyMessage(FAILED);

                                        finishPull(isRefresh, isLoadMore, PullToRefreshLayout.FAIL);
                                    } else {
                                        // The list is shown after a 1-second delay. If decoding
                                        // below throws, the catch cancels this pending message so
                                        // the failure views stay up.
                                        mHandler.sendEmptyMessageDelayed(SUCCESS, 1000);
                                        String str = Security.desDecode(s, AppConstant.sKey);
                                        Log.i(TAG, str);
                                        Gson gson = new Gson();
                                        BuyHistoryInfoBean buyHistoryInfoBean = gson.fromJson(str, BuyHistoryInfoBean.class);
                                        // Trades are appended, so a load-more adds page N after
                                        // the earlier pages, and a refresh, having cleared first,
                                        // starts from page 1.
                                        mBuyHistoryInfo.addAll(buyHistoryInfoBean.getTrades());
                                        mRecordListAdapter.setRecordList(mBuyHistoryInfo);

                                        // The pull indicator is also ended after 1 second,
                                        // matching the delay on the SUCCESS message.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finishPull(isRefresh, isLoadMore, PullToRefreshLayout.SUCCEED);
                                            }
                                        }, 1000);
                                    }
                                }
                            } catch (Exception e) {
                                // Without this removal, the SUCCESS message queued above would
                                // fire after FAILED and replace the error view with a partly
                                // filled list.
                                mHandler.removeMessages(SUCCESS);
                                mHandler.sendEmptyMessage(FAILED);
                                mLoadText.setText("系统正忙，请稍后再试");

                                showToast("系统正忙，请稍后再试");
                                e.printStackTrace();
                                finishPull(isRefresh, isLoadMore, PullToRefreshLayout.FAIL);
                            }
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            super.onDelayed(s, call, response);
                            try {
                                // 重新获取密钥后重试
                                Utils.getKey(mContext, mMetername, true, new OnGetKeyListener() {
                                    @Override
                                    public void onGetKey() {
                                        // the retry asks for the same page again
                                        if (isLoadMore) {
                                            // The retry goes back through getBuyHistoryRecord,
                                            // which adds one again for a load-more. With pageNo at
                                            // 3 after a load-more, it drops to 2 here and is back
                                            // to 3 for the resent request.
                                            pageNo--;
                                        }
                                        // A refresh retry clears the list and starts from page 1
                                        // again, so that case needs no page correction.
                                        getBuyHistoryRecord(isRefresh, isLoadMore);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            mHandler.sendEmptyMessage(FAILED);
                            mLoadText.setText("系统正忙，请稍后再试");
                            showToast("系统正忙，请稍后再试");

                            finishPull(isRefresh, isLoadMore, PullToRefreshLayout.FAIL);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            showToast("请求参数异常");
            mLoadText.setText("请求参数异常");
            mHandler.sendEmptyMessage(FAILED);

            finishPull(isRefresh, isLoadMore, PullToRefreshLayout.FAIL);
        }
    }

    // ends the pull that started this request, if any, with the given result
    private void finishPull(boolean isRefresh, boolean isLoadMore, int result) {
        // Refresh and load-more each have their own finish call on the layout. The initial load
        // passes both flags false, so nothing is called.
        if (isRefresh) {
            mRefresh.refreshFinish(result);
        }

        if (isLoadMore) {
            mRefresh.loadmoreFinish(result);
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_record;
    }
}
