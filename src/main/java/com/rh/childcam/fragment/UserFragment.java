/*
 * Shows the user page: device name, firmware version, app version and an optional Q&A row, with
 * rows that open other screens. initView wires every row to this fragment, then fills the app
 * version and Q&A visibility once. Each resume starts a background thread that asks
 * GlobalData.CAMERA_DEVICE for its attributes. On success, updateInf posts the name and firmware
 * version to the UI thread.
 */
package com.rh.childcam.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.R;
import com.onecolor.commonframework.common.SysConstants;
import com.rh.childcam.activitys.BindPhoneEditActivity;
import com.rh.childcam.activitys.DevNameModifyActivity;
import com.rh.childcam.activitys.QAActivity;
import com.rh.childcam.business.appupgrade.UpgradeActivity;
import com.rh.childcam.main.BaseFragment;
import com.selnelor.dashcam.utils.LogAgent;

public class UserFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvDevName;
    private TextView tvConnectStatus;
    private TextView tvFireWare;
    private TextView tvVersion;
    private LinearLayout llQA;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_cc_user, container,false);
        initView(view);
        return view;

    }

    @Override
    public void onResume (){
        super.onResume();
        requestCamInf();
    }

    private void initView(View view){
        view.findViewById(R.id.llAccountSafe).setOnClickListener(this);
        view.findViewById(R.id.llDevName).setOnClickListener(this);
        view.findViewById(R.id.llDevConnect).setOnClickListener(this);
        view.findViewById(R.id.llQA).setOnClickListener(this);
        view.findViewById(R.id.llLanguage).setOnClickListener(this);
        view.findViewById(R.id.llFireware).setOnClickListener(this);
        view.findViewById(R.id.llAppVersion).setOnClickListener(this);

        tvDevName = view.findViewById(R.id.tvDevName);
        tvConnectStatus =  view.findViewById(R.id.tvConnectStatus);
        tvFireWare =  view.findViewById(R.id.tvFireWare);
        tvVersion = view.findViewById(R.id.tvVersion);
        // llQA is held so updateQA can change its visibility.
        llQA = view.findViewById(R.id.llQA);
        updateVersion();
        updateQA();
    }

    @Override
    public void onClick (View v){
        // Q&A, device name and app version open a screen. The other rows get this listener but no
        // case handles them.
        switch (v.getId()) {

            case R.id.llQA:
                goQA();
                break;
            case R.id.llAccountSafe:
                // The account row has a case but takes no action.
                break;
            case R.id.llDevName:
                goEditDevName();
                break;
            case R.id.llAppVersion:
                // The app version row opens the upgrade screen.
                startActivity(new Intent(getActivity(), UpgradeActivity.class));
                break;
        }
    }

    private void goAccountSafe(){
        Intent intent = new Intent(getActivity(), BindPhoneEditActivity.class);
        startActivity(intent);
    }

    private void goEditDevName(){
        Intent intent = new Intent(getActivity(), DevNameModifyActivity.class);
        startActivity(intent);
    }

    private void goQA(){
        Intent intent = new Intent(getActivity(), QAActivity.class);
        startActivity(intent);
    }

    private void getDevName(){


    }

    private void requestCamInf(){
       // Runs off the UI thread, and a new thread starts on every resume.
       new Thread(new Runnable() {
            @Override
            public void run() {
                // The same deviceAttr object is passed in and then displayed. Only a return of 0
                // leads to an update, so on any other result the views keep their previous text.
                if(GlobalData.CAMERA_DEVICE.getDeviceAttr(GlobalData.CAMERA_DEVICE.deviceAttr) == 0) {
                    updateInf(GlobalData.CAMERA_DEVICE.deviceAttr);
                }
            }
        }).start();
    }

    private void updateInf(final Common.DeviceAttr deviceAttr){
        // Views may only be touched on the UI thread, so the update is posted there; a fragment
        // that has left its activity meanwhile has nothing to update.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvDevName.setText(deviceAttr.name);
                tvFireWare.setText(deviceAttr.softVersion);
            }
        });

    }

    private void updateQA(){
        // When SysConstants.isPub is true, the Q&A row is removed from the layout.
        llQA.setVisibility(SysConstants.isPub ? View.GONE : View.VISIBLE);
    }
    private void updateVersion(){

        try {
            // A missing package, or a null activity, lands in the catch, and the version text
            // stays as laid out.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // The versionName is formatted into the cc_user_app_version string resource.
            String versionInf = String.format(getActivity().getResources().getString(R.string.cc_user_app_version), packageInfo.versionName);
            tvVersion.setText(versionInf);
        } catch (Exception e) {
            LogAgent.d("can not updateVersion");
        }
    }

}
