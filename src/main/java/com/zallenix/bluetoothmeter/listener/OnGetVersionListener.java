/*
 * Callback interface with one method that takes no arguments and returns nothing.
 */
package com.zallenix.bluetoothmeter.listener;

public interface OnGetVersionListener {
    void onGetVersion();
}
