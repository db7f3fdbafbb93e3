package com.selnelor.cameralib.struct;

/**
 * One state message the camera pushes, as SyncMessageManager parses it. arg2 may be null; the
 * other fields are always set.
 */
public class SyncStateMessage {
    public String eventid;
    public String arg1;
    public String arg2;
    public String payload;
    public String result;
}
