package com.zallenix.bluetoothmeter.bean;

import java.io.Serializable;

/**
 * 子表的购买信息。GetCardInfo 可序列化，故此类也须可序列化。
 */
public class BuyInfo implements Serializable {
}
