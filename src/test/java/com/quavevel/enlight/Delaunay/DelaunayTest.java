/*
 * Builds a Delaunay triangulation on a 400 x 300 bitmap, inserts 31 fixed and moving points, and
 * removes a third of the random ones. After each stage it checks the point and triangle counts and
 * the triangulation itself. assertTriangulation requires the triangle areas to add up to the
 * bitmap's area, and every shared edge to pass the local Delaunay test: the two angles facing the
 * edge sum to at most pi.
 */
package com.quavevel.enlight.Delaunay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.quavevel.enlight.myPonto.Ponto;
import com.quavevel.enlight.myPonto.TriBitmap;
import com.quavevel.enlight.myPonto.VerticeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DelaunayTest {

    private static double area(TriBitmap t) {
        Ponto a = t.getPontoA(), b = t.getPontoB(), c = t.getPontoC();
        // Half the absolute cross product. For (0,0), (400,0), (400,300) this gives |400*300 -
        // 0*400| / 2 = 60000, and the bitmap's two starting triangles make 120000.
        return Math.abs((b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX())) / 2;
    }

    /** The triangles tile the bitmap and every shared edge is locally Delaunay. */
    private static void assertTriangulation(Delaunay delaunay) {
        List<TriBitmap> triangles = delaunay.getTriangles();
        double sum = 0;
        for (TriBitmap t : triangles) sum += area(t);
        // The 0.5 tolerance absorbs float rounding in the summed areas.
        assertEquals(400 * 300, sum, 0.5);
        for (TriBitmap t1 : triangles) {
            for (TriBitmap t2 : triangles) {
                VerticeModel edge = t1.sharedEdge(t2);
                if (t1 != t2 && edge != null) {
                    // The 1e-4 margin lets cocircular points, such as the four corners of the
                    // rectangle, whose facing angles sum to exactly pi, pass despite rounding.
                    assertTrue(t1.oppositeAngle(edge) + t2.oppositeAngle(edge) <= Math.PI + 1e-4);
                }
            }
        }
    }

    @Test
    public void triangulationStaysDelaunayAfterInsertsAndRemovals() {
        Delaunay delaunay = new Delaunay(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // The fixed seed makes the same 30 points come up on every run.
        Random random = new Random(7);
        List<Ponto> removed = new ArrayList<Ponto>();
        // (200, 150) lies on the diagonal that splits the first two triangles.
        delaunay.insertPonto(new Ponto(200, 150, true));
        for (int i = 0; i < 30; i++) {
            // Coordinates fall in 5..395 and 5..295, so the random points stay strictly inside the
            // bitmap.
            float x = 5 + random.nextFloat() * 390, y = 5 + random.nextFloat() * 290;
            Ponto ponto = i % 2 == 0 ? new Ponto(x, y, true) : new Ponto(x, y, x + 20, y);
            delaunay.insertPonto(ponto);
            // i = 0, 3, ..., 27 gives 10 removed points, all random ones; the point at (200, 150)
            // stays.
            if (i % 3 == 0) removed.add(ponto);
        }
        assertEquals(31, delaunay.getPontos().size());
        // n points inside a rectangle give 2n + 2 triangles.
        assertEquals(64, delaunay.getTriangles().size());
        assertTriangulation(delaunay);

        delaunay.removePontos(removed);
        assertEquals(21, delaunay.getPontos().size());
        // 21 points left give 2 * 21 + 2 = 44 triangles.
        assertEquals(44, delaunay.getTriangles().size());
        assertTriangulation(delaunay);
        for (TriBitmap t : delaunay.getTriangles()) {
            // hasEdge(p, p) is true exactly when p is a vertex, so this checks that no triangle
            // still uses a removed point.
            for (Ponto p : removed) assertFalse(t.hasEdge(p, p));
        }
    }
}
