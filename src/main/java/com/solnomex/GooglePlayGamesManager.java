/*
 * Bridges a game engine to Google Play Games Services: the game sends string commands with JSON
 * payloads into SendDataToNative, and results come back asynchronously as JSON through the
 * registered PgsCallback. Sign-in state lives in shared fields (activity, authenticated flag,
 * cached player id and name, in-flight flag); every feature call other than init and authenticate
 * checks that state first. Achievements, scores, stats, snapshot saves and loads, UI intents and
 * server auth codes each go through a PlayGames client built from the stored Activity. setCallback
 * should be called before init, because init already triggers a silent sign-in whose result is
 * only delivered if a callback is set.
 */
package com.solnomex;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GameStatsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Google Play Games V2（Play Games SDK）管理器
 *
 * - 登录：authenticate(interactive)
 * - 成就：上报、弹出成就UI
 * - 排行榜：提交分数、弹出排行榜UI
 * - 统计：GameStats 事件上报
 * - 存档：CloudSave / CloudLoad（SnapshotsClient）
 */
public class GooglePlayGamesManager {

    private static final String TAG = "GooglePlayGamesManager";

    /**
     * Lazily created singleton; volatile is needed so the double-checked locking in getInstance
     * never hands out a partly constructed object.
     */
    private static volatile GooglePlayGamesManager Instance;

