package com.evmerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.chat.img.ChatImageController;
import com.chat.img.PickPhotosController;
import com.evmerio.utils.SwitchConfig;
import com.example.updateandinstall.DownloadCompleteHelper;
import com.example.updateandinstall.SpUtils;
import com.google.android.gms.games.GamesStore;
import com.google.android.ump.UserMessagingPlatform;
import com.quaretor.UMPController;
import com.solnomex.GooglePlayGamesManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: the host's part for one test. The singletons and the stand-ins' process state start
 * fresh, a new activity is joined through SdkManager.init, and every answer to the game is kept.
 */
public final class GameHost {

    public final ActivityController<Activity> controller;
    public final Activity activity;
    private final List<String[]> answers = new ArrayList<>();

    private GameHost(ActivityController<Activity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static GameHost start() {
        for (Class<?> type : new Class<?>[]{SdkManager.class, ChatImageController.class, PickPhotosController.class,
                UMPController.class, GooglePlayGamesManager.class, SpUtils.class}) {
            ReflectionHelpers.setStaticField(type, "Instance", null);
        }
        ReflectionHelpers.setStaticField(DownloadCompleteHelper.class, "instance", null);
        GamesStore.reset();
        SwitchConfig.clearAll();
        GameHost host = new GameHost(Robolectric.buildActivity(Activity.class).setup());
        UserMessagingPlatform.getConsentInformation(host.activity).reset();
        SdkManager.getInstance().setCallback((method, data) -> host.answers.add(new String[]{method, data}));
        SdkManager.getInstance().init(host.activity);
        idle();
        return host;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every data that reached the game under this method, oldest first. */
    public List<String> all(String method) {
        List<String> out = new ArrayList<>();
        for (String[] answer : answers) {
            if (answer[0].equals(method)) {
                out.add(answer[1]);
            }
        }
        return out;
    }

    /** The newest data under this method, or null. */
    public String last(String method) {
        List<String> all = all(method);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Idles the main looper until an answer under this method arrives (work on other threads). */
    public String await(String method) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            String data = last(method);
            if (data != null) {
                return data;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer " + method);
    }
}
