/*
 * Drives MyPreview through one viewing with Robolectric's VideoView shadow, faking the player's
 * prepare and completion callbacks and moving its position by hand. It checks that preparing
 * starts playback and sets the seek bar's max to the duration. It also checks that a delayed task
 * copies the player's position into the bar and that the play/pause button toggles playback and
 * its icon. Further checks cover dragging the bar to seek, completion bringing back the play icon,
 * and destroying the activity leaving no updateTimeTask queued on mHandler.
 */
package com.quavevel.enlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyPreviewTest {

    /**
     * Returns the drawable resource id the view currently shows, so icon swaps compare directly
     * with R.drawable ids.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void touch(SeekBar bar, int action, float x) {
        // x is in the bar's own coordinates, so 0 is its left edge and getWidth() its right end; y
        // is the vertical middle.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void playsPausesFollowsAndSeeksWithTheBarShowsTheAdAndGoesBack() {
        // No file exists at this path; it is only compared with what the player was given.
        String path = "/sdcard/Movies/PhotoMotion/Motion_20240101_1000.mp4";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPreview.class).putExtra("path", path);
        ActivityController<MyPreview> screen = Robolectric.buildActivity(MyPreview.class, intent).setup();
        MyPreview activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // One child means setup added the native ad view to its container.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.native_ad_container)).getChildCount());

        VideoView video = activity.findViewById(R.id.full_video_view);
        ShadowVideoView player = shadowOf(video);
        assertEquals(path, player.getVideoPath());
        // The player has read the file.
        player.setDuration(2000);
        // The duration is set before onPrepared fires, so the max checked below can come from it.
        player.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        SeekBar bar = activity.findViewById(R.id.seek);
        assertEquals(2000, bar.getMax());
        // The player moves on; the bar follows within 100 ms.
        video.seekTo(700);
        // idleFor advances the paused looper's clock and runs the tasks that fall due within those
        // 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(700, bar.getProgress());

        ImageView playPause = activity.findViewById(R.id.btnplaypause);
        playPause.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.pre_play, icon(playPause));
        playPause.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.pre_pause, icon(playPause));

        // Pressing at the middle, then moving and releasing at the right end drags the bar to its
        // max, 2000, and the activity seeks the player there.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth());
        assertEquals(2000, video.getCurrentPosition());
        // One more tick shows that the periodic update now reads 2000 back from the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2000, bar.getProgress());

        player.getOnCompletionListener().onCompletion(null);
        assertEquals(R.drawable.pre_play, icon(playPause));

        activity.findViewById(R.id.btnback).performClick();
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        // hasCallbacks confirms that no run of updateTimeTask stays queued once the activity is
        // destroyed.
        assertFalse(activity.mHandler.hasCallbacks(activity.updateTimeTask));
    }
}
