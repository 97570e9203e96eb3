/*
 * Mutable holder for one Bluetooth meter. The Bluetooth name, address and signal value come in
 * through the constructor; the meter's readings and settings are filled in through setters
 * afterwards. No field is checked or derived from another, and toString prints every field.
 */
package com.zallenix.bluetoothmeter.bean;

public class DeviceBean {

    /**
     * bleName and bleAddress describe the Bluetooth peripheral. mAddress below is a separate field
     * with its own accessors.
     */
    private String bleName;
    private String bleAddress;
    /**
     * Signal value given at construction; setRssi may overwrite it later.
     */
    private int mRssi;

    private String mAddress;
    /**
     * Amounts are held as double, and the setters store them as given with no rounding or range
     * check.
     */
    private double mRemain;
    private double mTotalUsed;
    private int mBattery;
    private String valusStatus;
    private int meterStatus;
    private String batteryStatus;
    private int areacode;
    private int usercode1;
    private int usercode2;
    private String metermodel;
    private int versionmodel;
    private double sampling;
    private int rate;
    private String data;
    private String userName;
    /**
     * Booleans start false and ints start 0 until a setter runs. A fresh bean therefore cannot be
     * told apart from one whose meter reported zero or false.
     */
    private boolean isEmp;
    private boolean setTime;
    private boolean forceOpenValve;
    private boolean lowPower;
    private boolean isCheck;
    private int sleepTime;
    private int type;
    private boolean isUseMoney;
    //nb工作状态
    private boolean isNbWork;
    private String samplingMode;

    /**
     * Only the three Bluetooth values are set here. Every other String field stays null until its
     * setter runs, so readers of getAddress or getUserName should handle null.
     */
    public DeviceBean(String bleName, String bleAddress, int rssi) {
        this.bleName = bleName;
        this.bleAddress = bleAddress;
        this.mRssi = rssi;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The field isUseMoney is exposed as isUseMoney()/setUseMoney(), the JavaBeans boolean naming,
     * so bean-based tools see the property as useMoney.
     */
    public boolean isUseMoney() {
        return isUseMoney;
    }

    public void setUseMoney(boolean useMoney) {
        isUseMoney = useMoney;
    }

    public boolean isNbWork() {
        return isNbWork;
    }

    public void setNbWork(boolean nbWork) {
        isNbWork = nbWork;
    }

    public String getSamplingMode() {
        return samplingMode;
    }

    public void setSamplingMode(String samplingMode) {
        this.samplingMode = samplingMode;
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        this.mRssi = rssi;
    }


    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public double getRemain() {
        return mRemain;
    }

    public void setRemain(double remain) {
        this.mRemain = remain;
    }

    public double getTotalUsed() {
        return mTotalUsed;
    }

    public void setTotalUsed(double totalUsed) {
        this.mTotalUsed = totalUsed;
    }

    public int getBattery() {
        return mBattery;
    }

    public void setBattery(int battery) {
        this.mBattery = battery;
    }

    public String getValusStatus() {
        return valusStatus;
    }

    public void setValusStatus(String valusStatus) {
        this.valusStatus = valusStatus;
    }

    public int getMeterStatus() {
        return meterStatus;
    }

    public void setMeterStatus(int meterStatus) {
        this.meterStatus = meterStatus;
    }

    public String getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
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

    public int getVersionmodel() {
        return versionmodel;
    }

    public void setVersionmodel(int versionmodel) {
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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isSetTime() {
        return setTime;
    }

    /**
     * Named setSetTime because the boolean property itself is called setTime; its getter is
     * isSetTime.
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

    /**
     * isEmp, isCheck and isNbWork follow the same pattern: the field keeps its is-prefix while the
     * setter drops it.
     */
    public boolean isEmp() {
        return isEmp;
    }

    public void setEmp(boolean emp) {
        isEmp = emp;
    }

    public boolean isLowPower() {
        return lowPower;
    }

    public void setLowPower(boolean lowPower) {
        this.lowPower = lowPower;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }


    /**
     * sleepTime is a plain int, and no unit is fixed in this class.
     */
    public int getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    /**
     * Strings are wrapped in single quotes and null fields print as the text null, so a missing
     * userName shows as userName='null'.
     */
    @Override
    public String toString() {
        return "DeviceBean{" +
                "bleName='" + bleName + '\'' +
                ", bleAddress='" + bleAddress + '\'' +
                ", mRssi=" + mRssi +
                ", mAddress='" + mAddress + '\'' +
                ", mRemain=" + mRemain +
                ", mTotalUsed=" + mTotalUsed +
                ", mBattery=" + mBattery +
                ", valusStatus='" + valusStatus + '\'' +
                ", meterStatus=" + meterStatus +
                ", batteryStatus='" + batteryStatus + '\'' +
                ", areacode=" + areacode +
                ", usercode1=" + usercode1 +
                ", usercode2=" + usercode2 +
                ", metermodel='" + metermodel + '\'' +
                ", versionmodel=" + versionmodel +
                ", sampling=" + sampling +
                ", rate=" + rate +
                ", data='" + data + '\'' +
                ", userName='" + userName + '\'' +
                ", isEmp=" + isEmp +
                ", setTime=" + setTime +
                ", forceOpenValve=" + forceOpenValve +
                ", lowPower=" + lowPower +
                ", isCheck=" + isCheck +
                ", sleepTime=" + sleepTime +
                ", type=" + type +
                ", isUseMoney=" + isUseMoney +
                ", isNbWork=" + isNbWork +
                ", samplingMode='" + samplingMode + '\'' +
                '}';
    }
}
