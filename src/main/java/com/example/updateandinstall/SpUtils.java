package com.example.updateandinstall;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's update preferences: the SharedPreferences file {@value #PREFS_NAME} (MODE_PRIVATE).
 * The code that starts the update download is not in this project: it saves the download's id
 * there as the long "downloadId", which DownloadCompleteHelper and DebugHelper read.
 */
public class SpUtils {

    public static final String PREFS_NAME = "update_and_install";

    private static volatile SpUtils Instance;

    private final SharedPreferences mPrefs;

    private SpUtils(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SpUtils getInstance(Context context) {
        if (Instance == null) {
            synchronized (SpUtils.class) {
                if (Instance == null) {
                    Instance = new SpUtils(context);
                }
            }
        }
        return Instance;
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }
}
