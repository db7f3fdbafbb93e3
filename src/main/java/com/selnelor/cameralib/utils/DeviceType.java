package com.selnelor.cameralib.utils;

/**
 * The kind of camera the app works with. It decides ports, folder names and file paths; an app
 * sets it once at start-up, and until then it is a sport camera.
 */
public enum DeviceType {
    SPORT_CAMERA,
    DRIVING_RECORD,
    VR_CAMERA;

    /**
     * The device kinds an app chooses from at start-up.
     */
    public static final class Devices {
        public static final DeviceType DRIVING_RECORD = DeviceType.DRIVING_RECORD;
    }

    private static volatile DeviceType sCurrentDevice = SPORT_CAMERA;

    public static DeviceType getCurrentDevice() {
        return sCurrentDevice;
    }

    public static void setCurrentDevice(DeviceType device) {
        sCurrentDevice = device;
    }
}
