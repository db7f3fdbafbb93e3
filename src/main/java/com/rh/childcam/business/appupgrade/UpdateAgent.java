/*
 * Holds one process-wide IAppUpdate and decides whether a periodic version check is due. init must
 * run before getAppUpdate returns anything, and each call replaces the instance. isLongInterCheck
 * compares the current time with the time stored after the last successful check.
 */
package com.rh.childcam.business.appupgrade;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.rh.childcam.business.appupgrade.interfaces.IAppUpdate;
import com.rh.childcam.common.SharePreferenceManager;
import com.selnelor.dashcam.utils.LogAgent;

public class UpdateAgent {
    private static UpdateAgent instance;
    IAppUpdate mAppUpdate;
    Context mContext;

	public static UpdateAgent getInstance(){
        if (instance == null) {
            instance = new UpdateAgent();
        }
        return instance;
    }

	public void init(){
        mAppUpdate = new AppUpdateImp();
	}

	public void unInit(){
	};

	/**
	 * Seven days in milliseconds, 604,800,000, which still fits in an int.
	 */
	final static long INTER_CHECK = 7 * 24 * 60 * 60 * 1000;
	
	public boolean isLongInterCheck(Context context) {
		long lastUpdate = SharePreferenceManager.getInstance().getLastUpdate(context);
		return System.currentTimeMillis() - lastUpdate > INTER_CHECK ? true : false;
	}
	public IAppUpdate getAppUpdate(){
		return mAppUpdate;
	}
	UpdateService updateService;
	/**
	 * Keeps the UpdateService handed out by UpdateBind once a bind succeeds.
	 */
	ServiceConnection serConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogAgent.d("", " service onConnected");
			updateService = ((UpdateService.UpdateBind) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};
}
