/*
 * Stand-in for Google's User Messaging Platform (ad consent), which no registry here serves.
 * Written for this project from its callers; not Google's code.
 */
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private volatile boolean consentGiven;

    ConsentInformation() {}

    public boolean canRequestAds() {
        return consentGiven;
    }

    /** The update always succeeds; the listener runs on the main thread. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        UserMessagingPlatform.runOnMain(successListener::onConsentInfoUpdateSuccess);
    }

    /** Forgets the consent given, as at the app's first start. */
    public void reset() {
        consentGiven = false;
    }

    void setConsentGiven(boolean given) {
        consentGiven = given;
    }
}
