/*
 * Implements each OnAppLifeListener callback as an empty method, so a listener can extend this
 * class and override only the events it needs. MainActivityManager's notifiers never call
 * onAppCreated or onAppTerminated.
 */
package com.rh.childcam.main;

import android.app.Activity;
import android.app.Application;

public class OnAppLifeListenerAdapter implements OnAppLifeListener {

    @Override
    public void onAppCreated(Application application) {
    }

    @Override
    public void onAppTerminated(Application application) {
    }

    @Override
    public void onAppBecomingForground(Activity act) {
    }

    @Override
    public void onAppBecommingBackground(Activity act) {
    }

    @Override
    public void onAppBecomingActive(Activity act) {
    }

    @Override
    public void onAppBecomingInactive(Activity act) {
    }

}
