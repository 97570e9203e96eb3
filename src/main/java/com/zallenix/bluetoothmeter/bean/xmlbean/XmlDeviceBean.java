/*
 * Holds one meter record as a flat set of values that XStream maps to a device XML element. Every
 * field except mDatabean is marked as an attribute named after the Java field, while mDatabean
 * becomes repeated data child elements with no wrapper around them. The class does no work of its
 * own: callers fill it through the setters, or XStream fills the fields by reflection when reading
 * XML, and the values are read back through the getters. No field has an initializer, so anything
 * never set or absent from the XML stays 0, false or null. toString prints the values for logging
 * in an order of its own.
 */
package com.zallenix.bluetoothmeter.bean.xmlbean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

/**
 * The alias fixes the element name to device whatever the class is called, but it only applies
 * once XStream has processed the annotations of this type, either because it was told to or
 * through autodetection.
 */
@XStreamAlias(value = "device")
public class XmlDeviceBean implements Serializable {


    /**
     * Attribute names come from the field names, so renaming this or any other field in the class
     * changes which XML attribute it reads and writes.
     */
    @XStreamAsAttribute
    private String loginID;

    /**
     * 0,表示IC 卡参数；1，表示表内参数
     */
    @XStreamAsAttribute
    private String memberInfo;


    /**
     * 0,表示无故障；1，表示IC卡重复充值；2，表示IC 卡与表号不配对；3，表示保护不能打开；4，表示用户卡非用户卡；
     * 5,表示IC 卡拔出或者接触不良；6，表示IC 卡损坏；7，表示IC 卡上无当前动态密码；8，表示卡开户指令门禁不一致；
     * 9，表示不能识别的 IC 卡；B，表示透支用水量超额；C，表示剩余可用水量小于设定值
     */
    @XStreamAsAttribute
    private int errorCode;

    /**
     * 是否读卡异常
     */
    @XStreamAsAttribute
    private boolean isCardError;

    /**
     * 是否是0状态，表征是否是空表空阀
     */
    @XStreamAsAttribute
    private boolean isEmp;

    /**
     * 是否需设置最小用量
     */
    @XStreamAsAttribute
    private boolean isMinCons;

    /**
     * 是否需设置锁定金额
     */
    @XStreamAsAttribute
    private boolean isMoneyCons;

    /**
     * 是否需要获取子地址
     */
    @XStreamAsAttribute
    private boolean needSubpac;

    /**
     * The field keeps its is prefix, so the XML attribute is isUseMoney, while the accessors drop
     * it (isUseMoney() and setUseMoney). isCardError, isEmp, isMinCons, isMoneyCons, isNbWork,
     * isWrited and isTemp are split the same way.
     */
    @XStreamAsAttribute
    private boolean isUseMoney;

    /**
     * 启动逻辑采样模式
     */
    @XStreamAsAttribute
    private String samplingMode;

    /**
     * 是否从 NB 模块获取RSSI
     */
    @XStreamAsAttribute
    private boolean isNbWork;

    /**
     * 总用量本月用量
     */
    @XStreamAsAttribute
    private double totalUsed;

    /**
     * 用户代码值 2
     */
    @XStreamAsAttribute
    private int usercode2;
    /**
     * 用户代码值 1
     */
    @XStreamAsAttribute
    private int usercode1;

    /**
     * Left unset, this reads as false, so a false value cannot be told apart from a missing
     * attribute; the same holds for the other primitive fields and their 0 or false defaults.
     */
    @XStreamAsAttribute
    private boolean buySuccess;

    /**
     * 按价表方式
     */
    @XStreamAsAttribute
    private int wp;

    /**
     * 子表序列
     */
    @XStreamAsAttribute
    private int childIndex;

    /**
     * 版本型号
     */
    @XStreamAsAttribute
    private String versionmodel;

    /**
     * 金额表当前余额
     */
    @XStreamAsAttribute
    private double remainMoney;

    /**
     * nbRssi and rssi are separate int attributes with no link in this class: setting one leaves
     * the other unchanged, and both start at 0.
     */
    @XStreamAsAttribute
    private int nbRssi;
    /**
     * 是否需要修复
     */
    @XStreamAsAttribute
    private boolean needFix;

    /**
     * Like the other String attributes, this is stored exactly as given; while it is null, XStream
     * leaves the attribute out of the output instead of writing an empty one.
     */
    @XStreamAsAttribute
    private String buyCoding;

