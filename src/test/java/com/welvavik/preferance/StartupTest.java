package com.welvavik.preferance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartupTest {
    @Test
    public void firstRunStartsToTheMenuAndShowsAbout() {
        final PreferanceActivity activity = Robolectric.buildActivity(PreferanceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        final ViewGroup changer = (ViewGroup) activity.findViewById(android.R.id.content);
        final View menu = ((ViewGroup) changer.getChildAt(0)).getChildAt(0);
        assertTrue(menu instanceof PrefMenuView);
        assertEquals(View.VISIBLE, menu.getVisibility());

        final AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        final TextView title = about.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
        assertEquals("Preferans 2.0.0", title.getText().toString());
    }
}
