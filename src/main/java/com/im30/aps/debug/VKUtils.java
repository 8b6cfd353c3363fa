package com.im30.aps.debug;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.games.vkquality.VKQuality;

/**
 * Vulkan detection helper.
 *
 * Runs VKQuality once per launch (guarded by a persisted probe flag), reads the player prefs
 * switch and fallback, tracks boot pending/failed flags in the APS prefs and caches the result
 * for later queries. The forcing decision itself is currently disabled.
 */
public final class VKUtils {

    private static final String TAG = "VKUtils";

    private static final String APS_PREFS  = "APS";
    private static final String PREFS_SUFFIX = ".v2.playerprefs";

    // Player prefs for the Vulkan switch and fallback; read for logging and passed to the
    // forcing decision, which currently ignores them.
    private static final String KEY_LOGIC_SWITCH   = "Setting.VulkanLogicSwitch";
    private static final String KEY_FALLBACK       = "Setting.VulkanFallbackPreference";
    private static final boolean DEFAULT_LOGIC_SWITCH_ON = false;

    private static final String KEY_VKQ_PROBE_PENDING = "vkq_probe_pending";
    private static final String KEY_VKQ_PROBE_FAILED  = "vkq_probe_failed";

    // Boot pending/failed flags in the middleware prefs ("APS"). A pending flag still set at the
    // next launch is treated as a failed boot; markBootSucceeded clears pending, clearBootFailed
    // clears failed.
    private static final String KEY_BOOT_PENDING = "vk_boot_pending";
    private static final String KEY_BOOT_FAILED  = "vk_boot_failed";

    // true only when the VKQuality recommendation is any RECOMMENDATION_VULKAN_* value
    private static volatile boolean sRecommendsVulkan = false;

    // Stable recommendation enum name, e.g. "RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH"
    private static volatile String sQualityResultName = "";

    // true when -force-vulkan should be passed for this launch
    private static volatile boolean sForceVulkan = false;

    // true when a previous boot was recorded as failed
    private static volatile boolean sBootFailed = false;

    private VKUtils() {}

    /** Same as the four-argument overload with no recorded boot failure. */
    public static boolean shouldForceVulkan(boolean logicSwitchOn, boolean recommendsVulkan,
                                            String fallback) {
        return shouldForceVulkan(logicSwitchOn, recommendsVulkan, fallback, false);
    }

    /** True only for RECOMMENDATION_VULKAN_* result names. */
    public static boolean recommendsFromName(String vkQualityResult) {
        // A null name gives false, and so do GLES, error and "Unknown ..." names.
        return vkQualityResult != null && vkQualityResult.startsWith("RECOMMENDATION_VULKAN_");
    }

    /** Maps getVkQuality() integer to the stable enum constant name. */
    public static String mapResultName(int vkQualityResult) {
        switch (vkQualityResult) {
            case 0:  return "RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH";
            case 1:  return "RECOMMENDATION_VULKAN_BECAUSE_PREDICTION_MATCH";
            case 2:  return "RECOMMENDATION_VULKAN_BECAUSE_FUTURE_ANDROID";
            case 3:  return "RECOMMENDATION_GLES_BECAUSE_OLD_DEVICE";
            case 4:  return "RECOMMENDATION_GLES_BECAUSE_OLD_DRIVER";
            case 5:  return "RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH";
            case 6:  return "RECOMMENDATION_GLES_BECAUSE_PREDICTION_MATCH";
            case -1: return "RECOMMENDATION_ERROR_NOT_INITIALIZED";
            case -2: return "RECOMMENDATION_NOT_READY";
            // The raw value is kept in the name, e.g. 7 gives "Unknown getVkQuality result: 7".
            // That name never counts as a Vulkan recommendation.
            default: return "Unknown getVkQuality result: " + vkQualityResult;
        }
    }

    /** Maps a failed VKQuality start result integer to a stable error name. */
    public static String mapErrorName(int startVkQualityResult) {
        switch (startVkQualityResult) {
            case -1: return "ERROR_INITIALIZATION_FAILURE";
            case -2: return "ERROR_NO_VULKAN";
            case -3: return "ERROR_INVALID_DATA_VERSION";
            case -4: return "ERROR_INVALID_DATA_FILE";
            case -5: return "ERROR_MISSING_DATA_FILE";
            default: return "Unknown startVkQuality result: " + startVkQualityResult;
        }
    }

