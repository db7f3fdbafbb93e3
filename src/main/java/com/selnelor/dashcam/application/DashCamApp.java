/*
 * Sets up process-wide state when the app starts: it marks the current device as the driving
 * recorder and sets file data paths from the application context, then starts the message service.
 */
package com.selnelor.dashcam.application;

import android.app.Application;
import android.content.Intent;

import com.selnelor.cameralib.service.MessageService;
import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.GlobalData;

public class DashCamApp extends Application{

	@Override
	public void onCreate() {
		super.onCreate();
		DeviceType.setCurrentDevice(DeviceType.Devices.DRIVING_RECORD);
		GlobalData.initFileDataPath(getApplicationContext());
		this.startService(new Intent(this,MessageService.class));
	}

}
