package com.rh.childcam.business.net.frame;

/**
 * Result of an asynchronous request: the reply, or an error code with the exception if there is
 * one.
 */
public interface OnResultCallback<T> {
    void onSuccess(T result);

    void onError(int errCode, Exception e);
}
