/*
 * Screen for entering a new device name, driven by the title bar's back button and an OK button.
 * OK trims the input and rejects an empty value with a toast. initView sets the layout, so it must
 * run before any view is looked up.
 */
package com.rh.childcam.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selnelor.dashcam.R;
import com.rh.childcam.business.EventBus.EventMessage;
import com.rh.childcam.common.customview.CustomTitlebar;
import com.rh.childcam.main.BaseActivity;
import com.selnelor.cameralib.utils.ToastManager;

public class DevNameModifyActivity extends BaseActivity implements View.OnClickListener {
    TextView tvDevName;
    EditText etDevName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView() {
        setContentView(R.layout.activity_cc_devname_modify);
        etDevName = findViewById(R.id.etDevNameModify);
        // Only the OK button is wired here; the title bar handles going back separately.
        findViewById(R.id.btOK).setOnClickListener(this);

        initTitlebar();
    }

    /* 初始化标题栏 */
    private void initTitlebar() {
        CustomTitlebar mCustomTitlebar = findViewById(R.id.ctTitle);
        mCustomTitlebar.initCustom("", CustomTitlebar.IMG_DEFAULT, getResources().getString(R.string.cc_user_bind_phone_valie_title), "", CustomTitlebar.IMG_NO);
        mCustomTitlebar.setBackgroundColor(getResources().getColor(R.color.transparent));
        mCustomTitlebar.setButtonOnClickCallback(new CustomTitlebar.ButtonCallback() {
            @Override
            public void OnClickResultCallback(CustomTitlebar.ButtonType buttonType, View view) {
                switch (buttonType) {
                    // The left image button closes the screen.
                    case LeftimgBtn:
                        finish();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        String devName = intent.getStringExtra("modifyDevName");
    }

    @Override
    public void onReceiveChildMsg(EventMessage msg) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void goNext() {
        // Trimming means input made only of spaces counts as empty; for example, "  " becomes "".
        String name = etDevName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            // The toast is shown and the method returns, so nothing else happens for empty input.
            ToastManager.displayToast(this, R.string.cc_common_empty);
            return;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btOK:
                goNext();
                break;

            default:
                break;
        }
    }
}
