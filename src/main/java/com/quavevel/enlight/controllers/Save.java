package com.quavevel.enlight.controllers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.quavevel.enlight.Delaunay.Delaunay;
import com.quavevel.enlight.SaveActivity;
import com.quavevel.enlight.myPonto.Ponto;
import com.quavevel.enlight.myPonto.Projecto;

import java.io.File;

/**
 * Export task. On a background thread it renders one loop of the project's animation at the
 * chosen resolution, composed as Anim_control.startAnimation composes a tick, and encodes it with
 * VideoEncoder. The callback hears on the main thread, through the attached activity.
 */
public class Save {

    private static final int FPS = 30;

    private SaveActivity activity;
    private final Projecto projecto;
    private int duration;
    private int resolution;
    private boolean keepFrames;
    private SaveCallback callback;
    private volatile boolean running;
    private volatile int step;
    private volatile int progress;

    public Save(SaveActivity activity, Projecto projecto) {
        this.activity = activity;
        this.projecto = projecto;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The longer side of the video.
     */
    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /**
     * When false, each frame's layer bitmaps are recycled as soon as the frame is encoded.
     */
    public void setKeepFrames(boolean keepFrames) {
        this.keepFrames = keepFrames;
    }

    public void setCallback(SaveCallback callback) {
        this.callback = callback;
    }

    /**
     * Hands the callback to a new activity after a configuration change.
     */
    public void attach(SaveActivity activity) {
        this.activity = activity;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Reports the current frame and progress again, to the activity attached last.
     */
    public void resume() {
        report(step, progress);
    }

    /**
     * Starts the export into outputPath. The bitmap is not used by the export.
     */
    public void execute(String outputPath, Bitmap bitmap) {
        final File file = new File(outputPath);
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                render(file);
            }
        }).start();
    }

    private void render(final File file) {
        try {
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            Bitmap photo = projecto.getBitmap();
            float w = photo.getWidth();
            float h = photo.getHeight();
            int width, height;
            if (w > h) {
                width = resolution;
                height = Math.round(resolution * h / w);
            } else {
                width = Math.round(resolution * w / h);
                height = resolution;
            }
            // The encoder takes even sizes only: odd ones are rounded up.
            width += width % 2;
            height += height % 2;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(photo, width, height, true);

            // The stored points are in photo space.
            Delaunay delaunay = new Delaunay(scaledBitmap);
            for (Ponto ponto : projecto.getPontos()) {
                delaunay.insertPonto(ponto.scale(width / w));
            }
            Bitmap mask = projecto.getMaskBitmap();
            delaunay.setBitmap(Utils.applyMask(scaledBitmap, mask, config));
            Bitmap frozen = Utils.applyInverseMask(scaledBitmap, mask, config);

            Paint auxPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setAntiAlias(true);
            p.setDither(true);
            // As in the editor, the frame is drawn over the previous one, starting from the photo.
            Bitmap frame = Bitmap.createBitmap(width, height, config);
            Canvas c = new Canvas(frame);
            c.drawBitmap(scaledBitmap, 0, 0, auxPaint);

            Frame_control frameControl = Frame_control.getInstance();
            VideoEncoder encoder = new VideoEncoder(file, width, height, FPS, 1000);
            int frames = duration * FPS / 1000;
            for (int i = 0; i < frames; i++) {
                float tempo = i * 1000f / FPS;
                // The second layer runs half a cycle ahead.
                float oTempo = (tempo + duration / 2f) % duration;
                Bitmap b = frameControl.renderFrame(delaunay, duration, FPS, tempo, config);
                Bitmap b2 = frameControl.renderFrame(delaunay, duration, FPS, oTempo, config);
                p.setAlpha(frameControl.getAlpha(duration, tempo));
                c.drawBitmap(b, 0, 0, p);
                p.setAlpha(frameControl.getAlpha(duration, oTempo));
                c.drawBitmap(b2, 0, 0, p);
                c.drawBitmap(frozen, 0, 0, auxPaint);
                encoder.encodeFrame(frame);
                if (!keepFrames) {
                    b.recycle();
                    b2.recycle();
                }
                report(i, (i + 1) * 100 / frames);
            }
            encoder.finishEncoding();
            delaunay.release();
            finish(new Runnable() {
                @Override
                public void run() {
                    callback.onSaveFinished(file);
                }
            });
        } catch (final Throwable e) {
            finish(new Runnable() {
                @Override
                public void run() {
                    callback.onSaveFailed(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            });
        }
    }

    private void report(final int step, final int progress) {
        this.step = step;
        this.progress = progress;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onStep(step);
                callback.onProgress(progress);
            }
        });
    }

    private void finish(final Runnable result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                running = false;
                result.run();
            }
        });
    }

    public interface SaveCallback {
        /**
         * The frame just encoded.
         */
        void onStep(int step);

        void onSaveFinished(File outputFile);

        void onSaveFailed(String error);

        /**
         * Percent of the frames encoded.
         */
        void onProgress(int progress);
    }
}
