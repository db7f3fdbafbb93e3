package com.selnelor.cameralib.struct;

/**
 * The user's preferences for one camera. downloadVideo and previewVideo hold "Big" or "Small";
 * CameraDevice reads null as "Small".
 */
public class Prefer {
    public String dvName;
    public String downloadVideo;
    public String previewVideo;
    public boolean audioCodec;
    public boolean keyTone;
    public boolean backRec;
    public int screenBrightness;
    public String wifiSSID;
    public String wifiChannel;
    public boolean flipstate;
    public boolean ldcstate;
    public boolean osdstate;
    public boolean bootSound;
    public boolean mirrorState;
    public boolean previewPip;
}
