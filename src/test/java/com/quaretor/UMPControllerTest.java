/*
 * Checks that UMPController.CheckAndSend holds a Play Games command until the consent form has
 * been finished and then sends it on. Once ads can be requested, later commands go on at once
 * without running the looper, and isGoogle decides whether they reach Play Games at all.
 */
package com.quaretor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evmerio.GameHost;
import com.google.android.ump.UserMessagingPlatform;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UMPControllerTest {

    /** Without consent the form is shown first, then the command reaches Play Games; with consent it goes on at once, to Play Games only when isGoogle is set. */
    @Test
    public void commandWaitsForConsentFormThenGoesOnAtOnceOnceConsentIsGiven() throws Exception {
        GameHost host = GameHost.start();
        // One auth result is already there after start, so the counts below build on it.
        assertEquals(1, host.all("PGS_OnAuthResult").size());
        assertFalse(UserMessagingPlatform.getConsentInformation(host.activity).canRequestAds());

        UMPController.getInstance().CheckAndSend("PGS_Authenticate", "{\"interactive\":true}", true);
        // Still one: nothing is sent on until queued work runs the consent flow.
        assertEquals(1, host.all("PGS_OnAuthResult").size());
        // Running queued work finishes consent; canRequestAds turns true and the held command
        // reaches Play Games as the second result.
        GameHost.idle();
        assertTrue(UserMessagingPlatform.getConsentInformation(host.activity).canRequestAds());
        JSONObject signedIn = new JSONObject(host.last("PGS_OnAuthResult"));
        assertEquals(2, host.all("PGS_OnAuthResult").size());
        assertTrue(signedIn.getBoolean("success"));
        assertEquals("local_player", signedIn.getString("playerId"));

        UMPController.getInstance().CheckAndSend("PGS_Authenticate", "", true);
        // The looper is already idle and the count reached 3 without running it, so with consent
        // given the command is handled synchronously, even with empty data.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(3, host.all("PGS_OnAuthResult").size());
        JSONObject replayed = new JSONObject(host.last("PGS_OnAuthResult"));
        assertTrue(replayed.getBoolean("success"));
        assertEquals("local_player", replayed.getString("playerId"));

        UMPController.getInstance().CheckAndSend("PGS_Authenticate", "", false);
        GameHost.idle();
        // With isGoogle false the count stays at 3 even after idling, so the command never reaches
        // Play Games.
        assertEquals(3, host.all("PGS_OnAuthResult").size());
    }
}
