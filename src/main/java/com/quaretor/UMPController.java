/*
 * Forwards a function name and data string to GooglePlayGamesManager once Google's User Messaging
 * Platform consent allows it. A single shared instance keeps the activity and consent information
 * set by init, which must run before CheckAndSend. CheckAndSend stores its arguments in fields,
 * then either forwards at once or first refreshes consent info and shows the consent form if
 * required. SendDataToNative reads those fields when it finally runs.
 */
package com.quaretor;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.solnomex.GooglePlayGamesManager;

public class UMPController {

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed instance to
     * other threads.
     */
    private static volatile UMPController Instance = null;

    private Activity mActivity;
    /**
     * Overwritten by every CheckAndSend call; the asynchronous callbacks read whatever value is
     * current when they fire, so a newer call before they finish replaces what gets sent.
     */
    private String curFunName = "";
    private String curData = "";
    private ConsentInformation consentInformation;

    private boolean isGoogle = true;

    public static UMPController getInstance() {
        if (Instance == null) {
            synchronized (UMPController.class) {
                if (Instance == null) {
                    Instance = new UMPController();
                }
            }
        }
        return Instance;
    }

    public void init(Activity activity){
        mActivity = activity;
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
    }

    public Activity getCurActivity(){
        return mActivity;
    }

    public void CheckAndSend(String function,String data,boolean ifIsGoogle) {
        curFunName = function;
        curData = data;
        isGoogle = ifIsGoogle;

        // When consent already permits ads, no network request or form is needed and forwarding
        // happens synchronously.
        if(consentInformation.canRequestAds())
        {
            Log.w("UMP_TAG","SendDataToNative");
            SendDataToNative();
            return;
        }
        else {
            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            consentInformation.requestConsentInfoUpdate(
                    mActivity,
                    params,
                    () -> {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                mActivity,
                                loadAndShowError -> {
                                    // A load or show error is only logged; forwarding still
                                    // depends on canRequestAds, so if consent still blocks ads
                                    // nothing is sent.
                                    if (loadAndShowError != null) {
                                        // Consent gathering failed.
                                        Log.w("UMP_TAG", loadAndShowError.getErrorCode() + "__" + loadAndShowError.getMessage());
                                    }

                                    // Consent has been gathered.
                                    if (consentInformation.canRequestAds()) {
                                        SendDataToNative();
                                    }
                                }
                        );
                    },
                    requestConsentError -> {
                        // Consent info update failed; send anyway.
                        SendDataToNative();
                        // Unlike the form path, a failed consent update forwards regardless of
                        // consent state.
                        Log.w("UMP_TAG", requestConsentError.getErrorCode() + "__" + requestConsentError.getMessage());
                    });
        }
    }

    private void SendDataToNative(){
        // The flag comes from the latest CheckAndSend call, not necessarily the one that started
        // this callback.
        if(isGoogle) {
            SendDataToNativeGoogle();
        }
        else{
            SendDataToNativeUAds();
        }
    }

    private void SendDataToNativeGoogle(){
        GooglePlayGamesManager.getInstance().SendDataToNative(curFunName, curData);
    }

    private void SendDataToNativeUAds(){
    }
}
