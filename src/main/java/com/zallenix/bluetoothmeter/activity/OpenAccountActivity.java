/*
 * Collects the meter number and the user's name, address, phone number and community, then sends
 * an account-opening request to the server. The community name and code come back from
 * AreaActivity through onActivityResult, and the code is kept in mCode. On the open button,
 * widgetClick checks the fields and then calls openAccount. That method serializes a bean with
 * Gson, DES-encodes it with AppConstant.sKey, posts it, and reads the reply. A reply starting with
 * "{" is handled as plain JSON and anything else is decoded first. When the callback reports
 * onDelayed, a new key is fetched and the whole request is rebuilt and sent again.
 */
package com.zallenix.bluetoothmeter.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.bean.OpenAccountBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.okgo.request.PostRequest;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.Utils;
import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class OpenAccountActivity extends BaseActivity {

    /**
     * onActivityResult compares against this value to know the result came from the community
     * picker in AreaActivity.
     */
    private static final int REQUEST_COMMUNITY = 1;
    private TextView mMetername;
    private EditText mUsername;
    private EditText mPhoneNumber;
    private TextView mCommunity;
    /**
     * -1 means no community has been picked. It is replaced only by a RESULT_OK reply from
     * AreaActivity, and that reply can set it back to -1 if it has no "code" extra.
     */
    private int mCode = -1;
    private EditText mUserAddress;
    private Button mOpen;
    private View mBack;
    private View mCommunityArrow;

    @Override
    public void initView(View view) {
        mBack = find(R.id.open_back_layout);
        mMetername = find(R.id.open_meter_name);
        mUsername = find(R.id.open_user_name);
        mPhoneNumber = find(R.id.open_phone_number);
        mCommunity = find(R.id.open_community);
        mCommunityArrow = find(R.id.open_community_arrow);
        mUserAddress = find(R.id.open_user_address);
        mOpen = find(R.id.open_btn);
    }

    @Override
    public void setListener() {
        mBack.setOnClickListener(this);
        mCommunity.setOnClickListener(this);
        mCommunityArrow.setOnClickListener(this);
        mOpen.setOnClickListener(this);
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.open_back_layout:
                finish();
                break;
            case R.id.open_community:
            case R.id.open_community_arrow:
                Intent community = new Intent(mContext, AreaActivity.class);
                startActivityForResult(community, REQUEST_COMMUNITY);
                break;
            case R.id.open_btn:

                // The fields are checked in this order, and the first failure shows its toast and
                // returns without sending anything. The meter number must be exactly 14
                // characters, so a 13- or 15-character entry is rejected.
                String hardwareID = mMetername.getText().toString();
                if (TextUtils.isEmpty(hardwareID) || hardwareID.length() != 14) {
                    showToast("您输入的表号不符合规则");
                    return;
                }

                String userName = mUsername.getText().toString();
                if (TextUtils.isEmpty(userName)) {
                    showToast("您没有输入用户姓名");
                    return;
                }

                String address = mUserAddress.getText().toString();
                if (TextUtils.isEmpty(address)) {
                    showToast("您没有输入用户地址");
                    return;
                }

                String communityName = mCommunity.getText().toString();
                // Both the shown name and mCode are required, so text in the community field
                // without a code from AreaActivity still fails this check.
                if (TextUtils.isEmpty(communityName) || mCode == -1) {
                    showToast("您没有选择小区");
                    return;
                }

                String phoneNumber = mPhoneNumber.getText().toString();
                if (TextUtils.isEmpty(phoneNumber)) {
                    showToast("您没有输入手机号");
                    return;
                }

                openAccount(hardwareID, userName, address, phoneNumber);

                break;
        }
    }

    /**
     * Parameters are final so the onDelayed retry can pass the same values back into this method.
     * Each call builds a new bean and encodes it again, so a retry reads AppConstant.sKey and
     * AppConstant.sDevId afresh.
     */
    private void openAccount(final String hardwareID, final String userName, final String address, final String phoneNumber) {
        try {
            OpenAccountBean openAccountBean = new OpenAccountBean();
            openAccountBean.setClientID(AppConstant.sClientID);
            openAccountBean.setAddress(address);
            openAccountBean.setMobile(phoneNumber);
            openAccountBean.setCommunity(mCode);
            openAccountBean.setName(userName);
            openAccountBean.setPlatform(3);
            openAccountBean.setHardwareID(hardwareID);

            Gson gson = new Gson();
            String data = gson.toJson(openAccountBean);
            Log.i(TAG, data);
            // The request body is the DES-encoded JSON, and the reply is decoded with the same
            // key.
            String encode = Security.desEncode(data, AppConstant.sKey);

            // The device id is appended as the raw query string after "?".
            PostRequest postRequest = OkGo.post(ServerConfig.OPEN_ACCOUNT
                    + "?" + AppConstant.sDevId);
            postRequest.upString(encode)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            try {
                                if (!TextUtils.isEmpty(s)) {
                                    // A literal "NULL" body gets a generic error toast. An empty
                                    // body is ignored, with no toast and no change to the screen.
                                    if ("NULL".equals(s)) {
                                        Toast.makeText(mContext, "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
                                    } else if ("{".equals(s.substring(0, 1))) {
                                        JSONObject json = new JSONObject(s);
                                        showToast(json.getString("message"));
                                    } else {
                                        // Any other reply is taken as ciphertext. A decode or JSON
                                        // failure lands in the catch below, which shows the
                                        // generic error toast.
                                        String result = Security.desDecode(s, AppConstant.sKey);
                                        Log.i("json", result);

                                        JSONObject json = new JSONObject(result);
                                        showToast(json.getString("message"));
                                        int code = json.getInt("code");
                                        // The screen closes only when the decoded code is -1. Any
                                        // other code leaves the form open with the server message
                                        // shown.
                                        if (code == -1) {
                                            finish();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            super.onDelayed(s, call, response);
                            try {
                                // 重新获取密钥后重试
                                Utils.getKey(mContext, hardwareID, true, new OnGetKeyListener() {
                                    @Override
                                    public void onGetKey() {
                                        openAccount(hardwareID, userName, address, phoneNumber);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // The toast shows the raw exception message from the HTTP layer.
                            showToast(e.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COMMUNITY) {
            if (resultCode == RESULT_OK) {
                String communityName = data.getStringExtra("name");
                // A missing "code" extra falls back to -1, which makes the open-button check
                // reject the community.
                mCode = data.getIntExtra("code", -1);

                mCommunity.setText(communityName);
            }
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_open_account;
    }

    @Override
    public void doBusiness(Context mContext) {

    }
}
