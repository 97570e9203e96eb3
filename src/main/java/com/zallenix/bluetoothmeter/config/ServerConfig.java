/*
 * Builds the server endpoint URLs by appending a fixed path to MAIN_URL and keeps them in public
 * static strings that other code reads directly. MAIN_URL has to be assigned first and setMainUrl
 * called afterwards; until then every derived endpoint is null. The paths mix SmartMeter V2, V3,
 * unversioned SmartMeter, Bluetooth, PortableRecharge and root-level pages.
 */
package com.zallenix.bluetoothmeter.config;

import android.util.Log;

/*
 * 服务端接口地址类
 */
public class ServerConfig {
    /**
     * Paths are appended with no separator, so this must end with a slash: a base of host/ gives
     * host/SmartMeter/V2/Member/Login.aspx, while a base without the slash joins the last segment
     * straight to the path.
     */
    public static String MAIN_URL;
    public static String LOGIN;
    public static String GET_MEMBER_INFO;
    public static String GET_RECHARGE_CARDINFO;
    public static String GET_CARD_INFO;
    public static String SALES;
    public static String GET_KEY;
    public static String UPLOAD_HEX;
    public static String GET_USER_TYPE;
    public static String NORMAL_GET_METER_INFO;
    public static String GET_FUNC_CARD;
    public static String GET_BUY_HISTORY;
    public static String GET_USER_INFO;
    public static String GET_BALANCE;
    public static String UPLOAD_BROADCAST;

    public static String UPLOAD_LOGCAT;//提交日志
    public static String GET_VERSION_CODE;//自动更新后台地址

    /**
     * Has its own full address, and setMainUrl never assigns it, so changing MAIN_URL and
     * rebuilding leaves this endpoint where it was.
     */
    public static String BINDING = "http://api.meter.example/Binding.aspx";

    public static String GET_CARDINFO;//获取卡信息
    public static String GET_ORDER_ID;//充值获取订单号接口
    public static String GET_WRITE_INFO;//充值卡方案信息表
    public static String SET_CARD_STATUS;//设置充值卡状态
    public static String GET_READER_KEY;//获取用户秘钥接口
    public static String GET_SCAN_RESULT;//获取充值卡扫码二维码内容
    public static String GET_METER_INFO;//生活用水【生活用水表水表数据】
    public static String GET_AREA_LIST;//蓝牙表 合作小区接口
    public static String GET_CONFIG;//查询表参数
    public static String GET_SYSVERSION_CODE;//查询当前服务器版本

    public static String NORMAL_GET_ORDER_ID;//通用版获取生成的订单号
    public static String GET_SALES_RESULT;//获取订单详细信息
    public static String GET_PROPERTY;//获取物业费信息

    public static String GET_CLOCK_CARD;//获取对钟卡内容
    public static String GET_METER_LIST;//获取合作小区表列表
    public static String GET_WARNING;//获取报警解除列表
    public static String GET_COMMUNITY;//获取所有合作小区
    public static String OPEN_ACCOUNT;//建户接口


    /**
     * Device command endpoints, all built by setMainUrl under SmartMeter/V2/Command.
     */
    public static String GET_CLOCK;
    public static String GET_OPEN;
    public static String GET_CLOSE;
    public static String GET_PREPAY;
    public static String GET_SECRETKEY;
    public static String GET_SETUP;
    public static String GET_ZERO;


