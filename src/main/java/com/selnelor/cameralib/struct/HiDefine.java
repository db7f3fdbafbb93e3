package com.selnelor.cameralib.struct;

/**
 * Shared album structures and the locks that guard them.
 */
public class HiDefine {
    /**
     * Guards the album file lists, which the list threads fill while the adapters read them.
     */
    public static final Object mFileListLock = new Object();
    /**
     * Guards the thumbnail cache, which the loader's timer thread fills while the UI thread reads it.
     */
    public static final Object mBmpAbsLock = new Object();

    /**
     * One file of an album list: its URL or local path, an id that stays with it while the list
     * changes, and whether it is checked.
     */
    public static class PathConnection {
        public String strPath;
        public int nPathID;
        public boolean bSelect;
    }
}
