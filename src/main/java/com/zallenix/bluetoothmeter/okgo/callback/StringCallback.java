/*
 * Reads the whole body as a string off the main thread. On delivery, responses carrying the
 * Key-Expired header go to onDelayed and all others go to onSuccess; onDelayed does nothing unless
 * overridden.
 */
package com.zallenix.bluetoothmeter.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 返回字符串的回调。服务器表示密钥已过期的响应交给 onDelayed，调用方重新获取密钥后重试。
 */
public abstract class StringCallback extends AbsCallback<String> {

    /** 响应头：密钥已过期（值任意，如 "1"） */
    public static final String KEY_EXPIRED = "Key-Expired";

    @Override
    public String convertResponse(Response response) throws Exception {
        return response.body().string();
    }

    @Override
    public void onResult(String s, Call call, Response response) {
        // 密钥过期的信号只在这里读：2xx 响应带有 KEY_EXPIRED 响应头
        if (response.header(KEY_EXPIRED) != null) {
            onDelayed(s, call, response);
        } else {
            onSuccess(s, call, response);
        }
    }

    public void onDelayed(String s, Call call, Response response) {
    }
}
