package com.quavevel.enlight.myPonto;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

/**
 * A triangle of the photo's triangulation. draw paints its part of the bitmap from where its
 * vertices were put (getX/getY) to where they are drawn now (setPosition).
 * A triangle whose vertices are all fixed looks the same in every frame: Delaunay.render draws it
 * into the still layer (isDrawable), and Frame_control skips it in the moving frames (isHidden).
 */
public class TriBitmap {

    public static float dashLength = 10f;

    private Bitmap bitmap;
    private final Ponto a;
    private final Ponto b;
    private final Ponto c;

    public TriBitmap(Bitmap bitmap, Ponto a, Ponto b, Ponto c) {
        this.bitmap = bitmap;
        this.a = a;
        this.b = b;
        this.c = c;
    }

    /**
     * Two triangles that cover the whole bitmap, with fixed points at its corners.
     */
    public static List<TriBitmap> initialTriangles(Bitmap bitmap) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        Ponto topLeft = new Ponto(0, 0, true);
        Ponto topRight = new Ponto(w, 0, true);
        Ponto bottomRight = new Ponto(w, h, true);
        Ponto bottomLeft = new Ponto(0, h, true);
        List<TriBitmap> triangles = new ArrayList<TriBitmap>();
        triangles.add(new TriBitmap(bitmap, topLeft, topRight, bottomRight));
        triangles.add(new TriBitmap(bitmap, topLeft, bottomRight, bottomLeft));
        return triangles;
    }

    public Ponto getPontoA() {
        return a;
    }

    public Ponto getPontoB() {
        return b;
    }

    public Ponto getPontoC() {
        return c;
    }

    private static float cross(Ponto o, Ponto p, Ponto q) {
        return (p.getX() - o.getX()) * (q.getY() - o.getY()) - (p.getY() - o.getY()) * (q.getX() - o.getX());
    }

    /**
     * True inside the triangle and on its edges.
     */
    public boolean contains(Ponto p) {
        float d1 = cross(a, b, p);
        float d2 = cross(b, c, p);
        float d3 = cross(c, a, p);
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }

    private boolean isVertex(Ponto p) {
        return a.equals(p) || b.equals(p) || c.equals(p);
    }

    public boolean hasEdge(Ponto start, Ponto end) {
        return isVertex(start) && isVertex(end);
    }

    public VerticeModel sharedEdge(TriBitmap other) {
        List<Ponto> shared = new ArrayList<Ponto>();
        for (Ponto p : new Ponto[]{a, b, c}) {
            if (other.isVertex(p)) shared.add(p);
        }
        return shared.size() == 2 ? new VerticeModel(shared.get(0), shared.get(1)) : null;
    }

    public Ponto oppositeVertex(VerticeModel edge) {
        for (Ponto p : new Ponto[]{a, b, c}) {
            if (!p.equals(edge.start) && !p.equals(edge.end)) return p;
        }
        return null;
    }

    /**
     * The angle, in radians, at the vertex that faces the edge.
     */
    public double oppositeAngle(VerticeModel edge) {
        Ponto o = oppositeVertex(edge);
        double ux = edge.start.getX() - o.getX(), uy = edge.start.getY() - o.getY();
        double vx = edge.end.getX() - o.getX(), vy = edge.end.getY() - o.getY();
        return Math.atan2(Math.abs(ux * vy - uy * vx), ux * vx + uy * vy);
    }

    /**
     * True when p lies strictly inside the circle through the three vertices.
     */
    public boolean isInCircumcircle(Ponto p) {
        double ax = a.getX() - p.getX(), ay = a.getY() - p.getY();
        double bx = b.getX() - p.getX(), by = b.getY() - p.getY();
        double cx = c.getX() - p.getX(), cy = c.getY() - p.getY();
        double det = (ax * ax + ay * ay) * (bx * cy - cx * by)
                - (bx * bx + by * by) * (ax * cy - cx * ay)
                + (cx * cx + cy * cy) * (ax * by - bx * ay);
        return det * cross(a, b, c) > 0;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Lets go of the bitmap (it is shared, so it is not recycled here); the vertices stay.
     */
    public void recycle() {
        bitmap = null;
    }

    private boolean isStill() {
        return a.isFixed() && b.isFixed() && c.isFixed();
    }

    public boolean isDrawable() {
        return bitmap != null && isStill();
    }

    public boolean isHidden() {
        return bitmap == null || isStill();
    }

    /**
     * Maps the triangle where the vertices were put onto the one where they are drawn now and
     * fills that with the bitmap. The fill is not anti-aliased, so neighbouring triangles share
     * their edge pixels without seams.
     */
    public void draw(Canvas canvas, Bitmap.Config config) {
        float[] src = {a.getX(), a.getY(), b.getX(), b.getY(), c.getX(), c.getY()};
        float[] dst = {a.positionX, a.positionY, b.positionX, b.positionY, c.positionX, c.positionY};
        Matrix matrix = new Matrix();
        if (!matrix.setPolyToPoly(src, 0, dst, 0, 3)) return;
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        Path path = new Path();
        path.moveTo(dst[0], dst[1]);
        path.lineTo(dst[2], dst[3]);
        path.lineTo(dst[4], dst[5]);
        path.close();
        canvas.drawPath(path, paint);
    }

    public void drawEdges(Canvas canvas, float scale) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f / scale);
        paint.setPathEffect(new DashPathEffect(new float[]{dashLength / scale, dashLength / scale}, 0));
        Path path = new Path();
        path.moveTo(a.getX(), a.getY());
        path.lineTo(b.getX(), b.getY());
        path.lineTo(c.getX(), c.getY());
        path.close();
        canvas.drawPath(path, paint);
    }
}
