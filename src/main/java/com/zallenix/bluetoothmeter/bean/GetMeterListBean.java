/*
 * Wraps a list of GetMeterInfo.Meter entries exposed by a single getter.
 */
package com.zallenix.bluetoothmeter.bean;

import java.util.List;

/**
 * 登录用户名下的表具列表。
 */
public class GetMeterListBean {

    private List<GetMeterInfo.Meter> meters;

    public List<GetMeterInfo.Meter> getMeters() {
        return meters;
    }
}
