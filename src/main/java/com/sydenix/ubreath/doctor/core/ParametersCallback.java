/*
 * Callback that carries a typed result on success or an error string.
 */
package com.sydenix.ubreath.doctor.core;

public interface ParametersCallback<T> {
	void onSuccess(T result);
	void onError(String error);
}