    /**
     * userName, meterName and userAddress are the first values toString prints, so they head any
     * log line built from this bean.
     */
    @XStreamAsAttribute
    private String userName;

    @XStreamAsAttribute
    private String meterName;

    @XStreamAsAttribute
    private String userAddress;
    /**
     * 历史数据集合
     */
    @XStreamImplicit(itemFieldName = "data")
    private List<XmlDataBean> mDatabean;

    /**
     * 类型
     */
    @XStreamAsAttribute
    private int type;

    /**
     * 备注信息
     */
    @XStreamAsAttribute
    private String remark;

    /**
     * 信号强度
     */
    @XStreamAsAttribute
    private int rssi;
    /**
     * 写入状态信息
     */
    @XStreamAsAttribute
    private String writeHex;
    /**
     * 上传状态信息
     */
    @XStreamAsAttribute
    private String upload;

    /**
     * 状态信息
     */
    @XStreamAsAttribute
    private String statusName;


    /**
     * nb模块信息
     */
    @XStreamAsAttribute
    private String nbDate;

    /**
     * 电池电量
     */
    @XStreamAsAttribute
    private int battery;

    /**
     * 是否已写入
     */
    @XStreamAsAttribute
    private boolean isWrited;

    /**
     * 累计超容使用次数
     */
    @XStreamAsAttribute
    private double cycleNum;

    /**
     * 硬件的累计水量
     */
    @XStreamAsAttribute
    private double endNum1;

    /**
     * APP本地算出的累计用量
     */
    @XStreamAsAttribute
    private double endNum2;

    /**
     * 表端状 态字 0，表示气表阀门开；1，表示气表阀门关（此时脉冲插座为高电平）；2，表示闭阀期上时（此时脉冲插座为低电平）
     */
    @XStreamAsAttribute
    private int meterStatus;

    /**
     * BLE 蓝牙地址（大端模式）
     */
    @XStreamAsAttribute
    private String bleAddress;

    /**
     * This is a plain int printed beside usercode1 and usercode2 in toString; nothing in the class
     * ties the three together or checks their range.
     */
    @XStreamAsAttribute
    private int areacode;

    /**
     * 型号
     */
    @XStreamAsAttribute
    private String metermodel;

    /**
     * 采样率
     */
    @XStreamAsAttribute
    private double sampling;

    /**
     * 频率
     */
    @XStreamAsAttribute
    private int rate;

    /**
     * 买气次数
     */
    @XStreamAsAttribute
    private int buyCount;

    /**
     * The String attribute data shares its name with the data child elements produced from
     * mDatabean, but one is an attribute and the others are elements, so XStream keeps them apart.
     */
    @XStreamAsAttribute
    private String data;

    /**
     * readHex and writeHex are independent Strings; nothing here converts or checks them, so their
     * format is whatever the caller stores.
     */
    @XStreamAsAttribute
    private String readHex;

    /**
     * 是否按温度计量
     */
    @XStreamAsAttribute
    private boolean isTemp;

    /**
     * 一阶电价
     */
    @XStreamAsAttribute
    private double ladderOnePrice;

    /**
     * 二阶电价
     */
    @XStreamAsAttribute
    private double ladderTwoPrice;

    /**
     * 三阶电价
     */
    @XStreamAsAttribute
    private double ladderThreePrice;

    /**
     * 周期用量
     */
    @XStreamAsAttribute
    private List<Double> periodUsed;

    /**
     * 当前用量价格序列
     */
    @XStreamAsAttribute
    private String currentPeriod;

    /**
     * 告警用量
     */
    @XStreamAsAttribute
    private double useValue;

    /**
     * 锁定用量
     */
    @XStreamAsAttribute
    private double limitValue;

    /**
     * 锁定金额
     */
    @XStreamAsAttribute
    private double shutOffAmount;

    /**
     * Kept as a String, like updateTime and nbDate, so no date parsing or validation happens when
     * XStream reads or writes it.
     */
    @XStreamAsAttribute
    private String openDate;

    /**
     * 上传周期 0~365 天
     */
    @XStreamAsAttribute
    private int writePeriod;

    /**
     * 是否同步时间
     */
    @XStreamAsAttribute
    private boolean setTime;
    /**
     * 低电量标志
     */
    @XStreamAsAttribute
    private boolean lowPower;
    /**
     * 强制开阀
     */
    @XStreamAsAttribute
    private boolean forceOpenValve;
    /**
     * 设置最小年用量
     */
    @XStreamAsAttribute
    private double minConsumption;

