/*
 * Builds a progress dialog in code: Builder collects a title resource id and a message. create
 * then lays out a spinner and the message side by side in a padded horizontal row.
 */
package com.selnelor.cameralib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with a title, a spinning progress bar and a message.
 */
public class ProgressDialog extends Dialog {

    /**
     * Private, so dialogs come only from Builder.create.
     */
    private ProgressDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private int mTitleId;
        private String mMessage;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        /**
         * Each call builds a new dialog; the caller has to show it.
         */
        public ProgressDialog create() {
            ProgressDialog dialog = new ProgressDialog(mContext);
            dialog.setTitle(mTitleId);
            // 16 dp in pixels, e.g. 32 px at density 2.0, used around the row and between the
            // spinner and the message.
            int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
            LinearLayout content = new LinearLayout(mContext);
            content.setPadding(padding, padding, padding, padding);
            content.addView(new ProgressBar(mContext));
            TextView tvMessage = new TextView(mContext);
            tvMessage.setPadding(padding, 0, 0, 0);
            tvMessage.setText(mMessage);
            content.addView(tvMessage);
            dialog.setContentView(content);
            return dialog;
        }
    }
}
