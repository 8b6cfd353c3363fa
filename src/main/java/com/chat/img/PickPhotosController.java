/*
 * Lets a chat screen pick photos from the system picker, convert each on a worker thread, and send
 * one JSON result to the game under a single callback name. onPickPhotos needs the Activity from
 * init. It goes through the storage permission check (below Android 13) to openPicker. The host
 * Activity must forward onRequestPermissionsResult and onActivityResult with the two request
 * codes. The picked URIs then go through processOne one by one, and SendList packs what succeeds.
 * Each outcome, including cancel, denial and failure, is reported through SendList, and each step
 * also posts a prefixed event while an Activity is set.
 */
package com.chat.img;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.evmerio.SdkManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天发消息：系统相册多选 → 后台线程逐张处理 → 回调 getPickPhotosUrls
 */
public class PickPhotosController {

    private static final String TAG = "PickPhotosController";
    /**
     * Callback name used by SendToGame for every result, success or error.
     */
    private static final String CALLBACK = "getPickPhotosUrls";
    /**
     * The host Activity must pass results with these codes into onActivityResult and
     * onRequestPermissionsResult, or nothing is ever sent back.
     */
    public static final int REQUEST_PICK_PHOTOS = 100002;
    public static final int REQUEST_STORAGE_PERMISSION = 100003;
    /**
     * Used when the caller passes zero or a negative maximum.
     */
    private static final int DEFAULT_MAX_COUNT = 9;

    private Activity mActivity;
    private String cacheFolder;
    private int maxCount = DEFAULT_MAX_COUNT;

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile PickPhotosController Instance;

    public static PickPhotosController getInstance() {
        if (Instance == null) {
            synchronized (PickPhotosController.class) {
                if (Instance == null) {
                    Instance = new PickPhotosController();
                }
            }
        }
        return Instance;
    }

    /**
     * Must run before onPickPhotos. Without an Activity, getValidActivity returns null, results go
     * straight to SendDataToGame on the caller's thread, and step events are dropped.
     */
    public void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * Entry point: stores the target folder and limit, then hops to the UI thread because
     * permission requests and startActivityForResult are made from the Activity there.
     */
    public void onPickPhotos(String folder, int max) {
        cacheFolder = folder;
        // For example, max=3 stays 3, while max=0 or max=-1 becomes 9.
        maxCount = max > 0 ? max : DEFAULT_MAX_COUNT;
        Log.d(TAG, "onPickPhotos folder=" + folder + " max=" + maxCount);
        LogToFeishu("PickPhotos_Step6_JavaReceive_max=" + maxCount);

        Activity activity = getValidActivity();
        if (activity == null) {
            LogToFeishu("PickPhotos_Step6_ActivityInvalid");
            SendError("activity_invalid");
            return;
        }
        activity.runOnUiThread(this::checkPermissionThenOpen);
    }