    // 1. Read the boot and probe flags from the APS prefs. A pending boot flag left from a previous
    //    launch is recorded as a boot failure.
    // 2. A probe pending flag left from a previous launch marks VKQuality as permanently skipped.
    // 3. Read VulkanLogicSwitch and VulkanFallbackPreference.
    // 4. Otherwise arm the probe flag, run VKQuality once and disarm it again.
    // 5. Decide -force-vulkan; if forced, arm boot pending, and skip forcing if that write fails.
    // 6. Log and publish the results.
    public static void detect(Activity activity) {
        // These defaults are what gets logged and published for any step whose read or probe
        // fails.
        String fallback = "Unset";
        boolean logicSwitchOn = DEFAULT_LOGIC_SWITCH_ON;
        boolean recommendsVulkan = false;
        String vkQualityResultName = "";
        boolean forceVulkan = false;
        SharedPreferences aps = null;

        boolean bootPending = false;
        boolean bootFailed = false;
        boolean probePending = false;
        boolean vkqProbeFailed = false;
        try {
            // If this throws, aps stays null. Every later writeFlag and writeBootFlags call then
            // returns false, so the probe cannot be armed and VKQuality is skipped with
            // ERROR_VKQUALITY_PROBE_ARM_FAILED.
            aps = activity.getSharedPreferences(APS_PREFS, Activity.MODE_PRIVATE);
            bootPending = aps.getBoolean(KEY_BOOT_PENDING, false);
            bootFailed = aps.getBoolean(KEY_BOOT_FAILED, false);
            probePending = aps.getBoolean(KEY_VKQ_PROBE_PENDING, false);
            vkqProbeFailed = aps.getBoolean(KEY_VKQ_PROBE_FAILED, false);
        } catch (Throwable t) {
            Log.e(TAG, "read APS boot flags failed", t);
        }

        // A probe pending flag still set means an earlier launch armed it but never reached the
        // disarm in the finally block below, so VKQuality is not run again. This skip is permanent
        // because nothing in this class clears vkq_probe_failed. If the APS prefs are null, these
        // writes return false, but the skip still applies for this launch.
        if (probePending) {
            writeFlag(aps, KEY_VKQ_PROBE_PENDING, false);
            writeFlag(aps, KEY_VKQ_PROBE_FAILED, true);
            vkqProbeFailed = true;
            Log.e(TAG, "vkq probe pending leftover, skip VKQuality permanently");
        }

        try {
            String prefsName = activity.getPackageName() + PREFS_SUFFIX;
            SharedPreferences sp = activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);

            // The switch is stored as an int, and any nonzero value means on. A missing key reads
            // as 0, which means off. DEFAULT_LOGIC_SWITCH_ON only remains when this read throws.
            logicSwitchOn = sp.getInt(KEY_LOGIC_SWITCH, 0) != 0;
            fallback = sp.getString(KEY_FALLBACK, "Unset");

            if (vkqProbeFailed) {
                recommendsVulkan = false;
                vkQualityResultName = "ERROR_VKQUALITY_PROBE_FAILED";
            } else if (writeFlag(aps, KEY_VKQ_PROBE_PENDING, true)) {
                try {
                    VKQuality vkQuality = new VKQuality(activity);
                    // Pass empty path and default start flags
                    int startResult = vkQuality.StartVkQualityWithFlags("", 0);
                    if (startResult != 0) {
                        // For example, -2 gives "ERROR_NO_VULKAN", and recommendsVulkan stays
                        // false.
                        vkQualityResultName = mapErrorName(startResult);
                        recommendsVulkan = false;
                    } else {
                        int recommendation = vkQuality.GetVkQuality();
                        vkQualityResultName = mapResultName(recommendation);
                        recommendsVulkan = recommendsFromName(vkQualityResultName);
                        // StopVkQuality is only reached after a successful start.
                        vkQuality.StopVkQuality();
                    }
                } finally {
                    // The finally block disarms the probe even when VKQuality throws. The
                    // exception still propagates to the outer catch.
                    writeFlag(aps, KEY_VKQ_PROBE_PENDING, false);
                }
            } else {
                recommendsVulkan = false;
                vkQualityResultName = "ERROR_VKQUALITY_PROBE_ARM_FAILED";
                Log.e(TAG, "arm vkq probe pending failed, skip VKQuality");
            }

        } catch (Throwable t) {
            // A name already set before the throw, such as a mapped start error, is kept instead
            // of being overwritten.
            if (vkQualityResultName.isEmpty()) {
                vkQualityResultName = "ERROR_EXCEPTION";
            }
            // Disarms the probe on every exception path, so a handled exception is not later taken
            // for a crash.
            writeFlag(aps, KEY_VKQ_PROBE_PENDING, false);
            recommendsVulkan = false;
        }

