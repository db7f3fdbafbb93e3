/*
 * Shows one file's details in an activity: four string extras from the starting intent fill four
 * text views, and the OK button closes it.
 */
package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnelor.cameralib.R;

/**
 * Shows the lines FileProcessor.FileInfo prepared: "Filename", "StoragePath", "ModifyTime" and
 * "FileSize".
 */
public class FileInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the views. A missing extra is null,
        // which TextView.setText shows as empty text.
        setContentView(R.layout.cameralib_dialog_file_info);

        ((TextView) findViewById(R.id.cameralib_tv_file_name)).setText(getIntent().getStringExtra("Filename"));
        ((TextView) findViewById(R.id.cameralib_tv_storage_path)).setText(getIntent().getStringExtra("StoragePath"));
        ((TextView) findViewById(R.id.cameralib_tv_modify_time)).setText(getIntent().getStringExtra("ModifyTime"));
        ((TextView) findViewById(R.id.cameralib_tv_file_size)).setText(getIntent().getStringExtra("FileSize"));
        // OK only finishes and sets no result, so a caller that used startActivityForResult
        // receives RESULT_CANCELED.
        findViewById(R.id.cameralib_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
