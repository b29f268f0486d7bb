// Stand-in for Crashlytics (the crash-reporting service is not rebuilt here): log lines and
// exceptions go to android.util.Log, custom keys are kept, and crash() throws.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> sKeys = new HashMap<>();

    public static Crashlytics getInstance() {
        final Crashlytics kit = Fabric.getKit(Crashlytics.class);
        return kit != null ? kit : new Crashlytics();
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    public static void setString(String key, String value) {
        sKeys.put(key, value);
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
