// Stand-in for Fabric's default logger: lines at or above its level go to android.util.Log.
package io.fabric.sdk.android;

import android.util.Log;

public class DefaultLogger implements Logger {
    private final int mLogLevel;

    public DefaultLogger(int logLevel) {
        mLogLevel = logLevel;
    }

    public DefaultLogger() {
        this(Log.INFO);
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        return level >= mLogLevel;
    }

    @Override
    public void log(int priority, String tag, String msg, boolean forceLog) {
        if (forceLog || isLoggable(tag, priority))
            Log.println(priority, tag, msg);
    }
}
