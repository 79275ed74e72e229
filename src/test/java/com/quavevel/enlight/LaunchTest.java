/*
 * Resolves the manifest's launcher activity through the package manager and starts it. It then
 * keeps starting whichever activity the last one started, until one starts nothing, so the final
 * activity is the screen a user lands on. That activity's decor view is drawn into a bitmap and
 * written as a PNG, and the test checks that the screen shown is StartScreenActivity.
 */
package com.quavevel.enlight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its users do: the launcher activity the manifest names, then each activity
 * the app itself starts; prints the one that shows and writes a PNG of its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void launcherShowsTheStartScreen() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        // get(0) takes the first match; an empty result, where nothing in this package declares
        // the launcher category, throws here instead of starting anything.
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo;
        // Setting the class makes the intent explicit, so getComponent in the loop is never null;
        // the action and category stay as a launcher sends them.
        launch.setClassName(launcher.packageName, launcher.name);
        Activity shown = null;
        // A launcher that starts one other activity takes two passes and ends on the second.
        while (launch != null) {
            System.out.println("Starting: " + launch.getComponent().getClassName());
            shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            // Idling runs main-thread work already due, so a start posted during setup is recorded
            // before the next one is read.
            shadowOf(Looper.getMainLooper()).idle();
            launch = shadowOf(shown).getNextStartedActivity();
        }
        System.out.println("Showing: " + shown.getClass().getName());

        View screen = shown.getWindow().getDecorView();
        // setup has laid out the decor view, so its size gives the bitmap's size; a zero width or
        // height would make createBitmap throw.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        // getResource("/") is the test classes directory, and the PNG goes to its parent, outside
        // the classpath.
        File out = new File(new File(LaunchTest.class.getResource("/").toURI()).getParentFile(), "start-screen.png");
        FileOutputStream stream = new FileOutputStream(out);
        png.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Screen: " + out);
        // This check comes last, so the screenshot is written even when the wrong screen shows.
        assertEquals(StartScreenActivity.class, shown.getClass());
    }
}
