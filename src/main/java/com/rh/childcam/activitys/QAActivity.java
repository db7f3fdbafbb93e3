/*
 * Help page that shows a fixed web page in a WebView with JavaScript enabled, under a title bar
 * whose left image button closes the page. onCreate builds the view and starts the load, then
 * shows a toast asking the user to wait because the manual is large.
 */
package com.rh.childcam.activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selnelor.dashcam.R;
import com.rh.childcam.business.EventBus.EventMessage;
import com.rh.childcam.common.customview.CustomTitlebar;
import com.rh.childcam.main.BaseActivity;
import com.selnelor.cameralib.utils.ToastManager;

public class QAActivity extends BaseActivity {

    WebView wvQa;
    /**
     * This is the only page loaded, once in initView.
     */
    private static final String URL_QA = "https://mp.weixin.qq.com/mp/homepage?__biz=MzU5NzY5NDY5MA==&hid=2&sn=988da51211eb7be1e3ceda89370a344c&scene=1&devicetype=iMac+MacBookPro11%2C4+OSX+OSX+10.15+build(19A603)&version=12010210&lang=zh_CN&nettype=WIFI&ascene=0&session_us=gh_81b71708304d&pass_ticket=YOUR_PASS_TICKET&wx_header=1&uin=YOUR_UIN&key=YOUR_KEY&fontScale=100";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        initData();

        // The toast appears after loading has already started in initView.
        ToastManager.displayToast(this, "用户手册较大，请耐心等候");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReceiveChildMsg(EventMessage eventMessage) {

    }

    /**
     * The lint annotation covers the setJavaScriptEnabled call in this method.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        setContentView(R.layout.activity_cc_qa);
        wvQa = findViewById(R.id.wvQA);
        wvQa.getSettings().setJavaScriptEnabled(true);
        // Only above API 21, this keeps plain-http resources out of the https page.
        if (Build.VERSION.SDK_INT > 21) {
            wvQa.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Network images are left allowed, so the page's pictures load together with its text.
        wvQa.getSettings().setBlockNetworkImage(false);
        wvQa.loadUrl(URL_QA);

        initTitle();
    }

    private void initTitle() {
        CustomTitlebar customTitlebar = findViewById(R.id.ctTitle);
        customTitlebar.setButtonOnClickCallback(new CustomTitlebar.ButtonCallback() {

            @Override
            public void OnClickResultCallback(CustomTitlebar.ButtonType buttonType, View view) {

                switch (buttonType) {
                    // Only the left image button acts, by closing the page; other buttons are
                    // ignored.
                    case LeftimgBtn:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Runs after initView in onCreate and does nothing.
     */
    private void initData() {

    }
}
