package com.rh.childcam.activitys;

import android.app.Activity;

/**
 * Account screen named by UserFragment.goAccountSafe, which nothing calls.
 */
public class BindPhoneEditActivity extends Activity {
}
