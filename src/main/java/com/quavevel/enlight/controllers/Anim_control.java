/*
 * Drives the animation for a single project through a singleton. initInstance builds or reuses the
 * instance, scales the project image so its longer side is 800 px, and loads the scaled points
 * into a new Delaunay. render draws an editing preview of triangles and points. startAnimation
 * builds masked composites once, then a CountDownTimer cross-fades two frames from Frame_control
 * half a period apart and sends each result to the FrameListener. When the timer finishes,
 * startAnimation runs again, so the animation loops until stop is called.
 */
package com.quavevel.enlight.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.CountDownTimer;
import android.util.Log;

import com.quavevel.enlight.Delaunay.Delaunay;
import com.quavevel.enlight.myPonto.Ponto;
import com.quavevel.enlight.myPonto.Projecto;
import com.quavevel.enlight.myPonto.TriBitmap;

import java.util.LinkedList;
import java.util.List;

public class Anim_control {

    public int duration = 10000;
    public Projecto projecto;
    public Delaunay delaunay;
    public Frame_control frameControl;
    public FrameListener frameListener = null;
    private Canvas canvas;
    private Ponto selectedPonto;
    /**
     * Uses SRC_IN compositing, so a fill drawn with this paint only lands where the destination
     * already has pixels.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap scaledBitmap;
    private CountDownTimer timer;
    private static Anim_control instance = null;


    private Anim_control(Projecto projecto) {
        setProjecto(projecto);
        frameControl = Frame_control.getInstance();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public static Anim_control getInstance() {
        return instance;
    }

    /**
     * On later calls the existing instance is kept and only its project is swapped; the argument
     * is ignored for nothing.
     */
    public static Anim_control initInstance(Projecto projecto) {
        if (instance == null) {
            instance = new Anim_control(projecto);
        } else {
            instance.setProjecto(projecto);
        }
        return instance;
    }

    private void setProjecto(Projecto projecto) {
        this.projecto = projecto;
        Bitmap bitmap = projecto.getBitmap();

        float h, w;
        w = bitmap.getWidth();
        h = bitmap.getHeight();
        final float maxSize = 800;
        float scale;
        // The scale is taken from the longer side; for example 1600x1200 gives 0.5, which produces
        // an 800x600 bitmap.
        if (w > h) {
            scale = maxSize / w;
        } else {
            scale = maxSize / h;
        }

        scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(w * scale), Math.round(h * scale), true);

        // Releases the previous triangulation's bitmaps before it is replaced.
        if (delaunay != null)
            delaunay.release();// libera a memoria

        delaunay = new Delaunay(scaledBitmap);

