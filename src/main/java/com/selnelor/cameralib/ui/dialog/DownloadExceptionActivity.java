package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnelor.cameralib.R;

/**
 * Asks what to do with files to download that already exist on the phone ("SameFileCount" of
 * them). The chosen option goes back with dlgType 5 as "Option": 1 overwrite all, 2 keep both,
 * 3 download only the new ones. Cancelling returns no result.
 */
public class DownloadExceptionActivity extends Activity {
    private static final int OPTION_OVERWRITE = 1;
    private static final int OPTION_KEEP_BOTH = 2;
    private static final int OPTION_ONLY_NEW = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cameralib_dialog_download_exception);

        int nSameCount = getIntent().getIntExtra("SameFileCount", 0);
        TextView tvMessage = findViewById(R.id.cameralib_tv_same_file);
        tvMessage.setText(String.format(getString(R.string.cameralib_same_file_count), nSameCount));

        setOptionButton(R.id.cameralib_btn_overwrite, OPTION_OVERWRITE);
        setOptionButton(R.id.cameralib_btn_keep_both, OPTION_KEEP_BOTH);
        setOptionButton(R.id.cameralib_btn_only_new, OPTION_ONLY_NEW);
        findViewById(R.id.cameralib_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setOptionButton(int viewId, final int option) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("dlgType", 5);
                intent.putExtra("Option", option);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
