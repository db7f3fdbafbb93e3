package com.selnelor.cameralib.common;

/**
 * Result of an asynchronous call: a code, a message and a value. Shared by the camera library and
 * the app; each caller documents the thread it calls back on.
 */
public interface OnCallback<T> {
    void onCallback(int code, String msg, T object);
}
