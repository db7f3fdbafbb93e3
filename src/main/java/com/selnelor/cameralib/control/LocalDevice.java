package com.selnelor.cameralib.control;

/**
 * The phone itself, as GlobalData holds it beside the camera. Nothing is asked of it yet.
 */
public class LocalDevice {
}
