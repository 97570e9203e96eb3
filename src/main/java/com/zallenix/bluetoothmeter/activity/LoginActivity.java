/*
 * Collects an account number and a name, packs them with the client ID into a LoginInfo that Gson
 * turns into JSON, encodes it with Security.desEncode and posts it to the login endpoint. The
 * reply is handled in one of three ways: an error message is shown, or member info is decoded and
 * saved to shared preferences before the screen finishes with RESULT_OK, or a retry runs after a
 * key refresh. The device bean read in doBusiness supplies the meter name that the retry path
 * needs. Touch handlers on both fields switch the window to resize mode and scroll the form so the
 * fields stay above the keyboard.
 */
package com.zallenix.bluetoothmeter.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.base.BaseActivity;
import com.zallenix.bluetoothmeter.bean.LoginInfo;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.SharedPreferencesUtils;
import com.zallenix.bluetoothmeter.util.Utils;
import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private View mBack;
    private EditText mAccount;
    private EditText mName;
    private Button mLogin;
    private ScrollView mScroll;
    /**
     * Device bean from the launching intent's "bean" extra; its meter name is passed to
     * Utils.getKey when the login call reaches onDelayed, so it must be set before a login reply
     * arrives.
     */
    private XmlDeviceBean mXmlDeviceBean;

    @Override
    public int bindLayout() {
        return R.layout.activity_login;
    }

    @Override
    public void initView(View view) {
        mBack = find(R.id.login_back);
        mAccount = find(R.id.login_account);
        mName = find(R.id.login_name);
        mLogin = find(R.id.login_login);
        mScroll = find(R.id.login_scroll);
    }

    @Override
    public void setListener() {
        mBack.setOnClickListener(this);
        mLogin.setOnClickListener(this);
        // When the keyboard's "next" action fires on the account field, focus moves to the name
        // field and the keyboard is shown for it; returning true consumes that action, while any
        // other action returns false so default handling continues.
        mAccount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mName.requestFocus();
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mName, 0);
                    return true;
                }
                return false;
            }
        });
        // Resize mode lets the window shrink when the keyboard opens; the scroll then waits 100 ms
        // here plus 100 ms inside scrollVertical, about 200 ms in all, so it runs after the
        // resize. Returning false leaves the touch to the EditText, so it still gains focus.
        mAccount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                mScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollVertical(mScroll, mScroll.getHeight());
                    }
                }, 100);
                return false;
            }
        });
        // Same handling as the account field, so the form scrolls whichever field is touched
        // first.
        mName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                mScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollVertical(mScroll, mScroll.getHeight());
                    }
                }, 100);
                return false;
            }
        });
    }

    @Override
    public void doBusiness(Context mContext) {
        // If the extra is absent this stays null, and getMeterName in onDelayed then throws inside
        // its try block, so no retry request is made.
        mXmlDeviceBean = (XmlDeviceBean) getIntent().getSerializableExtra("bean");
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.login_back:
                finish();
                break;
            case R.id.login_login:
                String account = mAccount.getText().toString();
                String name = mName.getText().toString();
                // Both fields are required; text made only of spaces is not empty for
                // TextUtils.isEmpty, so it passes this check.
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(name)) {
                    Toast.makeText(mContext, "用户号或姓名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                doLogin(account, name);
                break;
        }
    }

    /**
     * Builds the request from the current AppConstant values each time it runs, which lets the
     * onDelayed retry pick up whatever key is then stored. An exception while building or encoding
     * is printed and no request is sent.
     */
    private void doLogin(final String account, final String name) {
        try {
            LoginInfo loginInfo = new LoginInfo();
            loginInfo.setAccount(account);
            loginInfo.setName(name);
            loginInfo.setClientID(AppConstant.sClientID);
            Gson gson = new Gson();
            String json = gson.toJson(loginInfo);
            String data = Security.desEncode(json, AppConstant.sKey);
            // The device id is appended as a bare query string with no parameter name, and the
            // encoded JSON is sent as the raw request body.
            OkGo.post(ServerConfig.LOGIN + "?" + AppConstant.sDevId)
                    .upString(data)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String body, Call call, Response response) {
                            try {
                                // An empty body does nothing; the literal "NULL" shows a generic
                                // error; a body starting with "{" is an error object whose
                                // "message" is shown; anything else is taken as encoded member
                                // info.
                                if (!TextUtils.isEmpty(body)) {
                                    if ("NULL".equals(body)) {
                                        Toast.makeText(mContext, "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // substring(0, 1) is safe here because the body was
                                        // checked to be non-empty above.
                                        if ("{".equals(body.substring(0, 1))) {
                                            JSONObject jsonObject = new JSONObject(body);
                                            String message = jsonObject.getString("message");
                                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The decoded text is stored under "MEMBER_INFO" in
                                            // the "BLUEMETER" preferences; RESULT_OK then tells
                                            // the caller that login succeeded.
                                            String loginInfo = Security.desDecode(body, AppConstant.sKey);
                                            SharedPreferencesUtils.put(mContext, "BLUEMETER", "MEMBER_INFO", loginInfo);
                                            Toast.makeText(mContext, "登录成功", Toast.LENGTH_SHORT).show();
                                            setResult(RESULT_OK);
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
                        public void onDelayed(String body, Call call, Response response) {
                            super.onDelayed(body, call, response);
                            try {
                                Utils.getKey(mContext, mXmlDeviceBean.getMeterName(), true, new OnGetKeyListener() {
                                    @Override
                                    public void onGetKey() {
                                        doLogin(account, name);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            showToast("系统正忙，请稍后再试");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 延迟将ScrollView滚动到指定的垂直位置
     */
    protected void scrollVertical(final ScrollView scrollView, final int verticalH) {
        // ScrollView.scrollTo clamps to the scroll range, so passing the view's own height scrolls
        // as far down as the content allows.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, verticalH);
            }
        }, 100);
    }
}
