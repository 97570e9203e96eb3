/*
 * Owns one OkHttpClient built lazily from a shared builder that carries two interceptors: an outer
 * one that retries failed attempts and an inner one that logs each attempt. Setters that change
 * the builder drop the cached client so the next getOkHttpClient call rebuilds it, while retry and
 * logging settings live in volatile fields read on every request. init must run first, because it
 * stores the Application used by getContext and creates the main-thread Handler that callbacks
 * post to.
 */
package com.zallenix.bluetoothmeter.okgo;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zallenix.bluetoothmeter.okgo.cache.CacheMode;
import com.zallenix.bluetoothmeter.okgo.cookie.store.PersistentCookieStore;
import com.zallenix.bluetoothmeter.okgo.request.GetRequest;
import com.zallenix.bluetoothmeter.okgo.request.PostRequest;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * 网络请求入口：全局设置作用在发请求的 OkHttpClient 上，回调都投递到主线程。
 */
public class OkGo {

    private static final OkGo sInstance = new OkGo();
    private static Application sContext;

    private final OkHttpClient.Builder mBuilder = new OkHttpClient.Builder();
    private OkHttpClient mClient;
    private Handler mDelivery;
    private volatile int mRetryCount;
    private volatile Logger mLogger;
    private volatile Level mLogLevel;
    private volatile boolean mLogException;

    private OkGo() {
        // 失败重试：网络失败时再请求 mRetryCount 次
        mBuilder.addInterceptor(chain -> {
            for (int count = 0; ; count++) {
                try {
                    return chain.proceed(chain.request());
                } catch (IOException e) {
                    if (count >= mRetryCount || chain.call().isCanceled()) {
                        throw e;
                    }
                }
            }
        });
        // 调试日志
        mBuilder.addInterceptor(chain -> {
            Request request = chain.request();
            // Read once into a local so a concurrent debug call cannot swap the logger partway
            // through one request; with no logger the request passes through untouched.
            Logger logger = mLogger;
            if (logger == null) {
                return chain.proceed(request);
            }
            String body = "";
            if (request.body() != null) {
                Buffer buffer = new Buffer();
                // The request body is copied into a Buffer and decoded as UTF-8 only for the log
                // line.
                request.body().writeTo(buffer);
                body = buffer.readUtf8();
            }
            logger.log(mLogLevel, "--> " + request.method() + " " + request.url() + " " + body);
            long start = System.nanoTime();
            try {
                Response response = chain.proceed(request);
                MediaType type = response.body().contentType();
                // Text, JSON or untyped responses log up to 64 KiB through peekBody, which leaves
                // the real body unread for the caller; other types log only their media type.
                String answer = type == null || "text".equals(type.type()) || type.subtype().contains("json")
                        ? response.peekBody(64 * 1024).string() : type.toString();
                logger.log(mLogLevel, "<-- " + response.code() + " " + request.url() + " ("
                        + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + "ms) " + answer);
                return response;
            } catch (IOException e) {
                if (mLogException) {
                    logger.log(mLogLevel, "<-- 请求失败 " + request.url(), e);
                }
                throw e;
            }
        });
    }

    public static void init(Application app) {
        sContext = app;
        // Main-looper Handler; getDelivery returns null until this has run.
        sInstance.mDelivery = new Handler(Looper.getMainLooper());
    }

    public static OkGo getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sContext;
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public Handler getDelivery() {
        return mDelivery;
    }

    /**
     * Synchronized with the setters, so a rebuild never mixes half-applied settings; calls already
     * made on an older client keep its settings.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        if (mClient == null) {
            mClient = mBuilder.build();
        }
        return mClient;
    }

    /** 取消 tag 下排队和进行中的请求 */
    public void cancelTag(Object tag) {
        // Queued and running calls are scanned separately. tag must be non-null because equals is
        // called on it, and calls whose request has no tag are left alone.
        for (Call call : getOkHttpClient().dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : getOkHttpClient().dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public OkGo debug(String tag, Level level, boolean isLogException) {
        mLogLevel = level;
        mLogException = isLogException;
        // Setting a logger turns logging on from the next request without a client rebuild,
        // because the interceptor reads these fields per request.
        mLogger = Logger.getLogger(tag);
        return this;
    }

    public synchronized OkGo setConnectTimeout(long millis) {
        mBuilder.connectTimeout(millis, TimeUnit.MILLISECONDS);
        mClient = null;
        return this;
    }

    public synchronized OkGo setReadTimeOut(long millis) {
        mBuilder.readTimeout(millis, TimeUnit.MILLISECONDS);
        mClient = null;
        return this;
    }

    public synchronized OkGo setWriteTimeOut(long millis) {
        mBuilder.writeTimeout(millis, TimeUnit.MILLISECONDS);
        mClient = null;
        return this;
    }

    /** 只有 NO_CACHE：客户端不设缓存，每次都请求网络 */
    public OkGo setCacheMode(CacheMode cacheMode) {
        return this;
    }

    /** 不缓存时缓存时间不起作用 */
    public OkGo setCacheTime(long cacheTime) {
        return this;
    }

    public OkGo setRetryCount(int retryCount) {
        // Takes effect on the next failure without rebuilding the client; 0 means a single
        // attempt.
        mRetryCount = retryCount;
        return this;
    }

    public synchronized OkGo setCookieStore(PersistentCookieStore cookieStore) {
        mBuilder.cookieJar(cookieStore);
        mClient = null;
        return this;
    }

    /** 不传证书：信任系统默认的证书 */
    public synchronized OkGo setCertificates() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted CAs; its first
        // manager is cast to X509TrustManager and given both to the TLS context and to OkHttp.
        factory.init((KeyStore) null);
        X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        mBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        mClient = null;
        return this;
    }
}
