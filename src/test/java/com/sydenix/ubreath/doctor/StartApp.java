/*
 * Runs the app under Robolectric from the package's launch intent and keeps starting whatever
 * activity the current screen asks for. Each new screen restarts a three-second quiet window. When
 * that window passes with no new screen, the last screen's decor view is drawn into an ARGB bitmap
 * and written out as a PNG file.
 */
package com.sydenix.ubreath.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start (README): launches the launcher activity as Android would, follows every screen
 * it opens until one stays, and draws that screen to target/start.png. Not part of the test run;
 * started with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The splash class is named directly, and the launcher's intent is passed along so the
        // activity receives the same action and categories that a launch from the home screen
        // carries.
        Activity screen = start(SplashActivity.class, launch);
        long quietSince = System.nanoTime();
        // The loop ends only after three seconds with no new screen. Each jump to another screen
        // resets quietSince, so a chain of screens is followed to the one that stays.
        while (System.nanoTime() - quietSince < TimeUnit.SECONDS.toNanos(3)) {
            // Runs main-looper work due within the next 100 ms of looper time, so delayed posts
            // such as a splash timer get the chance to fire.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // Starting the class named in the intent's component makes that screen the one
                // that is watched next and finally drawn.
                screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                quietSince = System.nanoTime();
            }
            // The real sleep spreads the iterations across the three-second wall-clock window.
            Thread.sleep(20);
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view. At xhdpi (density 2), a view
        // filling the 360x640 dp screen would be about 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + screen.getClass().getName() + ", drawn to " + png.getAbsolutePath());
    }
}
