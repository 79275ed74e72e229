/*
 * Checks that a project survives closing the store: its size, its mask, and its points in both
 * coordinate spaces. newProjecto saves the photo to a file, caps the project at 1080 px and
 * inserts it, and PreviewTest uses it too. The test moves a free point, adds a fixed one and a
 * mask, saves, closes the store and reloads by id. The reloaded points are checked in photo space,
 * then once more after Anim_control rebuilds the editor's triangulation. clearStore empties both
 * tables after each test.
 */
package com.quavevel.enlight.myPonto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.quavevel.enlight.DataView.DataBaseHelper;
import com.quavevel.enlight.controllers.Anim_control;
import com.quavevel.enlight.controllers.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectoTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own helper.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataBaseHelper db = DataBaseHelper.create(context);

    /** A new project the way JavaActivity.loadImageFromUri makes one. */
    public static Projecto newProjecto(Context context, DataBaseHelper db, Bitmap photo) throws Exception {
        Projecto projecto = new Projecto("teste", photo, Utils.saveBitmapFile(context, photo, "teste"));
        // A 2160x1620 photo comes back as 1080x810, as checked at 159 and 160.
        projecto.setMaxSize(1080);
        projecto.insertIntoDatabase(db);
        return projecto;
    }

    @After
    public void clearStore() {
        db.getWritableDatabase().execSQL("DELETE FROM projecto");
        db.getWritableDatabase().execSQL("DELETE FROM ponto");
    }

    @Test
    public void projectComesBackAfterTheStoreIsClosed() throws Exception {
        // Kept at 1080x810, so the editor (800x600) is at 1/1.35 of the project.
        Projecto projecto = newProjecto(context, db, Bitmap.createBitmap(2160, 1620, Bitmap.Config.ARGB_8888));
        Ponto arrow = new Ponto(100, 200, false);
        projecto.insertPonto(db, arrow);
        // Only the target changes; the start stays at (100,200), as the asserts at 171 to 174
        // show.
        arrow.moveTo(180, 240);
        projecto.updatePonto(db, arrow);
        projecto.insertPonto(db, new Ponto(500, 300, true));
        Bitmap mask = Bitmap.createBitmap(1080, 810, Bitmap.Config.ARGB_8888);
        // A default Paint is opaque black, so the mask is alpha 255 inside 0..100 and alpha 0
        // elsewhere, where createBitmap left it transparent.
        new Canvas(mask).drawRect(0, 0, 100, 100, new Paint());
        projecto.setMaskBitmap(mask);
        projecto.save(db);
        // Closing makes loadProject open the store again, so the checks read what was saved.
        db.close();

        Projecto back = db.loadProject(projecto.getId());

        assertEquals(1080, back.getWidth());
        assertEquals(810, back.getHeight());
        assertEquals(255, Color.alpha(back.getMaskBitmap().getPixel(50, 50)));
        assertEquals(0, Color.alpha(back.getMaskBitmap().getPixel(500, 500)));
        // Stored in photo space ...
        List<Ponto> stored = back.getPontos();
        assertEquals(2, stored.size());
        // 1080/800 = 1.35, so x 100 is stored as 135 and target 180 as 243.
        assertEquals(135, stored.get(0).getX(), 0.01);
        assertEquals(243, stored.get(0).getTargetX(), 0.01);
        // ... and back in editor space in the editor's triangulation.
        List<Ponto> editor = Anim_control.initInstance(back).delaunay.getPontos();
        assertFalse(editor.get(0).isFixed());
        assertEquals(100, editor.get(0).getX(), 0.01);
        assertEquals(200, editor.get(0).getY(), 0.01);
        assertEquals(180, editor.get(0).getTargetX(), 0.01);
        assertEquals(240, editor.get(0).getTargetY(), 0.01);
        assertTrue(editor.get(1).isFixed());
        assertEquals(500, editor.get(1).getX(), 0.01);
    }
}