        for (Ponto ponto : projecto.getPontos()) {
            // Project points are stored at project scale; dividing by that scale maps them into
            // the scaled bitmap's coordinates.
            ponto = ponto.scale(1f / projecto.getScale());
            delaunay.insertPonto(ponto);

        }
    }

    /**
     * Static access that goes through the singleton, so initInstance must have been called first.
     */
    public static int getBitmapWidth() {
        return instance.scaledBitmap.getWidth();
    }

    public static int getBitmapHeight() {
        return instance.scaledBitmap.getHeight();
    }

    /**
     * Works on a mutable copy so the scaled source is never drawn on. The selected point is drawn
     * last so it sits on top of the others.
     */
    public Bitmap render(boolean desenharTriangulo, float escala) {

        Bitmap bitmapTemp = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
        delaunay.updatePontos();
        canvas = new Canvas(bitmapTemp);
        if (desenharTriangulo) {
            List<TriBitmap> triangulos = delaunay.getTriangles();
            for (TriBitmap triBitmap : triangulos) {
                triBitmap.drawEdges(canvas, escala);
            }
        }

        List<Ponto> pontos = delaunay.getPontos();
        for (Ponto ponto : pontos) {
            if (!ponto.isFixed()) {
                ponto.drawMovement(canvas, 255, escala);
            }
            ponto.draw(canvas, 255, escala);
        }
        if (selectedPonto != null) {
            selectedPonto.draw(canvas, 255, escala);
        }
        return bitmapTemp;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void stop(Context context) {

        if (timer != null)
            timer.cancel();

        delaunay.release();// limpa a memoria
    }

    public void removePontos(List<Ponto> pontos) {
        delaunay.removePontos(pontos);
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void forEachPonto(PontoCallback callback) {
        for (Ponto ponto : delaunay.getPontos()) {
            callback.onPonto(ponto);
        }
    }

    public boolean containsPonto(Ponto ponto) {
        for (Ponto _p : delaunay.getPontos()) {
            if (_p.equals(ponto)) {
                return true;
            }
        }
        return false;
    }

    public void startAnimation() {
        if (timer != null)
            timer.cancel();
        Bitmap.Config configBitmap = Bitmap.Config.ARGB_8888;

        // The masked image becomes the triangles' texture. The inverse-masked part is drawn over
        // the rendered triangles, so areas outside the mask show the original image.
        Bitmap newBitmap = Utils.applyMask(scaledBitmap, Tools_control.getMaskBitmap(), configBitmap);

        delaunay.setBitmap(newBitmap);
        Bitmap newTriBitmap = delaunay.render(Bitmap.Config.ARGB_8888);

        Bitmap triBitBitmap = Utils.applyInverseMask(scaledBitmap, Tools_control.getMaskBitmap(), Bitmap.Config.ARGB_4444);

        Paint auxPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Bitmap bitmapTemp = Bitmap.createBitmap(newTriBitmap);
        Canvas auxCanvas = new Canvas(bitmapTemp);
        auxCanvas.drawBitmap(triBitBitmap, 0, 0, auxPaint);

        final Bitmap bm = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), configBitmap);
        final Canvas c = new Canvas(bm);
        c.drawBitmap(scaledBitmap, 0, 0, auxPaint);

        final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setFilterBitmap(true);
        p.setAntiAlias(true);
        p.setDither(true);

        // Ticks every 33 ms (1000 / 30). onTick receives the milliseconds remaining, so elapsed
        // time is duration minus that.
        timer = new CountDownTimer(duration, 1000 / 30) {

            public void onTick(long tempo) {

                long tempoAtual = System.currentTimeMillis();


                float tempoDecorrido = duration - tempo;

                Bitmap b = frameControl.renderFrame(delaunay, duration, 30, tempoDecorrido, configBitmap);

                // Second phase is half a period ahead and wraps around. With duration 10000 and
                // 2000 ms elapsed it is 7000, and with 6000 elapsed it is (6000 + 5000) % 10000 =
                // 1000.
                float oTempo = (tempoDecorrido + duration / 2f) % duration;

                Bitmap b2 = frameControl.renderFrame(delaunay, duration, 30, oTempo, configBitmap);

                // Each frame gets an alpha that depends on its own phase, and the two are drawn
                // over the previous contents of bm so one fades in as the other fades out.
                int alpha = frameControl.getAlpha(duration, tempoDecorrido);
                p.setAlpha(alpha);
                c.drawBitmap(b, 0, 0, p);

                int alpha2 = frameControl.getAlpha(duration, oTempo);

                p.setAlpha(alpha2);
                c.drawBitmap(b2, 0, 0, p);

                Log.i("ANIMACAO", "tempoAtual: " + tempoDecorrido + " ALPHA2:" + alpha2);


                // The static overlay is drawn last, so the area outside the mask never shows the
                // animated frames.
                c.drawBitmap(bitmapTemp, 0, 0, auxPaint);
                // The same bm instance is passed to the listener on every tick.
                if (frameListener != null)
                    frameListener.onFrame(bm);
            }

            // Restarting rebuilds the composites from the current mask and points, so changes are
            // picked up once per loop.
            public void onFinish() {
                startAnimation();
            }
        }.start();

    }

    public void setSelectedPonto(Ponto ponto) {
        this.selectedPonto = ponto;
    }

    public void addPonto(Ponto ponto) {
        delaunay.insertPonto(ponto);
    }

    /**
     * Returns a new list, so the caller can pass it to removePontos while the triangulation is
     * rebuilt.
     */
    public List<Ponto> getSelectedPontos() {
        List<Ponto> pontos = new LinkedList<Ponto>();

        for (Ponto ponto : delaunay.getPontos()) {
            if (ponto.isSelected()) {
                pontos.add(ponto);
            }
        }

        return pontos;
    }

    public boolean hasSelectedPonto() {

        for (Ponto ponto : delaunay.getPontos()) {
            if (ponto.isSelected()) {
                return true;
            }
        }

        return false;
    }

    public void removeSelectedPontos() {
        removePontos(getSelectedPontos());
    }

    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    public interface PontoCallback {
        void onPonto(Ponto ponto);
    }

}
