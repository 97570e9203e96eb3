/*
 * Callback interface passing a clicked list position and its area entry.
 */
package com.zallenix.bluetoothmeter.listener;

import com.zallenix.bluetoothmeter.bean.DeviceAreaInfo;

/**
 * 所有区域item点击事件的回调接口
 */
public interface AllAreaItemClickListener {
  public void itemClickListener(int position, DeviceAreaInfo.Arealist bean);
}
