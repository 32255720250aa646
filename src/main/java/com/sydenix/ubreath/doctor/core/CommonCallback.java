/*
 * Receives an asynchronous call's outcome: success, or failure with a state string.
 */
package com.sydenix.ubreath.doctor.core;

/**
 * <b>功能描述：</b>总回调接口<br>
 */
public interface CommonCallback {
    public void onSuccess();

    public void onError(String state);
}
