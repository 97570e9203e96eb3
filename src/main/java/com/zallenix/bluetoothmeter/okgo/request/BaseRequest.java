/*
 * Shared core of GET and POST requests: each subclass builds the okhttp Request.Builder, and
 * execute attaches the tag, enqueues the call on OkGo's client and hands the outcome to the
 * callback through OkGo's delivery. A build failure, a transport failure, a non-2xx status or an
 * exception from convertResponse all end in callback.onError; only a converted body reaches
 * onResult. Outcomes of an enqueued call are dropped if the call has been cancelled by the time
 * the delivery runs them.
 */
package com.zallenix.bluetoothmeter.okgo.request;

import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.AbsCallback;
import com.zallenix.bluetoothmeter.okgo.model.HttpParams;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求的公共部分：url、tag、参数，execute 异步执行并把结果投递到主线程。
 */
public abstract class BaseRequest<R extends BaseRequest<R>> {

    protected final String url;
    protected Object tag;
    protected HttpParams params;

    BaseRequest(String url) {
        this.url = url;
    }

    /**
     * The cast to the self type R keeps the subclass type through chained calls, so new
     * PostRequest(url).tag(t).upString(s) compiles.
     */
    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(HttpParams params) {
        this.params = params;
        return (R) this;
    }

    protected abstract Request.Builder generateRequest();

    public <T> void execute(final AbsCallback<T> callback) {
        final OkGo okGo = OkGo.getInstance();
        Request request;
        try {
            request = generateRequest().tag(tag).build();
        } catch (Exception e) {//url 不合法
            // No call or response exists yet, so onError receives null for both; it still goes
            // through the delivery, like every other outcome.
            okGo.getDelivery().post(() -> callback.onError(null, null, e));
            return;
        }
        okGo.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(call, null, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    // A non-2xx status becomes an IOException such as "HTTP 404", so it takes the
                    // error path with the response attached.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Conversion runs on okhttp's worker thread, and the finally block closes the
                    // response right after, so convertResponse must read the body; onResult and
                    // onError receive a response that is already closed.
                    final T t = callback.convertResponse(response);
                    okGo.getDelivery().post(() -> {
                        if (!call.isCanceled()) {
                            callback.onResult(t, call, response);
                        }
                    });
                } catch (Exception e) {
                    deliverError(call, response, e);
                } finally {
                    response.close();
                }
            }

            private void deliverError(final Call call, final Response response, final Exception e) {
                okGo.getDelivery().post(() -> {
                    if (!call.isCanceled()) {//取消的请求不再回调
                        callback.onError(call, response, e);
                    }
                });
            }
        });
    }
}
