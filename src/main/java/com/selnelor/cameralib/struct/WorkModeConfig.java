package com.selnelor.cameralib.struct;

/**
 * Settings of the record and photo modes, as CameraDevice.loadRemoteWorkModeConfig reads them:
 * each value with the list of values it may take ("...Values", comma separated).
 */
public class WorkModeConfig {
    public String videoNormalResolutionValues;
    public String videoNormalResolution;
    public String photoNormalResolutionValues;
    public String photoNormalResolution;
    public String antiflickerValues;
    public String antiflicker;
    public String videoNormalCodecValues;
    public String videoNormalCodec;
    public String videoNormalTypeValues;
    public String videoNormalType;
    public String videoNormalModeValues;
    public String videoNormalMode;
    public String lapseIntervalValues;
    public String lapseInterval;
    public String splitTimeValues;
    public String splitTime;
    public String mdSensitivityValues;
    public String mdSensitivity;
    public String mWdrValues;
    public String mWdr;
}