    /**
     * Double-checked locking: the unsynchronized null check keeps later calls lock-free, and the
     * second check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static GooglePlayGamesManager getInstance() {
        if (Instance == null) {
            synchronized (GooglePlayGamesManager.class) {
                if (Instance == null) {
                    Instance = new GooglePlayGamesManager();
                }
            }
        }
        return Instance;
    }

    // ============================================================
    // Native -> 游戏 回调接口
    // ============================================================

    public interface PgsCallback {
        /**
         * Receives every asynchronous result as an event name plus a JSON string; the names
         * emitted here are PGS_OnAuthResult, PGS_OnAchievementResult, PGS_OnCloudSaveResult,
         * PGS_OnCloudLoadResult, PGS_OnServerAuthCode and PGS_OnError.
         */
        void sendToGame(String method, String data);
    }

    // ============================================================
    // 内部状态
    // ============================================================

    private Activity mActivity;
    /**
     * When null, results and errors are dropped; the auth senders log a warning, the other senders
     * drop them without logging.
     */
    private PgsCallback mCallback;

    private boolean mInitialized = false;
    /**
     * Set true as soon as the sign-in task reports success, before the player fetch completes, so
     * a PGS_GetAuthState query in between can show success with an empty playerId.
     */
    private boolean mAuthenticated = false;
    /**
     * Cached from the last successful player fetch and echoed back in later auth and
     * server-auth-code results.
     */
    private String mPlayerId = "";
    private String mDisplayName = "";

    /**
     * Guards against overlapping sign-in requests; a second authenticate call while this is true
     * returns without sending any result, relying on the first request's callback.
     */
    private boolean mAuthInFlight = false;

    /**
     * When true, auth results are logged; for server auth codes only presence flags are logged
     * instead of the id and code themselves.
     */
    private boolean mBDebug = false;

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    // ============================================================
    // 对外：注册回调 & 初始化
    // ============================================================

    public void setCallback(PgsCallback callback) {
        mCallback = callback;
    }

    /**
     * Stores the Activity used as context by every client below, initializes the SDK, then starts
     * a silent sign-in whose outcome arrives as PGS_OnAuthResult.
     */
    public void init(Activity activity) {
        mActivity = activity;
        try {
            PlayGamesSdk.initialize(activity);
            mInitialized = true;
            Log.d(TAG, "PlayGamesSdk.initialize ok");

            // 默认静默登录
            authenticate(false);

        } catch (Exception e) {
            // On failure the game gets PGS_OnError with where "init_failed"; no silent sign-in is
            // attempted.
            mInitialized = false;
            Log.e(TAG, "init failed: " + e.getMessage());
            sendError("init_failed", e.getMessage());
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isAuthenticated() {
        return mAuthenticated;
    }

    // ============================================================
    // 对外：游戏调用入口（SendToNative）
    // ============================================================

    /**
     * method:
     *  - PGS_Init
     *  - PGS_Authenticate
     *  - PGS_RequestServerAuthCode
     *  - PGS_Achievement
     *  - PGS_Score
     *  - PGS_Stat
     *  - PGS_CloudSave
     *  - PGS_CloudLoad
     *  - PGS_ShowAchievements
     *  - PGS_ShowLeaderboards
     *
     * data: JSON 字符串（各methods有各自格式）
     */
    public void SendDataToNative(String method, String data) {
        // A null command is ignored without any callback.
        if (method == null) return;

        log("SendDataToNative cmd=" + method + " data=" + (data == null ? "" : data));

        // Any exception thrown inside a branch, including JSON parse errors from malformed data or
        // a null payload reaching new JSONObject, is reported as PGS_OnError with the command name
        // as where.
        try {
            switch (method) {
                case "PGS_Init":
                    // 使用已有 Activity 重新初始化
                    if (mActivity != null) {
                        init(mActivity);
                    }
                    break;

                case "PGS_Authenticate": {
                    boolean interactive = false;
                    // Empty or missing data means a silent check, e.g. {"interactive":true} shows
                    // the sign-in UI.
                    if (data != null && !data.isEmpty()) {
                        JSONObject json = new JSONObject(data);
                        interactive = json.optBoolean("interactive", false);
                    }
                    // A true value still reaches signIn even when already authenticated, because
                    // only non-interactive calls take the cached shortcut.
                    authenticate(interactive);
                    break;
                }

                case "PGS_Achievement":
                    reportAchievement(data);
                    break;

                case "PGS_Score":
                    reportScore(data);
                    break;
                case "PGS_Stat":
                    reportStat(data);
                    break;
                case "PGS_CloudSave":
                    cloudSave(data);
                    break;

                case "PGS_CloudLoad":
                    cloudLoad(data);
                    break;

                case "PGS_ShowAchievements":
                    showAchievements();
                    break;

                case "PGS_ShowLeaderboards":
                    showLeaderboards(data);
                    break;

                case "PGS_RequestServerAuthCode": {
                    String serverClientId = "";
                    boolean forceRefreshToken = false;
                    if (data != null && !data.isEmpty()) {
                        JSONObject json = new JSONObject(data);
                        // Missing keys fall back to an empty id, which requestServerAuthCode
                        // rejects as missing_server_client_id.
                        serverClientId = json.optString("serverClientId", "");
                        forceRefreshToken = json.optBoolean("forceRefreshToken", false);
                    }
                    requestServerAuthCode(serverClientId, forceRefreshToken);
                    break;
                }

                default:
                    log("unknown cmd: " + method);
                    break;
            }
        } catch (Exception e) {
            sendError(method, e.getMessage());
        }
    }


    /**
     * Synchronous query path: only PGS_GetAuthState is answered, with a JSON snapshot of the
     * current state fields; any other method name returns an empty string.
     */
    public String GetDataFromNative(String method, String data) {
        if (!"PGS_GetAuthState".equals(method)) {
            return "";
        }

        try {
            JSONObject stateJson = new JSONObject();
            stateJson.put("success", mAuthenticated);
            stateJson.put("playerId", mPlayerId == null ? "" : mPlayerId);
            stateJson.put("displayName", mDisplayName == null ? "" : mDisplayName);
            stateJson.put("initialized", mInitialized);
            stateJson.put("authInFlight", mAuthInFlight);
            stateJson.put("hasActivity", mActivity != null);

            String result = stateJson.toString();
            log("GetDataFromNative PGS_GetAuthState " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "GetDataFromNative PGS_GetAuthState failed", e);
            return "";
        }
    }
    // ============================================================
    // 登录
    //   - interactive=true：调用 signIn，可弹出登录UI
    //   - interactive=false：静默检查登录状态
    //   - 登录成功后，拉取 playerId/displayName
    // ============================================================

    private void authenticate(boolean interactive) {
        // Checks run in this order: no Activity fails at once, a non-interactive call while
        // already signed in replays the cached player, and a call during another request is
        // dropped.
        if (mActivity == null) {
            sendAuthResult(false, "", "", "no_activity");
            return;
        }

        if (!interactive && mAuthenticated) {
            log("authenticate skip(already authenticated)");
            sendAuthResult(true, mPlayerId, mDisplayName, "");
            return;
        }

        if (mAuthInFlight) {
            log("authenticate skip(in flight) interactive=" + interactive);
            return;
        }

        try {
            // The flag is set after obtaining the client, and the catch below clears it again so a
            // thrown exception cannot leave sign-in blocked forever.
            GamesSignInClient signInClient = PlayGames.getGamesSignInClient(mActivity);
            mAuthInFlight = true;

            if (interactive) {
                // Interactive path: signIn may show UI, and its task result is judged entirely by
                // handleAuthTask.
                signInClient.signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        mAuthInFlight = false;
                        handleAuthTask(task);
                    }
                });
            } else {
                // 用这个接口确认当前是否已可静默登录
                signInClient.isAuthenticated().addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().isAuthenticated()) {
                        mAuthInFlight = false;
                        handleAuthTask(task);
                    } else {
                        // 静默登录失败
                        mAuthenticated = false;
                        mAuthInFlight = false;
                        String err = (task.getException() != null && task.getException().getMessage() != null) ? task.getException().getMessage() : "not_authenticated";
                        sendAuthResult(false, "", "", err);
                    }
                });
            }

        } catch (Exception e) {
            mAuthInFlight = false;
            sendAuthResult(false, "", "", e.getMessage());
        }
    }

    /**
     * Turns a finished sign-in task into state and a PGS_OnAuthResult; on success it sets the flag
     * first, then fetches the current player asynchronously and reports only once that fetch
     * finishes.
     */
    private void handleAuthTask(Task<AuthenticationResult> task) {
        try {
            boolean success = task.isSuccessful() && task.getResult() != null && task.getResult().isAuthenticated();
            if (!success) {
                mAuthenticated = false;
                // The message falls back to "not_authenticated" when the task carries no
                // exception.
                sendAuthResult(false, "", "", (task.getException() != null ? task.getException().getMessage() : "not_authenticated"));
                return;
            }

            mAuthenticated = true;

            // 拉取玩家信息
            var playersClient = PlayGames.getPlayersClient(mActivity);
            playersClient.getCurrentPlayer().addOnCompleteListener(t -> {
                if (t.isSuccessful() && t.getResult() != null) {
                    // The fetched id and name replace the cached values, which later results such
                    // as server auth codes reuse.
                    mPlayerId = t.getResult().getPlayerId();
                    mDisplayName = t.getResult().getDisplayName();
                    sendAuthResult(true, mPlayerId, mDisplayName, "");
                } else {
                    // 登录成功但拉不到玩家信息，仍算登录成功
                    sendAuthResult(true, "", "", "player_fetch_failed");
                }
            });

        } catch (Exception e) {
            sendAuthResult(false, "", "", e.getMessage());
        }
    }

    // ============================================================
    // 成就上报
    //   percent >= 100：解锁；percent <= 0：显示；其余按 percent 取整增量
    //   achievementId: Play Console 里配置的成就ID
    // ============================================================

    private void reportAchievement(String data) throws Exception {
        // If not signed in, ensureAuthForFeature starts a silent sign-in and reports an error, and
        // the achievement is not retried once that sign-in succeeds.
        if (!ensureAuthForFeature()) return;

        JSONObject json = new JSONObject(data);
        String achievementId = json.optString("achievementId", "");
        // A missing percent defaults to 100, so {"achievementId":"x"} unlocks the achievement
        // outright.
        double percent = json.optDouble("percent", 100);

        // An empty id is ignored without any result callback.
        if (achievementId.isEmpty()) {
            return;
        }

        var achClient = PlayGames.getAchievementsClient(mActivity);

        Task<?> t;
        String op;

        // Mapping of percent to call: 100 or more unlocks, 0 or less reveals, and anything in
        // between increments.
        if (percent >= 100) {
            // 100% 直接解锁
            t = achClient.unlockImmediate(achievementId);
            op = "unlockImmediate";
        } else if (percent <= 0) {
            t = achClient.revealImmediate(achievementId);
            op = "revealImmediate";
        } else {
            // 增量为 percent 取整，至少 1
            int inc = (int) percent;
            inc = Math.max(1, inc);
            op = "incrementImmediate(" + inc + ")";
            t = achClient.incrementImmediate(achievementId, inc);
        }
        log("achievement " + op + " sent: " + achievementId + " percent=" + percent);
        // The listener is scoped to the Activity, so under the Tasks API it is removed when the
        // Activity stops and no result is sent in that case.
        t.addOnCompleteListener(mActivity, task -> {
            if (task.isSuccessful()) {
                log("achievement write OK: " + achievementId + " op=" + op + " result=" + task.getResult());
                sendAchievementResult(true, achievementId, "");
            } else {
                Exception ex = task.getException();
                // Failures carry the exception text and, for ApiException, its status code, e.g.
                // "... status=<code>", in the game-facing error.
                String msg = (ex != null) ? ex.toString() : "unknown";
                if (ex instanceof ApiException) {
                    msg += " status=" + ((ApiException) ex).getStatusCode();
                }
                Log.e(TAG, "achievement write FAIL: " + achievementId + " op=" + op + " err=" + msg);
                sendAchievementResult(false, achievementId, msg);
            }
        });
    }

    // ============================================================
    // 提交分数到排行榜
    // ============================================================

    private void reportScore(String data) throws Exception {
        // Same auth gate as the other features; the request is dropped and an auth error is sent
        // instead.
        if (!ensureAuthForFeature()) return;

        JSONObject json = new JSONObject(data);
        String scoreId = json.optString("scoreId", "");
        // Submission is fire-and-forget: no task listener is attached, so the game receives no
        // success or failure event for scores, and a missing score submits 0.
        long score = json.optLong("score", 0);

        if (scoreId.isEmpty()) {
            return;
        }

        PlayGames.getLeaderboardsClient(mActivity).submitScore(scoreId, score);
        log("score submitted: " + scoreId + " = " + score);
    }

    // ============================================================
    // 统计事件上报（GameStatsClient）
    //   data: { eventName, properties }
    //   以 "_F" 结尾的属性按浮点数上报
    // ============================================================

    private void reportStat(String data) throws Exception {
        // Records one event built from eventName and a flat properties object; unsupported values
        // are converted rather than rejected.
        if (!ensureAuthForFeature()) return;

        JSONObject json = new JSONObject(data);
        String eventName = json.optString("eventName", "");
        JSONObject props = json.optJSONObject("properties");

        if (eventName.isEmpty()) {
            log("reportStat skip: empty eventName");
            return;
        }

        PlayerGameEvent.Builder builder = new PlayerGameEvent.Builder(eventName);
        if (props != null) {
            Iterator<String> iterator = props.keys();
            while (iterator.hasNext()) {
                String name = iterator.next();
                Object value = props.get(name);
                // JSON null properties are skipped entirely, so they never reach the event.
                if (value == null || JSONObject.NULL.equals(value)) {
                    continue;
                }

                // The "_F" suffix wins over the value's own type, e.g. "time_F":"3.5" becomes 3.5
                // and "won_F":true becomes 1.0; a non-numeric string here throws and the whole
                // event is reported as a PGS_Stat error.
                if (name.endsWith("_F")) {
                    builder.addProperty(name, toDoubleValue(value));
                } else if (value instanceof Boolean) {
                    builder.addProperty(name, (Boolean) value);
                } else if (value instanceof Number) {
                    // Numbers without the suffix lose their fraction, e.g. "level":4.7 is sent as
                    // 4.
                    builder.addProperty(name, ((Number) value).longValue());
                } else if (value instanceof String) {
                    builder.addProperty(name, (String) value);
                } else {
                    // Nested objects or arrays are sent as their JSON text.
                    builder.addProperty(name, String.valueOf(value));
                }
            }
        }

        PlayerGameEvent event = builder.build();
        GameStatsClient statsClient = PlayGames.getGameStatsClient(mActivity);
        // Each event is followed by an upload request rather than waiting for batching.
        statsClient.recordEvent(event);
        statsClient.requestEventsUpload();
        log("GameStat recorded: " + eventName + " props=" + (props != null ? props.toString() : "{}"));
    }

    /**
     * Numbers convert directly, strings are parsed, booleans map to 1.0 or 0.0, and anything else
     * is parsed from its string form, which throws NumberFormatException if not numeric.
     */
    private static double toDoubleValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            return Double.parseDouble((String) value);
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1.0 : 0.0;
        }
        return Double.parseDouble(String.valueOf(value));
    }

    // ============================================================
    // 云存档：保存（SnapshotsClient）
    //   data: { slot, data }
    // ============================================================

    private void cloudSave(String data) throws Exception {
        // Writes the UTF-8 bytes of data into the named snapshot, creating it if absent; the
        // result is reported only after commitAndClose finishes.
        if (!ensureAuthForFeature()) return;

        JSONObject json = new JSONObject(data);
        // A missing slot falls back to this fixed default name, shared with cloudLoad so both
        // address the same snapshot.
        String slot = json.optString("slot", "pgs_meta_slot_1");
        String text = json.optString("data", "");

        SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(mActivity);

        snapshotsClient.open(
                slot,
                true,   // set createIfNotFound
                3       // 冲突解决策略
        ).addOnCompleteListener(task -> {
            // Held outside the try so the catch can discard a snapshot that was opened but not yet
            // handed to commit.
            Snapshot snapshot = null;
            try {
                if (!task.isSuccessful() || task.getResult() == null) {
                    sendCloudSaveResult(false, slot, task.getException() != null ? task.getException().getMessage() : "open_failed");
                    return;
                }

                snapshot = task.getResult().getData();
                if (snapshot == null) {
                    sendCloudSaveResult(false, slot, "snapshot_null");
                    return;
                }

                byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
                snapshot.getSnapshotContents().writeBytes(bytes);

                SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                        .setDescription("barrel meta save")
                        .build();

                // 进入提交阶段后出错不再丢弃该快照
                Snapshot commitSnapshot = snapshot;
                // Clearing the local before commitAndClose keeps the catch from discarding a
                // snapshot that is already being committed, even if commitAndClose throws
                // synchronously.
                snapshot = null;
                snapshotsClient.commitAndClose(commitSnapshot, metadataChange)
                        .addOnCompleteListener(commitTask -> {
                            // On success the error is null, so sendCloudSaveResult leaves the
                            // error key out entirely.
                            String err = (!commitTask.isSuccessful() && commitTask.getException() != null)
                                    ? commitTask.getException().getMessage()
                                    : null;
                            sendCloudSaveResult(commitTask.isSuccessful(), slot, err);
                        });

            } catch (Exception e) {
                // Discards the open snapshot, if any, before reporting failure so it is not left
                // open.
                safeDiscardSnapshot(snapshotsClient, snapshot);
                sendCloudSaveResult(false, slot, e.getMessage());
            }
        });
    }

    // ============================================================
    // 云存档：读取（SnapshotsClient）
    //   data: { slot }
    // ============================================================

    private void cloudLoad(String data) throws Exception {
        // Reads the named snapshot as UTF-8 text without creating it; the result always carries a
        // data field, empty on any failure.
        if (!ensureAuthForFeature()) return;

        JSONObject json = new JSONObject(data);
        String slot = json.optString("slot", "pgs_meta_slot_1");

        SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(mActivity);

        // createIfNotFound is false, so a missing save fails the open and is handled by the
        // not-found branch below.
        snapshotsClient.open(
                slot,
                false,   // set createIfNotFound
                3        // 冲突解决策略
        ).addOnCompleteListener(task -> {
            Snapshot snapshot = null;
            try {
                if (!task.isSuccessful() || task.getResult() == null) {
                    Exception openError = task.getException();
                    // 26570: SNAPSHOT_NOT_FOUND，视为空存档
                    boolean notFound = openError instanceof ApiException
                            && ((ApiException) openError).getStatusCode() == 26570;
                    // A missing snapshot reports success with empty data, so the game sees the
                    // same result for a missing save as for an empty one.
                    if (notFound) {
                        log("cloudLoad open miss: SNAPSHOT_NOT_FOUND");
                        sendCloudLoadResult(true, slot, "");
                    } else {
                        log("cloudLoad open fail: " + (openError != null ? openError.getMessage() : "open_failed"));
                        // Other open failures only log the reason; the game gets success false and
                        // empty data without an error message.
                        sendCloudLoadResult(false, slot, "");
                    }
                    return;
                }

                snapshot = task.getResult().getData();
                if (snapshot == null) {
                    sendCloudLoadResult(false, slot, "");
                    return;
                }

                byte[] bytes = snapshot.getSnapshotContents().readFully();
                // A null byte array is treated as an empty save.
                String text = (bytes == null) ? "" : new String(bytes, Charset.forName("UTF-8"));

                Snapshot completedSnapshot = snapshot;
                snapshot = null;
                // Read-only access, so the snapshot is closed by discarding instead of committing;
                // the loaded text is sent from the discard callback whether or not the discard
                // itself succeeds.
                snapshotsClient.discardAndClose(completedSnapshot)
                        .addOnCompleteListener(t -> sendCloudLoadResult(true, slot, text));

            } catch (Exception e) {
                // Exceptions after opening discard the snapshot and then send two events: a failed
                // load result and a PGS_OnError with where "PGS_CloudLoad".
                safeDiscardSnapshot(snapshotsClient, snapshot);
                sendCloudLoadResult(false, slot, "");
                sendError("PGS_CloudLoad", e.getMessage());
            }
        });
    }

    /**
     * Best-effort close used only on error paths; it does nothing without a client, snapshot or
     * Activity, and a failing discard is only logged so it cannot mask the original error.
     */
    private void safeDiscardSnapshot(SnapshotsClient snapshotsClient, Snapshot snapshot) {
        if (snapshotsClient == null || snapshot == null || mActivity == null) {
            return;
        }
        try {
            snapshotsClient.discardAndClose(snapshot);
        } catch (Exception discardError) {
            Log.w(TAG, "discardAndClose failed: " + discardError.getMessage());
        }
    }

    /**
     * The error key is added only for a non-empty message, so success results have just success
     * and achievementId.
     */
    private void sendAchievementResult(boolean success, String achievementId, String error) {
        try {
            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("achievementId", achievementId == null ? "" : achievementId);
            if (error != null && !error.isEmpty()) {
                result.put("error", error);
            }

            // Without a callback the result is dropped silently.
            if (mCallback != null)
                mCallback.sendToGame("PGS_OnAchievementResult", result.toString());
        } catch (Exception e) {
            sendError("PGS_Achievement", e.getMessage());
        }
    }

    /**
     * Same shape as the achievement result: success, slot, and error only when non-empty.
     */
    private void sendCloudSaveResult(boolean success, String slot, String error) {
        try {
            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("slot", slot == null ? "" : slot);
            if (error != null && !error.isEmpty()) {
                result.put("error", error);
            }

            if (mCallback != null)
                mCallback.sendToGame("PGS_OnCloudSaveResult", result.toString());
        } catch (Exception e) {
            sendError("PGS_CloudSave", e.getMessage());
        }
    }

    /**
     * Unlike save results, data is always present and no error field is included; callers report
     * errors separately through sendError.
     */
    private void sendCloudLoadResult(boolean success, String slot, String data) {
        try {
            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("slot", slot == null ? "" : slot);
            result.put("data", data == null ? "" : data);

            if (mCallback != null)
                mCallback.sendToGame("PGS_OnCloudLoadResult", result.toString());
        } catch (Exception e) {
            sendError("PGS_CloudLoad", e.getMessage());
        }
    }

    // ============================================================
    // UI：成就列表 / 排行榜列表
    // ============================================================

    private void showAchievements() {
        // Opens the achievements UI only on success; a failed intent request produces no callback.
        if (!ensureAuthForFeature()) return;
        PlayGames.getAchievementsClient(mActivity)
                .getAchievementsIntent()
                .addOnSuccessListener(mActivity, intent -> mActivity.startActivityForResult(intent, 9002));
    }

    /**
     * An empty or missing scoreId opens the list of all leaderboards; otherwise the single
     * leaderboard with that id.
     */
    private void showLeaderboards(String data) throws Exception {
        if (!ensureAuthForFeature()) return;

        String scoreId = "";
        if (data != null && !data.isEmpty()) {
            JSONObject json = new JSONObject(data);
            scoreId = json.optString("scoreId", "");
        }

        var lbClient = PlayGames.getLeaderboardsClient(mActivity);
        if (scoreId.isEmpty()) {
            lbClient.getAllLeaderboardsIntent().addOnSuccessListener(mActivity, intent -> mActivity.startActivityForResult(intent, 9003));
        } else {
            lbClient.getLeaderboardIntent(scoreId).addOnSuccessListener(mActivity, intent -> mActivity.startActivityForResult(intent, 9003));
        }
    }

    // ============================================================
    // 工具：统一校验
    // ============================================================

    private boolean ensureAuthForFeature() {
        if (mActivity == null) {
            sendError("auth", "no_activity");
            return false;
        }
        if (!mAuthenticated) {
            // 尝试静默登录一次
            authenticate(false);
            sendError("auth", "not_authenticated");
            return false;
        }
        return true;
    }

    // ============================================================
    // 服务端鉴权票据（ServerAuthCode）
    // ============================================================

    private void requestServerAuthCode(String serverClientId, boolean forceRefresh) {
        if (mActivity == null) {
            sendServerAuthCodeResult(false, "", "", "no_activity");
            return;
        }
        if (!mAuthenticated) {
            sendServerAuthCodeResult(false, "", "", "not_authenticated");
            return;
        }
        if (serverClientId == null || serverClientId.isEmpty()) {
            sendServerAuthCodeResult(false, mPlayerId, mDisplayName, "missing_server_client_id");
            return;
        }
        try {
            // The server client id and forceRefresh flag go straight to requestServerSideAccess; a
            // successful task result is the one-time code passed back to the game.
            PlayGames.getGamesSignInClient(mActivity)
                    .requestServerSideAccess(serverClientId, forceRefresh)
                    .addOnCompleteListener(mActivity, task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            String serverAuthCode = task.getResult();
                            sendServerAuthCodeResult(true, mPlayerId, mDisplayName, "", serverAuthCode);
                        } else {
                            // Falls back to "request_server_side_access_failed" when the task has
                            // no exception.
                            String err = task.getException() != null ? task.getException().getMessage() : "request_server_side_access_failed";
                            sendServerAuthCodeResult(false, mPlayerId, mDisplayName, err);
                        }
                    });
        } catch (Exception e) {
            sendServerAuthCodeResult(false, mPlayerId, mDisplayName, e.getMessage());
        }
    }

    /**
     * Convenience overload for failures, sending an empty serverAuthCode.
     */
    private void sendServerAuthCodeResult(boolean success, String playerId, String displayName, String error) {
        sendServerAuthCodeResult(success, playerId, displayName, error, "");
    }

    /**
     * Every field is always present, with nulls turned into empty strings, so the game can parse
     * one fixed shape for success and failure.
     */
    private void sendServerAuthCodeResult(boolean success, String playerId, String displayName, String error, String serverAuthCode) {
        try {
            JSONObject o = new JSONObject();
            o.put("success", success);
            o.put("playerId", playerId != null ? playerId : "");
            o.put("displayName", displayName != null ? displayName : "");
            o.put("error", error != null ? error : "");
            o.put("serverAuthCode", serverAuthCode != null ? serverAuthCode : "");

            if (mBDebug) {
                // The debug log mirrors the result but records only whether a player id and auth
                // code exist, never their values.
                JSONObject o2 = new JSONObject();
                o2.put("success", success);
                o2.put("hasPlayerId", playerId != null && !playerId.isEmpty());
                o2.put("displayName", displayName != null ? displayName : "");
                o2.put("error", error != null ? error : "");
                o2.put("hasServerAuthCode", serverAuthCode != null && !serverAuthCode.isEmpty());
                log("sendServerAuthCodeResult " + o2.toString());
            }

            if (mCallback != null) {
                mCallback.sendToGame("PGS_OnServerAuthCode", o.toString());
            } else {
                Log.w(TAG, "sendServerAuthCodeResult: callback is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "sendServerAuthCodeResult failed", e);
        }
    }
    /**
     * Four-argument form used by every sign-in path, filling serverAuthCode and grantedScopes with
     * empty strings.
     */
    private void sendAuthResult(boolean success, String playerId, String displayName, String error) {
        sendAuthResult(success, playerId, displayName, error, "", "");
    }

    /**
     * Builds the fixed-shape PGS_OnAuthResult payload, turning each null field into an empty
     * string.
     */
    private void sendAuthResult(boolean success, String playerId, String displayName, String error, String serverAuthCode, String grantedScopes) {
        try {
            JSONObject o = new JSONObject();
            o.put("success", success);
            o.put("playerId", playerId == null ? "" : playerId);
            o.put("displayName", displayName == null ? "" : displayName);
            o.put("error", error == null ? "" : error);
            o.put("serverAuthCode", serverAuthCode == null ? "" : serverAuthCode);
            o.put("grantedScopes", grantedScopes == null ? "" : grantedScopes);

            if (mBDebug) {
                log("sendAuthResult " + o.toString());
            }

            if (mCallback != null) {
                mCallback.sendToGame("PGS_OnAuthResult", o.toString());
            } else {
                Log.w(TAG, "sendAuthResult: callback is null");
            }

        } catch (Exception e) {
            Log.e(TAG, "sendAuthResult failed", e);
        }
    }

    /**
     * Last-resort error reporter called from many catch blocks, so it swallows its own exceptions
     * instead of throwing back into them.
     */
    private void sendError(String where, String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("where", where == null ? "" : where);
            o.put("message", message == null ? "" : message);
            log("sendError " + o.toString());

            if (mCallback != null)
                mCallback.sendToGame("PGS_OnError", o.toString());
        } catch (Exception ignored) {
        }
    }
}
