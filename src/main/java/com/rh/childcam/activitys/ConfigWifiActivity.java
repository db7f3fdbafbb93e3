/*
 * Lets the user enter a Wi-Fi name and password for the camera and sends them through
 * CamManager.configWifiOnAp. The name can be typed, taken from a network picker's result or read
 * from the current connection in updateWifi. With the isAp extra set, a chosen name gets a hint
 * and a prefilled fixed password only if it contains a fixed marker; otherwise a 5 GHz network is
 * flagged. Pressing next shows a notice dialog and sends the values at the same time.
 */
package com.rh.childcam.activitys;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selnelor.cameralib.utils.HiWifiManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.utils.LogAgent;
import com.rh.childcam.utils.CommonUtil;
import com.rh.childcam.business.CamManager;
import com.rh.childcam.business.EventBus.EventMessage;
import com.selnelor.cameralib.common.OnCallback;
import com.rh.childcam.common.customview.dialog.CustomDialog;
import com.rh.childcam.main.ActivityConstants;
import com.rh.childcam.main.BaseActivity;
import com.selnelor.cameralib.utils.ToastManager;

public class ConfigWifiActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "SetWifiPwdActivity";
    /**
     * Set from HiWifiManager at start and re-checked after each new selection.
     */
    boolean is5G;
    /**
     * Taken from the launching intent's isAp extra, default false; it decides which check a
     * selected network gets.
     */
    boolean isAp;

    TextView tv5G, tvSwitchWifi;
    EditText etSsid, etPw;
    String ssid, bssid, capability;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView sets the content view, so it must run before anything looks up views.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker results that came back OK are handled; a cancelled pick leaves the fields as
        // they were.
        if (requestCode == ActivityConstants.CODE_WIFI_SELECT && resultCode == RESULT_OK) {
            CommonUtil.checkPort();
            ssid = data.getStringExtra("ssidSelect");
            bssid = data.getStringExtra("bssidSelect");
            capability = data.getStringExtra("securitSelect");
            etSsid.setText(ssid);
            if (isAp) {
                // The null check matters because the extra may be absent; such a result takes the
                // reject branch.
                if (ssid != null && ssid.contains("koool")) {
                    ToastManager.displayToast(this, "当前WiFi属于相机AP，可尝试连接");
                    // Fills in the fixed password that the code pairs with that marker.
                    etPw.setText("12345678");
                } else {
                    ToastManager.displayToast(this, "当前WiFi不属于相机AP，请重新选择");
                }
            } else {
                updateIs5G();
            }
        }
    }

    private void initView() {
        setContentView(R.layout.activity_cc_set_wifi_pwd);
        tv5G = findViewById(R.id.tv5G);
        tvSwitchWifi = findViewById(R.id.tvSwitchWifi);
        tvSwitchWifi.setOnClickListener(this);
        etSsid = findViewById(R.id.etSsid);
        etPw = findViewById(R.id.etPwd);
        findViewById(R.id.ivReturn).setOnClickListener(this);
        findViewById(R.id.btNext).setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        isAp = intent.getBooleanExtra("isAp", false);
        is5G = HiWifiManager.isWifi5G(this);
    }

    @Override
    public void onReceiveChildMsg(EventMessage msg) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void goNext() {
        // Read from the field rather than the stored ssid, so a name typed over a selected one is
        // what gets sent.
        String ssid = etSsid.getText().toString().trim();
        final String pwd = etPw.getText().toString().trim();
        // Only the name is required; an empty password is passed on as it is.
        if (TextUtils.isEmpty(ssid)) {
            ToastManager.displayToast(this, "SSID不能为空");
            return;
        }
        // The dialog is shown before the request starts and stays until the user closes it.
        showDialog();
        CamManager.getInstance().configWifiOnAp(ssid, pwd, new OnCallback<Boolean>() {
            @Override
            public void onCallback(int errorCode, String errorMsg, Boolean success) {
                success.booleanValue();
            }
        });

    }

    CustomDialog dialog;

    private void showDialog() {
        // Built on the first tap and reused on later ones.
        if (dialog == null) {
            dialog = new CustomDialog(this);
            dialog.setTitle("相机配网须知");
            dialog.setMessage("\n1.请观察相机的联网状态是否变更。\n"
                    + "2.当相机网络配置成功后将与手机断开连接，APP无法访问相机的相册，也无法视频同步，不能拍照与录像。\n" +
                    "3.如果配置失败，请检查WiFi名称和密码是否输入错误\n");
            dialog.setButtonText("知道了", null);
            dialog.setButtonProperty(new CustomDialog.IDialogsCallBack() {

                @Override
                public void DialogsCallBack(CustomDialog.ButtonType buttonType, CustomDialog customDialog) {
                    switch (buttonType) {
                        case leftButton:
                            // The dialog's one button dismisses it.
                            dialog.dismiss();
                            break;

                        default:
                            break;
                    }
                }
            });
        }
        dialog.show();
    }

    private void refreshWifi() {
        updateWifi();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivReturn:
                finish();
                break;

            case R.id.btNext:
                goNext();
                break;
            case R.id.tvSwitchWifi:
                switchWifi();
                break;

            default:
                break;
        }
    }

    private void updateWifi() {
        // Null when there is no connection; the fields and the text then stay unchanged.
        WifiInfo wifiInfo = com.rh.childcam.utils.CommonUtil.getConnectWifiSsid(this);
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            if (ssid != null) {
                // Android reports a UTF-8 SSID wrapped in double quotes, for example "\"home\"",
                // so the quotes are stripped to give "home".
                ssid = ssid.replace("\"", "");
            }
            bssid = wifiInfo.getBSSID();
            etSsid.setText(ssid);

            if (isAp) {
                if (ssid != null && ssid.contains("koool")) {
                    ToastManager.displayToast(this, "当前WiFi属于相机AP，可尝试连接");
                    etPw.setText("12345678");
                } else {
                    ToastManager.displayToast(this, "当前WiFi不属于相机AP，请重新选择");
                }
            } else {
                updateIs5G();
            }
        }
    }

    private void updateIs5G() {
        // Re-reads the flag and toggles the warning label; a 5 GHz result also shows a toast.
        is5G = HiWifiManager.isWifi5G(this);
        if (is5G) {
            tv5G.setVisibility(View.VISIBLE);
            LogAgent.d(TAG, "updateIs5G: " + is5G);
            ToastManager.displayToast(this, "当前WiFi为5G类型，不支持相机连接，请更换后使用");
        } else {
            tv5G.setVisibility(View.GONE);
        }
    }

    private void switchWifi() {
    }
}
