package com.selnelor.cameralib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The one short-toast helper of the app and the camera library. It may be called from any thread:
 * off the main thread the toast is posted to it.
 */
public class ToastManager {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void displayToast(Context context, int resId) {
        displayToast(context, context.getString(resId));
    }

    public static void displayToast(final Context context, final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