    /**
     * Reassigns every derived endpoint from the current MAIN_URL and keeps no other state. Calling
     * it again after MAIN_URL changes replaces them all together, which keeps the endpoints
     * consistent with each other; code that read a URL earlier keeps its old string.
     */
    public static void setMainUrl() {
        Log.i("main_url", MAIN_URL);
        LOGIN = MAIN_URL + "SmartMeter/V2/Member/Login.aspx";
        GET_MEMBER_INFO = MAIN_URL + "SmartMeter/V2/Member/GetMemberInfo.aspx";
        GET_RECHARGE_CARDINFO = MAIN_URL + "Bluetooth/GetRechargeCardInfo.aspx";
        GET_CARD_INFO = MAIN_URL + "SmartMeter/V2/Meter/GetCardInfo.aspx";
        SALES = MAIN_URL + "Bluetooth/Sales.aspx";
        GET_KEY = MAIN_URL + "SmartMeter/V2/GetKey.aspx";
        UPLOAD_HEX = MAIN_URL + "SmartMeter/V2/Sale/BrushResult.aspx";
        GET_USER_TYPE = MAIN_URL + "Bluetooth/Card/GetCardUserTypes.aspx";
        GET_FUNC_CARD = MAIN_URL + "Bluetooth/Card/GetFunctionCard.aspx";
        GET_BUY_HISTORY = MAIN_URL + "SmartMeter/V2/Member/GetTradeHistory.aspx";
        GET_USER_INFO = MAIN_URL + "Bluetooth/GetMeterInfo.aspx";
        GET_BALANCE = MAIN_URL + "Bluetooth/GetBalance.aspx";
        // The query string is part of the fixed suffix, so the built URL already ends with its pwd
        // parameter, and callers adding parameters must append with an ampersand rather than a
        // question mark.
        UPLOAD_LOGCAT = MAIN_URL + "qr.aspx?pwd=YOUR_PASSWORD";//提交日志
        GET_VERSION_CODE = MAIN_URL + "app/GetVersonCode.aspx";

        GET_CARDINFO = MAIN_URL + "PortableRecharge/GetMemberInfo.aspx";
        GET_ORDER_ID = MAIN_URL + "PortableRecharge/Trade2.aspx";
        GET_WRITE_INFO = MAIN_URL + "PortableRecharge/GetCardInfo2.aspx";
        GET_READER_KEY = MAIN_URL + "PortableRecharge/GetKey.aspx";
        SET_CARD_STATUS = MAIN_URL + "PortableRecharge/SetCardStatus.aspx";
        GET_SCAN_RESULT = MAIN_URL + "GetSysQrCode.aspx";
        GET_METER_INFO = MAIN_URL + "Bluetooth/GetMeterCategory.aspx";
        GET_AREA_LIST = MAIN_URL + "Bluetooth/AreaCommunity.aspx";
        GET_CONFIG = MAIN_URL + "SmartMeter/V2/Config/GetConfig.aspx";
        // Unlike GET_CONFIG just above, this path has no V2 segment, so the two config endpoints
        // sit under different server folders.
        GET_SYSVERSION_CODE = MAIN_URL + "SmartMeter/Config/GetSysVersion.aspx";

        NORMAL_GET_ORDER_ID = MAIN_URL + "SmartMeter/V2/Sale/Sales.aspx";
        GET_SALES_RESULT = MAIN_URL + "SmartMeter/V2/Sale/GetSalesResult.aspx";
        GET_PROPERTY = MAIN_URL + "SmartMeter/V2/Member/GetPropertyFeeInfo.aspx";

        NORMAL_GET_METER_INFO = MAIN_URL + "SmartMeter/V2/Meter/GetMeterInfo.aspx";

        GET_CLOCK_CARD = MAIN_URL + "SmartMeter/Config/GetClockCard.aspx";
        GET_METER_LIST = MAIN_URL + "SmartMeter/V2/Meter/GetMeterList.aspx";

        UPLOAD_BROADCAST = MAIN_URL + "SmartMeter/V2/Meter/BroadcastResult.aspx";

        GET_WARNING = MAIN_URL + "SmartMeter/V2/Meter/GetWarnings.aspx";
        // These two endpoints are the only ones under SmartMeter/V3; the other SmartMeter
        // endpoints use V2 or no version segment.
        GET_COMMUNITY = MAIN_URL + "SmartMeter/V3/Area/GetCommunity.aspx";
        OPEN_ACCOUNT = MAIN_URL + "SmartMeter/V3/Member/MemberInfoModify.aspx";

        GET_CLOCK = MAIN_URL + "SmartMeter/V2/Command/Clock.aspx";
        GET_OPEN = MAIN_URL + "SmartMeter/V2/Command/OpenValve.aspx";
        GET_CLOSE = MAIN_URL + "SmartMeter/V2/Command/CloseValve.aspx";
        GET_PREPAY = MAIN_URL + "SmartMeter/V2/Command/Prepay.aspx";
        GET_SECRETKEY = MAIN_URL + "SmartMeter/V2/Command/SecretKey.aspx";
        GET_SETUP = MAIN_URL + "SmartMeter/V2/Command/Setup.aspx";
        GET_ZERO = MAIN_URL + "SmartMeter/V2/Command/Zero.aspx";
    }
}
