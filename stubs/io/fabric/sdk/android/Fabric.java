// Stand-in for Fabric: it keeps the kits and the logger that were built in.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric sInstance;

    private final Kit[] mKits;
    private final Logger mLogger;

    private Fabric(Builder builder) {
        mKits = builder.mKits;
        mLogger = builder.mLogger;
    }

    public static Fabric with(Fabric fabric) {
        // Replaces any earlier instance and starts no kits, unlike Fabric, which keeps the first.
        sInstance = fabric;
        return fabric;
    }

    public static Logger getLogger() {
        return sInstance == null ? new DefaultLogger() : sInstance.mLogger;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Kit> T getKit(Class<T> cls) {
        if (sInstance != null)
            for (Kit kit : sInstance.mKits)
                if (cls.isInstance(kit))
                    return (T) kit;
        return null;
    }

    public static class Builder {
        private Kit[] mKits = new Kit[0];
        private Logger mLogger = new DefaultLogger();

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            mKits = kits;
            return this;
        }

        public Builder logger(Logger logger) {
            mLogger = logger;
            return this;
        }

        /**
         * Ignored here, unlike Fabric's debug mode.
         */
        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Fabric build() {
            return new Fabric(this);
        }
    }
}
