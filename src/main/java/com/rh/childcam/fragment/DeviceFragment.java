/*
 * Shows whether the camera's Wi-Fi is configured and connected, and opens the SSID setup screen.
 * updateDevInf reads the configured flag from CamManager and the access point from DataManager. It
 * fills a formatted status line and an icon, and runs when the view is built and again on every
 * resume. Both buttons start SetWifiSSIDActivity; the switch button also clears the configured
 * flag and finishes the host activity.
 */
package com.rh.childcam.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnelor.dashcam.R;
import com.selnelor.dashcam.utils.LogAgent;
import com.rh.childcam.activitys.SetWifiSSIDActivity;
import com.rh.childcam.business.CamManager;
import com.rh.childcam.business.DataManager;
import com.rh.childcam.business.net.beans.WifiApBeans;
import com.rh.childcam.main.BaseFragment;

public class DeviceFragment extends BaseFragment  implements View.OnClickListener{
    private static final String TAG = "DeviceFragment";
    private boolean isConnected;
    private boolean willSetStpWifi;
    private TextView tvDevInf;
    private ImageView ivStatus;
    private WifiApBeans wifiAp;
    private Button btSwitchWifi;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_cc_device, container,false);
        initView(view);
        return view;

    }

    @Override
    public void onResume (){
        super.onResume();
        // Re-reads CamManager and DataManager each time the fragment comes back to the foreground,
        // so the status matches their current values.
        updateDevInf();
    }

    private void initView(View view){
        view.findViewById(R.id.tvConfig).setOnClickListener(this);
        view.findViewById(R.id.ivWifiTypeTip).setOnClickListener(this);
        ivStatus = view.findViewById(R.id.ivWifiTypeTip);
        btSwitchWifi = view.findViewById(R.id.btSwitchWifi);
        btSwitchWifi.setOnClickListener(this);
        tvDevInf = view.findViewById(R.id.tvDevInf);
        // Also runs here, so on first display the status is filled twice: once from onCreateView
        // and once from onResume.
        updateDevInf();
    }

    @Override
    public void onClick (View v){
        switch (v.getId()) {

            case R.id.ivWifiTypeTip:
                // Tapping the status icon is handled but does nothing.
                break;

            case R.id.tvConfig:
                goSetWifiType();
                break;

            case R.id.btSwitchWifi:
                goSwitchWifi();
                break;
        }
    }

    private void goSetWifiType(){
        Intent intent = new Intent(getActivity(), SetWifiSSIDActivity.class);
        startActivity(intent);
    }

    private void goSwitchWifi(){
        Intent intent = new Intent(getActivity(), SetWifiSSIDActivity.class);
        // The flag is cleared before the setup screen starts. The host activity is then finished,
        // so the user does not return to it with Back.
        CamManager.getInstance().setHasConfig(false);
        startActivity(intent);
        getActivity().finish();
    }

    private void updateDevInf(){

        try {
            String infFormator = getActivity().getResources().getString(R.string.cc_device_inf);
            // Three outcomes. Not configured gives "unset" and "disconnected" with the failure
            // icon. Configured with no access point, or an empty SSID, gives the same text and
            // icon. Otherwise the SSID is shown with "connected" and the success icon.
            if(!CamManager.getInstance().isHasConfig()){
                String devInf = String.format(infFormator, getString(R.string.cc_dev_unset), getString(R.string.cc_dev_disconnect));
                ivStatus.setImageResource(R.drawable.cc_ic_wifi_connect_failure);
                tvDevInf.setText(devInf);
                willSetStpWifi = false;
            } else {
                wifiAp = DataManager.getInstance().wifiAp;
                LogAgent.d(TAG, "updateDevInf: " + (wifiAp != null ? wifiAp.toString() : "wifiAp is null"));
                // This icon is always overwritten by one of the two branches below.
                ivStatus.setImageResource(wifiAp == null? R.drawable.cc_ic_wifi_connect_failure : R.drawable.cc_ic_wifi_connect_succ);
                if(wifiAp == null || TextUtils.isEmpty(wifiAp.ssid)){
                    String devInf = String.format(infFormator, getString(R.string.cc_dev_unset), getString(R.string.cc_dev_disconnect));
                    ivStatus.setImageResource(R.drawable.cc_ic_wifi_connect_failure);
                    tvDevInf.setText(devInf);
                    willSetStpWifi = true;
                } else {
                    String devInf = String.format(infFormator, wifiAp.ssid, getString(R.string.cc_dev_connected));
                    ivStatus.setImageResource(R.drawable.cc_ic_wifi_connect_succ);
                    tvDevInf.setText(devInf);
                    willSetStpWifi = wifiAp.isAp;
                }
            }
            willSetStpWifi = true;
        } catch (Exception e) {
            LogAgent.d("can not updateVersion");
        }
    }


}
