/*
 * Callback interface with one argument-free method for a popup dismissal.
 */
package com.zallenix.bluetoothmeter.listener;

public interface PopupWindowDismissListener {
  public void onDismiss();
}
