package com.galrolor.tabletennisscoreboard;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Gathers the user's consent to ads through the User Messaging Platform; one instance for the app.
 */
public final class GoogleMobileAdsConsentManager {
    /**
     * Holds the one instance for the process; the context given on the first getInstance call is
     * the only one ever used.
     */
    private static GoogleMobileAdsConsentManager instance;
    private final ConsentInformation consentInformation;

    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    private GoogleMobileAdsConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * Later calls ignore their context argument and return the instance made by the first call.
     */
    public static GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleMobileAdsConsentManager(context);
        }
        return instance;
    }

    /** Asks for a consent information update, shows the consent form where one is required, then reports the error or null. */
    public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        // If the update fails, no form is tried and the listener gets the update's error. Either
        // way the listener is called once.
        consentInformation.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener::consentGatheringComplete),
                listener::consentGatheringComplete);
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /** Loads an ad into the view, only when the user's consent lets ads be requested. */
    public void loadAd(AdView adView) {
        // Without consent no request is made, so the view stays empty.
        if (canRequestAds()) adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Any status other than REQUIRED, including one not yet known, counts as not required.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, listener);
    }
}
