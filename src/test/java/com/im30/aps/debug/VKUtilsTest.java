/*
 * Checks how VKUtils turns the device's Vulkan feature and API level into a result name and a
 * recommendation, and how it keeps probe and boot flags in the "APS" shared preferences across
 * launches. Each test builds a live activity and opens the same preferences file, so it can seed
 * leftover flags before detect and read back what detect wrote. The tests call detect,
 * markBootSucceeded and clearBootFailed in a set order and check both the VKUtils getters and the
 * raw preference keys. The last test checks the number-to-name mapping and needs no device state.
 */
package com.im30.aps.debug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VKUtilsTest {

    private Activity activity;
    private SharedPreferences aps;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so VKUtils gets a running
        // Activity whose package manager and preferences it can read.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        aps = activity.getSharedPreferences("APS", Context.MODE_PRIVATE);
    }

    private void setVulkanFeature() {
        // Robolectric's package manager starts without this feature, so detect reports no Vulkan
        // until a test calls this; VKQuality.StartVkQualityWithFlags checks exactly this feature.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true);
    }

    /** detect publishes what the device reports: no Vulkan, GLES on SDK 35, Vulkan from SDK 36; never forced. */
    @Test
    public void detectFollowsTheDeviceVulkanFeature() {
        VKUtils.detect(activity);
        // Without the feature StartVkQualityWithFlags returns -2, and mapErrorName gives -2 the
        // name NO_VULKAN (index 1 of the error table below, since -1 - 1 = -2).
        assertEquals("ERROR_NO_VULKAN", VKUtils.getVkQualityResultName());
        assertFalse(VKUtils.isVulkanRecommended());
        assertEquals("", VKUtils.getForceVulkanArg());
        assertFalse(VKUtils.isBootFailed());
        // The default of true makes this fail when the key is absent, so it proves detect wrote
        // false and did not just leave the flag alone.
        assertFalse(aps.getBoolean("vkq_probe_pending", true));
        setVulkanFeature();
        VKUtils.detect(activity);
        // With the feature and an API level below 36, GetVkQuality returns 5, which is index 5 of
        // the result table below.
        assertEquals("RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH", VKUtils.getVkQualityResultName());
        assertFalse(VKUtils.isVulkanRecommended());
        int sdk = Build.VERSION.SDK_INT;
        try {
            // SDK_INT is a static final field; the helper overwrites it for this one detect, and
            // the finally block restores it so later tests in the same JVM see the real level even
            // if detect throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 36);
            VKUtils.detect(activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // At 36 GetVkQuality returns 2, the last of the indexes 0 to 2 that recommendsFromName
        // treats as Vulkan.
        assertEquals("RECOMMENDATION_VULKAN_BECAUSE_FUTURE_ANDROID", VKUtils.getVkQualityResultName());
        assertTrue(VKUtils.isVulkanRecommended());
        // Still empty while Vulkan is recommended, so a recommendation alone does not force
        // Vulkan.
        assertEquals("", VKUtils.getForceVulkanArg());
    }

    /** A probe-pending flag left from an earlier launch skips the probe for this and every later launch. */
    @Test
    public void leftoverProbePendingSkipsProbeForGood() {
        setVulkanFeature();
        // commit writes synchronously, so detect sees the flag exactly as a launch that started
        // the probe and never cleared it would have left it.
        aps.edit().putBoolean("vkq_probe_pending", true).commit();
        VKUtils.detect(activity);
        assertEquals("ERROR_VKQUALITY_PROBE_FAILED", VKUtils.getVkQualityResultName());
        assertFalse(VKUtils.isVulkanRecommended());
        // The pending flag has become a lasting failed flag; the second detect below shows that
        // this flag alone keeps the probe skipped.
        assertTrue(aps.getBoolean("vkq_probe_failed", false));
        assertFalse(aps.getBoolean("vkq_probe_pending", true));
        VKUtils.detect(activity);
        assertEquals("ERROR_VKQUALITY_PROBE_FAILED", VKUtils.getVkQualityResultName());
    }

    /** A boot-pending flag left over is a failed boot; markBootSucceeded keeps it, clearBootFailed clears it. */
    @Test
    public void leftoverBootPendingIsFailedBootUntilCleared() {
        aps.edit().putBoolean("vk_boot_pending", true).commit();
        VKUtils.detect(activity);
        assertTrue(VKUtils.isBootFailed());
        assertTrue(aps.getBoolean("vk_boot_failed", false));
        assertFalse(aps.getBoolean("vk_boot_pending", true));
        // Seeded again to model a later boot that starts after the failure was recorded;
        // markBootSucceeded clears only this pending flag.
        aps.edit().putBoolean("vk_boot_pending", true).commit();
        VKUtils.markBootSucceeded(activity);
        assertFalse(aps.getBoolean("vk_boot_pending", true));
        assertTrue(aps.getBoolean("vk_boot_failed", false));
        assertTrue(VKUtils.isBootFailed());
        VKUtils.clearBootFailed(activity);
        assertFalse(aps.getBoolean("vk_boot_failed", true));
        assertFalse(VKUtils.isBootFailed());
        // With both flags cleared, detect finds nothing left over, so the failed state does not
        // come back.
        VKUtils.detect(activity);
        assertFalse(VKUtils.isBootFailed());
    }

    /** Result and error numbers map to their names, unknown ones keep the number; only Vulkan names recommend. */
    @Test
    public void namesMapAndRecommend() {
        String[] results = {"VULKAN_BECAUSE_DEVICE_MATCH", "VULKAN_BECAUSE_PREDICTION_MATCH",
                "VULKAN_BECAUSE_FUTURE_ANDROID", "GLES_BECAUSE_OLD_DEVICE", "GLES_BECAUSE_OLD_DRIVER",
                "GLES_BECAUSE_NO_DEVICE_MATCH", "GLES_BECAUSE_PREDICTION_MATCH"};
        for (int i = 0; i < results.length; i++) {
            String name = VKUtils.mapResultName(i);
            assertEquals("RECOMMENDATION_" + results[i], name);
            // Indexes 0 to 2 are the VULKAN_ names, so i < 3 is exactly where recommendsFromName
            // must return true.
            assertEquals(i < 3, VKUtils.recommendsFromName(name));
        }
        assertEquals("RECOMMENDATION_ERROR_NOT_INITIALIZED", VKUtils.mapResultName(-1));
        assertEquals("RECOMMENDATION_NOT_READY", VKUtils.mapResultName(-2));
        // 7 is one past the seven known results (0 to 6), so it falls through to the generic text,
        // which keeps the number.
        assertEquals("Unknown getVkQuality result: 7", VKUtils.mapResultName(7));
        String[] errors = {"INITIALIZATION_FAILURE", "NO_VULKAN", "INVALID_DATA_VERSION",
                "INVALID_DATA_FILE", "MISSING_DATA_FILE"};
        for (int i = 0; i < errors.length; i++) {
            // Errors count down from -1: index 0 maps -1 to INITIALIZATION_FAILURE and index 4
            // maps -5 to MISSING_DATA_FILE.
            assertEquals("ERROR_" + errors[i], VKUtils.mapErrorName(-1 - i));
        }
        // 0 is what StartVkQualityWithFlags returns when it starts, so it has no error name.
        assertEquals("Unknown startVkQuality result: 0", VKUtils.mapErrorName(0));
        assertFalse(VKUtils.recommendsFromName(null));
        assertFalse(VKUtils.recommendsFromName("Unknown getVkQuality result: 7"));
    }
}
