/*
 * Stand-in for Google's VkQuality plugin for Unity, which no registry here serves. Written for this
 * project from its caller; not Google's code. It does not probe the GPU and driver: it answers from
 * what the device reports (the Vulkan hardware feature and the API level).
 */
package com.google.android.games.vkquality;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class VKQuality {

    private static final int ERROR_NO_VULKAN = -2;
    private static final int RECOMMENDATION_VULKAN_BECAUSE_FUTURE_ANDROID = 2;
    private static final int RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH = 5;
    private static final int FUTURE_ANDROID_API = 36;

    private final Activity activity;

    public VKQuality(Activity activity) {
        this.activity = activity;
    }

    /** 0 when started, -2 when the device has no Vulkan hardware. */
    public int StartVkQualityWithFlags(String dataFilePath, int flags) {
        boolean hasVulkan = activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION);
        return hasVulkan ? 0 : ERROR_NO_VULKAN;
    }

    public int GetVkQuality() {
        return Build.VERSION.SDK_INT >= FUTURE_ANDROID_API
                ? RECOMMENDATION_VULKAN_BECAUSE_FUTURE_ANDROID
                : RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH;
    }

    public void StopVkQuality() {
    }
}
