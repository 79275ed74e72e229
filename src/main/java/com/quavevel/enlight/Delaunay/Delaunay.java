/*
 * Keeps a triangulation of a bitmap as a list of bitmap-backed triangles and updates it one point
 * at a time. The constructor seeds the list with the starting triangles from
 * TriBitmap.initialTriangles. insertPonto splits the triangle that holds the new point into three
 * and then calls legalizeEdge on each outer edge. legalizeEdge finds the neighbour across an edge,
 * flips the shared edge when the Delaunay test fails, and recurses on the two edges that the flip
 * exposes. Removing points clears everything and reinserts the rest, and render paints each
 * drawable triangle onto a fresh bitmap.
 */
package com.quavevel.enlight.Delaunay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.quavevel.enlight.myPonto.Ponto;
import com.quavevel.enlight.myPonto.TriBitmap;
import com.quavevel.enlight.myPonto.VerticeModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Delaunay {

    private Bitmap bitmap;

    /**
     * Every point ever inserted, in insertion order, including points that fell outside all
     * triangles; rebuild replays them in this order.
     */
    private List<Ponto> pontos = new CopyOnWriteArrayList<Ponto>();
    /**
     * Copy-on-write lists, so the for-each loops below iterate over a snapshot and do not throw
     * ConcurrentModificationException when a triangle is added or removed.
     */
    private List<TriBitmap> triangles = new CopyOnWriteArrayList<TriBitmap>();

    public Delaunay(Bitmap bitmap) {
        this.bitmap = bitmap;

        List<TriBitmap> firstTriangles = TriBitmap.initialTriangles(bitmap);
        triangles.addAll(firstTriangles);

    }

    /**
     * Swaps the diagonal of the quadrilateral formed by two triangles that share an edge. With
     * shared edge (S, E) and opposite vertices P1 and P2, it builds (P1, S, P2) and (P1, E, P2),
     * which now share the edge P1-P2. It returns the two new triangles in that order, and they are
     * also added to the triangle list.
     */
    private List<TriBitmap> flipEdge(TriBitmap triBitmap1, TriBitmap triBitmap2) {
        List<TriBitmap> newTriangles = new CopyOnWriteArrayList<TriBitmap>();

        triangles.remove(triBitmap1);
        triangles.remove(triBitmap2);

        triBitmap1.recycle();
        triBitmap2.recycle();


        VerticeModel edge = triBitmap1.sharedEdge(triBitmap2);

        Ponto point1 = triBitmap1.oppositeVertex(edge);
        Ponto point2 = triBitmap2.oppositeVertex(edge);

        TriBitmap newTri1 = new TriBitmap(this.bitmap, point1, edge.start, point2);
        TriBitmap newTri2 = new TriBitmap(this.bitmap, point1, edge.end, point2);

        triangles.add(newTri1);
        triangles.add(newTri2);

        newTriangles.add(newTri1);
        newTriangles.add(newTri2);

        return newTriangles;
    }

    /**
     * Linear scan for the other triangle that has this edge. It returns null for a boundary edge,
     * which ends the legalization on that side.
     */
    private TriBitmap findNeighbor(TriBitmap fromTriBitmap, VerticeModel edge) {
        for (TriBitmap tri : triangles) {
            if (!tri.equals(fromTriBitmap)) {
                if (tri.hasEdge(edge.start, edge.end)) {
                    return tri;
                }
            }
        }

        return null;
    }

    /**
     * Uses the usual Delaunay test: flip if the neighbour's far vertex lies in this triangle's
     * circumcircle, or if the two angles facing the edge add up to more than pi. Because flipEdge
     * gets the neighbour first, the new triangles are (otherVertex, edge.start, point) and
     * (otherVertex, edge.end, point).
     */
    private void legalizeEdge(Ponto point, TriBitmap triBitmap, VerticeModel edge) {
        TriBitmap neighbor = findNeighbor(triBitmap, edge);

        if (neighbor != null) {
            Ponto otherVertex = neighbor.oppositeVertex(edge);

            double angle_a = triBitmap.oppositeAngle(edge);
            double angle_b = neighbor.oppositeAngle(edge);

            boolean isInCircle = isPontoInside(triBitmap, otherVertex);
            double total_angle = angle_a + angle_b;

            if (isInCircle || total_angle > Math.PI) {
                List<TriBitmap> newTriangulation = flipEdge(neighbor, triBitmap);

                // After the flip, point-otherVertex is the shared diagonal, so o1 and o2 come out
                // as edge.start and edge.end.
                VerticeModel e3 = new VerticeModel(point, otherVertex);

                Ponto o1 = newTriangulation.get(0).oppositeVertex(e3);
                Ponto o2 = newTriangulation.get(1).oppositeVertex(e3);

                // Only the two outer edges that do not touch the new point can now break the
                // condition, so only they are checked again.
                VerticeModel e11 = new VerticeModel(o1, otherVertex);
                VerticeModel e12 = new VerticeModel(otherVertex, o2);

                legalizeEdge(point, newTriangulation.get(0), e11);
                legalizeEdge(point, newTriangulation.get(1), e12);
            }
        }
    }

    private boolean isPontoInside(TriBitmap triBitmap, Ponto point) {
        return triBitmap.isInCircumcircle(point);
    }

    /**
     * The output keeps the source bitmap's width and height but uses the given config. Triangles
     * that report not drawable are skipped, which leaves those areas transparent or zeroed,
     * depending on the config.
     */
    public Bitmap render(Bitmap.Config config) {

        Bitmap rendered = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
        Canvas canvas = new Canvas(rendered);

        List<TriBitmap> triangulos = getTriangles();

        for (TriBitmap triBitmap : triangulos) {
            if (triBitmap.isDrawable()) {
                triBitmap.draw(canvas, config);
            }
        }

        return rendered;
    }

    /**
     * Recycles each triangle's resources and asks the VM to collect. The list itself is left as it
     * is.
     */
    public void release() {

        for (TriBitmap tri : triangles) {
            tri.recycle();
        }

        System.gc();
    }

    /**
     * Passes the new bitmap to every existing triangle so that later render calls sample from it
     * without a rebuild.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        for (TriBitmap tri : triangles) {
            tri.setBitmap(bitmap);
        }
    }

    /**
     * Removal has no local undo step, so the whole triangulation is rebuilt from the points that
     * remain.
     */
    public void removePontos(List<Ponto> pontos) {
        this.pontos.removeAll(pontos);
        rebuild();
    }

    /**
     * The point is recorded even if no triangle contains it, in which case the triangulation is
     * unchanged.
     */
    public void insertPonto(Ponto point) {
        this.pontos.add(point);

        TriBitmap triBitmap = null;

        for (TriBitmap tri : triangles) {
            if (tri.contains(point)) {
                triBitmap = tri;
                break;
            }
        }

        if (triBitmap != null) {
            // Each new triangle pairs one edge of the old triangle with the new point, so each
            // original edge ends up in exactly one of them.
            TriBitmap triT1 = new TriBitmap(this.bitmap, triBitmap.getPontoA(), triBitmap.getPontoB(), point);
            TriBitmap triT2 = new TriBitmap(this.bitmap, triBitmap.getPontoB(), triBitmap.getPontoC(), point);
            TriBitmap triT3 = new TriBitmap(this.bitmap, triBitmap.getPontoC(), triBitmap.getPontoA(), point);

            triangles.add(triT1);
            triangles.add(triT2);
            triangles.add(triT3);

            triangles.remove(triBitmap);

            legalizeEdge(point, triT1, new VerticeModel(triBitmap.getPontoA(), triBitmap.getPontoB()));
            legalizeEdge(point, triT2, new VerticeModel(triBitmap.getPontoB(), triBitmap.getPontoC()));
            legalizeEdge(point, triT3, new VerticeModel(triBitmap.getPontoC(), triBitmap.getPontoA()));
        }
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public List<TriBitmap> getTriangles() {
        return triangles;
    }

    public List<Ponto> getPontos() {
        return pontos;
    }

    /**
     * Copies the points first, because insertPonto appends to the same list that is being cleared.
     */
    public void rebuild() {
        CopyOnWriteArrayList<Ponto> pontos_aux = new CopyOnWriteArrayList<Ponto>(this.pontos);
        triangles.clear();
        pontos.clear();
        triangles.addAll(TriBitmap.initialTriangles(bitmap));

        for (Ponto ponto : pontos_aux) {
            insertPonto(ponto);
        }
    }

    /**
     * Moves every non-fixed point back to its origin coordinates; fixed points stay where they
     * are.
     */
    public void updatePontos() {
        List<Ponto> pontos = getPontos();

        for (Ponto ponto : pontos) {
            if (!ponto.isFixed()) ponto.setPosition(ponto.getOriginX(), ponto.getOriginY());
        }
    }

}
