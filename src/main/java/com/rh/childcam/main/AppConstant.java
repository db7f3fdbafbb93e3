/*
 * Compile-time switches for debugging and logging; file logging follows the debug switch, so both
 * are off.
 */
package com.rh.childcam.main;

public class AppConstant {

    /**
     * 调试开关
     */
    public final static boolean IS_DEBUG = false;

    /**
     * 日志等级
     */
    public final static int LOG_LEVEL = 1;

    public final static boolean IS_LOG_TO_FILE = IS_DEBUG;


}