    /**
     * 更新时间
     */
    @XStreamAsAttribute
    private String updateTime;

    /**
     * nbRssi is an int with no range check here, so any value the caller or the XML supplies is
     * kept.
     */
    public int getNbRssi() {
        return nbRssi;
    }

    public void setNbRssi(int nbRssi) {
        this.nbRssi = nbRssi;
    }

    public boolean isUseMoney() {
        return isUseMoney;
    }

    /**
     * The parameter name drops the is prefix, but the value lands in the isUseMoney field and so
     * in the isUseMoney attribute.
     */
    public void setUseMoney(boolean useMoney) {
        isUseMoney = useMoney;
    }

    public String getSamplingMode() {
        return samplingMode;
    }

    public void setSamplingMode(String samplingMode) {
        this.samplingMode = samplingMode;
    }

    public boolean isNeedSubpac() {
        return needSubpac;
    }

    public void setNeedSubpac(boolean needSubpac) {
        this.needSubpac = needSubpac;
    }

    public String getNbDate() {
        return nbDate;
    }

    public void setNbDate(String nbDate) {
        this.nbDate = nbDate;
    }

    public boolean isNbWork() {
        return isNbWork;
    }

    public void setNbWork(boolean nbWork) {
        isNbWork = nbWork;
    }

    public boolean isNeedFix() {
        return needFix;
    }

    public void setNeedFix(boolean needFix) {
        this.needFix = needFix;
    }

