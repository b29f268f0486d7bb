// Stand-in for the Google Mobile Ads SDK's banner view: a load reports onAdLoaded on the main thread
// and then shows a plain placeholder banner with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private AdRequest mLastRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public AdRequest getLastRequest() {
        return mLastRequest;
    }

    /**
     * Never fails here, unlike the SDK, which can call onAdFailedToLoad; the placeholder is 320 by
     * 50 dp.
     */
    public void loadAd(AdRequest request) {
        mLastRequest = request;
        mHandler.post(() -> {
            if (getChildCount() == 0) {
                final float density = getResources().getDisplayMetrics().density;
                final TextView banner = new TextView(getContext());
                banner.setText("Ad");
                banner.setGravity(Gravity.CENTER);
                banner.setTextColor(Color.BLACK);
                banner.setBackgroundColor(0xFFFFE082);
                addView(banner, new LayoutParams(Math.round(320 * density), Math.round(50 * density)));
            }
            if (mAdListener != null)
                mAdListener.onAdLoaded();
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
