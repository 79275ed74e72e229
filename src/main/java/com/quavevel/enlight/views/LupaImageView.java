/*
 * Shows a bitmap magnified around a chosen focus point, placed with an image matrix over a black
 * background. Callers set the focus with setFocus before calling setImage, which builds the matrix
 * from that focus, the zoom factor and the view's current size, so the view should already be laid
 * out. init prepares the overlay and mask bitmaps at a fixed square size and skips all of this in
 * the layout editor.
 */
package com.quavevel.enlight.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.quavevel.enlight.R;

public class LupaImageView extends AppCompatImageView {

    /**
     * Side length in pixels of the square overlay, mask and lens bitmaps that init builds.
     */
    private static int lupaSize = 300;
    private static float maxScale = 8;
    private static float baseScale = 2;

    private float focusX;
    private float focusY;
    private PointF point = new PointF();
    private Matrix matrix;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap image;
    private Bitmap lensBitmap;
    private Bitmap lupaBitmap;
    private Bitmap maskBitmap;
    private Canvas lupaCanvas;
    private float scale = baseScale;
    private PointF offset = new PointF();
    private Paint maskPaint;

    public LupaImageView(Context context) {
        super(context);
        init();
    }

    public LupaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LupaImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * In the layout editor this returns early and leaves maskPaint and every bitmap null, so later
     * code that uses them must make the same check.
     */
    private void init(){

        if(isInEditMode()){
            return;
        }

        maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        maskPaint.setFilterBitmap(true);
        maskPaint.setStyle(Paint.Style.FILL);
        // DST_IN keeps destination pixels only where the source drawn with this paint is opaque.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lupa);
        lupaBitmap = Bitmap.createScaledBitmap(bitmap, lupaSize, lupaSize, true);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lupa_mask);
        maskBitmap = Bitmap.createScaledBitmap(bitmap, lupaSize, lupaSize, true);

        lensBitmap = Bitmap.createBitmap(lupaSize, lupaSize, Bitmap.Config.ARGB_8888);
        lupaCanvas = new Canvas(lensBitmap);

        scale = baseScale;

        setScaleType(ScaleType.MATRIX);
    }

    public void setFocus(float focusX, float focusY){
        this.focusX = focusX;
        this.focusY = focusY;
    }

    public void setImage(Bitmap imagem, float deviceScale){
        // Zoom is twice deviceScale, capped at maxScale: deviceScale 3 gives 6, and deviceScale 5
        // gives 8 instead of 10.
        this.scale = Math.min( baseScale * deviceScale, maxScale);
        this.setImageMatrix(new Matrix());
        setImageBitmap(imagem);

        // Scales about the origin, then shifts so the focus lands at the view centre: focus
        // (100,50), scale 2 and a 600x400 view give a translation of (100,100), which maps the
        // focus to (300,200).
        matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(( -1 * focusX * scale ) + getWidth()/2 ,( -1 * focusY * scale ) + getHeight()/2 );
        this.setImageMatrix(matrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Preenche o plano de fundo de preto
        canvas.drawColor(Color.BLACK);

        // desenha a imagem
        super.onDraw(canvas);

        // Stops here in the layout editor, where init built no overlay bitmaps.
        if(isInEditMode()){
            return;
        }

        Bitmap.createScaledBitmap(lupaBitmap, getWidth(), getHeight(), true);
        Bitmap.createScaledBitmap(maskBitmap, getWidth(), getHeight(), true);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        this.image = bm;
        super.setImageBitmap(image);
    }

}
