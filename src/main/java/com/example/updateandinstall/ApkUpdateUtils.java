package com.example.updateandinstall;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Starts the package installer on a finished update download.
 */
public class ApkUpdateUtils {

    private static final String TAG = "ApkUpdateUtils";

    /**
     * Never throws: a download without a file (not successful) or any exception is logged and
     * nothing is started.
     */
    public static void safeInstall(long downloadId, Context context) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri apkUri = downloadManager.getUriForDownloadedFile(downloadId);
            if (apkUri == null) {
                Log.e(TAG, "No downloaded file for downloadId: " + downloadId);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            Log.d(TAG, "Installer started for " + apkUri);
        } catch (Exception e) {
            Log.e(TAG, "Install failed for downloadId: " + downloadId, e);
        }
    }
}
