/*
 * Runs the toolbar of an Android editing screen as one shared instance: getInstance sets
 * myActivity and runs init, which binds the buttons, seek bars and sub-tool panels. A click on a
 * tool button sets the numeric mode, sets up the size seek bar for that tool and reports the
 * choice through the ToolListener. Brush strokes go through MaskRenderer, which adds circles to a
 * mask bitmap or clears them from it. drawOverlay later paints that mask, the dashed selection
 * rectangle and the brush outline onto a bitmap. Static readers such as getBrushSize dereference
 * the instance, so getInstance must run before them, and setListener must run before any click.
 */
package com.quavevel.enlight.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.quavevel.enlight.JavaActivity;
import com.quavevel.enlight.MyUtils;
import com.quavevel.enlight.R;
import com.quavevel.enlight.myPonto.Ponto;
import com.quavevel.enlight.myPonto.TriBitmap;
import com.quavevel.enlight.views.RelativeVisListener;

import java.text.NumberFormat;

public class Tools_control implements View.OnClickListener {
    /**
     * Base stroke width in screen pixels. createBrushCursor uses it as is, while drawOverlay
     * divides it by the zoom.
     */
    private static float strokeWidth = 4.0f;
    private static Tools_control instance = null;
    /**
     * Bounds of sequenceSize: the size seek bar gets max 240 - 24 = 216, so progress 0 gives 24
     * and progress 216 gives 240.
     */
    public static final int sequenceMin = 24;
    public static final int sequenceMax = 240;
    public static Activity myActivity = null;
    /**
     * Text of the last previewed speedDelay in seconds, without the unit, written by
     * TempoSeekListener while the user drags.
     */
    public static String vid_sec = "6";
    /**
     * Used only as the starting sequenceSize, not as the starting brush radius.
     */
    private static final int defaultBrushSize = 64;
    private ImageView motion;
    private ImageButton motion_btn_hover;
    private ImageView sequence;
    private ImageButton sequence_btn_hover;
    private ImageView select_btn;
    private ImageButton select_btn_hover;
    private ImageView zoom_btn;
    private ImageButton zoom_btn_hover;
    private ImageView stabilizer_btn;
    private ImageButton stabilizer_btn_hover;
    private ImageView mask;
    private ImageButton mask_btn_hover;
    private ImageView eraser_btn;
    private ImageButton eraser_btn_hover;
    public ImageView topDetailView;
    public ToolListener listener;
    private Ponto selectionStart;
    private Ponto selectionEnd;
    private Paint selectionPaint;
    RelativeLayout layseekbars;
    private Paint outlinePaint;
    public ImageView delete_btn;
    /**
     * Last position passed to keepMaskAt or eraseMaskAt. drawOverlay centres the brush outline on
     * it.
     */
    private float touchX;
    private float touchY;
    /**
     * rectVisible and brushVisible decide whether drawOverlay draws the selection rectangle and
     * the brush outline.
     */
    private boolean rectVisible = false;
    private boolean brushVisible = false;
    public SeekBar sizeSeekBar;
    private SeekBar seekTempo;
    private MaskRenderer maskRenderer;
    private boolean toolActive = false;
    /**
     * Brush radius in screen pixels, divided by the zoom scale wherever it is drawn into the mask.
     * The size seek bar keeps it in 3..100.
     */
    public int brushSize = 20;
    public int sequenceSize = defaultBrushSize;
    /**
     * Preview delay in milliseconds. The tempo seek bar keeps it in 2000..10000, and the badge
     * shows it divided by 1000 with an "s".
     */
    public int speedDelay = 10000;
    /**
     * Tool chosen by the last click: 1 motion, 2 stabilizer, 3 mask, 4 select, 5 sequence, 6
     * eraser button, 7 zoom, 0 for any other view.
     */
    public int mode = 0;
    /**
     * Applied to the overlay paint at the end of init, and returned by getDefaultAlpha.
     */
    private int overlayAlpha = 150;
    private Paint fillPaint;
    /**
     * Remembers the last setToolsEnabled value, so the panels reset only on a switch from disabled
     * to enabled.
     */
    private boolean toolsEnabled = true;
    /**
     * True only after a click on the eraser button, because every onClick first sets it back to
     * false.
     */
    public boolean erasing = false;
    public RelativeVisListener sizetoolrl;
    public RelativeVisListener speedtoolrl;

