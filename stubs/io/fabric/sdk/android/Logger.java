// Stand-in for Fabric's logger interface.
package io.fabric.sdk.android;

public interface Logger {
    boolean isLoggable(String tag, int level);

    void log(int priority, String tag, String msg, boolean forceLog);
}
