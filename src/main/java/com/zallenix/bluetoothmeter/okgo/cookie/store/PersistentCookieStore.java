/*
 * Keeps cookies per host in an in-memory map, filled from SharedPreferences the first time a host
 * is seen, and writes that host's unexpired cookies back on each save. Both CookieJar methods are
 * synchronized, since request threads may call them at once and they share the map.
 */
package com.zallenix.bluetoothmeter.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zallenix.bluetoothmeter.okgo.OkGo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * 按主机保存 cookie，存在 SharedPreferences 里，应用重启后仍然带上。
 */
public class PersistentCookieStore implements CookieJar {

    private final SharedPreferences mPrefs;
    private final Map<String, Map<String, Cookie>> mCookies = new HashMap<>();

    public PersistentCookieStore() {
        mPrefs = OkGo.getContext().getSharedPreferences("okgo_cookie", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        Map<String, Cookie> hostCookies = load(url.host());
        for (Cookie cookie : cookies) {
            // The key is name@domain+path, as in "sid@host/", so a new cookie with the same name,
            // domain and path replaces the old one.
            hostCookies.put(cookie.name() + "@" + cookie.domain() + cookie.path(), cookie);
        }
        List<String> lines = new ArrayList<>();
        // Iterates over a copy so expired entries can be removed from the live map during the
        // loop; the survivors are saved one per line.
        for (Cookie cookie : new ArrayList<>(hostCookies.values())) {
            if (cookie.expiresAt() < System.currentTimeMillis()) {//过期的即删除
                hostCookies.values().remove(cookie);
            } else {
                lines.add(cookie.toString());
            }
        }
        mPrefs.edit().putString(url.host(), TextUtils.join("\n", lines)).apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Cookie cookie : load(url.host()).values()) {
            // Expired cookies still held in memory are skipped here, and matches checks domain,
            // path and the secure flag against the request URL.
            if (cookie.expiresAt() >= System.currentTimeMillis() && cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    private Map<String, Cookie> load(String host) {
        Map<String, Cookie> hostCookies = mCookies.get(host);
        if (hostCookies == null) {
            hostCookies = new LinkedHashMap<>();
            HttpUrl url = new HttpUrl.Builder().scheme("http").host(host).build();
            // A host with nothing stored yields one empty line, which Cookie.parse rejects with
            // null, so the map stays empty.
            for (String line : mPrefs.getString(host, "").split("\n")) {
                Cookie cookie = Cookie.parse(url, line);
                if (cookie != null) {
                    hostCookies.put(cookie.name() + "@" + cookie.domain() + cookie.path(), cookie);
                }
            }
            mCookies.put(host, hostCookies);
        }
        return hostCookies;
    }
}
