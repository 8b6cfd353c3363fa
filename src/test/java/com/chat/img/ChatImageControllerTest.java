/*
 * Robolectric tests of the chat image picker, driven the way the host drives it. Each test builds
 * a fresh host with GameHost.start, calls ChatImageController to open a picker, and reads the
 * started intent from the activity's shadow. Results go back through SdkManager, which forwards
 * them to every controller, and answers are read from the host's record under the getChatImgUrl
 * method. PickPhotosControllerTest imports the static helpers here, which write PNG files, pack
 * Uris into ClipData, make picker intents resolvable and check written JPEGs.
 */
package com.chat.img;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.evmerio.GameHost;
import com.evmerio.SdkManager;
import com.evmerio.utils.SwitchConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatImageControllerTest {
    /**
     * Method name under which the chat picker's answers reach the game; a cancel, a denial or a
     * result without data answers an empty string.
     */
    static final String ANSWER = "getChatImgUrl";
    /**
     * Passed as the permissions array of forwarded permission results, here and in
     * PickPhotosControllerTest.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static Uri writePng(Activity activity, String name, int width, int height) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A new ARGB_8888 bitmap starts fully transparent, so the PNG has no opaque pixel,
            // which is what the white-background check relies on; PNG ignores the quality
            // argument.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static Intent clipOf(Uri... uris) {
        // The first Uri seeds the ClipData and the rest are appended, so at least one Uri is
        // required; the intent carries only the clip and no data Uri.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent intent = new Intent();
        intent.setClipData(clip);
        return intent;
    }

    static void resolve(Activity activity, String action, String type) throws Exception {
        // A made-up component per action, its class name built from the action's hash, so two
        // actions register two activities and repeating an action is skipped by
        // addActivityIfNotPresent.
        ComponentName picker = new ComponentName("com.picker", "com.picker.P" + action.hashCode());
        IntentFilter filter = new IntentFilter(action);
        // The categories let intents that carry DEFAULT or OPENABLE match; a MIME type is added
        // only when one is given.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    /** Reads the answered JPEG back and checks its size. */
    static Bitmap assertJpeg(File folder, JSONObject answer) throws Exception {
        // Key "1" is the file name relative to the answered folder, and "2" and "3" are the width
        // and height the answer reports.
        Bitmap written = BitmapFactory.decodeFile(new File(folder, answer.getString("1")).getPath());
        assertEquals(answer.getInt("2"), written.getWidth());
        assertEquals(answer.getInt("3"), written.getHeight());
        // The longest side must stay within 2048, the same limit the sample size test uses.
        assertTrue(Math.max(written.getWidth(), written.getHeight()) <= 2048);
        return written;
    }

    /** Legacy mode: a transparent 3000x1500 PNG comes back as a white 2048x1024 JPEG; a result with no data answers "". */
    @Test
    public void picksOneChatImageAsWhiteBackedJpeg() throws Exception {
        GameHost host = GameHost.start();
        // A nested folder that does not exist yet, so the pick succeeds only if the controller
        // creates it.
        File folder = new File(host.activity.getCacheDir(), "chat/sub");
        ChatImageController.getInstance().OnPickChatImagePhoto(folder.getPath(), 1);
        // No resolver is registered, yet the picker starts: with the compat switch cleared by
        // GameHost.start, legacy mode does not look for a handler.
        IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        Uri png = writePng(host.activity, "a.png", 3000, 1500);
        // The answer is read right after this call with no looper idle, so this path answers
        // before onActivityResult returns.
        SdkManager.getInstance().onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(png));
        JSONObject answer = new JSONObject(host.last(ANSWER));
        // The transparent source must come out near white, not black.
        assertTrue(Color.red(assertJpeg(folder, answer).getPixel(5, 5)) > 240);
        // 3000x1500 is scaled so the longer side is 2048, and the 2:1 ratio gives 2048x1024.
        assertEquals("2048x1024", answer.getInt("2") + "x" + answer.getInt("3"));
        // The same request code with null data answers an empty string.
        SdkManager.getInstance().onActivityResult(picker.requestCode, Activity.RESULT_OK, null);
        assertEquals("", host.last(ANSWER));
    }

    /** Compat mode: a picker starts only if resolved; the Uri may come in ClipData; no data answers "". */
    @Test
    public void compatModeNeedsResolverAndReadsClipData() throws Exception {
        GameHost host = GameHost.start();
        // The value 1 reads as on and selects compat mode for the picks that follow.
        SwitchConfig.setSwitch("chat_image_album_compat", "1");
        String folder = host.activity.getCacheDir().getPath();
        ChatImageController chat = ChatImageController.getInstance();
        chat.OnPickChatImagePhoto(folder, 1);
        // With no handler for any picker intent, compat mode answers a reason object instead of
        // starting an activity.
        assertEquals("{\"reason\":\"album_handler_missing\"}", host.last(ANSWER));
        resolve(host.activity, Intent.ACTION_GET_CONTENT, "image/*");
        chat.OnPickChatImagePhoto(folder, 1);
        // With only GET_CONTENT resolvable, GET_CONTENT is the picker started.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
        resolve(host.activity, MediaStore.ACTION_PICK_IMAGES, null);
        chat.OnPickChatImagePhoto(folder, 1);
        IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        // Once PICK_IMAGES also resolves, it is chosen over GET_CONTENT.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());

        // The result carries the image only in ClipData, with no data Uri.
        SdkManager.getInstance().onActivityResult(picker.requestCode, Activity.RESULT_OK, clipOf(writePng(host.activity, "clip.png", 40, 30)));
        // 40x30 is under the limit, so the width stays 40.
        assertEquals(40, assertJpeg(new File(folder), new JSONObject(host.last(ANSWER))).getWidth());
        SdkManager.getInstance().onActivityResult(picker.requestCode, Activity.RESULT_OK, null);
        assertEquals("", host.last(ANSWER));
    }

    /** A cancelled pick answers ""; results under other request codes are ignored. */
    @Test
    public void cancelledPickAnswersEmpty() {
        GameHost host = GameHost.start();
        // 9002 is GooglePlayGamesManager's code, so neither picker controller answers it.
        SdkManager.getInstance().onActivityResult(9002, Activity.RESULT_CANCELED, null);
        SdkManager.getInstance().onActivityResult(CHAT_IMAGE_CODE.OPEN_ALBUM_PICK_PICTURE.getCode(), Activity.RESULT_CANCELED, null);
        // Exactly one answer, for the cancelled pick under the chat code.
        assertEquals(List.of(""), host.all(ANSWER));
        assertNull(host.last("getPickPhotosUrls"));
    }

    /** Below API 33: denied permission answers "", granted opens the picker. */
    @Test
    public void permissionBelowApi33DeniedThenGranted() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test in the process, so it is forced to 30
        // here and restored in the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            GameHost host = GameHost.start();
            int request = CHAT_IMAGE_CODE.WRITE_EXTERNAL_STORAGE_REQUEST.getCode();
            ChatImageController chat = ChatImageController.getInstance();
            // Without the storage permission, the first pick only requests it under the chat
            // permission code.
            chat.OnPickChatImagePhoto("/unused", 1);
            assertEquals(request, shadowOf(host.activity).getLastRequestedPermission().requestCode);
            SdkManager.getInstance().onRequestPermissionsResult(request, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
            // This second pick adds no answer, as the final single-answer check shows; whatever it
            // started is cleared so the next started activity is the one the grant opens.
            chat.OnPickChatImagePhoto("/unused", 1);
            shadowOf(host.activity).clearNextStartedActivities();
            shadowOf(host.activity).grantPermissions(STORAGE);
            SdkManager.getInstance().onRequestPermissionsResult(request, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
            // Below API 33 the granted result opens ACTION_PICK, not the PICK_IMAGES picker the
            // other tests see.
            assertEquals(Intent.ACTION_PICK, shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
            // Only the denial answered.
            assertEquals(List.of(""), host.all(ANSWER));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Sample size: smallest power of two within the limit; a file in the folder's place throws. */
    @Test
    public void sampleSizeAndDirectoryRules() throws Exception {
        // A zero width gives 1 even though the height is far over the limit.
        assertEquals(1, ChatImageController.calculateInSampleSize(0, 5000, 2048));
        // Sides equal to the limit need no sampling.
        assertEquals(1, ChatImageController.calculateInSampleSize(2048, 2048, 2048));
        // One pixel over doubles the sample, since 2049/2 fits within 2048.
        assertEquals(2, ChatImageController.calculateInSampleSize(10, 2049, 2048));
        // 5000/2 is 2500, still over 2048, so the next power of two is taken: 5000/4 is 1250.
        assertEquals(4, ChatImageController.calculateInSampleSize(5000, 3000, 2048));
        File nested = new File(GameHost.start().activity.getCacheDir(), "a/b");
        ChatImageController.ensureDirectoryExists(nested.getPath());
        // A second call on a folder that already exists must not throw.
        ChatImageController.ensureDirectoryExists(nested.getPath());
        assertTrue(nested.isDirectory());
        File blocker = new File(nested, "file");
        assertTrue(blocker.createNewFile());
        // A regular file where a directory is asked for makes it throw.
        assertThrows(IOException.class, () -> ChatImageController.ensureDirectoryExists(blocker.getPath()));
    }
}