    @SuppressLint({"WrongConstant"})
    public void init() {
        // The renderer has to exist before the fill paint is set up, because that paint reads its
        // alpha and colour from it.
        this.maskRenderer = new MaskRenderer(this);
        this.topDetailView = myActivity.findViewById(R.id.detalhesTopo);
        this.topDetailView.setVisibility(View.INVISIBLE);
        this.selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.selectionPaint.setFilterBitmap(true);
        this.selectionPaint.setStyle(Paint.Style.STROKE);
        this.selectionPaint.setColor(Color.WHITE);
        this.selectionPaint.setStrokeWidth(strokeWidth);
        this.outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.outlinePaint.setFilterBitmap(true);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setColor(Color.WHITE);
        this.outlinePaint.setStrokeWidth(strokeWidth);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setFilterBitmap(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAlpha(this.maskRenderer.getOverlayAlpha());
        this.fillPaint.setColor(this.maskRenderer.getOverlayColor());
        this.motion = myActivity.findViewById(R.id.btMovimento);
        // Every main and hover button starts disabled and stays so until setToolsEnabled(true).
        this.motion.setEnabled(false);
        this.motion.setOnClickListener(this);
        this.motion_btn_hover = myActivity.findViewById(R.id.btMovimento_hover);
        this.motion_btn_hover.setEnabled(false);
        this.motion_btn_hover.setOnClickListener(this);
        this.sequence = myActivity.findViewById(R.id.btMovSequence);
        this.sequence.setEnabled(false);
        this.sequence.setOnClickListener(this);
        this.sequence_btn_hover = myActivity.findViewById(R.id.btMovSequence_hover);
        this.sequence_btn_hover.setEnabled(false);
        this.sequence_btn_hover.setOnClickListener(this);
        this.select_btn = myActivity.findViewById(R.id.btSelect);
        this.select_btn.setEnabled(false);
        this.select_btn.setOnClickListener(this);
        this.select_btn_hover = myActivity.findViewById(R.id.btSelect_hover);
        this.select_btn_hover.setEnabled(false);
        this.select_btn_hover.setOnClickListener(this);
        this.zoom_btn = myActivity.findViewById(R.id.btZoom);
        this.zoom_btn.setEnabled(false);
        this.zoom_btn.setOnClickListener(this);
        this.zoom_btn_hover = myActivity.findViewById(R.id.btZoom_hover);
        this.zoom_btn_hover.setEnabled(false);
        this.zoom_btn_hover.setOnClickListener(this);
        this.stabilizer_btn = myActivity.findViewById(R.id.btEstabilizar);
        this.stabilizer_btn.setEnabled(false);
        this.stabilizer_btn.setOnClickListener(this);
        this.stabilizer_btn_hover = myActivity.findViewById(R.id.btEstabilizar_hover);
        this.stabilizer_btn_hover.setEnabled(false);
        this.stabilizer_btn_hover.setOnClickListener(this);
        this.mask = myActivity.findViewById(R.id.btMask);
        this.mask.setEnabled(false);
        this.mask.setOnClickListener(this);
        this.mask_btn_hover = myActivity.findViewById(R.id.btMask_hover);
        this.mask_btn_hover.setEnabled(false);
        this.mask_btn_hover.setOnClickListener(this);
        this.eraser_btn = myActivity.findViewById(R.id.btApagarMascara);
        this.eraser_btn.setEnabled(false);
        this.eraser_btn.setOnClickListener(this);
        this.eraser_btn_hover = myActivity.findViewById(R.id.btApagarMascara_hover);
        this.eraser_btn_hover.setEnabled(false);
        this.eraser_btn_hover.setOnClickListener(this);
        MyUtils.getParamsL(myActivity.getApplicationContext(), 210, 170);
        this.mask.setLayoutParams(MyUtils.getParamsL(myActivity.getApplicationContext(), 64, 47));
        this.eraser_btn.setLayoutParams(MyUtils.getParamsL(myActivity.getApplicationContext(), 62, 57));
        this.motion.setLayoutParams(MyUtils.getParamsL(myActivity.getApplicationContext(), 57, 57));
        this.sequence.setLayoutParams(MyUtils.getParamsL(myActivity.getApplicationContext(), 50, 57));
        this.stabilizer_btn.setLayoutParams(MyUtils.getParamsL(myActivity.getApplicationContext(), 59, 57));
        this.select_btn.setLayoutParams(MyUtils.getParamsL(myActivity.getApplicationContext(), 51, 51));
        this.zoom_btn.setLayoutParams(MyUtils.getParamsL(myActivity.getApplicationContext(), 57, 57));
        this.delete_btn = myActivity.findViewById(R.id.btDelete);
        this.delete_btn.setVisibility(View.INVISIBLE);
        this.delete_btn.setLayoutParams(MyUtils.getParamsL(myActivity.getApplicationContext(), 110, 110));
        this.delete_btn.setOnClickListener(this);
        this.sizeSeekBar = myActivity.findViewById(R.id.seekTamanhoPincel);
        this.sizeSeekBar.setOnSeekBarChangeListener(new BrushSizeSeekListener(this));
        this.seekTempo = myActivity.findViewById(R.id.seekTempoVelocidade);
        // The max of 8000 matches the 8000 in TempoSeekListener, so each progress step is one
        // millisecond taken off 10000.
        this.seekTempo.setMax(8000);
        this.seekTempo.setOnSeekBarChangeListener(new TempoSeekListener(this));
        this.sizetoolrl = myActivity.findViewById(R.id.subToolTamMascara);
        this.sizetoolrl.setVisibility(View.INVISIBLE);
        this.speedtoolrl = myActivity.findViewById(R.id.subToolVelocidadePreview);
        this.speedtoolrl.setVisibility(View.GONE);
        this.layseekbars = myActivity.findViewById(R.id.layseekbars);
        // Both panels share one LayoutParams object.
        RelativeLayout.LayoutParams params = MyUtils.getParamsR(myActivity.getApplicationContext(), 1000, 150);
        this.sizetoolrl.setLayoutParams(params);
        this.speedtoolrl.setLayoutParams(params);
        this.sizetoolrl.setVisibilityChangeListener(new RelativeVisListener.VisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                // Only INVISIBLE counts as hidden. The container is set GONE only when both panels
                // are INVISIBLE, so a panel that is GONE keeps it shown.
                if (visibility != View.INVISIBLE || Tools_control.this.speedtoolrl.getVisibility() != View.INVISIBLE) {
                    Tools_control.this.layseekbars.setVisibility(View.VISIBLE);
                } else {
                    Tools_control.this.layseekbars.setVisibility(View.GONE);
                }
            }
        });
        this.speedtoolrl.setVisibilityChangeListener(new RelativeVisListener.VisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                // Same rule as the size panel's listener, with the two panels' roles swapped.
                if (visibility != View.INVISIBLE || Tools_control.this.sizetoolrl.getVisibility() != View.INVISIBLE) {
                    Tools_control.this.layseekbars.setVisibility(View.VISIBLE);
                } else {
                    Tools_control.this.layseekbars.setVisibility(View.GONE);
                }
            }
        });
        this.maskRenderer.clearBitmap();
        this.maskRenderer.setOverlayAlpha(this.overlayAlpha);
        // A rerun through getInstance also drops any active tool state.
        this.toolActive = false;
    }

    public static void initStatics() {
    }

    /**
     * There is one shared instance, but every call rebinds it to the given activity and reruns
     * init. That replaces the MaskRenderer and drops any mask, while mode, brushSize,
     * sequenceSize and speedDelay survive.
     */
    public static Tools_control getInstance(Activity activity) {
        if (instance == null) {
            instance = new Tools_control();
        }
        myActivity = activity;
        instance.init();
        if (instance.mode != 0) {
            initStatics();
        } else {
            initStatics();
        }
        return instance;
    }

    private Tools_control() {
    }

    /**
     * Returns the live mask rather than a copy. It is null until a stroke or setMaskBitmap creates
     * one, and again after clearBitmap.
     */
    public static Bitmap getMaskBitmap() {
        if (instance != null) {
            return instance.maskRenderer.maskBitmap;
        }
        return null;
    }

    /**
     * Needs getInstance to have run, since it reads the instance without a null check.
     */
    public static int getBrushSize() {
        return instance.brushSize;
    }

    /**
     * The fallbacks 150 and red match the alpha and colour that MaskRenderer starts with.
     */
    public static int getDefaultAlpha() {
        if (instance == null) {
            return 150;
        }
        return instance.overlayAlpha;
    }

    /**
     * Reads the colour of MaskRenderer's overlay paint, which drawOverlayOn uses.
     */
    public static int getMaskColor() {
        if (instance == null) {
            return Color.RED;
        }
        return instance.maskRenderer.getOverlayColor();
    }

    /**
     * Builds a preview of the sequence length: a 5-pixel margin on each side, drawn by the Ponto
     * between (5,5) and (sequenceSize+5,5). For the default 64 it is a 74x10 bitmap with the
     * points at x 5 and 69.
     */
    public Bitmap createSequenceBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(this.sequenceSize + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Ponto ponto = new Ponto(5.0f, 5.0f, this.sequenceSize + 5, 5.0f);
        ponto.drawLine(canvas, 255, 1.0f);
        ponto.drawPoints(canvas, 255, 1.0f);
        return bitmap;
    }

    public Bitmap createBrushCursor() {
        // The side is 2 * radius + 2 * strokeWidth, so the outline has room at the edge. With
        // brushSize 20 it is 48x48 and the circle sits at (24,24) with radius 20.
        Bitmap bitmap = Bitmap.createBitmap(Math.round((getBrushSize() * 2) + (strokeWidth * 2.0f)), Math.round((getBrushSize() * 2) + (strokeWidth * 2.0f)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // drawOverlay may have left a zoom-scaled width on this shared paint, so it is set back to
        // the base width here.
        this.outlinePaint.setStrokeWidth(strokeWidth);
        // In mask mode the cursor is filled red; in every other mode, eraser included, it is
        // filled green.
        if (this.mode == 3) {
            this.fillPaint.setColor(Color.RED);
        } else {
            this.fillPaint.setColor(Color.GREEN);
        }
        canvas.drawCircle(Math.round(bitmap.getWidth() / 2.0f), Math.round(bitmap.getHeight() / 2.0f), getBrushSize(), this.fillPaint);
        canvas.drawCircle(Math.round(bitmap.getWidth() / 2.0f), Math.round(bitmap.getHeight() / 2.0f), getBrushSize(), this.outlinePaint);
        return bitmap;
    }

    /**
     * Records the touch point for the outline, then has MaskRenderer cut the brush circle out of
     * the mask. The result holds the removed part, or null if no mask exists yet.
     */
    public Bitmap keepMaskAt(float x, float y, float zoomScale) {
        this.touchX = x;
        this.touchY = y;
        return this.maskRenderer.keepCircle(x, y, zoomScale);
    }

    /**
     * Returns null when init has not created the renderer. Otherwise the radius grows with
     * brushSize and shrinks with zoom.
     */
    public BlurMaskFilter createBlurFilter(float zoomScale) {
        return this.maskRenderer != null ? this.maskRenderer.createBlurMask(zoomScale) : null;
    }

    /**
     * The progress changes to 1 and then 2 before the target, so the tempo listener fires at least
     * once even if the target equals the current progress. That listener computes speedDelay again
     * from the progress.
     */
    public void setSpeedDelay(int speedDelay) {
        this.speedDelay = speedDelay;
        this.seekTempo.setProgress(1);
        this.seekTempo.setProgress(2);
        // The target progress is 10000 - speedDelay: 8000 gives 2000. The SeekBar clamps it to
        // 0..8000, so 12000 gives -2000, which becomes 0, and the listener sets speedDelay to
        // 10000.
        this.seekTempo.setProgress(10000 - speedDelay);
    }

    /**
     * MaskRenderer stores a mutable copy, so later strokes never write into the caller's bitmap.
     * Null drops the mask, and the next eraseMaskAt starts a blank one.
     */
    public void setMaskBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            this.maskRenderer.setBitmap(bitmap);
        } else {
            this.maskRenderer.clearBitmap();
        }
    }

    /**
     * Draws in layers onto the given bitmap, which must be mutable: first the tinted mask, then
     * the dashed selection rectangle, then the brush outline. Selection corners and touch points
     * are used as bitmap coordinates, unscaled.
     */
    public void drawOverlay(Bitmap bitmap, float zoomScale) {
        this.maskRenderer.drawOverlayOn(bitmap);
        Canvas canvas = new Canvas(bitmap);
        // Stroke width in bitmap pixels, never below 2. With zoomScale 4 it is max(1, 2) = 2; with
        // 0.5 it is 8. Dash lengths and the brush radius are divided by zoomScale in the same way.
        float max = Math.max(strokeWidth / zoomScale, strokeWidth / 2.0f);
        if (!(this.selectionStart == null || this.selectionEnd == null || !this.rectVisible)) {
            // Dashes are on for one dashLength and off for two, both divided by zoomScale, so the
            // pattern keeps its on-screen size at any zoom.
            this.selectionPaint.setPathEffect(new DashPathEffect(new float[]{TriBitmap.dashLength / zoomScale, (TriBitmap.dashLength * 2.0f) / zoomScale}, 0.0f));
            this.selectionPaint.setStrokeWidth(max);
            canvas.drawRect(this.selectionStart.getX(), this.selectionStart.getY(), this.selectionEnd.getX(), this.selectionEnd.getY(), this.selectionPaint);
            Log.w("-----tamStroke", "" + max);
        }
        // The outline radius is brushSize / zoomScale, the same radius MaskRenderer paints with,
        // so the circle shows the area a stroke will affect.
        if (this.brushVisible) {
            this.outlinePaint.setStrokeWidth(max);
            canvas.drawCircle(this.touchX, this.touchY, getBrushSize() / zoomScale, this.outlinePaint);
        }
    }

    /**
     * The corners are sorted into a Rect, so the drag may go in any direction. Start (50,80) and
     * end (10,20) give Rect(10,20,50,80). Android's Rect.contains counts the left and top edges
     * but not the right and bottom ones.
     */
    @SuppressLint({"WrongConstant"})
    public void setSelection(final Ponto start, Ponto end, final float f) {
        this.selectionStart = start;
        this.selectionEnd = end;
        final Rect rect = new Rect(Math.round(end.getX() < start.getX() ? end.getX() : start.getX()), Math.round(end.getY() < start.getY() ? end.getY() : start.getY()), Math.round(end.getX() > start.getX() ? end.getX() : start.getX()), Math.round(end.getY() > start.getY() ? end.getY() : start.getY()));
        this.rectVisible = true;
        // The first pass sets every Ponto's flag, so points outside the new rectangle lose any
        // earlier selection.
        Anim_control.getInstance().forEachPonto(new Anim_control.PontoCallback() {

            @Override
            public void onPonto(Ponto ponto) {
                ponto.setSelected(rect.contains(Math.round(ponto.getX()), Math.round(ponto.getY())));
            }
        });
        // A drag no longer than f * 20 counts as a tap. With f = 1.5 that is 30 pixels, and points
        // near the end point are then added to the selection.
        if (start.distanceTo(end) <= f * 20.0d) {
            Anim_control.getInstance().forEachPonto(new Anim_control.PontoCallback() {

                @Override
                @SuppressLint({"WrongConstant"})
                public void onPonto(Ponto ponto) {
                    // Only this tap path shows the delete button here. A plain rectangle selection
                    // leaves it as it was.
                    if (ponto.isNear(end, f * 20.0d)) {
                        ponto.setSelected(true);
                        Tools_control.this.delete_btn.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void setListener(ToolListener toolListener) {
        this.listener = toolListener;
    }

    public void setRectVisible(boolean rectVisible) {
        this.rectVisible = rectVisible;
    }

    /**
     * Records the touch point, then paints the brush circle into the mask, creating the mask at
     * Anim_control's bitmap size on first use. The result holds only the pixels that were not
     * covered before.
     */
    public Bitmap eraseMaskAt(float x, float y, float zoomScale) {
        this.touchX = x;
        this.touchY = y;
        return this.maskRenderer.eraseCircle(x, y, zoomScale);
    }

    /**
     * Clears the flag on every Ponto through ClearSelectionAction and hides the delete button.
     */
    @SuppressLint({"WrongConstant"})
    public void resetSelection() {
        Anim_control.getInstance().forEachPonto(new ClearSelectionAction(this));
        this.delete_btn.setVisibility(View.INVISIBLE);
    }

    public void setBrushVisible(boolean visible) {
        this.brushVisible = visible;
    }

    @SuppressLint({"WrongConstant"})
    public void setDeleteVisible(boolean visible) {
        this.delete_btn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public int getSequenceSize() {
        return this.sequenceSize;
    }

    @SuppressLint({"WrongConstant"})
    public void setSizeToolVisible(boolean visible) {
        this.sizetoolrl.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @SuppressLint({"WrongConstant"})
    public void setSpeedToolVisible(boolean visible) {
        // Showing the speed panel hides the size panel; hiding it leaves the size panel as it is.
        if (visible) {
            this.sizetoolrl.setVisibility(View.INVISIBLE);
        }
        this.speedtoolrl.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public int getMode() {
        return this.mode;
    }

    @SuppressLint({"WrongConstant"})
    public void setToolsEnabled(boolean enabled) {
        // When tools come back after being disabled, the open panels, the delete button and the
        // active flag are reset first.
        if (enabled && !this.toolsEnabled) {
            this.toolActive = false;
            this.sizetoolrl.setVisibility(View.INVISIBLE);
            this.speedtoolrl.setVisibility(View.INVISIBLE);
            this.delete_btn.setVisibility(View.INVISIBLE);
        }
        this.toolsEnabled = enabled;
        // This touches only the seven main buttons; the hover buttons and the delete button keep
        // their state.
        this.stabilizer_btn.setEnabled(enabled);
        this.motion.setEnabled(enabled);
        this.sequence.setEnabled(enabled);
        this.mask.setEnabled(enabled);
        this.eraser_btn.setEnabled(enabled);
        this.select_btn.setEnabled(enabled);
        this.zoom_btn.setEnabled(enabled);
    }

    public boolean isToolActive() {
        return this.toolActive;
    }

    /**
     * The listener is optional here, unlike in onClick, which calls it without a null check.
     */
    @SuppressLint({"WrongConstant"})
    public void closeSpeedTool() {
        this.toolActive = false;
        this.speedtoolrl.setVisibility(View.INVISIBLE);
        if (this.listener != null) {
            this.listener.onSpeedToolClosed();
        }
    }

    /**
     * Sets the active flag that isToolActive reports, and hides the size panel so only the speed
     * panel shows.
     */
    @SuppressLint({"WrongConstant"})
    public void openSpeedTool() {
        this.toolActive = true;
        this.speedtoolrl.setVisibility(View.VISIBLE);
        this.sizetoolrl.setVisibility(View.INVISIBLE);
        if (this.listener != null) {
            this.listener.onSpeedToolOpened();
        }
    }

    /**
     * Every click first hides both panels and the delete button and clears erasing. Each case then
     * shows only what its tool needs. The listener is called directly, so setListener must have
     * run before.
     */
    @Override
    public void onClick(View view) {
        this.sizetoolrl.setVisibility(View.INVISIBLE);
        this.speedtoolrl.setVisibility(View.INVISIBLE);
        this.delete_btn.setVisibility(View.INVISIBLE);
        JavaActivity.setPlayicon();
        this.erasing = false;
        switch (view.getId()) {
            // Eraser button: mode 6, with the size panel set up for the brush radius like the mask
            // tool.
            case R.id.btApagarMascara:
                unpress();
                JavaActivity.brushToolsView.setVisibility(View.VISIBLE);
                resetSelection();
                closeSpeedTool();
                this.erasing = true;
                this.mode = 6;
                this.sizetoolrl.setVisibility(View.VISIBLE);
                // Max 97 with an offset of 3 maps progress 0..97 to a radius of 3..100. A radius
                // of 20 puts the thumb at 17.
                this.sizeSeekBar.setMax(97);
                this.sizeSeekBar.setProgress(this.brushSize - 3);
                // setProgress from code reaches the seek listener with fromUser false, which it
                // ignores, so the new cursor is sent here directly.
                this.listener.onEraserSelected();
                this.listener.onBrushSizeChanged(getBrushSize(), createBrushCursor());
                return;
            // Delete keeps the current mode and the selection; only the listener decides what is
            // removed.
            case R.id.btDelete:
                closeSpeedTool();
                this.listener.onDeleteSelected();
                return;
            case R.id.btEstabilizar:
                resetSelection();
                unpress();
                JavaActivity.brushToolsView.setVisibility(View.GONE);
                closeSpeedTool();
                this.mode = 2;
                this.listener.onStabilizeSelected();
                return;
            case R.id.btMask:
                unpress();
                JavaActivity.brushToolsView.setVisibility(View.VISIBLE);
                resetSelection();
                closeSpeedTool();
                this.mode = 3;
                this.sizetoolrl.setVisibility(View.VISIBLE);
                this.sizeSeekBar.setMax(97);
                this.sizeSeekBar.setProgress(this.brushSize - 3);
                this.listener.onMaskSelected();
                this.listener.onBrushSizeChanged(getBrushSize(), createBrushCursor());
                return;
            // Sequence mode shares the size seek bar but maps it to sequenceSize. It is the one
            // tool case that leaves the brush tools view visibility unchanged.
            case R.id.btMovSequence:
                resetSelection();
                unpress();
                closeSpeedTool();
                this.mode = 5;
                this.sizetoolrl.setVisibility(View.VISIBLE);
                // Progress 0..216 covers lengths 24..240, and the thumb starts at sequenceSize -
                // 24, e.g. 40 for the default 64.
                this.sizeSeekBar.setMax(sequenceMax - sequenceMin);
                this.sizeSeekBar.setProgress(this.sequenceSize - sequenceMin);
                this.listener.onSequenceSelected();
                this.listener.onSequenceSizeChanged(this.sequenceSize, createSequenceBitmap());
                return;
            case R.id.btMovimento:
                resetSelection();
                unpress();
                JavaActivity.brushToolsView.setVisibility(View.GONE);
                closeSpeedTool();
                this.mode = 1;
                this.listener.onMotionSelected();
                return;
            case R.id.btSelect:
                unpress();
                JavaActivity.brushToolsView.setVisibility(View.GONE);
                resetSelection();
                closeSpeedTool();
                this.mode = 4;
                this.listener.onSelectSelected();
                return;
            // Zoom is the only tool case that keeps the current point selection.
            case R.id.btZoom:
                unpress();
                JavaActivity.brushToolsView.setVisibility(View.GONE);
                closeSpeedTool();
                this.mode = 7;
                this.listener.onZoomSelected();
                return;
            // Hover button ids land here as well, so a tap on them sets mode 0.
            default:
                this.mode = 0;
                return;
        }
    }

    /**
     * Callbacks fired by the tool buttons and the seek bars. In every case shown they run on the
     * thread that delivers the view's events.
     */
    public interface ToolListener {
        /**
         * Carries the new radius together with a freshly drawn cursor bitmap.
         */
        void onBrushSizeChanged(int size, Bitmap bitmap);

        void onDeleteSelected();

        void onEraserSelected();

        void onMaskSelected();

        void onMotionSelected();

        void onSelectSelected();

        void onSequenceSelected();

        /**
         * The bitmap is a fresh preview while the user drags, and null when the drag ends.
         */
        void onSequenceSizeChanged(int size, Bitmap bitmap);

        void onSpeedToolClosed();

        void onSpeedToolOpened();

        void onStabilizeSelected();

        /**
         * onTempoPreview fires on each user move with speedDelay in milliseconds; onTempoCommitted
         * fires once when the drag ends.
         */
        void onTempoCommitted(int tempo);

        void onTempoPreview(int tempo);

        void onZoomSelected();
    }

    /**
     * Owns the mask bitmap and its canvas, plus two paints: overlayPaint tints the mask onto a
     * frame, and eraserPaint paints or cuts brush circles.
     */
    private class MaskRenderer {
        public Bitmap maskBitmap;
        private Canvas maskCanvas;
        /**
         * A factor, not a radius. createBlurMask multiplies it by the scaled brush radius.
         */
        private float blurRadius = 0.1f;
        /**
         * Initial edge blur. Each stroke gives eraserPaint a new filter sized to the current brush
         * and zoom.
         */
        private BlurMaskFilter blurFilter = new BlurMaskFilter(this.blurRadius, BlurMaskFilter.Blur.NORMAL);
        final Tools_control owner;
        private Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        protected MaskRenderer(Tools_control owner) {
            this.owner = owner;
            this.overlayPaint.setAntiAlias(true);
            this.overlayPaint.setFilterBitmap(true);
            this.overlayPaint.setStyle(Paint.Style.FILL);
            this.overlayPaint.setAlpha(150);
            this.overlayPaint.setColor(Color.RED);
            // SRC_OVER lays the mask over the frame, with alpha 150 until init applies
            // overlayAlpha.
            this.overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            this.overlayPaint.setMaskFilter(this.blurFilter);
            this.eraserPaint.setStyle(Paint.Style.FILL);
            this.eraserPaint.setFilterBitmap(true);
            this.eraserPaint.setColor(Color.RED);
            this.eraserPaint.setMaskFilter(this.blurFilter);
        }

        public int getOverlayColor() {
            return this.overlayPaint.getColor();
        }

        /**
         * Lazily creates a mask the size of Anim_control's bitmap. It returns only the part of the
         * brush circle the mask did not cover yet, then paints the full circle into the mask. The
         * radius is brushSize / zoomScale, e.g. 20 / 2 = 10.
         */
        public Bitmap eraseCircle(float x, float y, float zoomScale) {
            if (this.maskBitmap == null) {
                this.maskBitmap = Bitmap.createBitmap(Anim_control.getBitmapWidth(), Anim_control.getBitmapHeight(), Bitmap.Config.ARGB_8888);
                this.maskCanvas = new Canvas(this.maskBitmap);
            }
            this.eraserPaint.setMaskFilter(createBlurMask(zoomScale));
            // The stroke is built on a separate bitmap the size of the mask, so the caller gets
            // only this stroke's pixels.
            Bitmap bitmap = Bitmap.createBitmap(this.maskBitmap.getWidth(), this.maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            this.eraserPaint.setXfermode(null);
            float inverseScale = 1.0f / zoomScale;
            canvas.drawCircle(x, y, Tools_control.getBrushSize() * inverseScale, this.eraserPaint);
            this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(this.maskBitmap, 0.0f, 0.0f, this.eraserPaint);
            this.eraserPaint.setXfermode(null);
            // With no xfermode set, the full circle is painted over the mask, so a later stroke
            // returns nothing where this one went.
            this.maskCanvas.drawCircle(x, y, Tools_control.getBrushSize() * inverseScale, this.eraserPaint);
            return bitmap;
        }

        /**
         * Blur radius = brushSize / zoomScale * 0.1, so 20 / 1 * 0.1 = 2.0. BlurMaskFilter rejects
         * a radius that is not positive, so zoomScale must be positive.
         */
        public BlurMaskFilter createBlurMask(float zoomScale) {
            return new BlurMaskFilter(((1.0f / zoomScale) * Tools_control.getBrushSize()) * this.blurRadius, BlurMaskFilter.Blur.NORMAL);
        }

        public void setOverlayAlpha(int alpha) {
            this.overlayPaint.setAlpha(alpha);
        }

        /**
         * Bitmap.copy with mutable set to true gives a bitmap that maskCanvas can draw on.
         */
        public void setBitmap(Bitmap bitmap) {
            this.maskBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            this.maskCanvas = new Canvas(this.maskBitmap);
        }

        public int getOverlayAlpha() {
            return this.overlayPaint.getAlpha();
        }

        /**
         * Does the opposite of eraseCircle: it returns the part of the brush circle the mask
         * covers, then clears that circle from the mask.
         */
        public Bitmap keepCircle(float x, float y, float zoomScale) {
            if (this.maskBitmap == null) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(this.maskBitmap.getWidth(), this.maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            this.eraserPaint.setMaskFilter(createBlurMask(zoomScale));
            // An earlier call leaves the clear mode set.
            this.eraserPaint.setXfermode(null);
            float inverseScale = 1.0f / zoomScale;
            canvas.drawCircle(x, y, Tools_control.getBrushSize() * inverseScale, this.eraserPaint);
            // DST_IN keeps the circle only where the mask has alpha, which gives the pixels about
            // to be removed.
            this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(this.maskBitmap, 0.0f, 0.0f, this.eraserPaint);
            // CLEAR writes transparent pixels, so this circle cuts a hole in the mask.
            this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            this.maskCanvas.drawCircle(x, y, Tools_control.getBrushSize() * inverseScale, this.eraserPaint);
            return bitmap;
        }

        /**
         * The mask is drawn at the origin, so it must share the target bitmap's coordinates.
         * Without a mask nothing is drawn.
         */
        public void drawOverlayOn(Bitmap bitmap) {
            if (this.maskBitmap != null) {
                new Canvas(bitmap).drawBitmap(this.maskBitmap, 0.0f, 0.0f, this.overlayPaint);
            }
        }

        /**
         * Only the bitmap reference is dropped. keepCircle then returns null, and eraseCircle
         * creates a new mask and canvas.
         */
        public void clearBitmap() {
            if (this.maskBitmap != null) {
                this.maskBitmap = null;
            }
        }
    }

    public void unpress() {
    }

    public void setSelectedPontoCheck(boolean checked) {
    }

    /**
     * Reads the owner's mode to decide which value the size seek bar drives. Changes made from
     * code are ignored.
     */
    class BrushSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
        final Tools_control owner;

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        BrushSizeSeekListener(Tools_control owner) {
            this.owner = owner;
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                switch (this.owner.mode) {
                    case 3:
                        // Progress 17 gives a radius of 20, and a new cursor goes to the listener.
                        // The eraser case below does the same.
                        this.owner.brushSize = progress + 3;
                        this.owner.listener.onBrushSizeChanged(this.owner.brushSize, this.owner.createBrushCursor());
                        return;
                    case 5:
                        // Progress 40 gives 24 + 40 = 64.
                        this.owner.sequenceSize = Tools_control.sequenceMin + progress;
                        this.owner.listener.onSequenceSizeChanged(this.owner.sequenceSize, this.owner.createSequenceBitmap());
                        return;
                    case 6:
                        this.owner.brushSize = progress + 3;
                        this.owner.listener.onBrushSizeChanged(this.owner.brushSize, this.owner.createBrushCursor());
                        return;
                    default:
                        return;
                }
            }
        }

        /**
         * Fires at the end of every drag, in any mode, and always reports sequenceSize with a null
         * bitmap.
         */
        public void onStopTrackingTouch(SeekBar seekBar) {
            this.owner.listener.onSequenceSizeChanged(this.owner.sequenceSize, null);
        }

    }

    /**
     * Passed to Anim_control.forEachPonto to clear the selected flag on each point.
     */
    class ClearSelectionAction implements Anim_control.PontoCallback {
        final Tools_control owner;

        ClearSelectionAction(Tools_control owner) {
            this.owner = owner;
        }

        @Override
        public void onPonto(Ponto ponto) {
            ponto.setSelected(false);
        }
    }

    /**
     * Maps tempo progress to speedDelay and shows the value in topDetailView while the user drags.
     */
    class TempoSeekListener implements SeekBar.OnSeekBarChangeListener {
        final Tools_control owner;

        @SuppressLint({"WrongConstant"})
        public void onStartTrackingTouch(SeekBar seekBar) {
            this.owner.topDetailView.setVisibility(View.VISIBLE);
        }

        TempoSeekListener(Tools_control owner) {
            this.owner = owner;
        }

        /**
         * speedDelay is updated for changes from code too, which setSpeedDelay relies on; only
         * user drags redraw the badge and notify.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With max 8000, progress 2000 gives 10000 - 2000 = 8000 ms, shown as 8s. Progress
            // 7500 gives 2500 ms, shown as 2.5s.
            this.owner.speedDelay = 10000 - Math.round((((float) progress) / seekBar.getMax()) * 8000.0f);
            if (fromUser) {
                NumberFormat numberFormat = NumberFormat.getInstance();
                numberFormat.setMaximumFractionDigits(1);
                // The badge is drawn at topDetailView's current size, so the view needs a non-zero
                // size, as Bitmap.createBitmap rejects zero.
                Bitmap bitmap = Bitmap.createBitmap(this.owner.topDetailView.getWidth(), this.owner.topDetailView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);
                paint.setColor(ResourcesCompat.getColor(Tools_control.myActivity.getResources(), R.color.colorPrimaryDark, null));
                paint.setStyle(Paint.Style.FILL);
                // The halves use integer division before the float conversion, so an odd size
                // rounds the centre down.
                float centerX = bitmap.getWidth() / 2;
                float centerY = bitmap.getHeight() / 2;
                // The radius is half the height minus 2, so the 4-pixel outline drawn next stays
                // inside the bitmap.
                canvas.drawCircle(centerX, centerY, (canvas.getHeight() / 2) - 2.0f, paint);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4.0f);
                canvas.drawCircle(centerX, centerY, (canvas.getHeight() / 2) - 2.0f, paint);
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(30.0f);
                paint.setFakeBoldText(true);
                // NumberFormat follows the default locale and keeps at most one decimal, so 2500
                // ms becomes "2.5" (with a locale's own separator).
                Tools_control.vid_sec = numberFormat.format(this.owner.speedDelay / 1000.0f);
                // Moving the baseline by half of descent plus ascent centres the text vertically
                // on the circle.
                canvas.drawText(numberFormat.format(this.owner.speedDelay / 1000.0f) + "s", Math.round(canvas.getWidth() / 2.0f), Math.round(canvas.getHeight() / 2.0f - (paint.descent() + paint.ascent()) / 2.0f), paint);
                this.owner.topDetailView.setImageBitmap(bitmap);
                this.owner.listener.onTempoPreview(this.owner.speedDelay);
            }
        }

        /**
         * Hides the badge opened in onStartTrackingTouch and reports the final delay once.
         */
        @SuppressLint({"WrongConstant"})
        public void onStopTrackingTouch(SeekBar seekBar) {
            this.owner.topDetailView.setVisibility(View.INVISIBLE);
            this.owner.listener.onTempoCommitted(this.owner.speedDelay);
        }
    }
}
