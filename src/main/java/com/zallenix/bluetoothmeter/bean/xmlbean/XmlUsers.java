/*
 * Wraps a list of XmlUserBean so that XStream maps a users root to its user children, held in
 * mUsersBean with no wrapper element.
 */
package com.zallenix.bluetoothmeter.bean.xmlbean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

@XStreamAlias(value = "users")
public class XmlUsers implements Serializable {


    @XStreamImplicit(itemFieldName = "user")
    private List<XmlUserBean> mUsersBean;

    /**
     * Returns the stored list itself, which is null until it is set or filled.
     */
    public List<XmlUserBean> getUsersBean() {
        return mUsersBean;
    }

    public void setUsersBean(List<XmlUserBean> usersBean) {
        mUsersBean = usersBean;
    }

    @Override
    public String toString() {
        return "Users{" +
                "mUsersBean=" + mUsersBean +
                '}';
    }
}
