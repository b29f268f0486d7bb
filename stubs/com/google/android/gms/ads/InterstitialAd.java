// Stand-in for the Google Mobile Ads SDK's interstitial: a load reports onAdLoaded on the main thread,
// and show() opens AdActivity, a plain full-screen placeholder that reports onAdClosed when dismissed.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    static InterstitialAd sShowing;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    /**
     * Never fails and needs no ad unit id, unlike the SDK, which throws without one and can report
     * onAdFailedToLoad.
     */
    public void loadAd(AdRequest request) {
        mHandler.post(() -> {
            mLoaded = true;
            if (mAdListener != null)
                mAdListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded)
            return;
        mLoaded = false;
        sShowing = this;
        mContext.startActivity(new Intent(mContext, AdActivity.class)
                .putExtra("adUnitId", mAdUnitId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void onClosed() {
        if (sShowing == this)
            sShowing = null;
        if (mAdListener != null)
            mAdListener.onAdClosed();
    }
}
