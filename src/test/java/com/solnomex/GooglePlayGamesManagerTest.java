/*
 * Drives GooglePlayGamesManager through SendDataToNative and GetDataFromNative and checks the JSON
 * answers the game receives, read by name from the host. The Play Games calls land in the
 * in-memory clients in com.google.android.gms.games, which all share GamesStore, so sign-in,
 * achievements, scores, stats and snapshots behave as those classes define. setUp starts a new
 * host before each test, and most tests sign in first, since feature commands answer
 * not_authenticated until then. send runs queued work with GameHost.idle before it reads the
 * latest answer, and sendThenStop stops the activity while that work is still pending.
 */
package com.solnomex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.evmerio.GameHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesManagerTest {

    private GameHost host;

    @Before
    public void setUp() {
        host = GameHost.start();
    }

    /**
     * Returns the latest answer with the given name as JSON, or null when host.last has none; it
     * need not be new, so callers that must tell a fresh answer from an old one also check counts.
     */
    private JSONObject send(String method, String data, String answer) throws Exception {
        GooglePlayGamesManager.getInstance().SendDataToNative(method, data);
        GameHost.idle();
        String last = host.last(answer);
        return last == null ? null : new JSONObject(last);
    }

    private void signIn() throws Exception {
        // Interactive sign-in; GamesSignInClient.signIn always grants it by setting
        // GamesStore.signedIn.
        assertTrue(send("PGS_Authenticate", "{\"interactive\":true}", "PGS_OnAuthResult").getBoolean("success"));
    }

    /** The silent check at init answers not_authenticated; an interactive sign-in answers the player and the state shows it. */
    @Test
    public void silentCheckFailsThenInteractiveSignInSucceeds() throws Exception {
        // Nothing is sent first: this answer comes from the initialization done during setUp.
        JSONObject silent = new JSONObject(host.last("PGS_OnAuthResult"));
        assertFalse(silent.getBoolean("success"));
        assertEquals("not_authenticated", silent.getString("error"));
        // GetDataFromNative returns its JSON synchronously, so no idle is needed; initialized true
        // with success false means setup has finished but nobody is signed in.
        JSONObject before = new JSONObject(GooglePlayGamesManager.getInstance().GetDataFromNative("PGS_GetAuthState", ""));
        assertFalse(before.getBoolean("success"));
        assertTrue(before.getBoolean("initialized"));

        JSONObject auth = send("PGS_Authenticate", "{\"interactive\":true}", "PGS_OnAuthResult");
        assertTrue(auth.getBoolean("success"));
        // These are the fixed values Player returns.
        assertEquals("local_player", auth.getString("playerId"));
        assertEquals("Player", auth.getString("displayName"));
        JSONObject state = new JSONObject(GooglePlayGamesManager.getInstance().GetDataFromNative("PGS_GetAuthState", ""));
        assertTrue(state.getBoolean("success"));
        assertEquals("local_player", state.getString("playerId"));
        assertEquals("Player", state.getString("displayName"));
        // Back to false once the sign-in answer has been delivered.
        assertFalse(state.getBoolean("authInFlight"));
    }

    /** Every feature command before sign-in answers PGS_OnError auth/not_authenticated and does nothing else. */
    @Test
    public void featureCommandsBeforeSignInAnswerNotAuthenticated() throws Exception {
        // Each feature gets valid data, so the only reason for it to fail is the missing sign-in.
        String[][] commands = {{"PGS_Achievement", "{\"achievementId\":\"a\"}"}, {"PGS_Score", "{\"scoreId\":\"b\",\"score\":5}"},
                {"PGS_Stat", "{\"eventName\":\"e\"}"}, {"PGS_CloudSave", "{\"slot\":\"s\",\"data\":\"x\"}"},
                {"PGS_CloudLoad", "{\"slot\":\"s\"}"}, {"PGS_ShowAchievements", ""}, {"PGS_ShowLeaderboards", ""}};
        for (int i = 0; i < commands.length; i++) {
            JSONObject error = send(commands[i][0], commands[i][1], "PGS_OnError");
            // The count proves that each command added its own error and that the loop is not
            // re-reading the previous one; the command name is the failure message.
            assertEquals(commands[i][0], i + 1, host.all("PGS_OnError").size());
            assertEquals("auth", error.getString("where"));
            assertEquals("not_authenticated", error.getString("message"));
        }
        // No result messages and no started screen, so each command stopped before doing any work.
        assertNull(host.last("PGS_OnAchievementResult"));
        assertNull(host.last("PGS_OnCloudSaveResult"));
        assertNull(host.last("PGS_OnCloudLoadResult"));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    /** Unlock (percent missing or 100), reveal (percent <= 0) and increment each answer success; the achievements screen starts as 9002. */
    @Test
    public void achievementsReportResultsAndShowScreen() throws Exception {
        signIn();
        // Cases by percent: missing and 100 unlock, 0 reveals, and 30 takes the increment path.
        String[] payloads = {"{\"achievementId\":\"ach_unlock\"}", "{\"achievementId\":\"ach_full\",\"percent\":100}",
                "{\"achievementId\":\"ach_reveal\",\"percent\":0}", "{\"achievementId\":\"ach_step\",\"percent\":30}"};
        for (String payload : payloads) {
            JSONObject result = send("PGS_Achievement", payload, "PGS_OnAchievementResult");
            assertTrue(result.getBoolean("success"));
            assertEquals(new JSONObject(payload).getString("achievementId"), result.getString("achievementId"));
        }
        assertEquals(4, host.all("PGS_OnAchievementResult").size());
        // A null answer name is passed because only the started screen matters here.
        send("PGS_ShowAchievements", "", null);
        assertEquals(9002, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        assertNull(host.last("PGS_OnError"));
    }

    /** A score is submitted without error; the board screen starts as 9003, for one board and for all. */
    @Test
    public void scoreThenShowLeaderboardsStartsBoardScreen() throws Exception {
        signIn();
        // A score has no answer of its own; it counts as a success if no PGS_OnError appears at
        // the end.
        send("PGS_Score", "{\"scoreId\":\"board_1\",\"score\":1200}", null);
        send("PGS_ShowLeaderboards", "{\"scoreId\":\"board_1\"}", null);
        // getNextStartedActivityForResult removes the entry it returns, so the second call below
        // sees only the all-boards screen.
        ShadowActivity.IntentForResult board = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(9003, board.requestCode);
        // getLeaderboardIntent puts the id in the extra leaderboardId; getAllLeaderboardsIntent
        // leaves it out, so it is null below.
        assertEquals("board_1", board.intent.getStringExtra("leaderboardId"));
        send("PGS_ShowLeaderboards", "", null);
        ShadowActivity.IntentForResult all = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(9003, all.requestCode);
        assertNull(all.intent.getStringExtra("leaderboardId"));
        assertNull(host.last("PGS_OnError"));
    }

    /** UTF-8 text saved to a slot loads back unchanged; a missing slot loads as success with empty data. */
    @Test
    public void cloudSaveThenLoadRoundTripsUtf8AndMissingSlotIsEmpty() throws Exception {
        signIn();
        // Mixes ASCII, accented Latin, CJK, a symbol and an emoji outside the BMP, so the text
        // comes back unchanged only if UTF-8 is kept all the way through save and load.
        String text = "level=7;名前=Jürgen ✓ 🎮";
        // Built with JSONObject so the text is escaped correctly inside the payload.
        JSONObject save = send("PGS_CloudSave", new JSONObject().put("slot", "slot_1").put("data", text).toString(), "PGS_OnCloudSaveResult");
        assertTrue(save.getBoolean("success"));
        assertEquals("slot_1", save.getString("slot"));
        JSONObject load = send("PGS_CloudLoad", "{\"slot\":\"slot_1\"}", "PGS_OnCloudLoadResult");
        assertTrue(load.getBoolean("success"));
        assertEquals(text, load.getString("data"));

        // A slot that was never saved must load as success with empty data, not as an error.
        JSONObject missing = send("PGS_CloudLoad", "{\"slot\":\"never_saved\"}", "PGS_OnCloudLoadResult");
        assertTrue(missing.getBoolean("success"));
        assertEquals("never_saved", missing.getString("slot"));
        assertEquals("", missing.getString("data"));
        assertNull(host.last("PGS_OnError"));
    }

    /** The server auth code needs a sign-in and a serverClientId; with both it answers a new code. */
    @Test
    public void serverAuthCodeNeedsSignInAndServerClientId() throws Exception {
        // The same payload is sent before and after sign-in, so only the sign-in state differs
        // between the two calls.
        String withId = "{\"serverClientId\":\"123.apps.googleusercontent.com\",\"forceRefreshToken\":true}";
        JSONObject early = send("PGS_RequestServerAuthCode", withId, "PGS_OnServerAuthCode");
        assertFalse(early.getBoolean("success"));
        // While signed out, requestServerSideAccess fails with status 4, and the answer reports
        // not_authenticated.
        assertEquals("not_authenticated", early.getString("error"));

        signIn();
        JSONObject code = send("PGS_RequestServerAuthCode", withId, "PGS_OnServerAuthCode");
        assertTrue(code.getBoolean("success"));
        // requestServerSideAccess builds each code from a random UUID, so only a non-empty code is
        // checked.
        assertFalse(code.getString("serverAuthCode").isEmpty());
        assertEquals("local_player", code.getString("playerId"));

        JSONObject noId = send("PGS_RequestServerAuthCode", "{}", "PGS_OnServerAuthCode");
        assertFalse(noId.getBoolean("success"));
        assertEquals("missing_server_client_id", noId.getString("error"));
        // The code field is still present as an empty string when the request is refused.
        assertEquals("", noId.getString("serverAuthCode"));
    }

    /** Sends a command, stops the activity before its listeners run, lets them run, then resumes the activity. */
    private JSONObject sendThenStop(String method, String data, String answer) throws Exception {
        GooglePlayGamesManager.getInstance().SendDataToNative(method, data);
        // pause then stop, and restart then resume below, follow the order Android uses for the
        // activity lifecycle.
        host.controller.pause().stop();
        GameHost.idle();
        host.controller.restart().resume();
        return new JSONObject(host.last(answer));
    }

    /** The activity stops while a sign-in, a cloud save or a cloud load is pending: each still finishes and answers the game. */
    @Test
    public void signInAndCloudSaveAndLoadFinishWhenActivityStopsWhilePending() throws Exception {
        assertTrue(sendThenStop("PGS_Authenticate", "{\"interactive\":true}", "PGS_OnAuthResult").getBoolean("success"));
        JSONObject state = new JSONObject(GooglePlayGamesManager.getInstance().GetDataFromNative("PGS_GetAuthState", ""));
        // The stop did not leave the sign-in marked as in flight.
        assertFalse(state.getBoolean("authInFlight"));
        assertTrue(sendThenStop("PGS_CloudSave", "{\"slot\":\"slot_2\",\"data\":\"gold=5\"}", "PGS_OnCloudSaveResult").getBoolean("success"));
        // Loads what the stopped save above wrote, so both must have finished for this to read
        // gold=5.
        assertEquals("gold=5", sendThenStop("PGS_CloudLoad", "{\"slot\":\"slot_2\"}", "PGS_OnCloudLoadResult").getString("data"));
    }

    /** A stat with an "_F" property and other types is recorded without error; a non-numeric "_F" value answers PGS_OnError. */
    @Test
    public void statWithFloatPropertyAndBadFloatValue() throws Exception {
        signIn();
        // The properties mix a float chosen by the _F suffix, an int, a boolean and a string.
        send("PGS_Stat", "{\"eventName\":\"match_end\",\"properties\":{\"time_F\":12.5,\"kills\":3,\"won\":true,\"map\":\"dock\"}}", null);
        assertNull(host.last("PGS_OnError"));
        JSONObject error = send("PGS_Stat", "{\"eventName\":\"match_end\",\"properties\":{\"time_F\":\"abc\"}}", "PGS_OnError");
        // where names the command, unlike the auth errors above, which use auth.
        assertEquals("PGS_Stat", error.getString("where"));
    }
}
