package com.welvavik.preferance;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: managed dialogs as the platform runs them. Robolectric's Activity shadow calls
 * the two-argument onPrepareDialog once, before the dialog is created; the platform creates the
 * dialog and then calls onPrepareDialog(id, dialog, args) on every show.
 */
@Implements(Activity.class)
public class PlatformDialogsShadow extends ShadowActivity {
    @RealObject
    private Activity mActivity;

    @ForType(Activity.class)
    interface PlatformActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(PlatformActivity.class, mActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(PlatformActivity.class, mActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(PlatformActivity.class, mActivity).removeDialog(id);
    }
}
