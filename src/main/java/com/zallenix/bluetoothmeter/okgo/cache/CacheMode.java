/*
 * Cache mode enum with a single constant.
 */
package com.zallenix.bluetoothmeter.okgo.cache;

/**
 * 缓存模式，应用只用 NO_CACHE：不缓存，每次都请求网络。
 */
public enum CacheMode {
    NO_CACHE
}
