/*
 * Renders the app's first screen with Robolectric's native graphics and writes it to a PNG; it
 * asserts nothing, so it fails only if startup, drawing or the file write throws.
 */
package com.welvavik.preferance;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: PreferanceActivity started as the launcher starts it, on an 800x480 landscape screen,
 * with Robolectric as the host; the window is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        final PreferanceActivity activity = Robolectric.buildActivity(PreferanceActivity.class).setup().get();
        // One second of simulated main-looper time lets work posted during startup run before the
        // window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final View window = activity.getWindow().getDecorView();
        final Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // Resolved against the working directory and made absolute so the printed path locates the
        // file.
        final File file = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
