package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selnelor.cameralib.R;

/**
 * Asks whether to delete. The result carries dlgType 3 and the boolean "oprateType", true only
 * when the user confirmed; cancelling, going back or touching outside answer false.
 */
public class ConfirmForActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cameralib_dialog_confirm);
        setReturnForResult(false);

        findViewById(R.id.cameralib_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReturnForResult(true);
                finish();
            }
        });
        findViewById(R.id.cameralib_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setReturnForResult(boolean bConfirm) {
        Intent intent = new Intent();
        intent.putExtra("dlgType", 3);
        intent.putExtra("oprateType", bConfirm);
        setResult(Activity.RESULT_OK, intent);
    }
}
