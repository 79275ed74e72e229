/*
 * An image view that supports pinch zoom and one-finger panning through one shared transformation
 * matrix. Each touch event goes first to a ScaleGestureDetector, whose listener scales the matrix
 * and keeps zoomScale between minZoom and maxZoom, and then to a drag handler that translates it.
 * After each change, clampTranslation pulls the translation back into the range computeOffset
 * allows, using the fitted image size from onMeasure times zoomScale. The touch handler applies
 * the matrix and redraws at the end of each event.
 */
package com.quavevel.enlight.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageView extends AppCompatImageView {

    /** modos de toque */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /** deslocamento maximo, em pixels, para o toque contar como clique */
    private static final int CLICK = 3;

    private Context context;

    /** minimo e maximo da escala de zoom */
    public float maxZoom = 5;
    public float minZoom = 1;

    /** escala de zoom atual */
    public float zoomScale = 1;

    /** altura total */
    public int viewHeight;

    /** largura total */
    public int viewWidth;

    /** altura do view */
    private int lastViewHeight;

    /** largura do view */
    private int lastViewWidth;

    /** matriz da imagem no momento em que o bitmap foi definido */
    private Matrix baseMatrix;

    /** largura da imagem, quando ajustada apropriadamente */
    public float imageWidth;

    /** altura da imagem, quando ajustada apropriadamente */
    public float imageHeight;

    /** matriz de transformação para o bitmap */
    public Matrix matrix;

    /** armazena o valor da matrix */
    private float[] matrixValues;

    /** scale detector */
    public ScaleGestureDetector scaleDetector;

    /**
     * Notified after this view handles each scale step and at each scale start; it is called with
     * no null check, so it must be set before the first pinch.
     */
    public ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;

    /** onTouchListener original */
    private OnTouchListener originalTouchListener;

    /** marca o ultimo evento de toque */
    public PointF lastTouch = new PointF();

    /** marca o evento do toque */
    public PointF startTouch = new PointF();

    /** Modo de escala atual do scale detector */
    public int touchMode = NONE;

    public ZoomImageView(Context context) {
        super(context);
        setup(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * setup installs it.
     */
    private OnTouchListener zoomTouchListener = new TouchListener(this);

    private void setup(Context context) {
        this.context = context;

        this.setClickable(true);
        this.context = context;

        zoomScale = 1;

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));

        matrix = new Matrix();

        matrixValues = new float[9];

        setImageMatrix(matrix);

        setScaleType(ImageView.ScaleType.MATRIX);

        // Installs through super because the overridden setOnTouchListener only stores a listener.
        super.setOnTouchListener(zoomTouchListener);


    }

    /**
     * Sets zoom back to 1 with an identity matrix; lastViewWidth and lastViewHeight stay
     * unchanged, so onMeasure refits only after a size change.
     */
    public void reset() {
        zoomScale = 1;

        matrix = new Matrix();

        matrixValues = new float[9];

        setScaleType(ImageView.ScaleType.FIT_CENTER);

        setImageMatrix(matrix);

        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Changes only the matrix; callers apply it with setImageMatrix. The allowed range comes from
     * imageWidth and imageHeight multiplied by zoomScale.
     */
    public void clampTranslation() {
        matrix.getValues(matrixValues);
        float translationX = matrixValues[Matrix.MTRANS_X];
        float translationY = matrixValues[Matrix.MTRANS_Y];
        float computedTranslationX = computeOffset(translationX, viewWidth, imageWidth*zoomScale);
        float computedTranslationY = computeOffset(translationY, viewHeight, imageHeight*zoomScale);
        if(computedTranslationX != 0 || computedTranslationY != 0)
            matrix.postTranslate(computedTranslationX, computedTranslationY);
    }

    public float getZoomScale() {
        return zoomScale;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Refits only when the measured size changes and is non-zero, so repeated layout passes at
        // the same size leave the current zoom and pan alone.
        if((lastViewWidth == viewWidth && lastViewHeight == viewHeight) || viewWidth == 0 || viewHeight == 0) {
            return;
        }

        lastViewHeight = viewHeight;
        lastViewWidth = viewWidth;

        // Fitting happens only at zoom 1; a zoomed image keeps its matrix and is only clamped to
        // the new size.
        if ( zoomScale == 1 ) {

            // Re-map the image to a fitted version when the size isn't right
            Drawable drawable = getDrawable();
            if ( drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0 )
                return;

            float intrinsicImageWidth = drawable.getIntrinsicWidth();
            float intrinsicImageHeight = drawable.getIntrinsicHeight();

            // Scale the image to fit at a 1:1 ratio
            float _scale = Math.min(viewWidth/intrinsicImageWidth, viewHeight/intrinsicImageHeight);

            // setScale replaces any earlier transform. Example: a 1080x1920 view and a 2000x1000
            // image give scale min(0.54, 1.92) = 0.54, a 1080x540 image, x offset 0 and y offset
            // 690, so imageWidth is 1080 and imageHeight is 540.
            matrix.setScale(_scale, _scale);

            float yTranslation    = (viewHeight - (intrinsicImageHeight*_scale))/2;
            float xTranslation = (viewWidth - (intrinsicImageWidth*_scale))/2;

            matrix.postTranslate(xTranslation, yTranslation);
            imageWidth = viewWidth - (2 * xTranslation);
            imageHeight = viewHeight - (2 * yTranslation);
            this.setImageMatrix(matrix);
        }

        clampTranslation();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Copies the image matrix in effect right after the bitmap is set, so later changes to the
        // live matrix leave this copy as it was.
        baseMatrix  = new Matrix(this.getImageMatrix());
    }

    public void setMaxZoom(float _maxZoom) {
        maxZoom = _maxZoom;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Only records the listener; it takes effect when setZoomAtivado(false) installs it.
        originalTouchListener = l;
    }

    public void setScaleListener(ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener) {
        this.scaleListener = scaleListener;
    }
    private boolean zoomEnabled = false;

    /**
     * Switches between the zoom handler and the listener stored by setOnTouchListener, calling
     * super to bypass the override that only stores.
     */
    public void setZoomAtivado(boolean ativado){
        zoomEnabled = ativado;
        if(zoomEnabled)
            super.setOnTouchListener(zoomTouchListener);
        else
            super.setOnTouchListener(originalTouchListener);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final ZoomImageView zoomView;

        private ScaleListener(ZoomImageView ziv) {
            zoomView = ziv;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = zoomView.zoomScale;
            zoomView.zoomScale *= mScaleFactor;

            // Don't let the object get too small or too large.
            if (zoomView.zoomScale > zoomView.maxZoom) {
                // When the product crosses a bound, the factor is recomputed so the matrix reaches
                // exactly that bound: zoom 4 with factor 1.5 would give 6, so zoomScale becomes 5
                // and the factor becomes 1.25.
                zoomView.zoomScale = maxZoom;
                mScaleFactor = maxZoom / origScale;
            } else if (zoomView.zoomScale < zoomView.minZoom) {
                zoomView.zoomScale = minZoom;
                mScaleFactor = minZoom / origScale;
            }

            // If the scaled image still fits the view along either axis, it scales about the view
            // centre so it stays centred; otherwise it scales about the pinch focus. Integer
            // division halves the view size.
            if (imageWidth*zoomView.zoomScale <= viewWidth || imageHeight*zoomView.zoomScale <= viewHeight)
                zoomView.matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            else
                zoomView.matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

            clampTranslation();
            zoomView.scaleListener.onScale(detector);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // ZOOM mode stops ACTION_MOVE from panning for the rest of the gesture.
            zoomView.touchMode = ZOOM;
            zoomView.scaleListener.onScaleBegin(detector);
            return true;
        }
    }

    class TouchListener implements OnTouchListener
    {
        final ZoomImageView zoomView;

        TouchListener(ZoomImageView ziv)
        {
            zoomView = ziv;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The detector sees every event first, so a pinch is tracked before the single-pointer
            // cases below.
            zoomView.scaleDetector.onTouchEvent(event);

            PointF currentPoint = new PointF(event.getX(), event.getY());

            switch ( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    zoomView.lastTouch.set(currentPoint);
                    // startTouch stays fixed for the whole gesture so ACTION_UP can measure total
                    // movement, while lastTouch moves with each drag step.
                    startTouch.set(zoomView.lastTouch);
                    zoomView.touchMode = DRAG;
                break;
                case MotionEvent.ACTION_UP:
                    zoomView.touchMode = NONE;
                    // The casts truncate, so a movement of 2.9 pixels counts as 2 and still falls
                    // under CLICK; a tap then triggers performClick and returns early.
                    int xDiff = (int) Math.abs(currentPoint.x - startTouch.x);
                    int yDiff = (int) Math.abs(currentPoint.y - startTouch.y);
                    if ( xDiff < CLICK && yDiff < CLICK ) {
                        zoomView.performClick();
                        zoomView.setImageMatrix(zoomView.matrix);
                        zoomView.invalidate();
                        return true;
                    }
                break;
                case MotionEvent.ACTION_MOVE:
                    if ( (zoomView.touchMode == DRAG) ) {
                        // Each step moves by the pointer delta, but only along an axis where the
                        // scaled image is larger than the view, and then clamps.
                        zoomView.matrix.postTranslate(computeDragOffset(currentPoint.x - zoomView.lastTouch.x, zoomView.viewWidth, zoomView.imageWidth*zoomView.zoomScale),
                                computeDragOffset(currentPoint.y - zoomView.lastTouch.y, zoomView.viewHeight, zoomView.imageHeight*zoomView.zoomScale));
                        clampTranslation();
                        zoomView.lastTouch.set(currentPoint.x, currentPoint.y);
                    }
                break;
                case MotionEvent.ACTION_POINTER_UP:
                    // This case ends the current mode, so a finger still down does not pan until a
                    // new ACTION_DOWN sets DRAG again.
                    zoomView.touchMode = NONE;
                break;
            }

            zoomView.setImageMatrix(zoomView.matrix);
            zoomView.invalidate();
            // Returns true for every event, so the view keeps receiving the rest of the gesture.
            return true;
        }
    }

    /**
     * Returns the shift that brings translation into the allowed range. When the image fits, the
     * range is [0, requested - actual], which keeps it inside the view; otherwise it is [requested
     * - actual, 0], so no gap opens at an edge. Example: a 1000 view and a 2000 image give [-1000,
     * 0]; translation 50 returns -50 and -1200 returns 200.
     */
    public float computeOffset(float translation, float requested, float actual) {
        float high = 0;
        float min = 0;

        if(actual <= requested) {
            high = requested-actual;
        } else {
            min = requested-actual;
        }

        if ( translation < min ) {
            return -translation + min;
        } else if ( translation > high ) {
            return -translation + high;
        } else {
            return 0;
        }
    }

    /**
     * Blocks panning along an axis where the scaled image fits in the view, and passes the delta
     * through otherwise.
     */
    public float computeDragOffset(float translation, float requested, float actual) {
        if(actual <= requested) {
            return 0;
        }
        return translation;
    }

}
