/*
 * Stand-in for Google's User Messaging Platform (ad consent), which no registry here serves.
 * Written for this project from its callers; not Google's code. Consent is kept in memory for the
 * process: not given at first, given once the consent form has been shown.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UserMessagingPlatform {

    public interface OnConsentFormDismissedListener {
        /** formError is null when the form ended normally. */
        void onConsentFormDismissed(FormError formError);
    }

    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation();

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    /**
     * Shows the form when consent is still required; the stand-in's user gives consent. The
     * listener runs on the main thread.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        if (!CONSENT_INFORMATION.canRequestAds()) {
            Log.i("UserMessagingPlatform", "consent form shown, consent given");
            CONSENT_INFORMATION.setConsentGiven(true);
        }
        runOnMain(() -> listener.onConsentFormDismissed(null));
    }

    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
