package com.quavevel.enlight.controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.quavevel.enlight.Delaunay.Delaunay;
import com.quavevel.enlight.myPonto.Ponto;
import com.quavevel.enlight.myPonto.TriBitmap;

/**
 * Lazily created singleton holding the fade settings and frame rendering.
 */
public class Frame_control {

    private static Frame_control instance = null;

    private int fadePercent;
    private int maxAlpha;

    private Frame_control() {
        maxAlpha = 0xff;
        fadePercent = 50;
    }

    public static Frame_control getInstance() {
        if (instance == null)
            instance = new Frame_control();
        return instance;
    }

    /**
     * Alpha 0..maxAlpha that fades in over the first fadePercent of frames and out over the last.
     * fadeFrames uses integer division first. With 30 frames and 50%: 15 fade frames, 17 per
     * frame, frame 20 gives 255-85 = 170.
     */
    public int getAlpha(int totalFrames, float frame) {
        float fadeFrames = fadePercent * totalFrames / 100;
        final float alphaPerFrame = (float)maxAlpha / fadeFrames;
        final float fadeOutStart = (float)totalFrames - fadeFrames;
        if (frame >= fadeOutStart)
            return maxAlpha + Math.round((fadeOutStart - frame) * alphaPerFrame);
        if (frame < fadeFrames)
            return Math.round(alphaPerFrame * frame);
        return maxAlpha;
    }


    /**
     * Moves every non-fixed point, then draws the visible triangles onto a new Bitmap the size of
     * the source. radius is 0 when frameNumber or radiusParam is 0, and the float division then
     * yields infinity or NaN.
     */
    public Bitmap renderFrame(Delaunay delaunay, int frameNumber, float radiusParam, float moveParam, Bitmap.Config quality) {
        int radius = (int) Math.ceil(radiusParam * frameNumber / 1000.0f);
        int move = (int) Math.ceil(moveParam * radiusParam / 1000.0f);
        Bitmap b;
        for ( Ponto p : delaunay.getPontos() )
        {
            if ( p.isFixed() )
                continue;

            float dx, dy;
            dx = p.getX() - ( p.getTargetX() - p.getX() );
            dy = p.getY() - ( p.getTargetY() - p.getY() );
            float sx, sy;
            // sx works out to 2*(target - x). For x=10, target 20, radius 4, move 2: dx=0, sx=20,
            // new x = 0 + 20/4*2 = 10.
            sx = p.getTargetX() - dx;
            sy = p.getTargetY() - dy;

            dx += ( ( sx ) / radius ) * move;
            dy += ( ( sy ) / radius ) * move;

            p.setPosition(dx, dy);
        }
        b = Bitmap.createBitmap(delaunay.getBitmap().getWidth(), delaunay.getBitmap().getHeight(),quality);
        Canvas c = new Canvas(b);

        for ( TriBitmap tri : delaunay.getTriangles() )
        {

            if ( tri.isHidden() )
                continue;

            tri.draw(c, quality);
        }
        return b;
    }
}
