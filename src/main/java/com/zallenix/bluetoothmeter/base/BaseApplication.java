/*
 * Sets up process-wide state when the app starts: crash handling, file logging, the shared HTTP
 * client, a background service, the server base address, a device identifier and a parsed XML
 * record. The results land in static fields of ServerConfig and AppConstant, where other code
 * reads them later. The address and identifier step and the XML step sit in separate try blocks,
 * so a failure in one does not stop the other. Failures in either block are only printed.
 */
package com.zallenix.bluetoothmeter.base;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zallenix.bluetoothmeter.bean.xmlbean.XmlBaseBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDataBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDevices;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlUserBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlUsers;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.config.ServerConfig;
import com.zallenix.bluetoothmeter.okgo.OkGo;
import com.zallenix.bluetoothmeter.okgo.cache.CacheMode;
import com.zallenix.bluetoothmeter.okgo.cookie.store.PersistentCookieStore;
import com.zallenix.bluetoothmeter.service.SubmitReturnContent;
import com.zallenix.bluetoothmeter.util.CrashHandler;
import com.zallenix.bluetoothmeter.util.LogToFile;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.util.SharedPreferencesUtils;
import com.thoughtworks.xstream.XStream;

import java.io.FileInputStream;
import java.util.logging.Level;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The crash handler is registered first so it is in place while every later step of
        // startup runs.
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(this);
        LogToFile.init(this);
        //做一些初始化操作
        initOkGo();
        this.startService(new Intent(this, SubmitReturnContent.class));
        try {
            // A stored base address overrides the built-in default, and setMainUrl is then called
            // to apply the value just written. MAIN_URL is assigned first, so it keeps its new
            // value even if the identifier line below throws.
            ServerConfig.MAIN_URL = SharedPreferencesUtils.getString(BaseApplication.this, "BLUEMETER", "main_url",
                    "http://api.meter.example/");
            ServerConfig.setMainUrl();
            // The identifier is the MD5 of brand, model and the settings ID, each upper-cased and
            // joined in that order, so it stays the same across launches on one device. A null ID
            // makes toUpperCase throw; the catch then leaves sDevId unset.
            AppConstant.sDevId = Security.md5(Build.BRAND.toUpperCase() + Build.MODEL.toUpperCase() + Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase());
            Log.i("devId", AppConstant.sDevId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // try-with-resources closes the stream on every path. If the file is absent, openFileInput
        // throws, the catch prints the error and sXmlBaseBean keeps its previous value.
        try (FileInputStream inStream = this.openFileInput("JDKM.xml")) {
            XStream xstream = new XStream();
            // Each bean's annotations are registered before fromXML so the element names in the
            // file map onto these classes.
            xstream.processAnnotations(XmlBaseBean.class);
            xstream.processAnnotations(XmlUsers.class);
            xstream.processAnnotations(XmlDevices.class);
            xstream.processAnnotations(XmlUserBean.class);
            xstream.processAnnotations(XmlDeviceBean.class);
            xstream.processAnnotations(XmlDataBean.class);
            AppConstant.sXmlBaseBean = (XmlBaseBean) xstream.fromXML(inStream);
            Log.i("xml", AppConstant.sXmlBaseBean.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies global settings that later requests inherit. The three timeouts are in milliseconds,
     * so 20000L is 20 seconds each. An exception is printed and leaves only the settings applied
     * before it in place.
     */
    private void initOkGo() {
        OkGo.init(this);
        try {
            //以下设置的所有参数是全局参数
            OkGo.getInstance()
                    .debug("OKGO", Level.INFO, true)                                    //是否打开调试
                    .setConnectTimeout(20000L)              //全局的连接超时时间
                    .setReadTimeOut(20000L)                 //全局的读取超时时间
                    .setWriteTimeOut(20000L)                //全局的写入超时时间
                    .setCacheMode(CacheMode.NO_CACHE)       //全局的缓存模式
                    .setCacheTime(-1)                       //全局的缓存时间
                    .setRetryCount(1)                       //全局的失败重试次数
                    .setCookieStore(new PersistentCookieStore())   //cookie持久化存储
                    .setCertificates()
            ;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
