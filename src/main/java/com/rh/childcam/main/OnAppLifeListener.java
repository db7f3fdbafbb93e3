package com.rh.childcam.main;

import android.app.Activity;
import android.app.Application;

/**
 * Foreground and background follow the resumed slot in MainActivityManager. Active and inactive
 * follow its stack going from empty to non-empty and back.
 */
public interface OnAppLifeListener {
    /**
     * 应用被建立
     *
     * @param application 当前应用
     */
    void onAppCreated(Application application);

    /**
     * 应用被终止
     *
     * @param application 当前应用
     */
    void onAppTerminated(Application application);

    /**
     * 应用进入前台位置
     *
     * @param act 当前Activity
     */
    void onAppBecomingForground(Activity act);

    /**
     * 应用进入后台位置
     *
     * @param act 当前Activity
     */
    void onAppBecommingBackground(Activity act);

    /**
     * 应用已经处于激活状态
     *
     * @param act 当前Activity
     */
    void onAppBecomingActive(Activity act);

    /**
     * 应用已经处于停止状态
     *
     * @param act 当前Activity
     */
    void onAppBecomingInactive(Activity act);
}
