/*
 * Creates two empty video files in the app's video directory and builds Splash for its shared
 * static ad state. It then opens MyCreation and checks that its grid lists both files and that
 * tapping them opens MyPreview with each path. Splash's static increment and counter decide when
 * the interstitial shows: the ad stays loaded until the counter-th tap, and increment is back at 1
 * afterwards.
 */
package com.quavevel.enlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.quavevel.enlight.controllers.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MyCreationTest {
    @Test
    public void listsTheSavedVideosAndEveryCounterthTapShowsTheAd() throws Exception {
        File dir = Utils.getVideoDir(RuntimeEnvironment.getApplication());
        HashSet<String> saved = new HashSet<>();
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            File video = new File(dir, name);
            // createNewFile returns false for an existing file, so this also requires that the
            // directory does not already hold these names.
            assertTrue(video.createNewFile());
            saved.add(video.getAbsolutePath());
        }
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Draining Splash's started intent keeps it from being read as one of MyCreation's starts
        // later.
        shadowOf(splash).getNextStartedActivity();
        // Starting at 1 makes the counter-th tap in the loop below the one expected to show the
        // ad.
        Splash.increment = 1;
        MyCreation activity = Robolectric.buildActivity(MyCreation.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Splash.interstitialAd.isAdLoaded());

        GridView grid = activity.findViewById(R.id.list);
        assertEquals(2, grid.getAdapter().getCount());
        HashSet<String> opened = new HashSet<>();
        for (int tap = 1; tap <= Splash.counter; tap++) {
            // tap % 2 alternates positions 1, 0, 1, ..., so both files are opened once counter is
            // at least 2; the child, position and id all use that index.
            grid.performItemClick(grid.getChildAt(tap % 2), tap % 2, tap % 2);
            Intent preview = shadowOf(activity).getNextStartedActivity();
            assertEquals(MyPreview.class.getName(), preview.getComponent().getClassName());
            opened.add(preview.getStringExtra("path"));
            // With counter 3, taps 1 and 2 expect the ad still loaded, and tap 3 expects it shown
            // and no longer loaded.
            assertEquals(tap < Splash.counter, Splash.interstitialAd.isAdLoaded());
        }
        // Set equality ignores order and the repeats caused by alternating taps.
        assertEquals(saved, opened);
        assertEquals(1, Splash.increment);
    }
}
