/*
 * Single-method callback interface that hands over an int payment value.
 */
package com.zallenix.bluetoothmeter.listener;

public interface OnGetConfigListener {
    void onGetConfig(int payment);
}