        // A leftover pending flag means the previous forced boot never reached markBootSucceeded.
        if (bootPending) {
            bootFailed = true;
        }
        forceVulkan = shouldForceVulkan(logicSwitchOn, recommendsVulkan, fallback, bootFailed);
        if (forceVulkan) {
            // Arm the pending flag before forcing; if the write fails, do not force Vulkan.
            if (!writeBootFlags(aps, true, bootFailed)) {
                forceVulkan = false;
                Log.e(TAG, "arm pending failed, skip -force-vulkan");
                // This retry writes pending false while keeping the failed bit, in one commit.
                writeBootFlags(aps, false, bootFailed);
            }
        } else {
            // Not forced: clear pending and persist the current failed flag.
            writeBootFlags(aps, false, bootFailed);
        }

        // Log the detection inputs, the force decision and the VKQuality result name.
        Log.i(TAG, "detect logicOn=" + logicSwitchOn
                + " recommends=" + recommendsVulkan
                + " fallback=" + fallback
                + " failed=" + bootFailed
                + " vkqFailed=" + vkqProbeFailed
                + " force=" + forceVulkan
                + " vkQuality=" + vkQualityResultName);

        // Publish results only after all prefs and log steps have completed.
        sRecommendsVulkan = recommendsVulkan;
        sQualityResultName = vkQualityResultName;
        sForceVulkan = forceVulkan;
        sBootFailed = bootFailed;
    }

    /** Clears the boot pending flag once the boot has succeeded. */
    public static void markBootSucceeded(Context context) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences aps = context.getSharedPreferences(APS_PREFS, Activity.MODE_PRIVATE);
            // This leaves vk_boot_failed and sBootFailed untouched. A recorded failure persists
            // until clearBootFailed is called.
            aps.edit().putBoolean(KEY_BOOT_PENDING, false).commit();
            Log.i(TAG, "markBootSucceeded pending=false");
        } catch (Throwable t) {
            Log.e(TAG, "markBootSucceeded failed", t);
        }
    }

    /** Clears the persisted boot failed flag. */
    public static void clearBootFailed(Context context) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences aps = context.getSharedPreferences(APS_PREFS, Activity.MODE_PRIVATE);
            aps.edit().putBoolean(KEY_BOOT_FAILED, false).commit();
            // The cached flag is cleared even if commit returned false, as long as it did not
            // throw.
            sBootFailed = false;
            Log.i(TAG, "clearBootFailed failed=false");
        } catch (Throwable t) {
            Log.e(TAG, "clearBootFailed failed", t);
        }
    }

    // Returns the Unity Vulkan command-line argument based on the cached detection result.
    public static String getForceVulkanArg() {
        return forceVulkanArg(sForceVulkan);
    }

    // Returns the VKQuality result or error name from the last detect(), or "" before detect().
    public static String getVkQualityResultName() {
        return sQualityResultName;
    }

    /**
     * Returns false before detect() has run, and whenever the probe was skipped or failed.
     */
    public static boolean isVulkanRecommended() {
        return sRecommendsVulkan;
    }

    public static boolean isBootFailed() {
        return sBootFailed;
    }

    /** Persists pending/failed in one commit so the two bits cannot be observed in a torn state. */
    private static boolean writeBootFlags(SharedPreferences aps, boolean pending, boolean failed) {
        if (aps == null) {
            return false;
        }
        try {
            return aps.edit()
                    .putBoolean(KEY_BOOT_PENDING, pending)
                    .putBoolean(KEY_BOOT_FAILED, failed)
                    .commit();
        } catch (Throwable t) {
            Log.e(TAG, "writeBootFlags failed", t);
            return false;
        }
    }

    /**
     * Returns false for null prefs, a failed commit or an exception. Callers use this result to
     * decide whether to run the probe.
     */
    private static boolean writeFlag(SharedPreferences aps, String key, boolean value) {
        if (aps == null) {
            return false;
        }
        try {
            return aps.edit().putBoolean(key, value).commit();
        } catch (Throwable t) {
            Log.e(TAG, "writeFlag " + key + " failed", t);
            return false;
        }
    }

    public static String forceVulkanArg(boolean forceVulkan) {
        // Returns an empty string when not forcing, so callers can append the result
        // unconditionally.
        return forceVulkan ? "-force-vulkan" : "";
    }

    /** Forcing is disabled: always returns false regardless of the inputs. */
    public static boolean shouldForceVulkan(boolean logicSwitchOn, boolean recommendsVulkan,
                                            String fallback, boolean bootFailed) {
        return false;
    }
}
