/*
 * Holds request parameters in insertion order; putting an existing key replaces its value but
 * keeps its position.
 */
package com.zallenix.bluetoothmeter.okgo.model;

import java.util.LinkedHashMap;

/**
 * 请求参数：GET 时拼到 url 后面，POST 时作为表单提交。
 */
public class HttpParams {

    public final LinkedHashMap<String, String> urlParamsMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        urlParamsMap.put(key, value);
    }
}
