/*
 * Looks up strings and colors by resource id through the application context that AppContext
 * holds, so callers need no context of their own.
 */
package com.rh.childcam.utils;

import com.rh.childcam.main.AppContext;

/**
 * Reads app resources through the application context.
 */
public class ResourceUtils {

    public static String getResourcesString(int id) {
        return AppContext.getInstance().getAppContext().getResources().getString(id);
    }

    public static int getResourcesColor(int id) {
        return AppContext.getInstance().getAppContext().getResources().getColor(id);
    }
}