    /**
     * Rechecks the Activity because this runs later on the UI thread and also re-runs after a
     * permission grant. By then the Activity may be finishing or destroyed.
     */
    private void checkPermissionThenOpen() {
        Activity activity = getValidActivity();
        if (activity == null) {
            LogToFeishu("PickPhotos_Step6a_ActivityInvalid");
            SendError("activity_invalid");
            return;
        }
        try {
            // From Android 13 the system photo picker and content chooser hand back access to
            // chosen items, so no storage permission is asked for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                LogToFeishu("PickPhotos_Step6a_directOpen");
                openPicker(activity);
                return;
            }
            // When permission is missing, nothing is sent yet. The flow resumes in
            // onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                LogToFeishu("PickPhotos_Step6a_requestPermission");
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            } else {
                LogToFeishu("PickPhotos_Step6a_hasPermission");
                openPicker(activity);
            }
        } catch (Exception e) {
            LogToFeishu("PickPhotos_Step6a_Exception_" + e.getMessage());
            Log.e(TAG, e.getMessage(), e);
            SendError("open_album_exception" + e.getMessage());
        }
    }

    /**
     * Prefers ACTION_PICK_IMAGES on Android 13+, falls back to ACTION_GET_CONTENT, and reports
     * album_handler_missing when neither resolves.
     */
    private void openPicker(Activity activity) {
        Intent intent = null;
        PackageManager pm = activity.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
            pick.setType("image/*");
            // Without the extra the photo picker returns a single image, so it is set only for
            // multi-select. The min clamps it to the platform limit, e.g. maxCount 9 with a limit
            // of 100 gives 9.
            if (maxCount > 1) {
                pick.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                        Math.min(maxCount, MediaStore.getPickImagesMaxLimit()));
            }
            // A device without a handler for the photo picker leaves intent null so the
            // GET_CONTENT branch below runs.
            if (pick.resolveActivity(pm) != null) {
                intent = pick;
                LogToFeishu("PickPhotos_Step6b_PICK_IMAGES");
            } else {
                LogToFeishu("PickPhotos_Step6b_PICK_IMAGES_NoHandler");
            }
        }

        if (intent == null) {
            Intent get = new Intent(Intent.ACTION_GET_CONTENT);
            get.setType("image/*");
            get.addCategory(Intent.CATEGORY_OPENABLE);
            // EXTRA_ALLOW_MULTIPLE only permits multiple items. It does not cap their count, so
            // more than maxCount may come back.
            get.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
            get.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (get.resolveActivity(pm) != null) {
                intent = get;
                LogToFeishu("PickPhotos_Step6b_GET_CONTENT");
            } else {
                LogToFeishu("PickPhotos_Step6b_GET_CONTENT_NoHandler");
            }
        }

        if (intent == null) {
            LogToFeishu("PickPhotos_Step6c_NoHandler");
            SendError("album_handler_missing");
            return;
        }

        try {
            activity.startActivityForResult(intent, REQUEST_PICK_PHOTOS);
            LogToFeishu("PickPhotos_Step6c_startActivityForResult_OK");
        } catch (Exception e) {
            LogToFeishu("PickPhotos_Step6c_startActivityForResult_Fail_" + e.getClass().getSimpleName() + "_" + e.getMessage());
            SendError("start_activity_failed" + e.getClass().getSimpleName() + "_" + e.getMessage());
        }
    }

    /**
     * Only grantResults[0] is read, since a single permission is requested. An empty array, as
     * when the request is interrupted, counts as denial.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LogToFeishu("PickPhotos_Step6a_permissionGranted");
            // Goes back through the check so the Activity is validated again before opening the
            // picker.
            checkPermissionThenOpen();
        } else {
            LogToFeishu("PickPhotos_Step6a_permissionDenied");
            // Denial is reported like a cancel: an empty list with no "4" error key.
            SendList(new JSONArray(), "");
        }
    }

    /**
     * Handles the picker result: cancel or no URIs give an empty list, otherwise each URI is
     * converted off the UI thread.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_PHOTOS) {
            return;
        }
        LogToFeishu("PickPhotos_Step6d_onActivityResult_resultCode=" + resultCode + "_hasData=" + (data != null));

        if (resultCode != Activity.RESULT_OK) {
            // 取消时回空 list
            SendList(new JSONArray(), "");
            return;
        }

        List<Uri> uris = collectUris(data);
        if (uris.isEmpty()) {
            LogToFeishu("PickPhotos_Step6e_uriEmpty");
            SendList(new JSONArray(), "");
            return;
        }

        // Only logged; every URI is still processed, not trimmed to maxCount.
        if (uris.size() > maxCount) {
            LogToFeishu("PickPhotos_Step6e_overLimit_" + uris.size() + "_max_" + maxCount);
        }
        LogToFeishu("PickPhotos_Step6e_startProcess_count=" + uris.size());

        // Snapshot taken because a later onPickPhotos call may overwrite cacheFolder while the
        // worker is running.
        final String folder = cacheFolder;
        // The worker gets the application context rather than the Activity to pass into the
        // conversion.
        final Context appContext = mActivity != null ? mActivity.getApplicationContext() : null;
        if (appContext == null) {
            SendError("activity_invalid");
            return;
        }

        // Conversion runs sequentially, so output order matches pick order and items that fail are
        // simply skipped.
        new Thread(() -> {
            JSONArray array = new JSONArray();
            for (Uri uri : uris) {
                JSONObject item = processOne(appContext, uri, folder);
                if (item != null) {
                    array.put(item);
                }
            }
            // The error is set only when nothing succeeded. With 3 picked and 1 failing, 2 items
            // are sent with no error; with 0 succeeding, an empty list is sent with
            // "invalid_image".
            String err = array.length() == 0 ? "invalid_image" : "";
            LogToFeishu("PickPhotos_Step6f_processDone_ok=" + array.length() + "_of_" + uris.size());
            SendList(array, err);
        }, "PickPhotosProcess").start();
    }

    /**
     * Multi-select results arrive in ClipData and items with a null URI are skipped. Single-select
     * results come only through getData.
     */
    private List<Uri> collectUris(Intent data) {
        List<Uri> out = new ArrayList<>();
        if (data == null) {
            return out;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) {
                    out.add(u);
                }
            }
        }
        if (out.isEmpty() && data.getData() != null) {
            out.add(data.getData());
        }
        return out;
    }

    /**
     * Returns null on a null result or any exception so the caller drops that image instead of
     * failing the batch.
     */
    private JSONObject processOne(Context context, Uri uri, String folder) {
        try {
            ChatImageController.ProcessResult r;
            // Android 9 and later take the converter variant whose name ends in 28; earlier
            // versions use the other one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                r = ChatImageController.getInstance().convertImageToJpegWithWhiteBg28(context, uri, folder);
            } else {
                r = ChatImageController.getInstance().convertImageToJpegWithWhiteBg(context, uri, folder);
            }
            if (r == null) {
                LogToFeishu("PickPhotos_Step6f_processNull_" + uri);
                return null;
            }
            JSONObject o = new JSONObject();
            // Keys "1", "2", "3" carry the converted file path, width and height.
            o.put("1", r.filePath);
            o.put("2", r.width);
            o.put("3", r.height);
            return o;
        } catch (Exception e) {
            LogToFeishu("PickPhotos_Step6f_processFail_" + e.getMessage());
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds {"list":[...]} and adds key "4" only for a non-empty error. For example,
     * SendList(empty, "activity_invalid") gives {"list":[],"4":"activity_invalid"}.
     */
    private void SendList(JSONArray list, String error) {
        try {
            JSONObject o = new JSONObject();
            o.put("list", list);
            if (error != null && !error.isEmpty()) {
                o.put("4", error);
            }
            SendToGame(o.toString());
        } catch (JSONException e) {
            // If building the JSON fails, the error text is lost and a bare empty list is sent.
            SendToGame("{\"list\":[]}");
        }
    }

    private void SendError(String error) {
        SendList(new JSONArray(), error);
    }

    /**
     * SendList is also called from the worker thread, so delivery is posted to the UI thread
     * whenever an Activity is known.
     */
    private void SendToGame(String data) {
        Log.d(TAG, "SendToGame " + data);
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> SdkManager.getInstance().SendDataToGame(CALLBACK, data));
        } else {
            SdkManager.getInstance().SendDataToGame(CALLBACK, data);
        }
    }

    /**
     * Returns null when init was never called or the Activity is finishing or destroyed.
     */
    private Activity getValidActivity() {
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
            return null;
        }
        return mActivity;
    }

    /**
     * Step events are posted on the UI thread with a fixed prefix. Without an Activity they are
     * silently dropped.
     */
    private void LogToFeishu(String msg) {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> SdkManager.getInstance().PostEvent("图片上传_" + msg));
        }
    }
}
