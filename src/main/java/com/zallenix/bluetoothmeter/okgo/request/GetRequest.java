/*
 * Builds a GET whose query string is the url plus each HttpParams entry appended in insertion
 * order; HttpUrl.get throws on a malformed url, which BaseRequest.execute reports through onError.
 */
package com.zallenix.bluetoothmeter.okgo.request;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * GET 请求，参数拼到 url 的查询串里。
 */
public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected Request.Builder generateRequest() {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.urlParamsMap.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(builder.build()).get();
    }
}
