/*
 * Root of an XStream document whose element is named jdkm, holding a list of users and a list of
 * devices.
 */
package com.zallenix.bluetoothmeter.bean.xmlbean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

@XStreamAlias("jdkm")
public class XmlBaseBean implements Serializable {

    /**
     * Because the collection is implicit, each XmlUsers entry becomes its own users element
     * directly under jdkm, with no wrapper element around the list.
     */
    @XStreamImplicit(itemFieldName = "users")
    private List<XmlUsers> mUsers;

    @XStreamImplicit(itemFieldName = "devices")
    private List<XmlDevices> mDevices;

    /**
     * The accessors drop the m prefix, but XStream maps fields, so element names come from
     * itemFieldName and not from these method names.
     */
    public void setUsers(List<XmlUsers> mUsers) {
        this.mUsers = mUsers;
    }

    public List<XmlUsers> getUsers() {
        return mUsers;
    }

    public List<XmlDevices> getDevices() {
        return mDevices;
    }

    public void setDevices(List<XmlDevices> mDevices) {
        this.mDevices = mDevices;
    }

    @Override
    public String toString() {
        return "XmlBaseBean{" +
                "mUsers=" + mUsers +
                ", mDevices=" + mDevices +
                '}';
    }
}
