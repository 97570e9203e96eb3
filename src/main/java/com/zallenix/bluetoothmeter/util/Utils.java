/*
 * Collects the app's helpers: device lookup in the XML-backed device list and saving that list,
 * network, location and version checks, unit conversion, the self-update flow, fetching keys and
 * meter configuration from the server, and tiered water-price arithmetic. The key helpers share
 * state in AppConstant: getKey reuses a key until its lifetime ends, and while one request is in
 * flight, other callers join its listener list instead of sending another. getConfig fetches a
 * fresh key and then retries itself when it lacks one. getMoney and getValue share ladder bounds
 * from getLadderEnd and compute in BigDecimal.
 */
package com.zallenix.bluetoothmeter.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.zallenix.bluetoothmeter.bean.ReaderBuyInfo;
import com.zallenix.bluetoothmeter.bean.xmlbean.WaterPriceBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlBaseBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDataBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDevices;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlUserBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlUsers;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.bean.GetMeterInfoBean;
import com.zallenix.bluetoothmeter.bean.UpdateInfo;
import com.zallenix.bluetoothmeter.listener.OnGetConfigListener;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.callback.FileCallback;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.okgo.model.HttpParams;
import com.google.gson.Gson;
import com.zallenix.bluetoothmeter.zxing.android.activity.CaptureActivity;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/*
 * 工具类
 */
public class Utils {

    /**
     * 按表号查找设备，没有时返回null
     */
    public static XmlDeviceBean getDeviceBean(String meterName, List<XmlDeviceBean> list) {
        // The first match wins; meterName must be non-null because equals is called on it.
        for (XmlDeviceBean bean : list) {
            if (meterName.equals(bean.getMeterName())) {
                return bean;
            }
        }
        return null;
    }

    /**
     * 按蓝牙地址查找设备，没有时返回null
     */
    public static XmlDeviceBean getDeviceBeanByAddress(String address, List<XmlDeviceBean> list) {
        // The first match wins; address must be non-null because equals is called on it.
        for (XmlDeviceBean bean : list) {
            if (address.equals(bean.getBleAddress())) {
                return bean;
            }
        }
        return null;
    }

