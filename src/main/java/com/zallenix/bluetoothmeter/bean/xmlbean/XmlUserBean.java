package com.zallenix.bluetoothmeter.bean.xmlbean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * One user element inside users.
 */
@XStreamAlias("user")
public class XmlUserBean implements Serializable {
}
