/*
 * Listens at runtime for DownloadManager completion broadcasts and starts installing the file when
 * the finished download's id equals the one saved under "downloadId" in SpUtils. A single shared
 * instance holds the receiver and the application context it was registered on. A non-null
 * appContext doubles as the "registered" flag. registerReceiver and unregisterReceiver must pair
 * up, and unregistering clears both fields so registration can happen again.
 */
package com.example.updateandinstall;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 下载完成辅助类 - 使用动态注册广播接收器来监听下载完成
 */
public class DownloadCompleteHelper {

    private static final String TAG = "DownloadCompleteHelper";
    /**
     * Not volatile; visibility comes from getInstance being synchronized.
     */
    private static DownloadCompleteHelper instance;
    private BroadcastReceiver receiver;
    private Context appContext;

    private DownloadCompleteHelper() {
        // 私有构造函数
    }

    public static synchronized DownloadCompleteHelper getInstance() {
        if (instance == null) {
            instance = new DownloadCompleteHelper();
        }
        return instance;
    }

    /**
     * 注册动态广播接收器
     *
     * @param context 上下文
     */
    public void registerReceiver(Context context) {
        // A second call is a no-op even with a different context, until unregisterReceiver clears
        // appContext.
        if (appContext != null) {
            Log.d(TAG, "Receiver already registered");
            return;
        }

        // Registering on the application context keeps the receiver independent of any single
        // Activity's lifecycle.
        this.appContext = context.getApplicationContext();
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Dynamic receiver - onReceive called, action: " + (intent != null ? intent.getAction() : "null"));

                if (intent == null || intent.getAction() == null) {
                    return;
                }

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    // -1 is used when the broadcast carries no id.
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID,
                            -1L
                    );

                    // Other downloads finishing, such as ones started by other code, carry a
                    // different id and are ignored. For example, received 42 with saved 42
                    // installs, while received 43 does nothing.
                    long savedId = SpUtils.getInstance(context).getLong("downloadId", -1L);

                    Log.d(TAG, "Download complete - Received ID: " + downloadId + ", Saved ID: " + savedId);

                    // 检查是否是本次下载
                    if (downloadId == savedId) {
                        Log.d(TAG, "IDs match, starting installation...");
                        // 使用 ApkUpdateUtils 提供的安全安装方法
                        ApkUpdateUtils.safeInstall(downloadId, context);
                    }
                }
            }
        };

        // 注册广播接收器
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        appContext.registerReceiver(receiver, filter);
        Log.d(TAG, "Dynamic receiver registered successfully");
    }

    /**
     * 取消注册广播接收器
     */
    public void unregisterReceiver() {
        // Does nothing unless registered. An unregister failure is logged, and the fields are
        // cleared either way so registerReceiver works again.
        if (appContext != null && receiver != null) {
            try {
                appContext.unregisterReceiver(receiver);
                Log.d(TAG, "Receiver unregistered");
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering receiver", e);
            }
            appContext = null;
            receiver = null;
        }
    }
}
