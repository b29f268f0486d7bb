/*
 * Fetches the user's ad consent status through the consent SDK, optionally shows the consent form,
 * and then loads banner or interstitial ads with a request that matches that status. loadAd wraps
 * the ad object in a LoadAdHandler and starts getConsentInfo. Once a known status arrives,
 * applyConsentStatus stores it in the static mConsentStatus and posts MSG_UPDATE_CONSENT_STATUS,
 * and the handler then builds and sends the request. Failures from the lookup or the form are
 * logged and posted as MSG_UPDATE_CONSENT_STATUS_ERROR, which reaches the ad's listener only if it
 * is an ExtendedAdListener. The status is static and shared, so the latest answer decides how
 * every later request is built.
 */
package com.welvavik.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.welvavik.preferance.GameHandler;
import com.welvavik.preferance.R;
import com.welvavik.util.CrashSystem;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public class AdMobManager {

    private static final boolean AD_DEBUG = false;
    private static final boolean inEEADebug = false;
    private static final boolean showToastDebug = false;
    /**
     * Reset to null whenever a known consent status is applied.
     */
    public static String mLastErrorMessage;
    /**
     * Message codes handled by LoadAdHandler: a known status is ready, or the lookup or form
     * failed with a text in msg.obj.
     */
    public static final int MSG_UPDATE_CONSENT_STATUS = 1;
    public static final int MSG_UPDATE_CONSENT_STATUS_ERROR = 2;
    /**
     * OPT_INFO_ONLY only updates the status, OPT_SHOW_DIALOG_IF_REQUIRED shows the form only while
     * the status is UNKNOWN, and OPT_SHOW_DIALOG_FORCE shows it whatever the status; any other
     * value acts like IF_REQUIRED.
     */
    public static final int OPT_INFO_ONLY = 0;
    public static final int OPT_SHOW_DIALOG_IF_REQUIRED = 1;
    public static final int OPT_SHOW_DIALOG_FORCE = 2;

    /**
     * Starts UNKNOWN and is overwritten by each consent update and by each close of the form;
     * requests are built from whatever value it holds when the message is handled.
     */
    public static ConsentStatus mConsentStatus = ConsentStatus.UNKNOWN;
    /**
     * Each getConsentInfo callback creates its own instance, so the form-loaded callback can reach
     * the form built in the same call.
     */
    private ConsentForm mConsentForm;

    /**
     * Ad listener that can also be told why the consent lookup failed; by default it ignores the
     * message.
     */
    public static class ExtendedAdListener extends AdListener {
        public void onUpdateFailedConsentStatus(final String errMsg) {
        }
    }

    static class LoadAdHandler extends GameHandler {
        /**
         * Weak, so a pending message does not keep the ad alive; once the ad is collected, both
         * message kinds are dropped.
         */
        private final WeakReference<Object> wrAdObject;

        LoadAdHandler(Object adObject) {
            wrAdObject = new WeakReference<>(adObject);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Object adObject = wrAdObject.get();
            if (adObject == null)
                return;

            switch (msg.what) {
                case MSG_UPDATE_CONSENT_STATUS:
                    AdRequest.Builder builder = new AdRequest.Builder();
                    // Only NON_PERSONALIZED adds the extras bundle; any other status, UNKNOWN
                    // included, builds a plain request.
                    if (mConsentStatus == ConsentStatus.NON_PERSONALIZED) {
                        Bundle b = new Bundle();
                        b.putString("npa", "1");
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, b);
                    }

                    AdRequest request = builder.build();
                    // An object that is neither an AdView nor an InterstitialAd gets no request.
                    if (adObject instanceof AdView)
                        ((AdView) adObject).loadAd(request);
                    else if (adObject instanceof InterstitialAd)
                        ((InterstitialAd) adObject).loadAd(request);
                    break;

                case MSG_UPDATE_CONSENT_STATUS_ERROR:
                    AdListener listener = null;
                    if (adObject instanceof AdView)
                        listener = ((AdView) adObject).getAdListener();
                    else if (adObject instanceof InterstitialAd)
                        listener = ((InterstitialAd) adObject).getAdListener();

                    // msg.obj carries the error text posted by handleError; other listener types
                    // or payloads are ignored.
                    if (listener instanceof ExtendedAdListener && (msg.obj instanceof String))
                        ((ExtendedAdListener) listener).onUpdateFailedConsentStatus((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Joins the whole cause chain into one text, e.g. a RuntimeException caused by an IOException
     * gives "\n\njava.lang.RuntimeException: a\n\njava.io.IOException: b", and posts it to the
     * handler when there is one.
     */
    private static void handleError(final GameHandler handler, Throwable error) {
        CrashSystem.logException(error);
        StringBuilder errMsg = new StringBuilder();
        Throwable e = error;
        while (e != null) {
            errMsg.append("\n\n").append(e.getClass().getName()).append(": ").append(e.getMessage());
            e = e.getCause();
        }
        Log.e("PrefGame", null, error);

        if (handler != null)
            handler.postMessage(MSG_UPDATE_CONSENT_STATUS_ERROR, -1, -1, errMsg.toString(), 0);
    }

    /**
     * Used for SDK error descriptions, which arrive as plain text and are posted unchanged.
     */
    private static void handleError(final GameHandler handler, String errMessage) {
        CrashSystem.logD("PrefGame", "ConsentForm error: " + errMessage);

        if (handler != null)
            handler.postMessage(MSG_UPDATE_CONSENT_STATUS_ERROR, -1, -1, errMessage, 0);
    }

    /**
     * UNKNOWN is stored but posts nothing, so no ad is requested until a later update or a closed
     * form gives a known status. The ordinal and context go into the message, but LoadAdHandler
     * reads the static field instead.
     */
    private static void applyConsentStatus(final Context context, final GameHandler handler, ConsentStatus consentStatus) {
        mConsentStatus = consentStatus;

        if (mConsentStatus != ConsentStatus.UNKNOWN) {
            mLastErrorMessage = null;
            if (handler != null)
                handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_CONSENT_STATUS, mConsentStatus.ordinal(), 0, context), 0);
        }
    }

    public static void getConsentInfo(final Context context, final GameHandler handler, final int option) {
        // The application context is used for the SDK, while the caller's context is kept for the
        // form, which needs an activity to show.
        ConsentInformation consentInformation = ConsentInformation.getInstance(context.getApplicationContext());
        String[] publisherIds = {context.getString(R.string.admob_publisher_id)};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                applyConsentStatus(context, handler, consentStatus);

                // The status has already been applied above, so this switch only decides whether
                // the form is shown.
                switch (option) {
                    case OPT_INFO_ONLY:
                        return;
                    case OPT_SHOW_DIALOG_FORCE:
                        break;
                    case OPT_SHOW_DIALOG_IF_REQUIRED:
                    default:
                        // With a known status, the ad load was already posted by
                        // applyConsentStatus and no form is needed.
                        if (consentStatus != ConsentStatus.UNKNOWN)
                            return;
                        break;
                }

                URL privacyUrl = null;
                try {
                    // On a malformed string the form is built with a null URL; any failure from
                    // that is caught by the outer try.
                    privacyUrl = new URL(context.getString(R.string.privacy_url));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                AdMobManager adMobManager = new AdMobManager();
                try {
                    adMobManager.mConsentForm = new ConsentForm.Builder(context, privacyUrl)
                            .withListener(new ConsentFormListener() {
                                @Override
                                public void onConsentFormLoaded() {
                                    // Consent form loaded successfully.
                                    ConsentForm form = adMobManager.mConsentForm;
                                    // A finishing activity cannot host the form, so showing it is
                                    // skipped; the status stays as last applied.
                                    if (context instanceof Activity) {
                                        if (((Activity) context).isFinishing())
                                            return;
                                    }
                                    try {
                                        form.show();
                                    } catch (WindowManager.BadTokenException e) {
                                        handleError(handler, e.getMessage());
                                    } catch (Throwable t) {
                                        handleError(handler, t);
                                    }
                                }

                                @Override
                                public void onConsentFormOpened() {
                                    // Consent form was displayed.
                                }

                                @Override
                                public void onConsentFormClosed(
                                        ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                    // Closing the form sets the user's choice; a known choice
                                    // triggers the ad load.
                                    applyConsentStatus(context, handler, consentStatus);
                                }

                                @Override
                                public void onConsentFormError(String errorDescription) {
                                    // Consent form error.
                                    handleError(handler, errorDescription);
                                }
                            })
                            .withPersonalizedAdsOption()
                            .withNonPersonalizedAdsOption()
                            .build();

                    // Loading is asynchronous; the form is shown only from onConsentFormLoaded.
                    adMobManager.mConsentForm.load();
                } catch (Throwable t) {
                    handleError(handler, t);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                handleError(handler, errorDescription);
            }
        });
    }

    /**
     * Shows the consent form only when the status is still UNKNOWN, then loads the ad through the
     * handler once a status is known.
     */
    public static void loadAd(Context context, Object adObject) {
        getConsentInfo(context, new LoadAdHandler(adObject), OPT_SHOW_DIALOG_IF_REQUIRED);
    }

    private static final String[] AD_FAILED_ERRORS = {
            "Internal error", "Invalid request",
            "Network error", "No fill"
    };

    /**
     * Maps codes 0 to 3 onto the table, e.g. 2 gives "Network error"; negative or larger codes
     * give an empty string.
     */
    public static String getAdFailedErrorMessage(int errorCode) {
        return (errorCode >= 0 && errorCode < AD_FAILED_ERRORS.length) ? AD_FAILED_ERRORS[errorCode] : "";
    }
}
