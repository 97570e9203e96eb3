/*
 * Six-method callback interface: four argument-free events (connect, disconnect, discovered, write
 * success) and two that carry an Android Intent.
 */
package com.zallenix.bluetoothmeter.listener;

public interface OnReceiveListener {

  public void onConnect();

  public void onDisconnect();

  public void onDiscovered();

  public void onRssiChanged(android.content.Intent intent);

  public void onWriteSuccess();

  public void onDataAvailable(android.content.Intent intent);
}
