/*
 * Subclasses supply convertResponse and onSuccess; onError is an empty default, and onResult
 * forwards straight to onSuccess unless a subclass overrides it to route results elsewhere.
 */
package com.zallenix.bluetoothmeter.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 请求回调的基类。convertResponse 在子线程里读响应，其余方法都在主线程上调用。
 */
public abstract class AbsCallback<T> {

    /** 子线程：把成功的响应转成结果 */
    public abstract T convertResponse(Response response) throws Exception;

    public abstract void onSuccess(T t, Call call, Response response);

    /** 网络失败、响应码不是 2xx 或转换出错 */
    public void onError(Call call, Response response, Exception e) {
    }

    /** 主线程：交付转换好的结果 */
    public void onResult(T t, Call call, Response response) {
        onSuccess(t, call, response);
    }
}
