/*
 * Implements IAppUpdate by asking the cloud for the newest version, keeping the answer, and
 * downloading and installing it through AppDownloader. requstCheckUpdate must succeed before
 * startDownload, which fails at once without a stored answer. Each download event goes both to the
 * OnInstallListener and out as a broadcast with UpdateService's actions, which the service turns
 * into a notification. init starts a HandlerThread that unInit quits.
 */
package com.rh.childcam.business.appupgrade;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rh.childcam.business.appupgrade.interfaces.IAppDownLoader;
import com.rh.childcam.business.appupgrade.interfaces.IAppUpdate;
import com.rh.childcam.business.net.frame.CloudAPI;
import com.rh.childcam.business.net.frame.OnResultCallback;
import com.rh.childcam.common.SharePreferenceManager;
import com.rh.childcam.main.AppContext;
import com.rh.childcam.utils.AppUtils;

public class AppUpdateImp implements IAppUpdate {

	public static final int ACTION_REQUEST_CHECK_UPDATE = 1;
	public static final int ACTION_REQUEST_DOWNLOAD = 1;
	Handler mHandler;
	HandlerThread mHandlerThread = null;
	AppDownloader mAppDownloader;
	Context mContext = AppContext.getInstance().getAppContext();
	PVersionCheck mLastUpdateInfo;
	/**
	 * Reset by each startDownload and set by stopDownload; it only holds back the failure report
	 * on the missing-path branch.
	 */
	boolean mIsCancleInstall;

	@Override
	public void init() {
		mHandlerThread = new HandlerThread(AppUpdateImp.class.getName());
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int action = msg.arg1;
			}
		};
	}

	@Override
	public void requstCheckUpdate(final OnCheckVersionListener onCheckVersionListener) {
		// Any non-null answer is reported as a new version without comparing version codes here;
		// the success time is saved so UpdateAgent.isLongInterCheck can measure the interval.
		CloudAPI.request(CloudAPI.CMD_VERSION_CHECK, takeVersionCheck(), new PVersionCheck(), new OnResultCallback<PVersionCheck>() {

			@Override
			public void onSuccess(PVersionCheck result) {
				if (result != null) {
					mLastUpdateInfo = result;
					onCheckVersionListener.onEvent(OnCheckVersionListener.EID_CHECK_HAS_NEW, mLastUpdateInfo);
					SharePreferenceManager.getInstance().saveLastUpdate(mContext, System.currentTimeMillis());
				} else {
					onCheckVersionListener.onEvent(OnCheckVersionListener.EID_CHECK_FAILURE, null);
				}
			}

			@Override
			public void onError(int errCode, Exception e) {
				onCheckVersionListener.onEvent(OnCheckVersionListener.EID_CHECK_FAILURE, null);
			}
		});
		
	}

	@Override
	public void startDownload(final OnInstallListener onInstallListener) {
		mIsCancleInstall = false;
		if (mLastUpdateInfo == null) {
			onInstallListener.onEvent(OnInstallListener.EID_INSTALL_FAILURE, -1);
			return;
		}
		// Cancelling the earlier downloader clears its callback, so it sends no further events to
		// the old listener.
		if (mAppDownloader != null) {
			mAppDownloader.cancelDownLoad();
		}
		mAppDownloader = new AppDownloader(mContext, mLastUpdateInfo);
		mAppDownloader.startDownLoadApk(new IAppDownLoader() {
			
			@Override
			public void onEvent(int what, Object obj) {
				if (AppDownloader.DOWN_FINISH == what) {
					Intent intent = new Intent();
					String fn = mAppDownloader.getApkLocalFilePath();
					if (fn == null) {
						intent.setAction(UpdateService.INSTALLERR_ACTION);
						mContext.sendBroadcast(intent);
						if (!mIsCancleInstall) {
							onInstallListener.onEvent(OnInstallListener.EID_INSTALL_FAILURE, -1);
						}
						return;
					}
					intent.setAction(UpdateService.INSTALING_ACTION);
					mContext.sendBroadcast(intent);
					onInstallListener.onEvent(OnInstallListener.EID_INSTALL_INSTALL_FINAL, 0);
					AppUtils.installApp(mContext, fn);
				} else {
					// DOWN_GRESS and DOWN_FAILURE both land here: a failure arrives as a
					// downloading event with -2, and its broadcast has no progress extra, so the
					// receiver reads 0.
					Intent intent = new Intent();
					intent.setAction(UpdateService.DOWNLOADING_ACTION);
					if (AppDownloader.DOWN_GRESS == what && obj != null) {
						intent.putExtra(UpdateService.DOWNLOAD_PROGRESS, (Integer) obj);
					}
					mContext.sendBroadcast(intent);
					
					if (onInstallListener != null) {
						onInstallListener.onEvent(OnInstallListener.EID_INSTALL_DOWNLOADING, (Integer) obj);
					}
				}
			}
		});
	}

	@Override
	public void stopDownload() {
		mIsCancleInstall = true;
		// The partial file stays on disk; the next start deletes it because its signature check
		// fails.
		mAppDownloader.cancelDownLoad();
	}

	@Override
	public void unInit() {
		mHandlerThread.quit();
	}

	/**
	 * The current version code is sent as a string; versionType stays null.
	 */
	private RVersionCheck takeVersionCheck() {
		RVersionCheck versionCheckInfo = new RVersionCheck();

		String version = AppUtils.getApkVersion(mContext);
		int versionCode = AppUtils.getApkVersionCode(mContext);

		versionCheckInfo.versionNumber = version;
		versionCheckInfo.versionCode = "" + versionCode;

		return versionCheckInfo;
	}

	@Override
	public PVersionCheck getNewVersion() {
		return mLastUpdateInfo;
	}

}
