package com.welvavik.preferance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: on a device that targets below API 30 the platform gives a text toast the layout
 * transient_notification with its message in android.R.id.message; Robolectric's toast has no view.
 */
@Implements(Toast.class)
public class PlatformToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        final Toast toast = ShadowToast.makeText(context, text, duration);
        final int layout = context.getResources().getIdentifier("transient_notification", "layout", "android");
        final View view = LayoutInflater.from(context).inflate(layout, null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        toast.setView(view);
        return toast;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
