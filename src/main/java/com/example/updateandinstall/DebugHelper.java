/*
 * Logs DownloadManager records to Logcat for debugging: one download by id, every record the query
 * returns, or the id saved under "downloadId" in SpUtils. Each lookup gets the DownloadManager
 * service, queries it, reads columns from the cursor and closes the cursor in a finally block.
 * getStatusString turns status codes into readable names for these logs. Nothing is returned or
 * changed; output goes only to the log.
 */
package com.example.updateandinstall;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

/**
 * 下载调试辅助类
 * 用于查看 DownloadManager 中的下载状态
 */
public class DebugHelper {

    private static final String TAG = "DebugHelper";

    /**
     * 查看指定下载 ID 的状态
     * @param context 上下文
     * @param downloadId 下载 ID
     */
    public static void checkDownloadStatus(Context context, long downloadId) {
        // getSystemService can return null, in which case the method only logs and returns.
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            Log.e(TAG, "DownloadManager is null");
            return;
        }

        // Filtering by a single id yields at most one row, so only the first row is read.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);

        if (cursor == null) {
            Log.e(TAG, "Query cursor is null for downloadId: " + downloadId);
            return;
        }

        try {
            if (cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

                int status = cursor.getInt(statusIndex);
                // The reason code is logged as a raw number; its meaning depends on whether the
                // status is paused or failed.
                int reason = cursor.getInt(reasonIndex);
                String title = cursor.getString(titleIndex);
                String localUri = cursor.getString(uriIndex);

                Log.d(TAG, "=== Download Status for ID: " + downloadId + " ===");
                Log.d(TAG, "Title: " + title);
                Log.d(TAG, "Status: " + getStatusString(status));
                Log.d(TAG, "Reason: " + reason);
                Log.d(TAG, "Local URI: " + localUri);
                Log.d(TAG, "==========================================");
            } else {
                Log.e(TAG, "No download found with ID: " + downloadId);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * 查看所有下载记录
     * @param context 上下文
     */
    public static void listAllDownloads(Context context) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            Log.e(TAG, "DownloadManager is null");
            return;
        }

        // A Query with no filter returns all rows the service exposes to this caller.
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);

        if (cursor == null) {
            Log.e(TAG, "Query cursor is null");
            return;
        }

        try {
            Log.d(TAG, "=== All Downloads (Total: " + cursor.getCount() + ") ===");
            // The cursor starts before the first row, so moveToNext visits each row from the
            // first.
            while (cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);

                long id = cursor.getLong(idIndex);
                int status = cursor.getInt(statusIndex);
                String title = cursor.getString(titleIndex);

                Log.d(TAG, "ID: " + id + ", Title: " + title + ", Status: " + getStatusString(status));
            }
            Log.d(TAG, "==========================================");
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps DownloadManager status constants to names. Any other value keeps its number, e.g. 99
     * becomes "UNKNOWN(99)".
     */
    private static String getStatusString(int status) {
        switch (status) {
            case DownloadManager.STATUS_PENDING:
                return "PENDING";
            case DownloadManager.STATUS_RUNNING:
                return "RUNNING";
            case DownloadManager.STATUS_PAUSED:
                return "PAUSED";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "SUCCESSFUL";
            case DownloadManager.STATUS_FAILED:
                return "FAILED";
            default:
                return "UNKNOWN(" + status + ")";
        }
    }

    /**
     * 检查 SharedPreferences 中保存的 downloadId
     * @param context 上下文
     */
    public static void checkSavedDownloadId(Context context) {
        // -1 is the default when nothing is stored, so the detailed status lookup is skipped in
        // that case.
        long downloadId = SpUtils.getInstance(context)
                .getLong("downloadId", -1L);
        Log.d(TAG, "Saved downloadId in SharedPreferences: " + downloadId);

        if (downloadId != -1) {
            checkDownloadStatus(context, downloadId);
        }
    }
}
