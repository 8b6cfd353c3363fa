package com.evmerio;

import android.app.Activity;
import android.content.Intent;

import com.chat.img.ChatImageController;
import com.chat.img.PickPhotosController;
import com.example.updateandinstall.DownloadCompleteHelper;
import com.quaretor.UMPController;
import com.solnomex.GooglePlayGamesManager;

/**
 * The bridge between the game and the Android side: the host activity calls init and forwards its
 * activity and permission results here, and every answer reaches the game's receiver.
 */
public class SdkManager {

    private static volatile SdkManager Instance;

    private GooglePlayGamesManager.PgsCallback mReceiver;

    public static SdkManager getInstance() {
        if (Instance == null) {
            synchronized (SdkManager.class) {
                if (Instance == null) {
                    Instance = new SdkManager();
                }
            }
        }
        return Instance;
    }

    /**
     * The game's receiver of (method, data). While none is set, answers are dropped.
     */
    public void setCallback(GooglePlayGamesManager.PgsCallback receiver) {
        mReceiver = receiver;
    }

    public void init(Activity activity) {
        ChatImageController.getInstance().init(activity);
        PickPhotosController.getInstance().init(activity);
        UMPController.getInstance().init(activity);
        GooglePlayGamesManager.getInstance().setCallback(this::SendDataToGame);
        GooglePlayGamesManager.getInstance().init(activity);
        DownloadCompleteHelper.getInstance().registerReceiver(activity);
    }

    /**
     * Each controller ignores the request codes that are not its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ChatImageController.getInstance().onActivityResult(requestCode, resultCode, data);
        PickPhotosController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ChatImageController.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        PickPhotosController.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void SendDataToGame(String method, String data) {
        GooglePlayGamesManager.PgsCallback receiver = mReceiver;
        if (receiver != null) {
            receiver.sendToGame(method, data);
        }
    }

    /**
     * Step logs go to the game, which forwards them to its own log service.
     */
    public void PostEvent(String event) {
        SendDataToGame("PostEvent", event);
    }
}
