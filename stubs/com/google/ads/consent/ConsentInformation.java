// Stand-in for Google's consent SDK: the status is UNKNOWN until a choice is made and is kept on the
// device; an update answers on the main thread, and fails without a publisher id.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFERENCES = "consent_stand_in";
    private static final String KEY_STATUS = "consent_status";

    private static ConsentInformation sInstance;

    private final SharedPreferences mPreferences;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ConsentInformation(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (sInstance == null)
            sInstance = new ConsentInformation(context.getApplicationContext());
        return sInstance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        boolean hasPublisherId = false;
        if (publisherIds != null)
            for (String id : publisherIds)
                hasPublisherId |= id != null && !id.isEmpty();
        final boolean failed = !hasPublisherId;
        mHandler.post(() -> {
            if (failed)
                listener.onFailedToUpdateConsentInfo("No publisher id was given");
            else
                listener.onConsentInfoUpdated(getConsentStatus());
        });
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(mPreferences.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        mPreferences.edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }
}
