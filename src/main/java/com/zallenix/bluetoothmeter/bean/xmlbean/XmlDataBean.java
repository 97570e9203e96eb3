package com.zallenix.bluetoothmeter.bean.xmlbean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * One data element inside device (历史数据).
 */
@XStreamAlias("data")
public class XmlDataBean implements Serializable {
}
