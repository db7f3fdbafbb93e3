package com.rh.childcam.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Wraps one reusable spinner ProgressDialog and a throttled Toast for a single Activity. Each show
 * overload creates the dialog lazily, then updates the message and shows it, and most of them skip
 * all work once the Activity is finishing. cancelProgressDialog drops the instance, so the next
 * show builds a fresh one. Toasts share one timestamp and are suppressed within three seconds of
 * the last one shown.
 */
public class ProgressUtil {
    private Activity mContext;
    private ProgressDialog progressDialog = null;
    /**
     * Shared by both showToast overloads, so one toast blocks the other kind too.
     */
    long tostShowTime = 0;//记录最后一次toast显示的时间,
    public ProgressUtil(Activity mContext) {
        this.mContext = mContext;
    }

    public void showProgressDialog(String msg,DialogInterface.OnKeyListener onKeyListener) {
        if (mContext.isFinishing()) return;

        if (progressDialog == null) {

            progressDialog = new ProgressDialog(mContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelability is only set when the dialog is first built; a later call reuses the
            // existing dialog with whatever setting it was created with.
            progressDialog.setCancelable(true);

        }
        progressDialog.setMessage(msg);
        // Listeners stay attached to the reused dialog until replaced, so a later overload without
        // a listener keeps the earlier one.
        progressDialog.setOnKeyListener(onKeyListener);
        progressDialog.show();
    }
    public void showProgressDialog(String msg, boolean cancelled, DialogInterface.OnDismissListener onKeyListener) {
        if (mContext.isFinishing()) return;

        if (progressDialog == null) {

            progressDialog = new ProgressDialog(mContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(cancelled);

        }
        progressDialog.setMessage(msg);
        progressDialog.setOnDismissListener(onKeyListener);
        progressDialog.show();
    }

    public void showProgressDialog(String msg, DialogInterface.OnDismissListener onKeyListener) {
        showProgressDialog(msg, true, onKeyListener);
    }

    public void showProgressDialog(String msg) {
        if (mContext.isFinishing()) return;

        if (progressDialog == null) {

            progressDialog = new ProgressDialog(mContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public void showProgressDialog(String msg, boolean cancelable) {
        if (mContext.isFinishing()) return;

        if (progressDialog == null) {

            progressDialog = new ProgressDialog(mContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(cancelable);
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public void updateProgressDialog(String msg) {
        if (mContext.isFinishing()) return;

        if (progressDialog == null || msg == null) {
            return;
        }
        // Only changes the text of an existing dialog; it never creates or shows one.
        progressDialog.setMessage(msg);
    }

    public void cancelProgressDialog() {
        if (mContext.isFinishing()) return;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            // Clearing the field makes the next show call build a new dialog with its own
            // cancelable setting.
            progressDialog = null;
        }
    }

    public void showToast(int resid) {
        // The gap must exceed 3000 ms: after a toast at 10000, a call at 12000 (gap 2000) is
        // dropped and one at 13001 is shown.
        if (System.currentTimeMillis() - tostShowTime > 3000) {
            tostShowTime = System.currentTimeMillis();
            Toast.makeText(mContext, resid, Toast.LENGTH_LONG).show();
        }
    }

    public void showToast(String msg) {
        if (System.currentTimeMillis() - tostShowTime > 3000) {
            tostShowTime = System.currentTimeMillis();
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }
    }
}
