/*
 * Downloads the update APK for one server version into a per-package folder on external storage
 * and reports progress, finish and failure to an IAppDownLoader. startDownLoadApk first reuses a
 * file already on disk when its package name and signatures match the installed app; otherwise it
 * deletes that file and starts a Download thread. The thread streams the HTTP body into the file,
 * sends a progress event only when the whole percentage changes, and checks length and signature
 * before it reports DOWN_FINISH. Cancelling clears the thread's own callback under its lock, so
 * nothing more is reported.
 */
package com.rh.childcam.business.appupgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.rh.childcam.business.appupgrade.interfaces.IAppDownLoader;
import com.rh.childcam.business.appupgrade.interfaces.IAppUpdate;
import com.rh.childcam.main.AppContext;
import com.rh.childcam.utils.FileUtils;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class AppDownloader {
	private final static String TAG = "AppDownloader";
	/**
	 * Filled by the constructor with <external storage>/<package>/downloads/apkupdate and shared
	 * by the reuse check and the Download thread.
	 */
	String mDownloadDir = null;

	IAppDownLoader downLoadCallBack;
	Download download;
	Context mContext;
	PVersionCheck mNewVersion;
	/**
	 * Event codes passed to IAppDownLoader.onEvent: progress carries a percentage, a finish
	 * carries the last percentage or -1 for a reused file, and a failure carries -2.
	 */
	public static final int DOWN_GRESS = 1;
	public static final int DOWN_FINISH = 2;
	public static final int DOWN_FAILURE = 5;
	IAppUpdate.OnInstallListener mListener;

	public AppDownloader(Context context, PVersionCheck newVersion) {
		mContext = context;
		mNewVersion = newVersion;
		setDownloadDir();
	}

	/**
	 * Takes the package name from the application context held by AppContext, not from mContext.
	 */
	private void setDownloadDir() {
		AppContext appCxt = AppContext.getInstance();
		Context context = appCxt.getApplication();
		String mExternalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		mExternalPath += File.separator + context.getPackageName();
		mDownloadDir = mExternalPath + File.separator + "downloads" + File.separator + "apkupdate";
	}

	/**
	 * For versionCode "42" this gives .../apkupdate/<package>_42.apk, so each server version gets
	 * its own file and an older download is never taken for a newer version.
	 */
	public String getApkLocalFilePath() {
		return mDownloadDir + "/" + getApkName();
	}

	private String getApkName() {
		String packageName = mContext.getPackageName();
		String apkFilename = packageName + "_" + mNewVersion.versionCode + ".apk";
		return apkFilename;
	}

	/**
	 * True only when the archive parses, names this app's package, has at least one signature and
	 * its signature array equals the installed one element by element; a failed lookup of the
	 * installed package gives false.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	 /**
	  * Does nothing before the first start; a read already blocked in the thread still runs until
	  * it returns or times out.
	  */
	 public void cancelDownLoad() {
	        if (download != null) {
	            download.downLoadCancel();
	            downLoadCallBack = null;
	            LogAgent.d(TAG, "cancelDownLoad...");
	        }
	    }

	/**
	 * The callback may be null, since each event checks it first. A reused file is reported on the
	 * caller's thread, while all later events come from the Download thread.
	 */
	public void startDownLoadApk(IAppDownLoader downloader) {
		downLoadCallBack = downloader;

		String strFilePath = getApkLocalFilePath();
		boolean bExist = FileUtils.isExist(strFilePath);
		if (bExist && strFilePath != null) {
			if (isSignedLikeThisApp(strFilePath)) {
				if (downloader != null) {
					downloader.onEvent(DOWN_FINISH, -1);
				}
				return;
			}
			// A partial or foreign file is removed so the new download starts from an empty file.
			new File(strFilePath).delete();
		}

		download = new Download(mNewVersion.versionUrl, mDownloadDir, getApkName(), downloader);
		download.start();
	}

	/**
	 * Keeps its own copy of the callback, and the thread object itself is the lock that guards it.
	 */
	class Download extends Thread {
		String netUrl, saveDir, fileName;
		IAppDownLoader downLoadCallBack;
		/**
		 * Volatile so that the loop on the download thread sees a cancel set from another thread.
		 */
		volatile boolean downIsCancle = false;

		public Download(String netUrl, String saveDir, String fileName, IAppDownLoader downloader) {
			this.netUrl = netUrl;
			this.saveDir = saveDir;
			this.fileName = fileName;
			this.downLoadCallBack = downloader;
		}

		/**
		 * Only sets a flag; the loop stops before its next write. Because the callback is null, a
		 * cancelled download sends neither DOWN_FINISH nor DOWN_FAILURE. It holds the same lock as
		 * each event, so the callback is not dropped between an event's check and its call.
		 */
		public synchronized void downLoadCancel() {
			this.downIsCancle = true;
			if (downLoadCallBack != null) {
				downLoadCallBack = null;
			}
		}

		@Override
		public void run() {
			int ret;
			int readed = 0;
			InputStream in = null;
			OutputStream out = null;
			boolean check_file = true;
			HttpURLConnection con;
			int progress = -1;
			int preProgress = -1;
			try {
				URL netUrlp = new URL(netUrl);
				con = (HttpURLConnection) netUrlp.openConnection();
				// 30 s to connect and 60 s for each read; a stalled read throws an IOException and
				// ends as a failure.
				con.setConnectTimeout(30000);
				con.setReadTimeout(60000);
				con.connect();
				in = con.getInputStream();
				// -1 when the server sends no usable length.
				final int length = con.getContentLength();
				if (!FileUtils.isExist(saveDir)) {
					FileUtils.createDir(saveDir);
				}
				String filepath = saveDir + "/" + fileName;

				File file = new File(filepath);
				// createNewFile does nothing if the file exists; the FileOutputStream then
				// truncates it.
				file.createNewFile();
				out = new FileOutputStream(file);

				final byte bytes[] = new byte[4096];
				ret = in.read(bytes);
				// The cancel flag is checked before each write, so a cancelled transfer leaves
				// readed below length and ends in the failure branch with no callback.
				while (ret != -1 && !downIsCancle) {
					out.write(bytes, 0, ret);
					readed += ret;
					// Integer percentage of the body read: 2048 of 8192 bytes gives 25. A progress
					// event fires only when this value changes, so without a length none fires.
					progress = length > 0 ? (int) ((readed * 100L) / length) : -1;
					LogAgent.d(TAG, "progress=" + progress + " ret=" + ret + " readed=" + readed);
					if (preProgress != progress) {
						preProgress = progress;
						synchronized (this) {
							if (downLoadCallBack != null) {
								LogAgent.d(TAG, "DOWN_GRESS:" + progress);
								downLoadCallBack.onEvent(DOWN_GRESS, progress);
							}
						}
					}
					ret = in.read(bytes);
				}
				out.flush();
				// A body shorter than its length, including a cancelled one, counts as failure; without
				// a length the signature check tells a whole file. A signature mismatch deletes the
				// file so the next start downloads it again.
				if (length != -1 && length != readed) {
					check_file = false;
				} else if (!isSignedLikeThisApp(filepath)) {
					LogAgent.e(TAG, "apk signature mismatch");
					file.delete();
					check_file = false;
				} else {
					synchronized (this) {
						if (downLoadCallBack != null) {
							LogAgent.d(TAG, "DOWN_FINISH");
							// When the length is known, the last percentage sent here is 100.
							downLoadCallBack.onEvent(DOWN_FINISH, progress);
						}
					}
				}

			} catch (MalformedURLException e) {
				LogAgent.e(TAG, e.toString());
				check_file = false;
			} catch (IOException e) {
				LogAgent.e(TAG, e.toString());
				check_file = false;
			} catch (Exception e) {
				LogAgent.e(TAG, e.toString());
				check_file = false;
			} finally {
				// Streams are closed before the failure event, so a listener sees a closed file.
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						LogAgent.e(TAG, e.toString());
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (!check_file) {
					synchronized (this) {
						if (downLoadCallBack != null) {
							LogAgent.d(TAG, "DOWN_FAILURE");
							downLoadCallBack.onEvent(DOWN_FAILURE, -2);
						}
					}
				}
			}

		}
	}
}
