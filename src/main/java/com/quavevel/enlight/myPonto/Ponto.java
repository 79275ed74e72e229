package com.quavevel.enlight.myPonto;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A point of the photo. A fixed point is an anchor; a point that is not fixed carries a motion
 * arrow from where it was put (getX/getY) to its target. Where it is drawn now (setPosition) is
 * kept apart, so animating it never moves where it was put.
 */
public class Ponto {

    private static final float raio = 8f;
    private static final float traco = 3f;

    private final float x;
    private final float y;
    private float targetX;
    private float targetY;
    float positionX;
    float positionY;
    private final boolean fixed;
    private boolean selected = false;
    // Row of this point in the database, set by Projecto; scale() copies it, so the editor's
    // copies update the same row.
    long id = -1;

    public Ponto(float x, float y, boolean fixed) {
        this.x = x;
        this.y = y;
        this.fixed = fixed;
        this.targetX = x;
        this.targetY = y;
        this.positionX = x;
        this.positionY = y;
    }

    public Ponto(float x, float y, float targetX, float targetY) {
        this(x, y, false);
        this.targetX = targetX;
        this.targetY = targetY;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getOriginX() {
        return x;
    }

    public float getOriginY() {
        return y;
    }

    public float getTargetX() {
        return targetX;
    }

    public float getTargetY() {
        return targetY;
    }

    public void setPosition(float x, float y) {
        this.positionX = x;
        this.positionY = y;
    }

    public void moveTo(float x, float y) {
        this.targetX = x;
        this.targetY = y;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public float distanceTo(Ponto other) {
        return (float) Math.hypot(other.x - x, other.y - y);
    }

    public boolean isNear(Ponto other, double radius) {
        return distanceTo(other) <= radius;
    }

    public Ponto scale(float f) {
        Ponto ponto = fixed ? new Ponto(x * f, y * f, true) : new Ponto(x * f, y * f, targetX * f, targetY * f);
        ponto.id = id;
        return ponto;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Ponto)) return false;
        Ponto other = (Ponto) obj;
        return other.x == x && other.y == y && other.fixed == fixed;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }

    private Paint paint(int alpha, int color, Paint.Style style, float scale) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStyle(style);
        paint.setStrokeWidth(traco / scale);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    /**
     * The dot where the point was put: an anchor is a blue square, a moving point a green circle,
     * and a selected point is yellow.
     */
    public void draw(Canvas canvas, int alpha, float scale) {
        int color = selected ? Color.YELLOW : (fixed ? Color.BLUE : Color.GREEN);
        float r = raio / scale;
        Paint fill = paint(alpha, color, Paint.Style.FILL, scale);
        Paint outline = paint(alpha, Color.WHITE, Paint.Style.STROKE, scale);
        if (fixed) {
            canvas.drawRect(x - r, y - r, x + r, y + r, fill);
            canvas.drawRect(x - r, y - r, x + r, y + r, outline);
        } else {
            canvas.drawCircle(x, y, r, fill);
            canvas.drawCircle(x, y, r, outline);
        }
    }

    /**
     * The arrow from where the point was put to its target.
     */
    public void drawMovement(Canvas canvas, int alpha, float scale) {
        drawLine(canvas, alpha, scale);
        double angle = Math.atan2(targetY - y, targetX - x);
        float head = 3f * raio / scale;
        Paint paint = paint(alpha, Color.WHITE, Paint.Style.STROKE, scale);
        for (double side : new double[]{Math.PI * 5 / 6, -Math.PI * 5 / 6}) {
            canvas.drawLine(targetX, targetY, targetX + head * (float) Math.cos(angle + side), targetY + head * (float) Math.sin(angle + side), paint);
        }
    }

    public void drawLine(Canvas canvas, int alpha, float scale) {
        canvas.drawLine(x, y, targetX, targetY, paint(alpha, Color.WHITE, Paint.Style.STROKE, scale));
    }

    /**
     * Small dots at both ends of the arrow.
     */
    public void drawPoints(Canvas canvas, int alpha, float scale) {
        Paint paint = paint(alpha, Color.GREEN, Paint.Style.FILL, scale);
        canvas.drawCircle(x, y, raio / 2 / scale, paint);
        canvas.drawCircle(targetX, targetY, raio / 2 / scale, paint);
    }
}
