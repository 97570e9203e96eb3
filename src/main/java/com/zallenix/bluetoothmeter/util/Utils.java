package com.zallenix.bluetoothmeter.util;

/*
 * 工具类
 */
public class Utils {
}
