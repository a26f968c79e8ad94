// Stand-in for the User Messaging Platform's ConsentInformation, which no registry here serves: no server is asked, an
// update succeeds at once, ads may be requested unless a test calls setCanRequestAds, and privacy options are not
// required unless a test calls setPrivacyOptionsRequirementStatus.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private boolean canRequestAds = true;
    private PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // Calls onSuccess at once, unlike UMP, which asks its server first.
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        return canRequestAds;
    }

    public void setCanRequestAds(boolean canRequestAds) {
        this.canRequestAds = canRequestAds;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyOptionsRequirementStatus;
    }

    public void setPrivacyOptionsRequirementStatus(PrivacyOptionsRequirementStatus status) {
        privacyOptionsRequirementStatus = status;
    }
}
