// Stand-in for Google's consent SDK: the status is UNKNOWN until a choice is made and is kept on the
// device; an update answers on the main thread, and fails without a publisher id or a network.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFERENCES = "consent_stand_in";
    private static final String KEY_STATUS = "consent_status";

    private final SharedPreferences mPreferences;
    private final ConnectivityManager mConnectivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ConsentInformation(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static ConsentInformation getInstance(Context context) {
        // A new object each call, unlike the SDK's singleton; the status still carries over
        // through the shared preferences file.
        return new ConsentInformation(context.getApplicationContext());
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        boolean hasPublisherId = false;
        if (publisherIds != null)
            for (String id : publisherIds)
                hasPublisherId |= id != null && !id.isEmpty();
        final NetworkInfo network = mConnectivity.getActiveNetworkInfo();
        final String failure = !hasPublisherId ? "No publisher id was given"
                : network == null || !network.isConnected() ? "No network connection" : null;
        // No server is asked here, unlike the SDK; the stored status is reported.
        mHandler.post(() -> {
            if (failure != null)
                listener.onFailedToUpdateConsentInfo(failure);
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
