/*
 * Application entry point that sets up process-wide services in a fixed order in onCreate. The
 * crash handler comes first, then logging, AppContext, the camera library's device type and data
 * path, screen metrics, the SSL hostname verifier, sound and the upgrade agent. attachBaseContext
 * and onConfigurationChanged apply the language setting from MultiLanguageUtil to the context. The
 * static instance and context fields are set in onCreate and give other code access to the running
 * application. restart finishes all tracked activities and schedules a relaunch before killing the
 * process.
 */
package com.rh.childcam.main;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.GlobalData;
import com.onecolor.commonframework.common.SysConstants;
import com.selnelor.dashcam.utils.LogAgent;
import com.rh.childcam.business.SoundEffect;
import com.rh.childcam.business.appupgrade.UpdateAgent;
import com.rh.childcam.utils.AppUtils;
import com.rh.childcam.utils.MultiLanguageUtil;
import com.rh.childcam.utils.ScreenUtils;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class CcApplication  extends Application{
    public static final String TAG = "CcApplication";



    static Context context;

    private static CcApplication instance = null;

    /**
     * Before onCreate runs, this builds a plain object with no base context; onCreate then
     * replaces instance with the real application.
     */
    public static CcApplication getInstance() {
        if (instance == null) {
            instance = new CcApplication();
        }
        return instance;
    }

    public String userName;
    public String password;

    public String id;
    public String hid;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getInstance returns the real application to any code run by the
        // later setup steps.
        instance = this;
        // Registered before the other setup steps, so the handler is already in place while they
        // run.
        CrashHandler crashHandler = CrashHandler.getInstance();
        //注册crashHandler
        crashHandler.init(this);
        initLog();
        // Sets SysConstants.isPub by comparing the app's label with a fixed name.
        SysConstants.isPub = AppUtils.getAppLabel(this).equals("ikCamera");
        // Must come before MainActivityManager is first used, because its constructor reads the
        // Application from AppContext.
        AppContext.getInstance().init(this);
        context = getApplicationContext();
        initDev();
//        初始化屏幕信息
        ScreenUtils.init(this);
        // Sets a browser-compatible hostname verifier on the shared SSLSocketFactory of the Apache
        // HTTP library, which affects every connection that uses that factory.
        SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        SoundEffect.getInstance().initRing(this);
        UpdateAgent.getInstance().init();
    }

    private void initDev() {
        // The device type is set before the library's file data path is set up.
        DeviceType.setCurrentDevice(DeviceType.Devices.DRIVING_RECORD);
        GlobalData.initFileDataPath(getApplicationContext());
    }

    private void initLog() {
        LogAgent.init(this);
        LogAgent.setPrinterType(1);
        LogAgent.setFilterType(1);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Applies the language to the base context before any resources are loaded through it; the
        // language is applied again to the application context when the configuration changes.
        MultiLanguageUtil.getInstance().setConfiguration(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //获取改变后的语言标志
        MultiLanguageUtil.getInstance().setConfiguration(getApplicationContext());
    }

    public void restart() {
        // Finishes the tracked activities, then sets a one-shot RTC alarm one second ahead that
        // fires this package's launch intent. Killing the process last leaves the alarm to start a
        // fresh one.
        MainActivityManager.getInstance().finishAllActivity();
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static Context getContext() {
        // Null until onCreate sets it.
        return context;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
