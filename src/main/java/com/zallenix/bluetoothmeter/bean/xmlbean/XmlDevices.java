/*
 * Wraps a list of XmlDeviceBean so that XStream reads and writes a devices root whose device
 * children go straight into mDeviceBean, with no wrapper element.
 */
package com.zallenix.bluetoothmeter.bean.xmlbean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

@XStreamAlias(value = "devices")
public class XmlDevices implements Serializable {


    @XStreamImplicit(itemFieldName = "device")
    private List<XmlDeviceBean> mDeviceBean;

    /**
     * Returns the stored list itself, which is null until it is set or filled.
     */
    public List<XmlDeviceBean> getDeviceBean() {
        return mDeviceBean;
    }

    public void setDeviceBean(List<XmlDeviceBean> deviceBean) {
        mDeviceBean = deviceBean;
    }

    @Override
    public String toString() {
        return "Devices{" +
                "mDeviceBean=" + mDeviceBean +
                '}';
    }
}
