/*
 * A runnable walk-through of the host's side: it asserts nothing and only prints. It joins one
 * activity through SdkManager and prints every answer the game would receive. It then exercises
 * the switches, VKUtils detection, three GooglePlayGamesManager requests sent as a method and
 * JSON, and one chat image pick whose result is fed back through SdkManager.
 */
package com.evmerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.chat.img.ChatImageController;
import com.evmerio.utils.SwitchConfig;
import com.im30.aps.debug.VKUtils;
import com.solnomex.GooglePlayGamesManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part, as the game's activity and engine would do it: run alone with
 * {@code mvn -B -q test -Dtest=HostExample}. It prints every answer that reaches the game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkManager sdk = SdkManager.getInstance();
        sdk.setCallback((method, data) -> System.out.println("game <- " + method + " " + data));
        sdk.init(activity);
        // Idling runs whatever init queued on the main looper, as GameHost.start also does after
        // init.
        idle();

        // With compat at 0, the chat pick below takes the legacy path, which starts its picker
        // without needing a resolvable handler.
        SwitchConfig.setAllFromJson("{\"chat_image_album_compat\":\"0\",\"new_shop\":\"on\"}");
        System.out.println("switch chat_image_album_compat=" + SwitchConfig.CheckSwitch("chat_image_album_compat")
                + " new_shop=" + SwitchConfig.CheckSwitch("new_shop"));

        VKUtils.detect(activity);
        System.out.println("vulkan arg=\"" + VKUtils.getForceVulkanArg() + "\" vkQuality="
                + VKUtils.getVkQualityResultName());

        GooglePlayGamesManager pgs = GooglePlayGamesManager.getInstance();
        // Each request is followed by an idle, so any answer posted to the main looper is printed
        // before the next request goes out.
        pgs.SendDataToNative("PGS_Authenticate", "{\"interactive\":true}");
        idle();
        pgs.SendDataToNative("PGS_CloudSave", "{\"slot\":\"slot_1\",\"data\":\"level=7;gold=1200\"}");
        idle();
        pgs.SendDataToNative("PGS_CloudLoad", "{\"slot\":\"slot_1\"}");
        idle();

        // The folder does not exist yet; the controller creates it when it writes the JPEG.
        File cacheFolder = new File(activity.getCacheDir(), "chat");
        File photo = new File(activity.getCacheDir(), "photo.png");
        // An opaque 3000x1500 image, which the pick scales to 2048x1024.
        Bitmap bitmap = Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatImageController.getInstance().OnPickChatImagePhoto(cacheFolder.getPath(), 1);
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("picker started: " + picker.intent.getAction());
        // The result is forwarded under the picker's own request code, as the host activity would
        // forward it.
        sdk.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
