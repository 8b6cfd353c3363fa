/*
 * Robolectric tests of the multi-photo picker, built on the helpers of ChatImageControllerTest.
 * Each test starts a fresh host, calls onPickPhotos, checks the started intent, and feeds a
 * ClipData result back through SdkManager under the picker's request code. Image work runs on
 * other threads, so answers under getPickPhotosUrls are awaited by idling the main looper and
 * polling. Each answer is a JSON object whose "list" holds one entry per converted image and whose
 * "4" key, when present, names a failure reason.
 */
package com.chat.img;

import static com.chat.img.ChatImageControllerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.evmerio.GameHost;
import com.evmerio.SdkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPhotosControllerTest {
    static final String PHOTOS = "getPickPhotosUrls";
    /**
     * Both request codes are read from PickPhotosController itself, so the tests follow any change
     * to its values.
     */
    static final int PICK = PickPhotosController.REQUEST_PICK_PHOTOS;
    static final int PERMISSION = PickPhotosController.REQUEST_STORAGE_PERMISSION;

    static void pickResult(Uri... uris) {
        // Every Uri goes into one ClipData, the way a multi-select picker returns them.
        SdkManager.getInstance().onActivityResult(PICK, Activity.RESULT_OK, clipOf(uris));
    }

    /** Two picked PNGs come back as two JPEGs in the list. */
    @Test
    public void picksSeveralPhotosAsJpegs() throws Exception {
        GameHost host = GameHost.start();
        // The picker is made resolvable first; without a handler, onPickPhotos answers
        // album_handler_missing instead, as the last test shows.
        resolve(host.activity, MediaStore.ACTION_PICK_IMAGES, "image/*");
        File folder = new File(host.activity.getCacheDir(), "photos");
        PickPhotosController.getInstance().onPickPhotos(folder.getPath(), 3);
        IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(PICK, picker.requestCode);
        // The maximum count passed to onPickPhotos reaches the picker as EXTRA_PICK_IMAGES_MAX.
        assertEquals(3, picker.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        pickResult(writePng(host.activity, "a.png", 3000, 1500), writePng(host.activity, "b.png", 40, 30));
        JSONObject answer = new JSONObject(host.await(PHOTOS));
        JSONArray list = answer.getJSONArray("list");
        assertEquals(2, list.length());
        // Entries keep the pick order: the 3000x1500 image is scaled to width 2048 and the 40x30
        // one keeps height 30.
        assertEquals(2048, assertJpeg(folder, list.getJSONObject(0)).getWidth());
        assertEquals(30, assertJpeg(folder, list.getJSONObject(1)).getHeight());
        // A successful pick carries no failure reason.
        assertFalse(answer.has("4"));
    }

    /** A non-image drops only its entry; if all fail "4" is "invalid_image". */
    @Test
    public void nonImageIsDroppedAndAllBadReportsInvalidImage() throws Exception {
        GameHost host = GameHost.start();
        resolve(host.activity, MediaStore.ACTION_PICK_IMAGES, "image/*");
        File folder = host.activity.getCacheDir();
        // A plain text file, which cannot decode as an image.
        Uri text = Uri.fromFile(Files.writeString(new File(folder, "note.txt").toPath(), "text").toFile());
        PickPhotosController.getInstance().onPickPhotos(folder.getPath(), 9);
        pickResult(text, writePng(host.activity, "a.png", 20, 10));
        JSONObject answer = new JSONObject(host.await(PHOTOS));
        // Only the text entry is dropped; one bad Uri does not fail the whole pick.
        assertEquals(1, answer.getJSONArray("list").length());
        assertJpeg(folder, answer.getJSONArray("list").getJSONObject(0));
        assertFalse(answer.has("4"));
        pickResult(text);
        // await returns once any answer exists, and the first answer already does, so this loop
        // waits for the second answer by count, idling and sleeping at most 500 times 20 ms.
        for (int i = 0; i < 500 && host.all(PHOTOS).size() < 2; i++) {
            Thread.sleep(20);
            GameHost.idle();
        }
        // With every Uri failing, the list is empty and the reason is set.
        assertEquals("{\"list\":[],\"4\":\"invalid_image\"}", host.last(PHOTOS));
    }

    /** Below API 33: denied answers an empty list, granted opens GET_CONTENT if resolved; cancel/no data answer empty. */
    @Test
    public void permissionBelowApi33AndEmptyResults() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced below 33, where the storage permission is asked for, and restored in
        // finally because the field is shared.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            GameHost host = GameHost.start();
            SdkManager sdkManager = SdkManager.getInstance();
            PickPhotosController.getInstance().onPickPhotos("/unused", 2);
            assertEquals(PERMISSION, shadowOf(host.activity).getLastRequestedPermission().requestCode);
            // The denial answers an empty list.
            sdkManager.onRequestPermissionsResult(PERMISSION, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
            shadowOf(host.activity).grantPermissions(STORAGE);
            // The grant answers album_handler_missing because no picker is resolvable yet.
            sdkManager.onRequestPermissionsResult(PERMISSION, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
            resolve(host.activity, Intent.ACTION_GET_CONTENT, "image/*");
            shadowOf(host.activity).clearNextStartedActivities();
            // The permission is now held and GET_CONTENT resolves, so this pick starts the picker
            // directly.
            PickPhotosController.getInstance().onPickPhotos("/unused", 2);
            Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            // Below API 33, multi-select is requested through EXTRA_ALLOW_MULTIPLE.
            assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

            sdkManager.onActivityResult(PICK, Activity.RESULT_CANCELED, null);
            sdkManager.onActivityResult(PICK, Activity.RESULT_OK, null);
            String empty = "{\"list\":[]}";
            // Four answers in order: the denial, the missing handler, the cancel and the OK result
            // without data.
            assertEquals(List.of(empty, "{\"list\":[],\"4\":\"album_handler_missing\"}", empty, empty), host.all(PHOTOS));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
