/*
 * Parses the map returned by an Alipay auth call. resultStatus is copied as is, and the result
 * string is split into key=value pairs of which only result_code and auth_code are kept; a null
 * map or an empty result leaves the missing fields null.
 */
package com.zallenix.bluetoothmeter.alipay;

import android.text.TextUtils;

import java.util.Map;

/**
 * 支付宝授权结果，result 形如 success=true&result_code=200&auth_code=xxx
 */
public class AuthResult {

    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (TextUtils.isEmpty(result)) {
            return;
        }
        // Example: success=true&result_code=200&auth_code=xxx gives resultCode "200" and authCode
        // "xxx". success is ignored, pairs without '=' are skipped, and a repeated key keeps its
        // last value.
        for (String item : result.split("&")) {
            int index = item.indexOf('=');
            if (index < 0) {
                continue;
            }
            // Splitting at the first '=' keeps any later '=' as part of the value.
            String value = item.substring(index + 1);
            // 去掉值两边的引号
            if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            String key = item.substring(0, index);
            if ("result_code".equals(key)) {
                resultCode = value;
            } else if ("auth_code".equals(key)) {
                authCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
