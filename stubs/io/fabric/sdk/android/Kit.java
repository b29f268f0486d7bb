// Stand-in for Fabric's kit base class (the crash-reporting service is not rebuilt here).
package io.fabric.sdk.android;

public abstract class Kit {
}
