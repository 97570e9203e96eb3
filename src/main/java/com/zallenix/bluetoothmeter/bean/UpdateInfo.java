/*
 * Read-only version-check result: a status code and message, the version number and name, the apk
 * string, release info and a forced flag.
 */
package com.zallenix.bluetoothmeter.bean;

/**
 * 版本检查的返回。code 为 -1 表示有新版本信息，forced 表示强制更新。
 */
public class UpdateInfo {

    private int code;
    private String message;
    private int versionCode;
    private String versionName;
    private String apk;
    private String info;
    private boolean forced;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getApk() {
        return apk;
    }

    public String getInfo() {
        return info;
    }

    public boolean isForced() {
        return forced;
    }
}
