/*
 * Checks that playing the editor's preview animates only the part of the photo the arrow pulls,
 * while anchors and the mask hold the rest still. The test saves a striped photo as a project with
 * one arrow, four anchors around it, a mask band and a tempo, then opens the editor and presses
 * play. It grabs two frames one second apart by advancing the main looper, and compares them with
 * each other and with the photo, region by region. Finally it checks that playing leaves the
 * arrow's stored start point alone.
 */
package com.quavevel.enlight.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.quavevel.enlight.JavaActivity;
import com.quavevel.enlight.R;
import com.quavevel.enlight.StartScreenActivity;
import com.quavevel.enlight.DataView.DataBaseHelper;
import com.quavevel.enlight.myPonto.Ponto;
import com.quavevel.enlight.myPonto.Projecto;
import com.quavevel.enlight.myPonto.ProjectoTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {

    private JavaActivity a;

    /**
     * Advances the main looper by ms and returns a copy of the bitmap on zoomImage, so an earlier
     * frame keeps its pixels if the view's bitmap is drawn into again.
     */
    private Bitmap frameAfter(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Bitmap shown = ((BitmapDrawable) a.zoomImage.getDrawable()).getBitmap();
        return shown.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Pixels in [x0,x1) x [y0,y1) where the two bitmaps differ. */
    private static int differing(Bitmap b1, Bitmap b2, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                // Only red is compared, which is enough for black and white stripes; a gap of up
                // to 8 is tolerated as rounding.
                if (Math.abs(Color.red(b1.getPixel(x, y)) - Color.red(b2.getPixel(x, y))) > 8) n++;
            }
        }
        return n;
    }

    @Test
    public void previewMovesTheArrowAreaWhileAnchoredAndMaskedAreasStayStill() throws Exception {
        // Vertical black and white stripes, so a move along x shows.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Paint black = new Paint();
        // Each stripe is 10 px black then 10 px white, so a sideways shift of a few pixels flips
        // many pixels.
        for (int x = 0; x < 800; x += 20) new Canvas(photo).drawRect(x, 0, x + 10, 600, black);
        Application app = RuntimeEnvironment.getApplication();
        DataBaseHelper db = DataBaseHelper.create(app);
        Projecto projecto = ProjectoTest.newProjecto(app, db, photo);
        // An arrow at the centre of a square of anchors; the mask freezes a band in front of it.
        projecto.insertPonto(db, new Ponto(400, 300, 460, 300));
        // x and y each take 300 and 500, giving four anchors at the corners of the square
        // (300..500, 200..400) around the arrow.
        for (int x = 300; x <= 500; x += 200) {
            for (int y = 200; y <= 400; y += 200) projecto.insertPonto(db, new Ponto(x, y, true));
        }
        Bitmap mask = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // The band spans x 420..470 and y 220..380; the checks at 89 and 90 stay 5 px inside it,
        // off its edges.
        new Canvas(mask).drawRect(420, 220, 470, 380, black);
        projecto.setMaskBitmap(mask);
        projecto.setTempo(4000);
        projecto.save(db);

        // The editor reopens the newest project and play starts the preview.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // This field is static, so it is cleared here before the activity is built, leaving no
        // earlier value to steer which project opens.
        StartScreenActivity.intent = null;
        a = Robolectric.buildActivity(JavaActivity.class).setup().get();
        // Confirms the editor opened this project and not some other stored one.
        assertEquals(projecto.getId(), a.projecto.getId());
        a.findViewById(R.id.play).performClick();
        // Frames at 1000 ms and 2000 ms of looper time after play.
        Bitmap frame1 = frameAfter(1000);
        Bitmap frame2 = frameAfter(1000);

        // This 90x80 box (7200 pixels) lies inside the anchor square, left of the mask band; more
        // than 1000 of its pixels must change between the frames.
        assertTrue(differing(frame1, frame2, 320, 260, 410, 340) > 1000);
        // This box lies wholly outside the anchor square, so both frames must match the photo
        // there exactly.
        assertEquals(0, differing(frame1, photo, 50, 450, 250, 580));
        assertEquals(0, differing(frame2, photo, 50, 450, 250, 580));
        assertEquals(0, differing(frame1, photo, 425, 225, 465, 375));
        assertEquals(0, differing(frame2, photo, 425, 225, 465, 375));
        // Animating moves where the point is drawn, never where it was put.
        assertEquals(400, a.animControl.delaunay.getPontos().get(0).getX(), 0);
    }
}
