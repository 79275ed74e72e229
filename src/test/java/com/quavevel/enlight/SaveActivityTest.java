/*
 * Tests SaveActivity on real stored projects. Each test draws a striped photo, stores it as a
 * Projecto in the database and opens the screen with it as an intent extra. The checks cover the
 * time and output-size labels, and a size drag that stores middleResolution while it moves and the
 * final width on release. They also cover a save that renders frames into a new video in the video
 * directory and opens MyPreview, and a failed save that shows a toast and still lets the user
 * leave. Splash.ads is static, so it is set to false before each test and restored after.
 */
package com.quavevel.enlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavevel.enlight.DataView.DataBaseHelper;
import com.quavevel.enlight.controllers.Utils;
import com.quavevel.enlight.myPonto.Ponto;
import com.quavevel.enlight.myPonto.Projecto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so these fields read the application Robolectric has
     * set up for that test.
     */
    private final DataBaseHelper db = DataBaseHelper.getInstance(app);

    @Before
    public void noInterstitial() {
        Splash.ads = false;
    }

    @After
    public void adsBack() {
        // Without this reset, false would carry over to later tests that run in the same JVM.
        Splash.ads = true;
    }

    /**
     * A stored project on a photo of black and white stripes, 10 px each.
     */
    private Projecto project(int width, int height, int tempo) throws Exception {
        // Black bands start at x = 0, 20, 40, ..., so a 320-wide photo gets 16 black and 16 white
        // bands.
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Paint black = new Paint();
        for (int x = 0; x < width; x += 20) {
            new Canvas(photo).drawRect(x, 0, x + 10, height, black);
        }
        // The file name includes the width, so the two projects opened in one test write different
        // files.
        Projecto projecto = new Projecto("p", photo, Utils.saveBitmapFile(app, photo, "p" + width));
        projecto.setTempo(tempo);
        // Storing the project lets the screen and db.loadProject read it back by its id.
        projecto.insertIntoDatabase(db);
        return projecto;
    }

    private SaveActivity open(Projecto projecto) {
        // The editor, which opens this screen, sets its progress image.
        JavaActivity.svimage = new ImageView(app);
        Intent intent = new Intent(app, SaveActivity.class).putExtra(SaveActivity.projectKey, projecto);
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        // Idling runs the work setup posted, so callers see the filled labels and ad.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(SaveActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0));
    }

    /**
     * Polls up to 1200 times with 50 ms sleeps, about a minute, and idles the main looper each
     * pass so results posted by the background save are delivered.
     */
    private static void save(SaveActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btSalvar).performClick();
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A null saveTask also counts as finished, as when no task was created.
            if (activity.saveTask == null || !activity.saveTask.isRunning()) return;
            Thread.sleep(50);
        }
        fail("save still running");
    }

    @Test
    public void showsTheProjectsTimeTheSizeForItsShapeAndTheAd() throws Exception {
        SaveActivity landscape = open(project(1920, 1080, 2500));
        // A tempo of 2500 ms shows as 2.5 seconds.
        assertEquals("2.5 Seconds", text(landscape, R.id.txTempoSave));
        // 840 * 1080 / 1920 = 472.5, shown as 473, which keeps the 16:9 shape.
        assertEquals("840x473", text(landscape, R.id.txResolucaoSave));
        ViewGroup ad = landscape.findViewById(R.id.native_ad_container);
        assertEquals(1, ad.getChildCount());

        // A portrait photo puts the shorter side first and uses a spaced format.
        assertEquals("473 x 840", text(open(project(1080, 1920, 6000)), R.id.txResolucaoSave));
    }

    @Test
    public void aDragMovesTheSizeAndKeepsItWhenItEnds() throws Exception {
        Projecto projecto = project(1920, 1080, 6000);
        SaveActivity activity = open(projecto);
        SeekBar bar = activity.findViewById(R.id.seekResolucaoSave);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth());
        // 1080 * 1080 / 1920 = 607.5, shown as 608.
        assertEquals("1080x608", text(activity, R.id.txResolucaoSave));
        // While the finger is still down, only the label has moved; the stored resolution is still
        // middleResolution.
        assertEquals(SaveActivity.middleResolution, db.loadProject(projecto.getId()).getResolution());

        touch(bar, MotionEvent.ACTION_UP, bar.getWidth());
        // Release stores the new width.
        assertEquals(1080, db.loadProject(projecto.getId()).getResolution());
    }

    @Test
    public void saveRendersTheAnimationIntoMoviesAndOpensThePreview() throws Exception {
        Projecto projecto = project(320, 180, 2000);
        // An arrow of 20 photo px (editor space is 800 wide), and the left half frozen.
        projecto.insertPonto(db, new Ponto(600, 225, 650, 225));
        Bitmap mask = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        // A default Paint is opaque black, which marks x 0 to 160 in the mask.
        new Canvas(mask).drawRect(0, 0, 160, 180, new Paint());
        projecto.setMaskBitmap(mask);
        projecto.setResolution(SaveActivity.minResolution);
        projecto.save(db);
        SaveActivity activity = open(projecto);
        save(activity);

        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPreview.class.getName(), preview.getComponent().getClassName());
        File video = new File(preview.getStringExtra("path"));
        assertEquals(Utils.getVideoDir(app), video.getParentFile());
        // The name carries a date and a time to the second: eight digits, an underscore, then six
        // digits.
        assertTrue(video.getName().matches("Motion_\\d{8}_\\d{6}\\.mp4"));

        // The encoder stand-in writes one record a frame: size, step, then sampled RGBA pixels.
        byte[] bytes = Files.readAllBytes(video.toPath());
        ByteBuffer head = ByteBuffer.wrap(bytes);
        int width = head.getInt(), height = head.getInt(), step = head.getInt();
        // Each record is a 12-byte header of three ints plus 4 bytes for each sampled pixel.
        int record = 12 + width * height * 4;
        // A tempo of 2000 ms at 30 frames a second gives 2 * 30 = 60 records.
        assertEquals(2 * 30 * record, bytes.length);
        // 600x338; a quarter into the loop both layers are half shown, their arrows half way.
        Bitmap still = Bitmap.createScaledBitmap(projecto.getBitmap(), 600, 338, true);
        // Record 15 of 60 is a quarter into the loop, and +12 skips its header; sample (x, y)
        // matches still pixel (x * step, y * step).
        int at = 15 * record + 12, moved = 0, frozenOff = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++, at += 4) {
                int diff = Math.abs(Color.red(still.getPixel(x * step, y * step)) - (bytes[at] & 0xff));
                // The frozen half ends at 300 of 600 columns, so columns below 290 keep a margin
                // and must match the still exactly.
                if (x * step < 290) {
                    frozenOff = Math.max(frozenOff, diff);
                } else if (Math.hypot(x * step - 450, y * step - 169) < 30 && diff > 100) {
                    moved++;
                }
            }
        }
        assertEquals(0, frozenOff);
        assertTrue("moved " + moved, moved > 20);

        // A second save a second later, in the same minute, keeps the first video.
        Thread.sleep(1000);
        save(open(projecto));
        // Two entries mean the second name differed from the first in its seconds.
        assertEquals(2, Utils.getVideoDir(app).list().length);
    }

    @Test
    public void aFailedSaveShowsItsMessageAndTheScreenCanBeLeft() throws Exception {
        File dir = Utils.getVideoDir(app);
        // A plain file now stands at the video directory's path, so the save cannot create its
        // output there.
        assertTrue(dir.delete() && dir.createNewFile());
        SaveActivity activity = open(project(320, 180, 2000));
        save(activity);

        assertEquals("MediaMuxer creation failed", ShadowToast.getTextOfLatestToast());
        // After the failure, the requested orientation is SENSOR.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        activity.findViewById(R.id.btnback).performClick();
        assertTrue(activity.isFinishing());
    }
}
