/*
 * Holds the app's constants plus a few mutable static fields that other code reads and writes as
 * process-wide state, such as the client id, parsed XML config, device id and cached communication
 * keys. Most entries are lookup tables: label arrays, sampling factors and arrays of drawable and
 * mipmap resource ids chosen by index, so the order of each array is part of its meaning and
 * reordering one changes what callers display.
 */
package com.zallenix.bluetoothmeter.config;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlBaseBean;
import com.zallenix.bluetoothmeter.listener.OnGetKeyListener;

import java.util.List;

/*
 * 常量配置类
 */
public class AppConstant {
    public static final String APPNAME = "BLUEMETER";
    public static final String CLIENT_ID = "CLIENT_ID";
    public static final String SET_CONFIG_KEY = "YOUR_CONFIG_KEY";

    public static final String XMLNAME = "JDKM.xml";
    /**
     * These non-final statics start empty and are filled in by other code at run time; as statics
     * they last only as long as the process.
     */
    public static int sClientID;
    public static XmlBaseBean sXmlBaseBean;
    public static String sDevId;

    public static final String BLUE_NAME = "JNM-";// 蓝牙表广播名
    public static final String BLUE_CARDREADER = "JETSON-BLE";//蓝牙卡读器广播名
    public static final String JBC_NAME = "JBC-";
    public static final String JNB_NAME = "JNB-";//NB
    public static final String MAIN_URL = "main_url";
    public static final String URL = "url";
    public static final String UPLOAD_SUCCESS = "com.zallenix.bluetoothmeter.UPLOAD_SUCCESS";
    public static final String CHECKUPDATE = "CHECKUPDATE";
    public static final String MEMBER_INFO = "MEMBER_INFO";
    public static final String WX_TRADE_NUM = "WX_TRADE_NUM";
    public static final String PAY_METER_TYPE = "PAY_METER_TYPE";
    public static final String NAME = "NAME";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    public static final String DEVID = "DEVID";
    public static final String WXAPPID = "WXAPPID";
    public static final String FIX = "FEFEFEFE6810AAAAAAAAAAAAAA0303810A00AF16";
    /**
     * Button layouts as JSON, each button giving an icon, a function code and a label; icon values
     * 3, 4 and 5 line up with the BUTTON_ICONS entries whose comments name the same actions. The
     * Bluetooth layout repeats these three buttons and adds a fourth with icon and func 7.
     */
    public static final String METER_NORMAL = "{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"}]}";
    public static final String METER_BLUETOOTH = "{\"buttons\":[{\"icon\":3,\"func\":3,\"name\":\"立即充值\"},{\"icon\":4,\"func\":4,\"name\":\"购买记录\"},{\"icon\":5,\"func\":5,\"name\":\"设备信息\"},{\"icon\":7,\"func\":7,\"name\":\"设备同步\"}]}";
    /**
     * The meter-type codes are not contiguous (0 to 4, then 7, 11, 12, 13 and 15), so they work as
     * identifiers and cannot index a dense array.
     */
    public static final int PURE_METER = 3;//纯水
    public static final int COLD_METER = 0;//冷水
    public static final int HOT_METER = 2;//热水
    public static final int MEDIUM_METER = 1;//中水
    public static final int AM_METER = 4;//民水
    public static final int LORA_METER = 11;
    public static final int BLUETOOTH_METER = 12;
    public static final int NB_BLUETOOTH_METER = 15;
    public static final int NB_METER = 13;
    public static final int RANGE_METER = 7;
    /**
     * NB_BLE_INFO_KEY repeats these six labels in the same order and appends four more, so indexes
     * 0 to 5 name the same field in both arrays.
     */
    public static final String[] USER_INFO_KEY = {"剩余金额", "累计总量", "报警金额", "状态", "磁攻击", "限购金额"};
    public static final String[] NB_BLE_INFO_KEY = {"剩余金额", "累计总量", "报警金额", "状态", "磁攻击", "限购金额", "水量/金额", "NB工作中", "采样模式", "采样系数"};
    public static final String[] MAINTENANCE_INFO_KEY = {"区域号", "用户号1", "用户号2", "购买次数", "剩余金额", "累计总量", "报警金额", "状态", "表具型号", "版本号", "采样系数", "磁攻击"};
    /**
     * Eight factors; indexes 5, 6 and 7 are 0, so a reading multiplied by the factor at one of
     * those indexes comes out as 0.
     */
    public static final double[] SAMPLINGS = {0.1, 1, 10, 0.01, 0.001, 0, 0, 0};
    /**
     * Five factors, each ten times the previous, from 0.001 at index 0 to 10 at index 4; the order
     * differs from SAMPLINGS, where index 0 is 0.1.
     */
    public static final double[] NB_BLE_SAMPLINGS = {0.001, 0.01, 0.1, 1, 10};
    public static final String[] NB_BLE_SAMPLINGS_MODE = {"普通双采样", "单霍尔采样加独立磁攻击", "三霍尔", "正交编码双采样加独立磁攻击"};
    public static final String[] DEVICE_TYPE = {"蓝牙表", "蓝牙读卡器"};
    /**
     * -1 is the value before anything assigns this field, and it lies outside every array index.
     */
    public static int sPayment = -1;
    public static long sGetKeyTime;
    public static String sServerVersion;
    public static String sKey;
    public static String sReaderKey;
    public static List<OnGetKeyListener> sKeyListeners;//正在获取的通讯密钥的回调，null表示没有请求在进行

    /**
     * Stored from ele_icon08 down to ele_icon01, so index 0 picks ele_icon08 and index 7 picks
     * ele_icon01; valid indexes are 0 to 7.
     */
    public static final int[] POWER_ICONS = {
            R.mipmap.ele_icon08,
            R.mipmap.ele_icon07,
            R.mipmap.ele_icon06,
            R.mipmap.ele_icon05,
            R.mipmap.ele_icon04,
            R.mipmap.ele_icon03,
            R.mipmap.ele_icon02,
            R.mipmap.ele_icon01
    };
    /**
     * Both signal arrays hold five icons in descending file order: index 0 is the icon05 image and
     * index 4 the icon01 image.
     */
    public static final int[] BLE_SINGAL_ICONS = {
            R.mipmap.blue_signal_icon05,
            R.mipmap.blue_signal_icon04,
            R.mipmap.blue_signal_icon03,
            R.mipmap.blue_signal_icon02,
            R.mipmap.blue_signal_icon01
    };
    public static final int[] NB_SINGAL_ICONS = {
            R.mipmap.nb_signal_icon05,
            R.mipmap.nb_signal_icon04,
            R.mipmap.nb_signal_icon03,
            R.mipmap.nb_signal_icon02,
            R.mipmap.nb_signal_icon01
    };
    /**
     * The index equals the digit drawn, so digit 7 maps to black_number_icon07; the red array
     * follows the same rule, and valid indexes are 0 to 9.
     */
    public static final int[] BLACK_NUMBER_ICONS = {
            R.mipmap.black_number_icon00,
            R.mipmap.black_number_icon01,
            R.mipmap.black_number_icon02,
            R.mipmap.black_number_icon03,
            R.mipmap.black_number_icon04,
            R.mipmap.black_number_icon05,
            R.mipmap.black_number_icon06,
            R.mipmap.black_number_icon07,
            R.mipmap.black_number_icon08,
            R.mipmap.black_number_icon09
    };
    public static final int[] RED_NUMBER_ICONS = {
            R.mipmap.red_number_icon00,
            R.mipmap.red_number_icon01,
            R.mipmap.red_number_icon02,
            R.mipmap.red_number_icon03,
            R.mipmap.red_number_icon04,
            R.mipmap.red_number_icon05,
            R.mipmap.red_number_icon06,
            R.mipmap.red_number_icon07,
            R.mipmap.red_number_icon08,
            R.mipmap.red_number_icon09
    };
    /**
     * This array and METER_STATUS_SMALL_ICON each hold four entries, the same count as
     * METER_STATUS, but neither follows the numeric order of its file names: index 0 here is
     * state_icon02.
     */
    public static final int[] METER_STATUS_ICON = {
            R.mipmap.state_icon02,
            R.mipmap.state_icon03,
            R.mipmap.state_icon00,
            R.mipmap.state_icon01
    };
    public static final int[] METER_STATUS_SMALL_ICON = {
            R.mipmap.state03,
            R.mipmap.state04,
            R.mipmap.state02,
            R.mipmap.state01
    };

    public static final String[] METER_STATUS = {"运营态", "设置态", "清零态", "裸表态"};

    /**
     * Six values with uneven steps, so a chosen period must be looked up by index instead of
     * computed.
     */
    public static final int[] WRITE_PERIOD = {1, 2, 3, 4, 6, 12};

    public static final String DEFAULT_DATA = "45D50A6DA1A0A3A22D19A5E05084ABAAB5B4B7B6B1B0B3C908AC0F36";

    /**
     * Ten entries; selector_more_iv sits at both index 6 and index 8, so two positions show the
     * same image.
     */
    public static final int[] BUTTON_ICONS = {
            R.drawable.selector_clearcard_iv, //清零卡
            R.drawable.selector_settingcard_iv, //设置卡
            R.drawable.selector_synchronize_iv,//同步卡
            R.drawable.selector_recharge_iv, //立即充值
            R.drawable.selector_record_iv, //购买记录
            R.drawable.selector_info_iv, //表信息
            R.drawable.selector_more_iv, //更多
            R.drawable.selector_connect_iv, //连接蓝牙表
            R.drawable.selector_more_iv, //更多
            R.drawable.selector_recover_iv//恢复出厂----一键恢复
    };
}
