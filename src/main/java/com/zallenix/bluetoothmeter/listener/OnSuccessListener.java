/*
 * Single-method callback interface that receives an Android Intent on success.
 */
package com.zallenix.bluetoothmeter.listener;

public interface OnSuccessListener {
    void onSuccess(android.content.Intent intent);
}
