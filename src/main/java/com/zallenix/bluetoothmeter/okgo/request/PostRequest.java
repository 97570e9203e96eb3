/*
 * Builds a POST whose body comes from upString text, then HttpParams form fields, then nothing, in
 * that priority, so params are ignored once upString has set a string.
 */
package com.zallenix.bluetoothmeter.okgo.request;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POST 请求：upString 的字符串原样作为请求体，否则 params 作为表单，都没有时请求体为空。
 */
public class PostRequest extends BaseRequest<PostRequest> {

    /**
     * Media type of upString bodies; its charset makes okhttp encode the string as UTF-8.
     */
    private static final MediaType TEXT = MediaType.parse("text/plain;charset=utf-8");

    private String mString;

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest upString(String string) {
        mString = string;
        return this;
    }

    @Override
    protected Request.Builder generateRequest() {
        RequestBody body;
        if (mString != null) {
            body = RequestBody.create(TEXT, mString);
        } else if (params != null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.urlParamsMap.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            body = form.build();
        } else {
            // okhttp's post needs a non-null body, so an empty byte array stands in when there is
            // nothing to send.
            body = RequestBody.create(null, new byte[0]);
        }
        return new Request.Builder().url(url).post(body);
    }
}
