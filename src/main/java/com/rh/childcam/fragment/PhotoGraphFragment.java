/*
 * Inflates the photo screen and sends taps on its two tab rows, device and phone, through onClick
 * to one switch method per tab.
 */
package com.rh.childcam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selnelor.dashcam.R;
import com.rh.childcam.main.BaseFragment;

public class PhotoGraphFragment extends BaseFragment implements View.OnClickListener {

    LinearLayout llPhotoTabDev;
    LinearLayout llPhotoTabPhone;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_photo, container,false);
        initView(view);
        return view;

    }

    @Override
    public void onResume (){
        super.onResume();
    }

    private void initView(View view){
        llPhotoTabDev = view.findViewById(R.id.llPhotoTabDev);
        // Both rows share this fragment as their listener, so onClick tells them apart by view id.
        llPhotoTabDev.setOnClickListener(this);
        llPhotoTabPhone = view.findViewById(R.id.llPhotoTabPhone);
        llPhotoTabPhone.setOnClickListener(this);
    }

    @Override
    public void onClick (View v){
        // Views with any other id fall through the switch and are ignored.
        switch (v.getId()) {

            case R.id.llPhotoTabDev:
                switchDevPhoto();
                break;

            case R.id.llPhotoTabPhone:
                switchPhonePhoto();
                break;
        }
    }

    private void switchDevPhoto(){
    }

    private void switchPhonePhoto(){

    }
}