    /**
     * 把AppConstant.sXmlBaseBean写回JDKM.xml，注解处理与BaseApplication读取时相同
     */
    public static void updateXml(Context context) {
        try {
            XStream xstream = new XStream();
            xstream.processAnnotations(XmlBaseBean.class);
            xstream.processAnnotations(XmlUsers.class);
            xstream.processAnnotations(XmlDevices.class);
            xstream.processAnnotations(XmlUserBean.class);
            xstream.processAnnotations(XmlDeviceBean.class);
            xstream.processAnnotations(XmlDataBean.class);
            // MODE_PRIVATE truncates the existing file, so the whole device list is rewritten on
            // each call. Any failure is only printed.
            FileOutputStream outStream = context.openFileOutput(AppConstant.XMLNAME, Context.MODE_PRIVATE);
            xstream.toXML(AppConstant.sXmlBaseBean, outStream);
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 定位服务（GPS或网络定位）是否打开
     */
    public static boolean isLocationEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 is 27.5,
        // plus 0.5, giving 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        // Uses scaledDensity, so the user's font-size setting changes the result; the rounding
        // matches dip2px.
        return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static PackageInfo getLocalVersion(Context context) {
        try {
            // Returns null when the package is not found, so callers that read versionName or
            // versionCode from it assume it succeeds.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 十六进制字符串是否全为0
     */
    public static boolean isAllZero(String hex) {
        // An empty string counts as all zero.
        for (int i = 0; i < hex.length(); i++) {
            if (hex.charAt(i) != '0') {
                return false;
            }
        }
        return true;
    }

    public static boolean isNumeric(String str) {
        // Requires at least one ASCII digit, so an empty string is false.
        return str.matches("[0-9]+");
    }

    /**
     * 打开二维码扫描，结果回到requestCode
     */
    public static void startScanQR(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class), requestCode);
    }

    /**
     * 安装下载目录中的BluetoothMeter.apk（与FileCallback保存的位置相同）
     */
    public static void installApk(Context context) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BluetoothMeter.apk");
        // The authority must match the FileProvider declared for this app; the read-grant flag
        // lets the installer open the content Uri.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK allows starting the installer from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    // 只认与本应用同包名、同签名的安装包
    public static boolean isSignedLikeThisApp(Context context, File file) {
        if (file == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // Returns null when the file cannot be parsed as a package, which is rejected below.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            // Arrays.equals compares the signature lists element by element and in order, so a
            // different count or order fails.
            return context.getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts at 0, so before the first successful fetch the lifetime check fails and a request is
     * made. It is set from the reply's "time" in seconds: 3600 becomes 3,600,000 ms.
     */
    private static long sKeyLifetime;//密钥有效期（毫秒）

    /**
     * 获取通讯密钥：设置AppConstant.sKey、sClientID、sGetKeyTime后回调；force为false时有效期内的密钥直接使用
     */
    public static void getKey(Context context, String meterName, boolean force, OnGetKeyListener listener) {
        // On a cache hit the listener runs at once, before getKey returns. Example: a key fetched
        // at t with a 3,600,000 ms lifetime is reused by a call at t+1,000,000.
        if (!force && AppConstant.sKey != null && System.currentTimeMillis() - AppConstant.sGetKeyTime < sKeyLifetime) {
            listener.onGetKey();
            return;
        }
        // A non-null list means a request is in flight. force skips both the cache and the join; a
        // forced call starts a new list, and when the older request finishes, keyAnswered leaves
        // the new list alone because the identity check fails.
        if (!force && AppConstant.sKeyListeners != null) {//已有密钥请求在进行：等它的密钥，不再请求
            AppConstant.sKeyListeners.add(listener);
            return;
        }
        // This list object identifies the request; keyAnswered clears it only when it is still the
        // current one.
        AppConstant.sKeyListeners = new ArrayList<>();
        AppConstant.sKeyListeners.add(listener);
        requestKey(context, ServerConfig.GET_KEY, meterName, false, AppConstant.sKeyListeners);
    }

    /**
     * 获取读卡器密钥AppConstant.sReaderKey后回调
     */
    public static void getReaderKey(Context context, OnGetKeyListener listener) {
        // Reader keys are not cached or shared; a singleton list is never
        // AppConstant.sKeyListeners, so keyAnswered leaves the in-flight marker alone.
        requestKey(context, ServerConfig.GET_READER_KEY, AppConstant.sDevId, true, Collections.singletonList(listener));
    }

    // 请求和应答都用AppConstant.SECRET_KEY加密，应答为{"code":-1,"key":...,"clientID":...,"time":有效秒数}
    private static void requestKey(final Context context, String url, String data, final boolean isReader,
                                   final List<OnGetKeyListener> listeners) {
        try {
            // The device id goes in the query string, and the encrypted meter name or device id is
            // the body. An exception from Security.desEncode lands in the outer catch.
            OkGo.post(url + "?" + AppConstant.sDevId)
                    .upString(Security.desEncode(data, AppConstant.SECRET_KEY))
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            // onError only clears the in-flight marker; no listener is called.
                            keyAnswered(listeners);
                        }

                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            // The marker is cleared before parsing, so every return below leaves
                            // later callers free to send a new request.
                            keyAnswered(listeners);
                            try {
                                // An empty or "NULL" reply shows a toast and calls no listener.
                                if (TextUtils.isEmpty(s) || "NULL".equals(s)) {
                                    Toast.makeText(context, "程序异常，请联系管理员", Toast.LENGTH_SHORT).show();
                                    return;
                                } else if (s.startsWith("{")) {
                                    Toast.makeText(context, new JSONObject(s).getString("message"), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                JSONObject json = new JSONObject(Security.desDecode(s, AppConstant.SECRET_KEY));
                                if (isReader) {
                                    AppConstant.sReaderKey = json.getString("key");
                                } else {
                                    AppConstant.sKey = json.getString("key");
                                    AppConstant.sClientID = json.getInt("clientID");
                                    AppConstant.sGetKeyTime = System.currentTimeMillis();
                                    // The lifetime is given in seconds and stored in milliseconds.
                                    sKeyLifetime = json.getLong("time") * 1000;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A decode or parse failure calls no listener.
                                return;
                            }
                            // Every listener that joined while the request ran is called once, in
                            // the order it joined.
                            for (OnGetKeyListener listener : listeners) {
                                listener.onGetKey();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // If the request cannot even be set up, the marker is cleared so a later call can try
            // again.
            keyAnswered(listeners);
        }
    }

    // 这次请求已结束：之后的调用者重新请求密钥
    private static void keyAnswered(List<OnGetKeyListener> listeners) {
        if (AppConstant.sKeyListeners == listeners) {
            AppConstant.sKeyListeners = null;
        }
    }

    /**
     * 查询表的参数，设置支付方式AppConstant.sPayment（位1微信，位2支付宝）后回调，listener可为null
     */
    public static void getConfig(final Context context, final String meterName, final OnGetConfigListener listener) {
        // The retry reruns getConfig with the same arguments once a forced key fetch succeeds.
        final OnGetKeyListener retry = new OnGetKeyListener() {
            @Override
            public void onGetKey() {
                getConfig(context, meterName, listener);
            }
        };
        try {
            // The body is the JSON of the client id and meter name, encrypted with the current
            // communication key.
            GetMeterInfoBean bean = new GetMeterInfoBean();
            bean.setClientID(AppConstant.sClientID);
            bean.setHardwareID(meterName);
            OkGo.post(ServerConfig.GET_CONFIG + "?" + AppConstant.sDevId)
                    .upString(Security.desEncode(new Gson().toJson(bean), AppConstant.sKey))
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            try {
                                // Unlike requestKey, an empty, "NULL" or plain JSON reply is only
                                // logged, and the listener is not called.
                                if (TextUtils.isEmpty(s) || "NULL".equals(s) || s.startsWith("{")) {
                                    Log.i("getConfig", s);
                                    return;
                                }
                                JSONObject json = new JSONObject(Security.desDecode(s, AppConstant.sKey));
                                // Only code -1 is accepted; any other code leaves sPayment
                                // unchanged and skips the listener.
                                if (json.getInt("code") != -1) {
                                    return;
                                }
                                AppConstant.sPayment = json.getInt("payment");
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            if (listener != null) {
                                listener.onGetConfig(AppConstant.sPayment);
                            }
                        }

                        @Override
                        public void onDelayed(String s, Call call, Response response) {
                            // When the callback reports onDelayed, a fresh key is forced and
                            // getConfig runs again through the retry.
                            getKey(context, meterName, true, retry);
                        }
                    });
        } catch (Exception e) {
            // 还没有密钥
            getKey(context, meterName, true, retry);
        }
    }

    /**
     * 查询服务器版本AppConstant.sServerVersion；有新版本时提示更新（未设置不再提醒或为强制更新时）
     */
    public static void checkUpdate(final Context context) {
        // This request and the update check below are independent; the first only stores the
        // server version and ignores parse failures.
        OkGo.get(ServerConfig.GET_SYSVERSION_CODE).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    AppConstant.sServerVersion = new JSONObject(s).getString("version");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        HttpParams params = new HttpParams();
        // The installed versionName is sent as a parameter, and getLocalVersion is assumed to
        // succeed.
        params.put("appVersion", getLocalVersion(context).versionName);
        OkGo.get(ServerConfig.GET_VERSION_CODE + "?c=1").params(params).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                final UpdateInfo info = new Gson().fromJson(s, UpdateInfo.class);
                // A dialog needs code -1, a server versionCode above the installed one, and either
                // a forced update or CHECKUPDATE still true, its default. Example: installed 12,
                // server 13, not forced, CHECKUPDATE false means no dialog.
                if (info.getCode() != -1 || info.getVersionCode() <= getLocalVersion(context).versionCode || (!info.isForced()
                        && !context.getSharedPreferences("BLUEMETER", Context.MODE_PRIVATE).getBoolean("CHECKUPDATE", true))) {
                    return;
                }
                // On Android 8 and later, without permission to install packages, the user is sent
                // to the settings screen with request code 4, and the update dialog is not shown
                // this time. context must be an Activity for the cast to work.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
                    new AlertDialog.Builder(context).setTitle("添加权限").setMessage("请允许本软件安装新的应用")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), 4);
                                }
                            }).setNegativeButton("取消", null).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("发现新版本，是否更新？")
                        .setMessage(info.getInfo()).setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The apk path from the server is relative to MAIN_URL, and
                                // FileCallback saves it under the name that installApk opens.
                                OkGo.get(ServerConfig.MAIN_URL + info.getApk()).execute(new FileCallback("BluetoothMeter.apk") {
                                    @Override
                                    public void onSuccess(File file, Call call, Response response) {
                                        // 只安装与本应用签名相同的安装包
                                        if (isSignedLikeThisApp(context, file)) {
                                            // installApk opens the file by name rather than
                                            // through this File, so both must refer to the same
                                            // download path.
                                            installApk(context);
                                            return;
                                        }
                                        Toast.makeText(context, "下载失败，请手动下载安装！", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onError(Call call, Response response, Exception e) {
                                        Toast.makeText(context, "下载失败，请手动下载安装！", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                // Forced updates get no "don't remind" button, though the cancel button is still
                // there.
                if (!info.isForced()) {
                    builder.setNeutralButton("不再提醒", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Storing false makes later checks skip updates that are not forced.
                            SharedPreferencesUtils.put(context, "BLUEMETER", "CHECKUPDATE", false);
                        }
                    });
                }
                builder.show();
            }
        });
    }

    /**
     * 按阶梯水价算购买水量 water 要付的金额，从本周期已用量 cycleNum 起算。
     * 第一、二阶的上限为 endNum1、endNum2，更高阶的上限为价表中该阶的 endNum，最后一阶不设上限。
     * err：-2 价格缺失或异常，-3 超过限购量 limitValue
     */
    public static ReaderBuyInfo getMoney(XmlDeviceBean deviceBean, double water) {
        ReaderBuyInfo buyInfo = new ReaderBuyInfo();
        buyInfo.setBuyValue(water);
        List<WaterPriceBean> prices = deviceBean.getWaterPrice();
        if (!isPriceValid(prices)) {
            buyInfo.setErr(-2);
            return buyInfo;
        }
        // The limit is compared with the purchase alone, before any pricing; cycleNum is not
        // added.
        if (water > deviceBean.getLimitValue()) {
            buyInfo.setErr(-3);
            return buyInfo;
        }
        // Pricing starts from the volume already used this cycle, so earlier purchases push this
        // one into higher tiers.
        BigDecimal used = BigDecimal.valueOf(deviceBean.getCycleNum());
        BigDecimal left = BigDecimal.valueOf(water);
        BigDecimal money = BigDecimal.ZERO;
        // Example: prices 3, 4 and 5, endNum1 10, endNum2 20, cycleNum 8, water 15. Tier 0 has
        // room 2, costing 6; tier 1 has room 10, costing 40; the last tier takes the remaining 3
        // for 15, so the total is 61.00.
        for (int i = 0; i < prices.size() && left.signum() > 0; i++) {
            BigDecimal take = left;
            // The last tier has no cap and takes whatever is left.
            if (i < prices.size() - 1) {
                BigDecimal room = getLadderEnd(deviceBean, i).subtract(used);
                // A tier already used up is skipped: with the bounds above, cycleNum 25 starts
                // pricing in the last tier.
                if (room.signum() <= 0) {
                    continue;
                }
                take = left.min(room);
            }
            // BigDecimal.valueOf goes through the double's shortest decimal text, so a price of
            // 0.1 stays exactly 0.1.
            money = money.add(take.multiply(BigDecimal.valueOf(prices.get(i).getPrice())));
            used = used.add(take);
            left = left.subtract(take);
        }
        // Rounding to cents happens once, on the total.
        buyInfo.setBuyMoney(money.setScale(2, RoundingMode.HALF_UP).doubleValue());
        return buyInfo;
    }

    /**
     * 按阶梯水价算金额 money 能买的水量（保留两位小数，舍去），阶梯规则同 getMoney
     */
    public static ReaderBuyInfo getValue(XmlDeviceBean deviceBean, double money) {
        ReaderBuyInfo buyInfo = new ReaderBuyInfo();
        buyInfo.setBuyMoney(money);
        List<WaterPriceBean> prices = deviceBean.getWaterPrice();
        if (!isPriceValid(prices)) {
            buyInfo.setErr(-2);
            return buyInfo;
        }
        BigDecimal used = BigDecimal.valueOf(deviceBean.getCycleNum());
        BigDecimal left = BigDecimal.valueOf(money);
        BigDecimal water = BigDecimal.ZERO;
        // This inverts getMoney. With the same prices and cycleNum 8, money 61 buys tier 0 whole
        // for 6, tier 1 whole for 40, then 15/5=3 in the last tier, giving 15.
        for (int i = 0; i < prices.size() && left.signum() > 0; i++) {
            BigDecimal price = BigDecimal.valueOf(prices.get(i).getPrice());
            if (i < prices.size() - 1) {
                BigDecimal room = getLadderEnd(deviceBean, i).subtract(used);
                if (room.signum() <= 0) {
                    continue;
                }
                BigDecimal cost = room.multiply(price);
                // When the money cannot cover the whole room, it falls through to a partial buy
                // and the loop ends. Example: money 20 at cycleNum 8 takes 2 for 6, then 14/4=3.5,
                // giving 5.5.
                if (left.compareTo(cost) >= 0) {
                    water = water.add(room);
                    used = used.add(room);
                    left = left.subtract(cost);
                    continue;
                }
            }
            // Dividing to six places and rounding down never yields more water than was paid for;
            // price is positive because isPriceValid checked it.
            water = water.add(left.divide(price, 6, RoundingMode.DOWN));
            left = BigDecimal.ZERO;
        }
        // Truncated to two decimals, so 3.456 becomes 3.45.
        buyInfo.setBuyValue(water.setScale(2, RoundingMode.DOWN).doubleValue());
        // Unlike getMoney, the computed value is kept and returned along with err -3.
        if (buyInfo.getBuyValue() > deviceBean.getLimitValue()) {
            buyInfo.setErr(-3);
        }
        return buyInfo;
    }

    /**
     * Rejects a null or empty list and any missing or non-positive price, which also keeps
     * getValue from dividing by zero.
     */
    private static boolean isPriceValid(List<WaterPriceBean> prices) {
        if (prices == null || prices.size() == 0) {
            return false;
        }
        for (WaterPriceBean price : prices) {
            if (price == null || price.getPrice() <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called only for tiers before the last. Tiers 0 and 1 take their upper bounds from the
     * device, and later tiers use the endNum of their own price entry.
     */
    private static BigDecimal getLadderEnd(XmlDeviceBean deviceBean, int ladder) {
        if (ladder == 0) {
            return BigDecimal.valueOf(deviceBean.getEndNum1());
        }
        if (ladder == 1) {
            return BigDecimal.valueOf(deviceBean.getEndNum2());
        }
        return BigDecimal.valueOf(deviceBean.getWaterPrice().get(ladder).getEndNum());
    }
}
