/*
 * Collects a Wi-Fi network name and password and passes them to the QR-based network setup screen.
 * On each resume it prefills the name from the phone's current connection, unless a network is
 * already known. Replies from the network picker overwrite ssid, bssid and capability. A non-empty
 * bssid acts as the flag that stops later resumes from reading the connection again. Clicks route
 * through onClick to going back, moving on to QR setup, or skipping to the main screen with the
 * camera marked unconfigured.
 */
package com.rh.childcam.activitys;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnelor.cameralib.utils.HiWifiManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.utils.LogAgent;
import com.rh.childcam.business.CamManager;
import com.rh.childcam.business.EventBus.EventMessage;
import com.rh.childcam.main.ActivityConstants;
import com.rh.childcam.main.BaseActivity;
import com.rh.childcam.utils.CommonUtil;
import com.selnelor.cameralib.utils.ToastManager;

public class SetWifiSSIDActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SetWifiPwdActivity";

    String ssid;
    String bssid;
    /**
     * Holds the security string from the picker. It stays null when the network came from the
     * current connection.
     */
    String capability;

    boolean is5G;
    boolean isAp;
    EditText etSsid;
    EditText etPw;
    TextView tv5G;

    ImageView ivTip;
    AnimationDrawable animationDrawable;
    TextView tvSwitchWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();

    }


    @Override
    protected void onResume() {
        super.onResume();
        updateWifi();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker reply with request code CODE_WIFI_SELECT and RESULT_OK is handled. Its extras
        // replace ssid, bssid and capability, and capability is set nowhere else.
        if(requestCode == ActivityConstants.CODE_WIFI_SELECT&&resultCode == RESULT_OK) {
            ssid = data.getStringExtra("ssidSelect");
            bssid = data.getStringExtra("bssidSelect");
            capability = data.getStringExtra("securitSelect");
            etSsid.setText(ssid);
            // In AP mode the picked name must contain "koool" to get the fixed password filled in.
            // Any other name only shows a warning toast, and the 5 GHz check is skipped.
            if (isAp){
                if (ssid != null && (ssid.contains("koool"))) {
                    ToastManager.displayToast(this, R.string.cc_ssid_edit_toast_isAp);
                    etPw.setText("12345678");
                }else{
                    ToastManager.displayToast(this, R.string.cc_ssid_edit_toast_isnotAp);
                }
            }else{
                updateIs5G();
            }
        }
    }

    private void initView(){
        setContentView(R.layout.activity_cc_set_wifi_stp);
        ivTip = findViewById(R.id.ivWifiTypeTip);
        // The cast requires the layout's tip image to be an AnimationDrawable; any other drawable
        // throws ClassCastException here.
        animationDrawable = (AnimationDrawable) ivTip.getDrawable();
        animationDrawable.start();
        tv5G = findViewById(R.id.tv5GTip);
        tvSwitchWifi = findViewById(R.id.tvSwitchWifi);
        tvSwitchWifi.setOnClickListener(this);
        etSsid = findViewById(R.id.etSsid);
        etPw = findViewById(R.id.etPwd);
        findViewById(R.id.ivReturn).setOnClickListener(this);
        findViewById(R.id.btSkip).setOnClickListener(this);
        findViewById(R.id.btNext).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void goConfigOnQR(){
        // Reads the edit fields rather than the ssid field, so user edits win. Only an empty name
        // is rejected; an empty password is still sent.
        String ssid = etSsid.getText().toString().trim();
        String pwd = etPw.getText().toString().trim();
        if (TextUtils.isEmpty(ssid)){
            ToastManager.displayToast(this, R.string.cc_ssid_edit_toast_empty_ssid);
            return;
        }
        Intent intent = new Intent(this, ConfigNetOnQrActivity.class);
        intent.putExtra("ssid",ssid);
        intent.putExtra("pwd", pwd);
        // Sends null here unless the user picked a network from the picker.
        intent.putExtra("securitSelect", capability);
        startActivity(intent);
    }

    private void goHome(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("setWifiSkip", true);
        startActivityForResult(intent, ActivityConstants.CODE_WIFI_SELECT);
        finish();
    }

    private void refreshWifi(){
        updateWifi();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivReturn) {
            finish();
        } else if (id == R.id.btNext) {
            goConfigOnQR();
        } else if (id == R.id.btSkip) {
            // Clears the camera's configured flag before leaving so the main screen is entered
            // unconfigured.
            CamManager.getInstance().setHasConfig(false);
            goHome();
        } else if (id == R.id.tvSwitchWifi) {
            switchWifi();
        }
    }

    private void updateWifi(){
        // A known bssid, set by the picker or a previous lookup, keeps the chosen network from
        // being replaced on resume.
        if (!TextUtils.isEmpty(bssid)){
            return;
        }
        WifiInfo connectWifiSsid = CommonUtil.getConnectWifiSsid(this);
        if (connectWifiSsid != null){
            // Only a non-null connection updates the fields. With no result, the name field keeps
            // whatever it already shows.
            ssid = connectWifiSsid.getSSID();
            if (ssid != null) {
                // Android wraps UTF-8 SSIDs in double quotes, so "\"Home\"" becomes Home before
                // display.
                ssid = ssid.replace("\"", "");
            }
            // Storing the bssid means later resumes return early at the check above.
            bssid = connectWifiSsid.getBSSID();
            etSsid.setText(ssid);
            updateIs5G();
        }
    }

    private void switchWifi(){

    }

    private void updateIs5G(){
        // The check takes only this context, so its result cannot depend on the name typed or
        // picked.
        is5G = HiWifiManager.isWifi5G(this);
        if (is5G) {
            tv5G.setVisibility(View.VISIBLE);
            LogAgent.d(TAG, "updateIs5G: " + is5G);
            ToastManager.displayToast(this, R.string.cc_ssid_edit_toast_is5g);
        } else {
            tv5G.setVisibility(View.INVISIBLE);
        }
    }

    private void startAnim(){
        // Stops the running animation first, then loads a fresh animation resource and starts it.
        stopAnim();
        ivTip.setImageResource(R.drawable.anim_set_wifi_stp_tip);
        animationDrawable = (AnimationDrawable) ivTip.getDrawable();
        animationDrawable.start();
    }

    private void stopAnim(){
        if (animationDrawable != null){
            animationDrawable.stop();
        }
    }

    @Override
    public void onReceiveChildMsg(EventMessage message) {

    }

    public void getDoNotDisturbSlience() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification policy access exists only from API 24. Below that, nothing happens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
                // Opens the system screen where the user grants Do Not Disturb access. This
                // happens only when access is not yet granted.
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            }
        }
    }

}
