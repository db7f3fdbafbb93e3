package com.selnelor.dashcam.host;

import com.rh.childcam.activitys.MainActivity;
import com.rh.childcam.business.DataManager;
import com.rh.childcam.business.net.beans.WifiApBeans;

import standin.camera.CameraStandIn;

import java.io.File;
import java.io.IOException;

/**
 * For tests: the phone (PhoneHost) on Wi-Fi "HomeWiFi" at 127.0.0.1 beside the camera stand-in on
 * port 80 of this machine.
 */
public class CameraPhone {
    public static final String SSID = "HomeWiFi";
    public static final String IP = "127.0.0.1";

    public final CameraStandIn camera;
    public final PhoneHost host;

    public CameraPhone(File media) throws IOException {
        camera = CameraStandIn.start(IP, 80, media);
        host = new PhoneHost(true, false);
        host.joinWifi(SSID, IP);
    }

    /** Saves the camera record that QR provisioning (J3) saves, on a phone set up earlier. */
    public void saveCameraRecord() {
        host.grantedEarlier();
        WifiApBeans record = new WifiApBeans();
        record.ssid = SSID;
        record.devIp = IP;
        record.clientIp = IP;
        record.isConnected = true;
        DataManager.getInstance().init(host.app());
        DataManager.getInstance().saveWifiAp(record);
    }

    /** Starts the app with the camera record saved; the splash connects and opens Home. */
    public MainActivity openHome() {
        saveCameraRecord();
        host.launch();
        if (!host.waitForActivity(MainActivity.class, 10000)) {
            throw new IllegalStateException("Home did not open: " + host.top());
        }
        return (MainActivity) host.top();
    }

    /** Taps the album grid's cell of the named camera file, as a finger does. */
    public void tapAlbumItem(android.widget.GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            android.view.View cell = grid.getChildAt(i);
            if (String.valueOf(cell.getTag(com.selnelor.dashcam.R.string.origin_file)).endsWith("/" + name)) {
                int position = grid.getFirstVisiblePosition() + i;
                grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
                host.pump();
                return;
            }
        }
        throw new AssertionError("no " + name + " in the album");
    }

    public void close() {
        host.close();
        camera.stop();
    }
}
