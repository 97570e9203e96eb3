/*
 * Shows a list of communities fetched from the server and returns the one the user taps to the
 * activity that started it. doBusiness attaches CommunityListAdapter to mCommunitysList and then
 * calls getCommunityList. That method's callback refills the same list and notifies the adapter. A
 * tap on a row puts the row's name and community ID into the result intent under "name" and "code"
 * and finishes with RESULT_OK, while the back layout finishes without setting a result.
 */
package com.zallenix.bluetoothmeter.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.adapter.CommunityListAdapter;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.bean.GetAreaBean;
import com.zallenix.bluetoothmeter.bean.GetAreaInfo;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.okgo.request.PostRequest;
import com.zallenix.bluetoothmeter.util.Security;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class AreaActivity extends BaseActivity {

    /**
     * Backing rows for the adapter; the field is never reassigned, only cleared and refilled, so
     * the adapter and item clicks work on the same list instance.
     */
    private List<GetAreaInfo.Communitys> mCommunitysList = new ArrayList<>();
    private ListView mListView;
    private View mBack;
    private CommunityListAdapter mCommunityListAdapter;

    @Override
    public void initView(View rootView) {
        mBack = find(R.id.area_back_layout);
        mListView = find(R.id.area_lv);
    }

    @Override
    public void setListener() {
        mBack.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mCommunitysList directly, which lines up because the adapter
                // was built over this same list.
                GetAreaInfo.Communitys communitys = mCommunitysList.get(position);
                // Reusing the launching intent as the result means any extras the caller sent come
                // back alongside name and code.
                Intent intent = getIntent();
                intent.putExtra("name", communitys.getName());
                intent.putExtra("code", communitys.getCommunityID());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void doBusiness(Context mContext) {
        //初始化适配器
        mCommunityListAdapter = new CommunityListAdapter(mContext, mCommunitysList);
        mListView.setAdapter(mCommunityListAdapter);
        //获取小区列表
        getCommunityList();
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.area_back_layout:
                // Finishing without setResult leaves the result as RESULT_CANCELED, so the caller
                // receives no name or code.
                finish();
                break;
        }
    }


    /**
     * Builds the request from GetAreaBean with area -1, the client ID and the meter type,
     * serializes it with Gson, encodes it with Security.desEncode under AppConstant.sKey, and
     * posts that string as the body to GET_COMMUNITY with sDevId as the query string. Exceptions
     * thrown while building or encoding are only printed, so the list stays empty and no message
     * is shown.
     */
    private void getCommunityList() {
        try {
            GetAreaBean bean = new GetAreaBean();
            bean.setArea(-1);
            bean.setClientID(AppConstant.sClientID);
            bean.setMeterType(AppConstant.BLUETOOTH_METER);
            Gson gson = new Gson();
            String data = gson.toJson(bean);
            Log.i(TAG, data);
            String desCode = Security.desEncode(data, AppConstant.sKey);
            PostRequest request = OkGo.<String>post(ServerConfig.GET_COMMUNITY + "?" + AppConstant.sDevId)
                    .upString(desCode);
            request.execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    // Clearing first means every successful reply, including an error reply,
                    // replaces the old rows; the adapter is notified at the end whichever branch
                    // runs.
                    mCommunitysList.clear();
                    try {
                        // An empty body skips all branches, so the list is simply left empty.
                        if (!TextUtils.isEmpty(s)) {
                            if ("NULL".equals(s)) {
                                Toast.makeText(mContext, "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();

                            } else if ("{".equals(s.substring(0, 1))) {
                                JSONObject jsonObject = new JSONObject(s);
                                showToast(jsonObject.getString("message"));
                            } else {
                                // Decodes with the same key used for the request and parses the
                                // result as GetAreaInfo; if getCommunitys() returns null, addAll
                                // throws and the catch below shows the generic toast.
                                String desData = Security.desDecode(s, AppConstant.sKey);
                                Log.i("community", desData);
                                Gson gson = new Gson();
                                GetAreaInfo getAreaInfo = gson.fromJson(desData, GetAreaInfo.class);
                                mCommunitysList.addAll(getAreaInfo.getCommunitys());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(mContext, "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
                    }
                    mCommunityListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onDelayed(String data, Call call, Response response) {
                    super.onDelayed(data, call, response);
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    // Shows the exception's own message; the rows are untouched because
                    // mCommunitysList only changes in onSuccess.
                    showToast(e.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_area;
    }
}
