/*
 * Robolectric tests of DebugHelper's log output. Downloads are enqueued on Robolectric's
 * DownloadManager with a chosen status through DownloadCompleteHelperTest.enqueue. DebugHelper is
 * then called, and the lines it logs under its tag are gathered and matched as text.
 */
package com.example.updateandinstall;

import static com.example.updateandinstall.DownloadCompleteHelperTest.enqueue;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;

import com.evmerio.GameHost;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugHelperTest {

    private Application application;
    private DownloadManager downloadManager;

    @Before
    public void setUp() {
        // A fresh host rebuilds the singletons, SpUtils among them, for this test.
        GameHost.start();
        application = RuntimeEnvironment.getApplication();
        downloadManager = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        // Drops the lines logged while the host started, so takeLog sees only what the test itself
        // causes.
        ShadowLog.clear();
    }

    private static String takeLog() {
        // Only the messages are kept, joined by newlines; clearing afterwards limits each check to
        // the lines of a single call.
        String log = ShadowLog.getLogsForTag("DebugHelper").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        ShadowLog.clear();
        return log;
    }

    /** Each download's status is logged by name, a missing id is reported, and the list gives the total. */
    @Test
    public void logsStatusNamesMissingIdAndAllDownloads() {
        long successful = enqueue(downloadManager, DownloadManager.STATUS_SUCCESSFUL);
        long failed = enqueue(downloadManager, DownloadManager.STATUS_FAILED);
        long running = enqueue(downloadManager, DownloadManager.STATUS_RUNNING);
        DebugHelper.checkDownloadStatus(application, successful);
        String log = takeLog();
        assertTrue(log, log.contains("Download Status for ID: " + successful));
        // enqueue gives every download the title update and the destination update.apk, which the
        // log echoes.
        assertTrue(log, log.contains("Title: update"));
        assertTrue(log, log.contains("Status: SUCCESSFUL"));
        assertTrue(log, log.contains("Local URI: file:///update.apk"));
        DebugHelper.checkDownloadStatus(application, failed);
        assertTrue(takeLog().contains("Status: FAILED"));
        DebugHelper.checkDownloadStatus(application, running);
        assertTrue(takeLog().contains("Status: RUNNING"));
        // 9999 was never enqueued.
        DebugHelper.checkDownloadStatus(application, 9999);
        assertTrue(takeLog().contains("No download found with ID: 9999"));
        DebugHelper.listAllDownloads(application);
        log = takeLog();
        // The total counts the three downloads enqueued in this test.
        assertTrue(log, log.contains("Total: 3"));
        assertTrue(log, log.contains("ID: " + failed + ", Title: update, Status: FAILED"));
    }

    /** Without a saved id -1 is logged and nothing is looked up; a saved id's status is logged. */
    @Test
    public void checkSavedDownloadIdWithAndWithoutSavedId() {
        long id = enqueue(downloadManager, DownloadManager.STATUS_PAUSED);
        // Nothing has been saved yet, so the default -1 is logged and no status line follows.
        DebugHelper.checkSavedDownloadId(application);
        String log = takeLog();
        assertTrue(log, log.contains("Saved downloadId in SharedPreferences: -1"));
        assertFalse(log, log.contains("Status"));
        // Written straight to the same preferences file; getSharedPreferences returns one instance
        // per file name within a process, so the SpUtils reader sees the new value.
        DownloadCompleteHelperTest.saveDownloadId(application, id);
        DebugHelper.checkSavedDownloadId(application);
        log = takeLog();
        assertTrue(log, log.contains("Saved downloadId in SharedPreferences: " + id));
        assertTrue(log, log.contains("Status: PAUSED"));
    }
}
