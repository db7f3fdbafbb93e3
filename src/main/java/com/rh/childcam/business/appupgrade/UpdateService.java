/*
 * Service that owns its own AppUpdateImp and shows the download as a progress notification. On
 * create it posts a notification at 0 and registers a receiver for the three actions AppUpdateImp
 * broadcasts. Progress broadcasts move the bar and set PlatformIsDowning, installing removes the
 * notification, and an install error clears the flag. Binding returns UpdateBind, which hands the
 * service instance to callers in the same process; onDestroy unregisters the receiver.
 */
package com.rh.childcam.business.appupgrade;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.selnelor.dashcam.R;
import com.rh.childcam.activitys.CamSyncActivity;
import com.rh.childcam.business.appupgrade.interfaces.IAppUpdate;
import com.selnelor.dashcam.utils.LogAgent;

public class UpdateService extends Service {
	public static final String DOWNLOAD_PROGRESS = "progress";
	public static final String DOWNLOADING_ACTION = "com.glucose.app.upgrade";
	public static final String INSTALING_ACTION = "com.glucose.app.upgrade.installing";
	public static final String INSTALLERR_ACTION = "com.glucose.app.upgrade.installerr";
    public static final String FROM_NOTIF = "from_notif";
    public static final String VERSION_TAG = "progress";
    public static final String IS_UPGRADE = "is_upgrade";
	public static final String BROADCAST_ACTION = "com.glucose.app.broadcast.appupdate";
    public static final String APK_NAME = "apk_name";
	IAppUpdate mAppUpdate;
    /**
     * Static, so other code can see whether a download is in progress; it is set on each progress
     * broadcast and cleared on installing or install error.
     */
    public static boolean PlatformIsDowning = false;
	@Override
	public void onCreate() {
		super.onCreate();
		mAppUpdate = new AppUpdateImp();
		mAppUpdate.init();
		 LogAgent.d("ttlu", "onCreate...");
		 mNotificationManager =
		            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		        mBuilder = new NotificationCompat.Builder(this);
		doRegistReceiver();
	}

	@Override
	public void onDestroy() {
		mAppUpdate.unInit();
        if(appReceiver != null){
            unregisterReceiver(appReceiver);
            appReceiver = null;
        }
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogAgent.d("updateService", "");
		return new UpdateBind();
	}

	class UpdateBind extends Binder {
		public UpdateService getService() {
			return UpdateService.this;
		}
	}
	 @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        LogAgent.d("ttlu", "onStartCommand:intent="+intent);
	        return super.onStartCommand(intent, flags, startId);
	 }
	 MyBroadCastReceiver appReceiver = null;
	 private void doRegistReceiver() {
		 // The title must be set before createNotification, which reads it.
		 notificationName = "glucose";
		 createNotification(0);
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(UpdateService.DOWNLOADING_ACTION);
	        filter.addAction(UpdateService.INSTALING_ACTION);
	        filter.addAction(UpdateService.INSTALLERR_ACTION);
	        appReceiver = new MyBroadCastReceiver();
	        registerReceiver(appReceiver, filter);
	    }
	 private NotificationCompat.Builder mBuilder;
	 private NotificationManager mNotificationManager;
	 private int Notification_ID = 0;
	 public String notificationName = null;
	 /**
	  * Tapping opens CamSyncActivity in a restarted task, marked as coming from the notification,
	  * with UpgradeActivity on top. FLAG_UPDATE_CURRENT with request code 0 replaces the extras of
	  * an existing pending intent.
	  */
	 public void createNotification(int progress){
		 mBuilder.setWhen(System.currentTimeMillis());
		 mBuilder.setContentIntent(PendingIntent.getActivities(this, 0,
		                makeIntentStack(this, false),
		                PendingIntent.FLAG_UPDATE_CURRENT));
		 mBuilder.setSmallIcon(R.drawable.cc_icon);
        mBuilder.setContentTitle(notificationName);
        // The maximum of 100 matches the whole percentage the downloader reports.
        mBuilder.setProgress(100, progress, false);
        mNotificationManager.notify(Notification_ID, mBuilder.build());
    }

	private Intent[] makeIntentStack(Context context, Boolean doUpgrade) {
        Intent[] intents = new Intent[2];
        intents[0] = Intent.makeRestartActivityTask(
                new ComponentName(context, CamSyncActivity.class));
        intents[0].putExtra(FROM_NOTIF, true);
        intents[1] = new Intent(context, UpgradeActivity.class);
        intents[1].setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intents;
    }
	 /**
	  * Reuses the builder, so title, icon and tap action stay; the same ID replaces the shown
	  * notification instead of adding one.
	  */
	 public void setNotify(int progress){
		  mBuilder.setProgress(100, progress, false);
	        mNotificationManager.notify(Notification_ID, mBuilder.build());
		}
	 class MyBroadCastReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (UpdateService.DOWNLOADING_ACTION.equals(intent.getAction())) {
	                // 更新进度
	                int progress = intent.getIntExtra(UpdateService.DOWNLOAD_PROGRESS, 0);
	                PlatformIsDowning = true;
	                setNotify(progress);
	            } else if (UpdateService.INSTALING_ACTION.equals(intent.getAction())) {
	                PlatformIsDowning = false;
	                if (mNotificationManager != null) {
	                    // Removes the progress bar once the APK is handed to the installer.
	                    mNotificationManager.cancel(Notification_ID);
	                }
	            } else if (UpdateService.INSTALLERR_ACTION.equals(intent.getAction())) {
	                PlatformIsDowning = false;
	            }
	        }
	    }

}
