/*
 * Robolectric tests of the photo editor JavaActivity with native graphics. They open a photo from
 * a stored start-screen pick, after a permission grant, from the gallery and from a share intent,
 * then drive the anchor, motion, sequence, mask, select and zoom tools, playback and saving. Touch
 * helpers take points in editor space (the photo shown 800 px wide), map them through the photo
 * view's image matrix, offset them by the view's place in the window, and dispatch them through
 * the decor view, so the points land right even when the photo is zoomed. setUp clears the
 * process-wide database helper and the static pick and ad state, so each test starts as a fresh
 * launch.
 */
package com.quavevel.enlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import com.quavevel.enlight.DataView.DataBaseHelper;
import com.quavevel.enlight.controllers.Tools_control;
import com.quavevel.enlight.myPonto.Ponto;
import com.quavevel.enlight.myPonto.Projecto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JavaActivityTest {
    /**
     * The storage permissions the tests grant by default and deny in the permission test.
     */
    private static final String[] PERMS = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private final Application app = RuntimeEnvironment.getApplication();
    private JavaActivity a;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // The store is one helper per process; each test runs in a new application.
        Field store = DataBaseHelper.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        shadowOf(app).grantPermissions(PERMS);
        // With no stored pick, a plain launch has no photo to replay unless a test sets one.
        StartScreenActivity.intent = null;
        // A new process: no interstitial yet, and the save count at its start.
        Splash.interstitialAd = null;
        Splash.ads = true;
        Splash.counter = 3;
        Splash.increment = 1;
    }

    /**
     * The image case writes a 400 x 300 blue PNG. The other case writes plain text that fails to
     * decode as an image.
     */
    private Uri file(String name, boolean image) throws IOException {
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (image) {
                Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.BLUE);
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write("no image".getBytes());
            }
        }
        return Uri.fromFile(f);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every posted or delayed task due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private JavaActivity launch(Intent intent) {
        a = Robolectric.buildActivity(JavaActivity.class, intent).setup().get();
        // Gives work posted during setup 50 ms to run, so the photo is loaded before the test
        // acts.
        idle(50);
        return a;
    }

    /** A plain launch of the editor, which replays the photo pick that the start screen stored. */
    private JavaActivity openPicked() throws IOException {
        StartScreenActivity.intent = new Intent().setData(file("photo.png", true));
        StartScreenActivity.requestCode = 1;
        StartScreenActivity.resultCode = Activity.RESULT_OK;
        return launch(new Intent(app, JavaActivity.class));
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle(50);
    }

    /** A finger on the screen at a point of the photo view. */
    private void send(MotionEvent e) {
        int[] at = new int[2];
        a.zoomImage.getLocationInWindow(at);
        // Events are built in the photo view's coordinates; the offset turns them into window
        // coordinates for the decor view.
        e.offsetLocation(at[0], at[1]);
        a.getWindow().getDecorView().dispatchTouchEvent(e);
    }

    /** A touch on the photo at editor-space point (x, y), placed where the screen shows it. */
    private void touch(int action, float x, float y) {
        float[] p = {x, y};
        // Maps the editor-space point to view pixels with the current zoom and pan, so the same
        // photo point is hit at any zoom.
        a.zoomImage.getImageMatrix().mapPoints(p);
        send(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p[0], p[1], 0));
        idle(10);
    }

    private void drag(float x0, float y0, float x1, float y1, int steps) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) {
            // drag(100, 100, 160, 130, 3) moves through (120, 110), (140, 120) and (160, 130).
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** The user sets a bar to its far end with a finger. */
    private void slideToEnd(int seekBarId) {
        View bar = a.findViewById(seekBarId);
        // width - 1 is the bar's last pixel, so the thumb lands at the maximum.
        float x = bar.getWidth() - 1, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
    }

    private List<Ponto> pontos() {
        return a.animControl.delaunay.getPontos();
    }

    private Bitmap shown(int id) {
        return ((BitmapDrawable) ((android.widget.ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    private void assertOpened(int width) {
        assertTrue(a.projectLoaded);
        assertEquals(width, a.projecto.getWidth());
        assertTrue(a.findViewById(R.id.btMovimento).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolBar).getVisibility());
        assertEquals(800, shown(R.id.imageView).getWidth());
    }

    @Test
    public void plainLaunchReplaysStoredPickIntoNewProjectAndAgainReopensIt() throws IOException {
        openPicked();
        assertOpened(400);
        click(R.id.btEstabilizar);
        tap(100, 100);
        long id = a.projecto.getId();
        launch(new Intent(app, JavaActivity.class));
        assertEquals(id, a.projecto.getId());
        assertEquals(1, pontos().size());
    }

    @Test
    public void withoutPermissionTheDialogAsksAndTheGrantOpensThePick() throws IOException {
        shadowOf(app).denyPermissions(PERMS);
        openPicked();
        // Without the permissions, no photo opens and a dialog asks first.
        assertFalse(a.projectLoaded);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // The dialog's positive button requests the permissions with request code 2.
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(PERMS);
        // The grant is delivered by hand with code 2 and both results 0 (granted), which opens the
        // stored pick.
        a.onRequestPermissionsResult(2, PERMS, new int[]{0, 0});
        assertOpened(400);
    }

    /** The editor's gallery button, and the gallery's answer. */
    private void pickFromGallery(Uri picked) {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Pick";
        // Registering a gallery that answers ACTION_PICK for images gives the chooser an app to
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
        click(R.id.chooseimg);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // Feeds the gallery's answer back as the result of the chooser started for a result.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle(50);
    }

    @Test
    public void galleryButtonPicksPhotoIntoNewProject() throws IOException {
        launch(new Intent(app, JavaActivity.class));
        pickFromGallery(file("other.png", true));
        assertOpened(400);
    }

    @Test
    public void sharedImageOpensAsNewProjectAndItsThirdSaveShowsTheInterstitial() throws IOException {
        launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, file("shared.png", true)));
        assertOpened(400);
        // Opening the shared image loads an interstitial ad.
        assertTrue(Splash.interstitialAd.isAdLoaded());
        for (int k = 0; k < 3; k++) {
            click(R.id.save);
            assertEquals(SaveActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // With counter set to 3 in setUp, the three saves use up the ad, and the increment stays
        // 1.
        assertFalse(Splash.interstitialAd.isAdLoaded());
        assertEquals(1, Splash.increment);
    }

    @Test
    public void fileThatIsNoImageShowsLoadFailureAndTheOpenPhotoStaysInUse() throws IOException {
        openPicked();
        click(R.id.btEstabilizar);
        tap(100, 100);
        pickFromGallery(file("note.txt", false));
        assertEquals(app.getString(R.string.load_image_fail), ShadowToast.getTextOfLatestToast());
        // The failed pick leaves the earlier project open, so this tap adds a second point beside
        // the first.
        tap(300, 300);
        assertEquals(2, pontos().size());
    }

    @Test
    public void motionDragPutsPointWithArrow() throws IOException {
        openPicked();
        click(R.id.btMovimento);
        // One drag makes a single moving point at its start, aimed at its end.
        drag(100, 100, 160, 130, 3);
        Ponto p = pontos().get(0);
        assertFalse(p.isFixed());
        assertEquals(100, p.getX(), 1);
        assertEquals(160, p.getTargetX(), 1);
        assertEquals(130, p.getTargetY(), 1);
    }

    @Test
    public void sequenceDragLaysArrowsSpacedBySizeBarWhichShowsSample() throws IOException {
        openPicked();
        click(R.id.btMovSequence);
        slideToEnd(R.id.seekTamanhoPincel);
        // Sliding the size bar to its end sets the sequence spacing to its maximum.
        assertEquals(Tools_control.sequenceMax, a.toolsControl.getSequenceSize());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageDetalhesTools).getVisibility());
        // The size preview shows a 50 px high sample.
        assertEquals(50, shown(R.id.imageDetalhesTools).getHeight());
        // A 680 px drag in 34 steps of 20 px.
        drag(20, 300, 700, 300, 34);
        assertEquals(3, pontos().size());
        for (int i = 0; i < 2; i++) {
            // Points lie about 240 px apart, within 20 px.
            assertEquals(240, pontos().get(i + 1).getX() - pontos().get(i).getX(), 20);
            // Each arrow's target is the next point's position, so the arrows chain along the
            // drag.
            assertEquals(pontos().get(i + 1).getX(), pontos().get(i).getTargetX(), 1);
        }
    }

    @Test
    public void anchorTapPutsFixedPointWithMagnifierWhileTouching() throws IOException {
        openPicked();
        click(R.id.btEstabilizar);
        touch(MotionEvent.ACTION_DOWN, 200, 150);
        // The magnifier shows only while the finger is down.
        assertEquals(View.VISIBLE, a.lupaImageView.getVisibility());
        touch(MotionEvent.ACTION_UP, 200, 150);
        assertEquals(View.INVISIBLE, a.lupaImageView.getVisibility());
        assertTrue(pontos().get(0).isFixed());
        assertEquals(200, pontos().get(0).getX(), 1);
    }

    @Test
    public void maskPaintsStillAreaEraserTakesItAwaySizeBarShowsBrush() throws IOException {
        openPicked();
        click(R.id.btMask);
        assertEquals(View.VISIBLE, JavaActivity.brushToolsView.getVisibility());
        idle(1500);
        slideToEnd(R.id.seekTamanhoPincel);
        // The bar's far end sets the brush to 100.
        assertEquals(100, Tools_control.getBrushSize());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageDetalhesTools).getVisibility());
        // The brush preview has paint at its centre pixel (400, 300).
        assertNotEquals(0, Color.alpha(shown(R.id.imageDetalhesTools).getPixel(400, 300)));
        tap(300, 300);
        Bitmap mask = Tools_control.getMaskBitmap();
        // The tapped pixel becomes fully opaque in the mask.
        assertEquals(255, Color.alpha(mask.getPixel(300, 300)));
        // A pixel 150 px to the right stays clear.
        assertEquals(0, Color.alpha(mask.getPixel(450, 300)));
        // Painting also gives the project its mask.
        assertNotNull(a.projecto.getMaskBitmap());
        click(R.id.btApagarMascara);
        tap(300, 300);
        // The eraser brings the tapped pixel back to alpha 0.
        assertEquals(0, Color.alpha(Tools_control.getMaskBitmap().getPixel(300, 300)));
        click(R.id.btMovimento);
        // Leaving the mask tool hides the brush tools.
        assertEquals(View.GONE, JavaActivity.brushToolsView.getVisibility());
    }

    @Test
    public void selectDragFramesTapTakesPointsUnderItDeleteRemovesThem() throws IOException {
        openPicked();
        click(R.id.btEstabilizar);
        tap(100, 100);
        tap(200, 100);
        tap(500, 400);
        click(R.id.btSelect);
        // The frame from (50, 50) to (250, 150) holds the anchors at (100, 100) and (200, 100) but
        // not the one at (500, 400).
        drag(50, 50, 250, 150, 2);
        assertTrue(pontos().get(0).isSelected() && pontos().get(1).isSelected());
        assertFalse(pontos().get(2).isSelected());
        // A tap 5 px from the third point selects only that point, and the earlier selection is
        // dropped.
        tap(505, 400);
        assertEquals(1, a.animControl.getSelectedPontos().size());
        assertEquals(500, a.animControl.getSelectedPontos().get(0).getX(), 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btDelete).getVisibility());
        click(R.id.btDelete);
        assertEquals(2, pontos().size());
        // Reading the points back from the database shows the delete reached the rows too.
        a.projecto.reloadPontos(a.dataBaseHelper);
        assertEquals(2, a.projecto.getPontos().size());
    }

    private MotionEvent pinch(int action, float spread) {
        PointerProperties[] pp = {new PointerProperties(), new PointerProperties()};
        PointerCoords[] pc = {new PointerCoords(), new PointerCoords()};
        for (int i = 0; i < 2; i++) {
            pp[i].id = i;
            // The two fingers sit on the view's centre line, spread px to each side of the centre.
            pc[i].x = a.zoomImage.getWidth() / 2f + (i == 0 ? -spread : spread);
            pc[i].y = a.zoomImage.getHeight() / 2f;
        }
        // The event carries both pointers with their ids and coordinates.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomPinchAndDragThenToolsWorkOnZoomedPhoto() throws IOException {
        openPicked();
        click(R.id.btZoom);
        send(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, a.zoomImage.getWidth() / 2f - 60, a.zoomImage.getHeight() / 2f, 0));
        // The second finger comes down 60 px to the right of the centre, matching the first
        // finger's 60 px to the left.
        send(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60));
        // Spreads the fingers from 60 to 150 px in steps of 10, 10 ms apart, which zooms the photo
        // in.
        for (int s = 70; s <= 150; s += 10) {
            idle(10);
            send(pinch(MotionEvent.ACTION_MOVE, s));
        }
        send(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150));
        // The first finger is lifted through touch, which maps through the zoomed matrix.
        touch(MotionEvent.ACTION_UP, 400, 300);
        assertTrue(a.zoomImage.getZoomScale() > 1.5f);
        float[] before = new float[9], after = new float[9];
        a.zoomImage.getImageMatrix().getValues(before);
        drag(400, 300, 350, 300, 2);
        a.zoomImage.getImageMatrix().getValues(after);
        // Under the zoom tool, a one-finger drag pans the photo, so its X translation changes.
        assertNotEquals(before[Matrix.MTRANS_X], after[Matrix.MTRANS_X], 1);

        click(R.id.btEstabilizar);
        tap(330, 280);
        // On the zoomed photo, the anchor still lands at editor point (330, 280), because touch
        // maps through the current matrix.
        assertEquals(330, pontos().get(0).getX(), 1);
        assertEquals(280, pontos().get(0).getY(), 1);
    }

    @Test
    public void playLoopsAnimationPauseStopsSpeedBarShowsSecondsTempoKept() throws IOException {
        openPicked();
        click(R.id.btMovimento);
        drag(300, 300, 340, 300, 2);
        click(R.id.play);
        // Playback counts as an active tool.
        assertTrue(a.toolsControl.isToolActive());
        slideToEnd(R.id.seekTempoVelocidade);
        // The speed bar's far end gives a 2-second loop, which is shown as "2" and stored as a
        // tempo of 2000 ms.
        assertEquals("2", Tools_control.vid_sec);
        assertNotNull(shown(R.id.detalhesTopo));
        assertEquals(2000, a.projecto.getTempo());
        // The new tempo is also written to the project's row.
        assertEquals(2000, a.dataBaseHelper.findProjectoById(a.projecto.getId()).getTempo());

        click(R.id.play);
        click(R.id.play);
        Bitmap frame = shown(R.id.imageView);
        // The view then shows an animation frame rather than the editor's bitmap.
        assertNotSame(a.currentBitmap, frame);
        // 2200 ms is longer than the 2000 ms loop, so a different frame must be showing by then.
        idle(2200);
        assertNotSame(frame, shown(R.id.imageView));

        click(R.id.play);
        // One more press stops playback.
        assertFalse(a.toolsControl.isToolActive());
        Bitmap still = shown(R.id.imageView);
        idle(500);
        // After the stop, the shown frame stays the same object.
        assertSame(still, shown(R.id.imageView));
    }

    @Test
    public void saveOpensSaveScreenForThisProjectBackReturnsToStart() throws IOException {
        openPicked();
        click(R.id.save);
        Intent save = shadowOf(a).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        // The parcel carries the project's id to the save screen.
        assertEquals(a.projecto.getId(), ((Projecto) save.getParcelableExtra(SaveActivity.projectKey)).getId());
        click(R.id.back);
        assertEquals(StartScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Back opens the start screen and finishes the editor.
        assertTrue(a.isFinishing());
    }
}
