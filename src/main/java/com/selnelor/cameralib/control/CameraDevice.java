/*
 * Represents one networked camera reached by IP address. It keeps the camera's state and settings
 * in public fields and passes each query or command to the Setting, Command and RemoteFileManager
 * helpers along with the stored ip. The loadRemote methods copy remote values into prefer,
 * commonConfig and modeConfig; loadRemotePreferences must run loadRemoteCommonConfig before
 * loadRemoteWorkModeConfig, because the second reads commonConfig.workMode. Methods such as
 * getDeviceAttr, getWorkState and getWifiInfo copy entries from a key-value map into an object the
 * caller passes in, and they return 0 or -1. Snapshots are fetched through Android's
 * DownloadManager, and mode changes run on a new thread and report back through a callback.
 */
package com.selnelor.cameralib.control;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.selnelor.cameralib.common.OnCallback;
import com.selnelor.cameralib.struct.CommonConfig;
import com.selnelor.cameralib.struct.Prefer;
import com.selnelor.cameralib.struct.WorkModeConfig;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CameraDevice {

    private static final String TAG = "CameraDevice";
    /**
     * Holds the address given to the constructor so getDefaultIP still returns it after setIP has
     * pointed ip somewhere else.
     */
    private String defaultIP;
    /**
     * Every forwarding method reads this field when it is called, so changing it through setIP
     * sends all later requests to the new address.
     */
    public String ip;
    public String SSID = "";
    /**
     * Starts as "1" and changes only when getCamNum stores whatever Setting.getCamNum returns.
     */
    public String camNum = "1";
    public String macAddress;
    public String mode;
    /**
     * Stays null until getSdCardInfo succeeds, and is set back to null each time that call fails;
     * getBatteryInfo handles batteryInfo the same way.
     */
    public Common.SdCardInfo sdCardInfo;//SD状态
    public Common.BatteryInfo batteryInfo;//电池状态
    public String clientIP;
    public Common.DeviceAttr deviceAttr;//设备属性
    public Common.WorkState recordworkState;//设备工作状态:录制
    public Common.WifiInfo wifiInfo;//wifi信息
    public WorkModeConfig modeConfig; //模式的配置项 分辨率 监控 antiflicker
    public Prefer prefer;//偏好
    public CommonConfig commonConfig; //配置项
    public String capability;
    //运动相机默认为STATEMNG_STOP，行车记录仪默认为WORK_STATE_IDLE
    public String workState;

    /**
     * Set by snapAndDownload to the full local path of the file being downloaded; the ID below is
     * the value DownloadManager.enqueue returned for that request.
     */
    public String downloadingImageName;
    public long downloadingImageID;

    /**
     * Declared volatile so a write from one thread is seen by reads on other threads without extra
     * locking.
     */
    public volatile boolean isSleeping;

    public CameraDevice(String ip) {
        setIP(ip);
        this.defaultIP = ip;
        clientIP = "";
        mode = "SING_PHOTO";
        sdCardInfo = null;
        batteryInfo = null;
        deviceAttr = new Common.DeviceAttr();
        recordworkState = new Common.WorkState();
        wifiInfo = new Common.WifiInfo();
        modeConfig = new WorkModeConfig();
        commonConfig = new CommonConfig();
        prefer = new Prefer();
        capability = "";
        macAddress = null;
        defaultIP = ip;

        isSleeping = false;
        // workState is set only for the two listed device types; for any other type it stays null.
        switch (DeviceType.getCurrentDevice()) {
            case DRIVING_RECORD:
                workState = "WORK_STATE_IDLE";
                break;
            case SPORT_CAMERA:
                workState = "STATEMNG_STOP";
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only for the exact, case-sensitive string "Big". A null or unknown value is
     * replaced in prefer with "Small", so later reads find a valid value; for example "big" falls
     * to default, is rewritten to "Small", and the method returns false.
     */
    public boolean isDownloadBigVideo() {
        // A switch on a null String throws NullPointerException, so null is handled before the
        // switch.
        if (prefer.downloadVideo == null) {
            prefer.downloadVideo = "Small";
            return false;
        }
        switch (prefer.downloadVideo) {
            case "Big":
                return true;
            case "Small":
                return false;
            default:
                prefer.downloadVideo = "Small";
                return false;
        }
    }

    /**
     * Uses the same rule as isDownloadBigVideo, but for prefer.previewVideo: "Big" gives true, and
     * anything other than "Big" or "Small" is normalized to "Small".
     */
    public boolean isPreviewBigBitRate() {
        if (prefer.previewVideo == null) {
            prefer.previewVideo = "Small";
            return false;
        }
        switch (prefer.previewVideo) {
            case "Big":
                return true;
            case "Small":
                return false;
            default:
                prefer.previewVideo = "Small";
                return false;
        }
    }

    /**
     * Each pair reads the list of allowed values (capability) and then the current value. Most
     * items are read under the NORM_REC mode and the photo resolution under PHOTO. Antiflicker
     * uses commonConfig.workMode, so the common config must be loaded before this method runs.
     */
    public void loadRemoteWorkModeConfig() {
        modeConfig.videoNormalResolutionValues = getCapability("NORM_REC", "MEDIAMODE");
        modeConfig.videoNormalResolution = getParameter("NORM_REC", "MEDIAMODE");
        modeConfig.photoNormalResolutionValues = getCapability("PHOTO", "MEDIAMODE");
        modeConfig.photoNormalResolution = getParameter("PHOTO", "MEDIAMODE");
        modeConfig.antiflickerValues = getCapability(commonConfig.workMode, "ANTIFLICKER");
        modeConfig.antiflicker = getParameter(commonConfig.workMode, "ANTIFLICKER");
        modeConfig.videoNormalCodecValues = getCapability("NORM_REC", "ENC_PAYLOAD_TYPE");
        modeConfig.videoNormalCodec = getParameter("NORM_REC", "ENC_PAYLOAD_TYPE");
        modeConfig.videoNormalTypeValues = getCapability("NORM_REC", "REC_TYPE");
        modeConfig.videoNormalType = getParameter("NORM_REC", "REC_TYPE");
        modeConfig.videoNormalModeValues = getCapability("NORM_REC", "VIDEOMODE");
        modeConfig.videoNormalMode = getParameter("NORM_REC", "VIDEOMODE");
        modeConfig.lapseIntervalValues = getCapability("NORM_REC", "LAPSE_INTERVAL");
        modeConfig.lapseInterval = getParameter("NORM_REC", "LAPSE_INTERVAL");
        modeConfig.splitTimeValues = getCapability("NORM_REC", "Rec_Split_Time");
        modeConfig.splitTime = getParameter("NORM_REC", "Rec_Split_Time");
        modeConfig.mdSensitivityValues = getCapability("NORM_REC", "MD_SENSITIVITY");
        modeConfig.mdSensitivity = getParameter("NORM_REC", "MD_SENSITIVITY");
        modeConfig.mWdrValues = getCapability("NORM_REC", "WDR");
        modeConfig.mWdr = getParameter("NORM_REC", "WDR");
    }

    /**
     * Remote volume, screen sleep and the two GSR settings are read as value-list/current-value
     * pairs. The work-mode choices are fixed to "NORM_REC,PHOTO", while the current mode is
     * queried from the device.
     */
    public void loadRemoteCommonConfig() {
        commonConfig.sysVolumeValues = getCommCapability("VOLUME");
        commonConfig.sysVolume = getCommParameter("VOLUME");
        commonConfig.screenAutoSleepValues = getCommCapability("SCREEN_DORMANT");
        commonConfig.screenAutoSleep = getCommParameter("SCREEN_DORMANT");
        commonConfig.gsrSensitivityValues = getCommCapability("GSR_SENSITIVITY");
        commonConfig.gsrSensitivity = getCommParameter("GSR_SENSITIVITY");
        commonConfig.gsrParkingValues = getCommCapability("GSR_PARKING");
        commonConfig.gsrParking = getCommParameter("GSR_PARKING");
        commonConfig.workModeValues = "NORM_REC,PHOTO";
        commonConfig.workMode = getWorkMode();
        // This asks the global device, not this instance, for its camera count, and that call also
        // refreshes that object's camNum. With "2" cameras and a preview id of "1", camId becomes
        // "back"; any other id gives "front".
        if ("2".equals(GlobalData.CAMERA_DEVICE.getCamNum())) {
            commonConfig.camIdValues = "front,back";
            if ("1".equals(getPreviewCamId())) {
                commonConfig.camId = "back";
            } else {
                commonConfig.camId = "front";
            }
        } else {
            commonConfig.camIdValues = "front";
            commonConfig.camId = "front";
        }
    }

    /**
     * A null Boolean from a remote query means no answer was received, so the existing preference
     * is kept and not overwritten.
     */
    public void loadRemotePreferences() {
        LogAgent.d(TAG, "loadRemotePreferences");
        Boolean remoteParamBool = getAudioEncode();
        if (remoteParamBool != null) {
            prefer.audioCodec = remoteParamBool;
        }

        remoteParamBool = getKeyToneEncode();
        if (remoteParamBool != null) {
            prefer.keyTone = remoteParamBool;
        }

        remoteParamBool = getVoSwitchState();
        if (remoteParamBool != null) {
            prefer.backRec = remoteParamBool;
        }

        // Only a positive brightness is stored, so zero or a negative error code leaves the
        // previous value in place.
        int brightness = getScreenBrightness();
        if (brightness > 0) {
            prefer.screenBrightness = brightness;
        }

        // getWifiInfo fills wifiInfo in place and its return code is not checked, so any field
        // missing from the reply keeps its old value before it is copied into prefer.
        getWifiInfo(wifiInfo);
        prefer.wifiSSID = wifiInfo.wifissid;
        prefer.wifiChannel = wifiInfo.wifichannel;
        LogAgent.d(TAG, "wifiSSID = " + prefer.wifiSSID + ", wifiPassword = " + prefer.wifiChannel);
        // The common config sets commonConfig.workMode, and both the work-mode config and the
        // flip, LDC and OSD queries below depend on it, so this order must be kept.
        loadRemoteCommonConfig();
        loadRemoteWorkModeConfig();

        remoteParamBool = getFlipState(commonConfig.workMode);
        if (remoteParamBool != null) {
            prefer.flipstate = remoteParamBool;
        }

        remoteParamBool = getLdcState(commonConfig.workMode);
        if (remoteParamBool != null) {
            prefer.ldcstate = remoteParamBool;
        }

        remoteParamBool = getOsdState(commonConfig.workMode);
        if (remoteParamBool != null) {
            prefer.osdstate = remoteParamBool;
        }

        // These three flags are only ever set to true here; any other reply, including null,
        // leaves the stored preference unchanged instead of clearing it.
        String value = getCommParameter("BOOTSOUND");
        if ("1".equals(value)) {
            prefer.bootSound = true;
        }

        value = getParameter(commonConfig.workMode, "MIRROR");
        if ("ON".equals(value)) {
            prefer.mirrorState = true;
        }

        value = getCommParameter("PreviewPIP");
        if ("1".equals(value)) {
            prefer.previewPip = true;
        }
    }

    public String getVideoRtspURL(String type) {
        return "rtsp://" + ip + ":554/livestream/" + type;
    }

    /*
     * 获取下载路径
     */
    public String getDownloadPath() {
        // Points at the web root of the device, with a trailing slash so a relative file path can
        // be appended directly.
        return "http://" + ip + "/";
    }

    public Common.Result executeCommand(int cmd) {
        return Command.executeCommand(ip, cmd);
    }

    public int getDirFileCount(String dir) {
        return RemoteFileManager.getDirFileCount(ip, dir);
    }

    public int getDirFileList(int start, int num, List<String> fileList, String dir) {
        return RemoteFileManager.getDirFileList(ip, dir, start, num, fileList);
    }

    public int voswitch() {
        return Setting.voswitch(ip);
    }

    public int getFileInfo(String file, Map<String, String> output) {
        return RemoteFileManager.getFileInfo(ip, file, output);
    }

    public int deleteFile(String filename) {
        return RemoteFileManager.deleteFile(ip, filename);
    }

    /**
     * Reads the same NORM_REC/MEDIAMODE pair that loadRemoteWorkModeConfig stores as
     * videoNormalResolution, but returns it without caching it.
     */
    public String getVideoResolution() {
        return Setting.getParameter(ip, "NORM_REC", "MEDIAMODE");
    }

    /**
     * Caches the result in batteryInfo and returns 0; when the helper returns null, the cache is
     * cleared and -1 is returned.
     */
    public int getBatteryInfo() {
        Common.BatteryInfo remoteBatteryInfo = Setting.getBatteryInfo(ip);
        if (remoteBatteryInfo == null) {
            batteryInfo = null;
            return -1;
        }

        batteryInfo = remoteBatteryInfo;
        return 0;
    }

    public int getSdCardInfo() {
        Common.SdCardInfo remoteSdcardInfo = Setting.getSdState(ip);
        if (remoteSdcardInfo == null) {
            sdCardInfo = null;
            return -1;
        }
        sdCardInfo = remoteSdcardInfo;
        return 0;
    }

    public String getSdPromptInfo() {
        return Setting.getSdprompt(ip);
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getTimelapseInfo() {
        return Setting.getParameter(ip, "LPSE_PHOTO", "LAPSE_INTERVAL");
    }

    public String getTimerInfo() {
        return Setting.getParameter(ip, "DLAY_PHOTO", "DELAY_TIME");
    }

    /*
     * 获取视频翻转状态
     */
    public Boolean getFlipState(String workMode) {

        return Setting.getFlipState(ip, workMode);
    }

    /*
     * 获取LDC状态
     */
    public Boolean getLdcState(String workMode) {

        return Setting.getLdcState(ip, workMode);
    }

    /*
     * OSD状态
     */
    public Boolean getOsdState(String workMode) {

        return Setting.getOsdState(ip, workMode);
    }

    /*
     * 后摄延迟播放状态
     */
    public Boolean getVoSwitchState() {

        return Setting.getVoSwitchState(ip);
    }

    /*
     * 后摄延迟播放开关
     */
    public int setVoSwitchState(String state) {
        return Setting.setVoSwitchState(ip, state);
    }

    /*
     * 翻转开关
     */
    public int setFlipState(String state) {
        return Setting.setFlipState(ip, state);
    }

    /*
     * LDC开关
     */
    public int setLdcState(String state) {
        return Setting.setLdcState(ip, state);
    }

    /*
     * OSD开关
     */
    public int setOsdState(String state) {
        return Setting.setOsdState(ip, state);
    }

    /* 查询音频编码状态 */
    public Boolean getAudioEncode() {

        return Setting.getAudioEncode(ip);
    }

    /* 查询按键音编码状态 */
    public Boolean getKeyToneEncode() {

        return Setting.getKeyToneEncode(ip);
    }

    /* 查询电子稳像编码状态 */
    public Boolean getDisEncode() {

        return Setting.getDisEncode(ip);
    }

    /* 查询LDC编码状态 */
    public Boolean getLdcEncode() {

        return Setting.getLdcEncode(ip);
    }

    /* 设置音频编码*/
    public int setAudioEncode(String Encode) {
        return Setting.setAudioEncode(ip, Encode);
    }

    /* 设置按键音编码*/
    public int setKeyToneEncode(String Encode) {
        return Setting.setKeyToneEncode(ip, Encode);
    }

    /* 设置电子稳像编码*/
    public int setDisEncode(String Encode) {
        return Setting.setDisEncode(ip, Encode);
    }

    /* 设置LDC编码*/
    public int setLdcEncode(String Encode) {
        return Setting.setLdcEncode(ip, Encode);
    }

    /*
     * 获取设备属性
     */
    public int getDeviceAttr(Common.DeviceAttr deviceAttr) {
        Map<String, String> attr = new TreeMap<>();
        if (-1 == Setting.getDeviceAttr(ip, attr)) {
            return -1;
        }

        String item = attr.get("model");
        if (item != null) {
            deviceAttr.name = item;
        } else {
            return -1;
        }

        item = attr.get("serialnum");
        if (item != null) {
            deviceAttr.serialNum = item;
        }

        item = attr.get("softversion");
        if (item != null) {
            deviceAttr.softVersion = item;
        }

        item = attr.get("hardversion");
        if (item != null) {
            deviceAttr.hardVersion = item;
        }
        item = attr.get("type");
        if (item != null) {
            deviceAttr.type = item;
        }
        return 0;
    }

    /*
     * 获取设备工作状态
     */
    public int getWorkState(Common.WorkState recordstate) {
        Map<String, String> attr = new TreeMap<>();
        if (-1 == Setting.getWorkState(ip, attr)) {
            return -1;
        }

        String item = attr.get("workmode");
        if (item != null) {
            recordstate.workmode = item;
        } else {
            return -1;
        }

        item = attr.get("running");
        if (item != null) {
            recordstate.running = item;
        } else {
            return -1;
        }
        item = attr.get("emrrecord");
        if (item != null) {
            recordstate.emrrecord = item;
        } else {
            return -1;
        }
        return 0;
    }

    /*
     * 获取wifi信息
     */
    public int getWifiInfo(Common.WifiInfo wifiInfo) {
        Map<String, String> attr = new TreeMap<>();
        if (-1 == Setting.getWifi(ip, attr)) {
            return -1;
        }
        int ret = 0;
        String item = attr.get("wifissid");
        if (item != null) {
            wifiInfo.wifissid = item;
        } else {
            ret = -1;
        }

        item = attr.get("enablewifi");
        if (item != null) {
            wifiInfo.enablewifi = item;
        } else {
            ret = -1;
        }
        item = attr.get("wifichannel");
        if (item != null) {
            wifiInfo.wifichannel = item;
        } else {
            ret = -1;
        }
        item = attr.get("links");
        if (item != null) {
            wifiInfo.links = item;
        } else {
            ret = -1;
        }
        return ret;
    }

    /*
     * 将手机的时间设置到摄像头
     */
    public int setPhoneTime2Camera() {
        // A new GregorianCalendar holds the phone's current time in its default time zone, and
        // that value is sent to the camera.
        final GregorianCalendar cal = new GregorianCalendar();
        return Setting.setSystemTime(ip, cal);
    }

    /*
     * 时间waterMark
     */
    public Boolean getTimeOsd() {

        return Setting.getTimeOsd(ip);
    }

    /*
     * 设置TimeOsd
     */
    public int setTimeOsd(String state) {
        return Setting.setTimeOsd(ip, state);
    }

    /*
     * 升级
     */
    public int upgrade() {
        return RemoteFileManager.upgrade(ip);
    }

    /**
     * Static and given an explicit ip, so it can be called without an instance; it returns null
     * when the helper reports -1, and otherwise returns the filled map.
     */
    public static Map<String, String> checkupgradepktinfo(String ip, String pkgModelName, String pkgSoftVersion, String pkgLength) {
        Map<String, String> attr = new TreeMap<>();
        if (-1 == RemoteFileManager.checkupgradepktinfo(ip, pkgModelName, pkgSoftVersion, pkgLength, attr)) {
            return null;
        }
        return attr;
    }

    /**
     * A null output is replaced with a fresh map so the call still works. Success is decided only
     * by the "sdstatus" entry equal to "1"; a missing key or any other value gives -1.
     */
    public int formatSdCard(Map<String, String> output) {

        if (output == null) {
            output = new TreeMap<>();
        }
        RemoteFileManager.formatSdCard(ip, output);
        String item = output.get("sdstatus");

        if ((item != null) && (item.equals("1"))) {
            return 0;
        }
        return -1;
    }

    /*
     * 恢复出厂设置
     */
    public void restoreFactorySettings() {

        Setting.restoreFactorySettings(ip);
    }

    /*
     * 修改wifi名字和密码
     */
    public int setWifiSsidPassword(String ssid, String password) {
        return Setting.setWifi(ip, ssid, password);
    }

    /*
     * 获取屏幕亮度
     */
    public int getScreenBrightness() {

        return Setting.getScreenBrightness(ip);
    }

    /*
     * 设置屏幕亮度
     */
    public int setScreenBrightness(String light) {
        return Setting.setScreenBrightness(ip, light);
    }

    public String getDefaultIP() {

        return defaultIP;
    }

    public String getWorkMode() {
        return Setting.getWorkMode(ip);
    }

    public String getdircapability() {
        return RemoteFileManager.getdircapability(ip);
    }

    /**
     * Stores the remote count in camNum as a side effect, so later reads of the field see the
     * latest answer.
     */
    public String getCamNum() {
        camNum = Setting.getCamNum(ip);
        return camNum;
    }

    /**
     * 获取当前预览的镜头，"1"表示后镜头
     */
    public String getPreviewCamId() {
        return Setting.getPreviewCamId(ip);
    }

    public int setWorkMode(String workMode) {
        return Setting.setWorkMode(ip, workMode);
    }

    public String getCommCapability(String command) {
        return Setting.getCommCapability(ip, command);
    }

    public String getCommParameter(String command) {
        return Setting.getCommParameter(ip, command);
    }

    public int setCommParameter(String command, String parameter) {
        return Setting.setCommParameter(ip, command, parameter);
    }

    public String getCapability(String preMode, String command) {
        return Setting.getCapability(ip, preMode, command);
    }

    public String getParameter(String preMode, String command) {
        return Setting.getParameter(ip, preMode, command);
    }


    public int setParameter(String preMode, String command, String parameter) {
        return Setting.setParameter(ip, preMode, command, parameter);
    }

    public int registerClient() {
        return Setting.registerClient(ip, clientIP);
    }

    public int unregisterClient() {
        return Setting.unregisterClient(ip, clientIP);
    }

    /**
     * 拍照
     */
    public Common.Result snapCommand() {
        return Command.snapCommand(ip);
    }

    /**
     * 开始或停止录像
     */
    public Common.Result recordCommandStartOrStop(String action) {
        return Command.recordCommandStartOrStop(ip, action);
    }

    public int setAccessAlbum(boolean isAccess) {
        return Setting.setAccessAlbum(ip, isAccess);
    }

    public int setVideoResolution(String resolution) {
        return Setting.setParameter(ip, "NORM_REC", "MEDIAMODE", resolution);
    }

    /**
     * Always points to the same temp.JPG path on the device, so each new snapshot replaces the
     * previous one at that URL.
     */
    public String getSnapUrl() {
        return "http://" + ip + "/sd/YICarCam/Photo/temp.JPG";
    }

    public int setScreenAutoSleep(int value) {
        return Setting.setScreenAutoSleep(ip, value);
    }

    public int setSleepClock(boolean sleep) {
        return Setting.setSleepClock(ip, sleep);
    }

    public int setKeySound(boolean sound) {
        return Setting.setKeySound(ip, sound);
    }

    public int setBootMusic(boolean music) {
        return Setting.setBootMusic(ip, music);
    }

    public int setLogoState(boolean state) {
        return Setting.setLogoState(ip, state);
    }

    public int setConnect() {
        return Setting.setCheckConnect(ip, clientIP);
    }

    public String getcamchnl(int mode) {
        return Setting.getcamchnl(ip, mode);
    }

    /**
     * Enqueues a system download of the snapshot into the app's download folder. The file name is
     * a local timestamp: the month gets +1 because Calendar.MONTH counts from 0, so month value 0
     * becomes "01", and milliseconds are appended without padding. The ID and path are kept in
     * fields so the finished download can be matched later.
     */
    public void snapAndDownload(Context context) {
        String downloadUrl = getSnapUrl();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        Calendar cc = Calendar.getInstance();
        downloadingImageName = GlobalData.localDataPath.getAbsolutePath() + "/download" + String.format("/%04d%02d%02d_%02d%02d%02d_%d.JPG",
                cc.get(Calendar.YEAR), cc.get(Calendar.MONTH) + 1, cc.get(Calendar.DAY_OF_MONTH),
                cc.get(Calendar.HOUR_OF_DAY), cc.get(Calendar.MINUTE), cc.get(Calendar.SECOND), cc.get(Calendar.MILLISECOND));
        File downloadFile = new File(downloadingImageName);
        request.setDestinationUri(Uri.fromFile(downloadFile));
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadingImageID = downloadManager.enqueue(request);

    }

    /**
     * Each call starts a new thread, and the callback runs on that worker thread, not the
     * caller's. It passes code 0, null, and true only when the command's returnCode is 0.
     */
    public void setWofkMode(final boolean isPhotoMode, final OnCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Common.Result result = Command.setWofkMode(ip, isPhotoMode);
                callback.onCallback(0, null, result.returnCode == 0);
            }
        }).start();
    }


    /**
     * Works like setWofkMode but sends the given mode string. Callers that update the UI from the
     * callback have to switch back to the main thread themselves.
     */
    public void modeAction(final String mode, final OnCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Common.Result result = Command.modeAction(ip, mode);
                callback.onCallback(0, null, result.returnCode == 0);
            }
        }).start();
    }
}
