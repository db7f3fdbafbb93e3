/*
 * Holds process-wide shared state for the camera library: one CameraDevice built from DEFAULTE_IP,
 * one LocalDevice, a local data directory set on first use, and two list references that other
 * code stores and reads back. Static fields initialize in text order, so both device objects exist
 * before the static block loads the native player libraries.
 */
package com.selnelor.cameralib.utils;

import android.content.Context;
import android.os.Build;

import com.selnelor.cameralib.control.CameraDevice;
import com.selnelor.cameralib.control.LocalDevice;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.File;
import java.util.ArrayList;

public class GlobalData {
    private static final String TAG = "GlobalData";
    // The camera's address before one is saved; the system property camera.ip overrides it.
    public static String DEFAULTE_IP = System.getProperty("camera.ip", "192.168.0.1");
    /**
     * Built once, at class load, from the value DEFAULTE_IP has then. Assigning a new address to
     * DEFAULTE_IP later does not replace this instance.
     */
    public static final CameraDevice CAMERA_DEVICE = new CameraDevice(DEFAULTE_IP);
    public static final LocalDevice LOCAL_DEVICE = new LocalDevice();
    private static ArrayList<String> mArrayPathlist = null;
    private static ArrayList<Integer> mDeletedIDList = null;

    public static File localDataPath = null;
    /**
     * Only the first call that yields a non-null path takes effect. Later calls keep that path,
     * even when given another Context.
     */
    public static void initFileDataPath(Context context) {
        if (localDataPath == null) {
            localDataPath = Utility.getLocalDataPath(context);
        }
    }

    static {
        loadLibrarys();
    }

    public static void loadLibrarys() {
        int sdk = android.os.Build.VERSION.SDK_INT;
        LogAgent.d(TAG, "Build.MODEL:" + android.os.Build.MODEL);
        try {
            LogAgent.d(TAG, "load libffmpeg.so");
            System.loadLibrary("ffmpeg");
            System.loadLibrary("hi_camplayer_ffmpeg");
            // API 21 and up also load the MediaCodec player. Below that, the call repeats
            // hi_camplayer_ffmpeg, which is already loaded above, and System.loadLibrary ignores a
            // repeat for the same name.
            if (sdk >= 21) {
                LogAgent.d(TAG, "load libhi_camplayer_mediacodec.so");
                System.loadLibrary("hi_camplayer_mediacodec");
            } else {
                LogAgent.d(TAG, "load hi_camplayer_ffmpeg.so");
                System.loadLibrary("hi_camplayer_ffmpeg");
            }
        }catch (UnsatisfiedLinkError e) {
            // A failed load skips the libraries after it but is only logged, so class
            // initialization still finishes.
            LogAgent.e("loadLibrarys()", e.getMessage());
        }
    }

    /**
     * Returns null until the setter runs, and hands back the same list object that was stored.
     */
    public static ArrayList<String> getArrayPathlist() {
        return mArrayPathlist;
    }

    public static void setArrayPathlist(ArrayList<String> listPath) {
        GlobalData.mArrayPathlist = listPath;
    }

    public static ArrayList<Integer> getDeletedIDList() {
        return mDeletedIDList;
    }

    public static void setDeletedIDList(ArrayList<Integer> deletedIDList) {
        GlobalData.mDeletedIDList = deletedIDList;
    }
}
