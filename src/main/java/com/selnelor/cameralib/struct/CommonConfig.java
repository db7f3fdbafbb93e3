package com.selnelor.cameralib.struct;

/**
 * Settings the camera keeps for every work mode, as CameraDevice.loadRemoteCommonConfig reads
 * them: each value with the list of values it may take ("...Values", comma separated).
 */
public class CommonConfig {
    public String sysVolumeValues;
    public String sysVolume;
    public String screenAutoSleepValues;
    public String screenAutoSleep;
    public String gsrSensitivityValues;
    public String gsrSensitivity;
    public String gsrParkingValues;
    public String gsrParking;
    public String workModeValues;
    public String workMode;
    public String camIdValues;
    public String camId;
}
