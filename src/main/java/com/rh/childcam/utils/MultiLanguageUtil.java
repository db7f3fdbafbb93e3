/*
 * Sets a context's resources to the phone's primary system locale, so its strings resolve in that
 * language; getInstance creates one shared instance on first call and returns it afterwards.
 */
package com.rh.childcam.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the app's language to a context's resources. The app follows the system language.
 */
public class MultiLanguageUtil {
    private static MultiLanguageUtil instance;

    public static MultiLanguageUtil getInstance() {
        if (instance == null) {
            instance = new MultiLanguageUtil();
        }
        return instance;
    }

    public void setConfiguration(Context context) {
        // Index 0 is the system's first preferred language, and reading Resources.getSystem rather
        // than the context means an earlier override on the context is never read back.
        Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
