// Stand-in for Google's consent form: a plain dialog offering personalized or non-personalized ads;
// the choice is stored by ConsentInformation and reported by onConsentFormClosed.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Context mContext;
    private final URL mPrivacyUrl;
    private final ConsentFormListener mListener;
    private final List<ConsentStatus> mOptions;

    private ConsentForm(Builder builder) {
        mContext = builder.mContext;
        mPrivacyUrl = builder.mPrivacyUrl;
        mListener = builder.mListener;
        mOptions = builder.mOptions;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null)
                mListener.onConsentFormLoaded();
        });
    }

    public void show() {
        final String[] texts = new String[mOptions.size()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = mOptions.get(i) == ConsentStatus.PERSONALIZED ? "Personalized ads" : "Non-personalized ads";
        // A plain list dialog with the privacy URL in its title, where the SDK shows a web page
        // form.
        new AlertDialog.Builder(mContext)
                .setTitle("Ads (privacy: " + mPrivacyUrl + ")")
                .setCancelable(false)
                .setItems(texts, (dialog, which) -> {
                    final ConsentStatus status = mOptions.get(which);
                    ConsentInformation.getInstance(mContext).setConsentStatus(status);
                    // userPrefersAdFree is always false here, as this stub offers no ad-free
                    // option.
                    if (mListener != null)
                        mListener.onConsentFormClosed(status, false);
                })
                .show();
        if (mListener != null)
            mListener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context mContext;
        private final URL mPrivacyUrl;
        private ConsentFormListener mListener;
        private final List<ConsentStatus> mOptions = new ArrayList<>();

        public Builder(Context context, URL privacyUrl) {
            mContext = context;
            mPrivacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            mOptions.add(ConsentStatus.PERSONALIZED);
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            mOptions.add(ConsentStatus.NON_PERSONALIZED);
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
