// Stand-in for the Google Mobile Ads SDK's full-screen ad activity: a plain placeholder with the
// word "Ad"; a touch or Back dismisses it, and the interstitial that opened it reports onAdClosed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AdActivity extends Activity {
    private InterstitialAd mAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAd = InterstitialAd.sShowing;
        final TextView placeholder = new TextView(this);
        placeholder.setText("Ad");
        placeholder.setTextSize(48);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(0xFFFFE082);
        placeholder.setOnClickListener(view -> finish());
        setContentView(placeholder);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAd != null && isFinishing())
            mAd.onClosed();
    }
}
