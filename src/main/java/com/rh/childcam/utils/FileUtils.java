package com.rh.childcam.utils;

import java.io.File;

public class FileUtils {

    /**
     * A null path does not exist.
     */
    public static boolean isExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Creates the directory with its missing parents; true when it exists afterwards.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }
}