    public String getLoginID() {
        return loginID;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public int getWp() {
        return wp;
    }

    public void setWp(int wp) {
        this.wp = wp;
    }

    /**
     * Returns the waterPrice list declared just below as the stored reference, so a caller that
     * changes the list changes this bean's price list too.
     */
    public List<WaterPriceBean> getWaterPrice() {
        return waterPrice;
    }

    /**
     * Keeps the caller's list itself rather than a copy; passing null leaves the value unset, and
     * toString then prints waterPrice=null.
     */
    public void setWaterPrice(List<WaterPriceBean> waterPrice) {
        this.waterPrice = waterPrice;
    }

    /**
     * 价表
     */
    @XStreamAsAttribute
    private List<WaterPriceBean> waterPrice;


    public double getLimitValue() {
        return limitValue;
    }

    public void setLimitValue(double limitValue) {
        this.limitValue = limitValue;
    }

    public double getUseValue() {
        return useValue;
    }

    public void setUseValue(double useValue) {
        this.useValue = useValue;
    }

    public double getShutOffAmount() {
        return shutOffAmount;
    }

    public void setShutOffAmount(double shutOffAmount) {
        this.shutOffAmount = shutOffAmount;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMeterName() {
        return meterName;
    }

    public void setMeterName(String meterName) {
        this.meterName = meterName;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBuyCoding() {
        return buyCoding;
    }

    public void setBuyCoding(String buyCoding) {
        this.buyCoding = buyCoding;
    }

    /**
     * Returns the stored mDatabean list, which is null until it is set or filled from data child
     * elements; callers iterating it need a null check.
     */
    public List<XmlDataBean> getDatabean() {
        return mDatabean;
    }

    /**
     * The accessors are named Databean without the m prefix, but XStream maps the field itself and
     * names each item data, so the accessor names have no effect on the XML.
     */
    public void setDatabean(List<XmlDataBean> databean) {
        mDatabean = databean;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getWriteHex() {
        return writeHex;
    }

    public void setWriteHex(String writeHex) {
        this.writeHex = writeHex;
    }

    public String getUpload() {
        return upload;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }


    public double getTotalUsed() {
        return totalUsed;
    }

    public void setTotalUsed(double totalUsed) {
        this.totalUsed = totalUsed;
    }

    public double getRemainMoney() {
        return remainMoney;
    }

    public void setRemainMoney(double remainMoney) {
        this.remainMoney = remainMoney;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean isWrited() {
        return isWrited;
    }

    public void setWrited(boolean writed) {
        isWrited = writed;
    }

    public double getCycleNum() {
        return cycleNum;
    }

    public void setCycleNum(double cycleNum) {
        this.cycleNum = cycleNum;
    }

    /**
     * endNum1 and endNum2 are stored independently; no method here compares them or derives one
     * from the other.
     */
    public double getEndNum1() {
        return endNum1;
    }

    public void setEndNum1(double endNum1) {
        this.endNum1 = endNum1;
    }

    public double getEndNum2() {
        return endNum2;
    }

    public void setEndNum2(double endNum2) {
        this.endNum2 = endNum2;
    }

    /**
     * Returns the status code as stored; nothing here checks it against the values listed on the
     * field.
     */
    public int getMeterStatus() {
        return meterStatus;
    }

    public void setMeterStatus(int meterStatus) {
        this.meterStatus = meterStatus;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    public int getAreacode() {
        return areacode;
    }

    public void setAreacode(int areacode) {
        this.areacode = areacode;
    }

    public int getUsercode1() {
        return usercode1;
    }

    public void setUsercode1(int usercode1) {
        this.usercode1 = usercode1;
    }

    public int getUsercode2() {
        return usercode2;
    }

    public void setUsercode2(int usercode2) {
        this.usercode2 = usercode2;
    }

    public String getMetermodel() {
        return metermodel;
    }

    public void setMetermodel(String metermodel) {
        this.metermodel = metermodel;
    }

    public String getVersionmodel() {
        return versionmodel;
    }

    public void setVersionmodel(String versionmodel) {
        this.versionmodel = versionmodel;
    }

    public double getSampling() {
        return sampling;
    }

    public void setSampling(double sampling) {
        this.sampling = sampling;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getBuyCount() {
        return buyCount;
    }

    public void setBuyCount(int buyCount) {
        this.buyCount = buyCount;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getReadHex() {
        return readHex;
    }

    public void setReadHex(String readHex) {
        this.readHex = readHex;
    }

    public boolean isTemp() {
        return isTemp;
    }

    public void setTemp(boolean temp) {
        isTemp = temp;
    }

    /**
     * The three ladder prices are independent doubles; no method in this class chooses a tier or
     * computes a charge from them.
     */
    public double getLadderOnePrice() {
        return ladderOnePrice;
    }

    public void setLadderOnePrice(double ladderOnePrice) {
        this.ladderOnePrice = ladderOnePrice;
    }

    public double getLadderTwoPrice() {
        return ladderTwoPrice;
    }

    public void setLadderTwoPrice(double ladderTwoPrice) {
        this.ladderTwoPrice = ladderTwoPrice;
    }

    public double getLadderThreePrice() {
        return ladderThreePrice;
    }

    public void setLadderThreePrice(double ladderThreePrice) {
        this.ladderThreePrice = ladderThreePrice;
    }

    /**
     * Returns the stored list reference, so edits by the caller show up in this bean and in its
     * toString output.
     */
    public List<Double> getPeriodUsed() {
        return periodUsed;
    }

    public void setPeriodUsed(List<Double> periodUsed) {
        this.periodUsed = periodUsed;
    }

    public String getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(String currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public String getOpenDate() {
        return openDate;
    }

    public void setOpenDate(String openDate) {
        this.openDate = openDate;
    }

    /**
     * Returns whatever int was stored: the 0 to 365 range in the field comment is not enforced by
     * the setter below.
     */
    public int getWritePeriod() {
        return writePeriod;
    }

    /**
     * Any int is accepted, for example 400 or -1, and it passes unchanged into the XML.
     */
    public void setWritePeriod(int writePeriod) {
        this.writePeriod = writePeriod;
    }

    public boolean isSetTime() {
        return setTime;
    }

    /**
     * The field is named setTime, which gives the setter the name setSetTime; the XML attribute is
     * still setTime.
     */
    public void setSetTime(boolean setTime) {
        this.setTime = setTime;
    }

    public boolean isForceOpenValve() {
        return forceOpenValve;
    }

    public void setForceOpenValve(boolean forceOpenValve) {
        this.forceOpenValve = forceOpenValve;
    }

    public double getMinConsumption() {
        return minConsumption;
    }

    public void setMinConsumption(double minConsumption) {
        this.minConsumption = minConsumption;
    }

    public boolean isMinCons() {
        return isMinCons;
    }

    public void setMinCons(boolean minCons) {
        isMinCons = minCons;
    }

    public boolean isMoneyCons() {
        return isMoneyCons;
    }

    public void setMoneyCons(boolean moneyCons) {
        isMoneyCons = moneyCons;
    }

    public boolean isEmp() {
        return isEmp;
    }

    public void setEmp(boolean emp) {
        isEmp = emp;
    }

    public boolean isCardError() {
        return isCardError;
    }

    public void setCardError(boolean cardError) {
        isCardError = cardError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(String memberInfo) {
        this.memberInfo = memberInfo;
    }

    public boolean isLowPower() {
        return lowPower;
    }

    public void setLowPower(boolean lowPower) {
        this.lowPower = lowPower;
    }

    /**
     * Returns false both when the purchase flag was cleared and when it was never set.
     */
    public boolean isBuySuccess() {
        return buySuccess;
    }

    public void setBuySuccess(boolean buySuccess) {
        this.buySuccess = buySuccess;
    }

    /**
     * childIndex is a plain int that starts at 0, so an index of 0 and a missing attribute look
     * the same.
     */
    public int getChildIndex() {
        return childIndex;
    }

    public void setChildIndex(int childIndex) {
        this.childIndex = childIndex;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    /**
     * Stored as given, with no parsing, so any text is accepted as the update time.
     */
    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Builds a single line with the user and meter names first and the two lists last, which is a
     * different order from the declarations. A null String prints as 'null' inside its quotes, and
     * each list prints through its own toString, which prints every XmlDataBean or WaterPriceBean
     * entry through that entry's toString.
     */
    @Override
    public String toString() {
        // Plain String concatenation turns a null field into the text null instead of throwing, so
        // a partly filled bean can still be printed.
        return "XmlDeviceBean{" +
                "userName='" + userName + '\'' +
                ", meterName='" + meterName + '\'' +
                ", userAddress='" + userAddress + '\'' +
                ", bleAddress='" + bleAddress + '\'' +
                ", type=" + type +
                ", remark='" + remark + '\'' +
                ", rssi=" + rssi +
                ", nbRssi=" + nbRssi +
                ", writeHex='" + writeHex + '\'' +
                ", upload='" + upload + '\'' +
                ", totalUsed=" + totalUsed +
                ", remainMoney=" + remainMoney +
                ", statusName='" + statusName + '\'' +
                ", battery=" + battery +
                ", isWrited=" + isWrited +
                ", cycleNum=" + cycleNum +
                ", endNum1=" + endNum1 +
                ", endNum2=" + endNum2 +
                ", meterStatus=" + meterStatus +
                ", isEmp=" + isEmp +
                ", shutOffAmount=" + shutOffAmount +
                ", areacode=" + areacode +
                ", usercode1=" + usercode1 +
                ", usercode2=" + usercode2 +
                ", metermodel='" + metermodel + '\'' +
                ", versionmodel='" + versionmodel + '\'' +
                ", sampling=" + sampling +
                ", rate=" + rate +
                ", buyCount=" + buyCount +
                ", data='" + data + '\'' +
                ", readHex='" + readHex + '\'' +
                ", isTemp=" + isTemp +
                ", ladderOnePrice=" + ladderOnePrice +
                ", ladderTwoPrice=" + ladderTwoPrice +
                ", ladderThreePrice=" + ladderThreePrice +
                ", currentPeriod='" + currentPeriod + '\'' +
                ", memberInfo='" + memberInfo + '\'' +
                ", loginID='" + loginID + '\'' +
                ", childIndex=" + childIndex +
                ", useValue=" + useValue +
                ", limitValue=" + limitValue +
                ", openDate='" + openDate + '\'' +
                ", writePeriod=" + writePeriod +
                ", setTime=" + setTime +
                ", lowPower=" + lowPower +
                ", forceOpenValve=" + forceOpenValve +
                ", minConsumption=" + minConsumption +
                ", isMinCons=" + isMinCons +
                ", isMoneyCons=" + isMoneyCons +
                ", isCardError=" + isCardError +
                ", errorCode=" + errorCode +
                ", buySuccess=" + buySuccess +
                ", needFix=" + needFix +
                ", updateTime='" + updateTime + '\'' +
                ", nbDate='" + nbDate + '\'' +
                ", buyCoding='" + buyCoding + '\'' +
                ", needSubpac=" + needSubpac +
                ", isUseMoney=" + isUseMoney +
                ", samplingMode='" + samplingMode + '\'' +
                ", isNbWork=" + isNbWork +
                ", periodUsed=" + periodUsed +
                ", wp=" + wp +
                ", waterPrice=" + waterPrice +
                ", mDatabean=" + mDatabean +
                '}';
    }
}
