/*
 * Robolectric tests of the install-on-download-complete flow. GameHost.start registers
 * DownloadCompleteHelper's receiver through SdkManager.init. A test enqueues a download with a
 * chosen status, saves an id in the update preferences, broadcasts ACTION_DOWNLOAD_COMPLETE, and
 * checks which activity, if any, was started. DebugHelperTest also uses the enqueue and
 * saveDownloadId helpers.
 */
package com.example.updateandinstall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evmerio.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadCompleteHelperTest {

    private Application application;
    private DownloadManager downloadManager;

    @Before
    public void setUp() {
        GameHost.start();
        application = RuntimeEnvironment.getApplication();
        downloadManager = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    static long enqueue(DownloadManager downloadManager, int status) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://example.com/update.apk"));
        // A fixed title and destination let callers match the log lines and the downloaded file's
        // Uri.
        long id = downloadManager.enqueue(request.setTitle("update").setDestinationUri(Uri.parse("file:///update.apk")));
        // The status is set on the request's shadow after enqueueing, and the download manager
        // reports that status for this id.
        shadowOf(request).setStatus(status);
        return id;
    }

    static void saveDownloadId(Context context, long id) {
        // commit writes synchronously, so the id is stored before any broadcast is sent.
        context.getSharedPreferences(SpUtils.PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("downloadId", id).commit();
    }

    private Intent completeAndGetStarted(long id) {
        // Idling the main looper lets the registered receiver handle the broadcast;
        // getNextStartedActivity then removes and returns the started intent, or null.
        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        GameHost.idle();
        return shadowOf(application).getNextStartedActivity();
    }

    /** The saved id's successful download, once finished, starts the package installer on its file. */
    @Test
    public void finishedSavedDownloadStartsInstaller() {
        long id = enqueue(downloadManager, DownloadManager.STATUS_SUCCESSFUL);
        saveDownloadId(application, id);
        Intent intent = completeAndGetStarted(id);
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertNotNull(intent.getData());
        // The intent points at the download manager's own Uri for that id.
        assertEquals(downloadManager.getUriForDownloadedFile(id), intent.getData());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Only these two flags are compared, so other flags on the intent do not matter.
        assertEquals(flags, intent.getFlags() & flags);
    }

    /** Another id than the saved one, or a saved download that did not succeed, starts nothing. */
    @Test
    public void otherIdsAndUnsuccessfulDownloadsStartNothing() {
        long other = enqueue(downloadManager, DownloadManager.STATUS_SUCCESSFUL);
        long failed = enqueue(downloadManager, DownloadManager.STATUS_FAILED);
        saveDownloadId(application, failed);
        // A successful download whose id is not the saved one is not installed.
        assertNull(completeAndGetStarted(other));
        // The saved id matches here, but its download failed, so nothing starts.
        assertNull(completeAndGetStarted(failed));
    }

    /** A repeated register installs once; unregister stops installs and registering again restores them. */
    @Test
    public void unregisterStopsInstallAndRegisterAgainRestoresIt() {
        long id = enqueue(downloadManager, DownloadManager.STATUS_SUCCESSFUL);
        saveDownloadId(application, id);
        DownloadCompleteHelper helper = DownloadCompleteHelper.getInstance();
        // GameHost.start has already registered the receiver, so this is a second registration.
        helper.registerReceiver(application);
        assertNotNull(completeAndGetStarted(id));
        // One broadcast started one installer, not two.
        assertNull(shadowOf(application).getNextStartedActivity());
        helper.unregisterReceiver();
        // After unregistering, the same broadcast starts nothing.
        assertNull(completeAndGetStarted(id));
        helper.registerReceiver(application);
        assertNotNull(completeAndGetStarted(id));
    }
}
