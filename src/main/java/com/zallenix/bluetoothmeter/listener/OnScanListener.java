/*
 * Callback taking a scan result's name, address, RSSI and raw advertised bytes.
 */
package com.zallenix.bluetoothmeter.listener;

public interface OnScanListener {

    void scan(String name, String address, int rssi, byte[] advertisedData);
}
