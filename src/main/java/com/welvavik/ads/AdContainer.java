/*
 * Wraps a banner ad view, the child with id adView, in a layout that starts loading the ad when
 * attached, destroys it when detached, and passes resume and pause on to it. Size changes reach
 * the registered listener only after the first ad has loaded. At that moment a size change with
 * old size 0×0 is pushed, so the listener learns the real size; getRealHeight likewise reports 0
 * until then.
 */
package com.welvavik.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welvavik.preferance.R;
import com.welvavik.util.CrashSystem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class AdContainer extends LinearLayout {
    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * Set on the first successful load and never cleared; it gates both getRealHeight and the
     * listener callbacks.
     */
    private boolean mAdIsLoaded = false;

    private OnSizeChangedListener mOnSizeChangedListener;

    public AdContainer(Context context) {
        super(context);
    }

    public AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdView adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    CrashSystem.logD("Banner Ad loaded");
                    if (!mAdIsLoaded) {
                        mAdIsLoaded = true;
                        // Layout may have settled before the ad arrived, so no real size change
                        // would follow; calling onSizeChanged with old size 0,0 delivers the
                        // current size to the listener now.
                        onSizeChanged(getWidth(), getHeight(), 0, 0);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    CrashSystem.logD(String.format("Banner Ad failed to load. ErrorCode: %d - %s", errorCode, AdMobManager.getAdFailedErrorMessage(errorCode)));
                }
            });

            // The ad is not requested directly; a consent lookup runs first and the request goes
            // through a handler that holds this view only weakly.
            AdMobManager.loadAd(getContext(), adView);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        AdView adView = findViewById(R.id.adView);
        if (adView != null) {
            // The listener is cleared before destroy, and both happen before super while the child
            // can still be found by id.
            adView.setAdListener(null);
            adView.destroy();
        }
        super.onDetachedFromWindow();
    }

    public void resume() {
        AdView adView = findViewById(R.id.adView);
        if (adView != null)
            adView.resume();
    }

    public void pause() {
        AdView adView = findViewById(R.id.adView);
        if (adView != null)
            adView.pause();
    }

    /**
     * return the height of this container if already loaded,
     * else return 0.
     */
    public int getRealHeight() {
        return mAdIsLoaded ? getHeight() : 0;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Nothing is reported before the first ad load, even when layout changes the size.
        if (mOnSizeChangedListener != null && mAdIsLoaded)
            mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }
}
