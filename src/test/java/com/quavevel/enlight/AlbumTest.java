/*
 * Robolectric tests of the video album (MainActivity), its ViewImage player, tile deletion, the
 * title and home buttons, the share buttons, and a scan made while storage is unmounted. Before
 * each test, two empty mp4 files are created in the video directory, storage is reported as
 * mounted, and AsyncTask work runs inline, so the scan has finished by the time the album is built
 * and the main looper has been idled. The helpers tap a tile and return the intent the album
 * starts, which carries the video's path in "filepath". After each test the VM policy is set back
 * to LAX, because the share test installs the platform's default policy and StrictMode's policy is
 * process-wide.
 */
package com.quavevel.enlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v7.widget.RecyclerView;
import android.widget.VideoView;

import com.quavevel.enlight.controllers.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    private MainActivity album;

    @Before
    public void saveTwoVideosAndOpenTheAlbum() throws Exception {
        File dir = Utils.getVideoDir(RuntimeEnvironment.getApplication());
        new File(dir, "a.mp4").createNewFile();
        new File(dir, "b.mp4").createNewFile();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Running each AsyncTask job on the calling thread makes the album's file scan finish
        // during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        album = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity posted while starting, so the tiles are laid out before any test
        // looks for them.
        idle();
    }

    @After
    public void laxPolicy() {
        // The StrictMode VM policy is static, so without this reset the policy from the share test
        // would carry into later tests in the same JVM.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView.ViewHolder tile(int position) {
        // Returns null for a position with no bound view holder, so it only works after idle() has
        // laid out the list.
        return album.recyclerView.findViewHolderForAdapterPosition(position);
    }

    private Intent tap(int position) {
        ((AlbumAdapter.MViewHolder) tile(position)).thumbnail.performClick();
        // The album starts ViewImage for a tapped thumbnail, so the returned intent holds that
        // tile's video path.
        return shadowOf(album).getNextStartedActivity();
    }

    private String started(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Clicks the view and returns the class name of the one activity it started. It fails with
        // a NullPointerException if nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void listsTheVideosAndATapPlaysOne() {
        // Two files in the directory give two tiles.
        assertEquals(2, album.recyclerView.getChildCount());
        Intent play = tap(1);
        assertEquals(ViewImage.class.getName(), play.getComponent().getClassName());
        assertEquals(Utils.getVideoDir(album), new File(play.getStringExtra("filepath")).getParentFile());
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class, play).setup().get();
        VideoView video = viewer.findViewById(R.id.full_video_view);
        assertEquals(play.getStringExtra("filepath"), shadowOf(video).getVideoPath());
        // The viewer loads the tapped path into its VideoView and starts it at once.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void theDeleteIconRemovesTheFileAndItsTile() {
        // The test reads both tiles' paths before deleting, because it does not depend on the
        // order the album lists the files in.
        String deleted = tap(0).getStringExtra("filepath");
        String kept = tap(1).getStringExtra("filepath");
        ((AlbumAdapter.MViewHolder) tile(0)).deleteIcon.performClick();
        // Lets the removal and the list's update run on the main looper before the result is
        // checked.
        idle();
        assertFalse(new File(deleted).exists());
        assertEquals(1, album.recyclerView.getChildCount());
        // After the delete, the one tile left sits at position 0 and plays the file that was kept.
        assertEquals(kept, tap(0).getStringExtra("filepath"));
    }

    @Test
    public void theTitleAndHomeButtonsReachTheAlbumAndTheStartScreen() {
        // The album shows no support action bar; its title and home views serve for navigation
        // instead.
        assertNull(album.getSupportActionBar());
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class, tap(0)).setup().get();
        assertEquals(MainActivity.class.getName(), started(viewer, R.id.ivNomeTopo));
        assertEquals(StartScreenActivity.class.getName(), started(viewer, R.id.ivHome));
        assertEquals(StartScreenActivity.class.getName(), started(album, R.id.ivNomeTopo));
        assertEquals(StartScreenActivity.class.getName(), started(album, R.id.ivHome));
    }

    @Test
    public void shareButtonsOfferTheChooserOrTheMissingAppsStorePage() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Only com.whatsapp is installed, so the Google+ and Facebook buttons take the path for a
        // missing app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class, tap(0)).setup().get();
        // The policy that the platform starts the app with for the manifest's target.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "initVmDefaults", ClassParameter.from(ApplicationInfo.class, viewer.getApplicationInfo()));
        for (int id : new int[]{R.id.more, R.id.whatsup}) {
            viewer.findViewById(id).performClick();
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());
            // A second null start shows each button launched just one activity.
            assertNull(shadowOf(viewer).getNextStartedActivity());
        }
        int[] ids = {R.id.google, R.id.fb};
        String[] apps = {"com.google.android.apps.plus", "com.facebook.katana"};
        for (int k = 0; k < ids.length; k++) {
            viewer.findViewById(ids[k]).performClick();
            Intent store = shadowOf(viewer).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The store page names the missing app by its id query parameter, and a chooser
            // follows it.
            assertEquals(apps[k], store.getData().getQueryParameter("id"));
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());
        }
        viewer.findViewById(R.id.insta).performClick();
        // With Instagram absent, nothing is started and only a toast is shown.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals("Instagram App is not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScanWithoutStorageWarnsAndListsNothingAndItsDialogLeavesWithTheScreen() throws Exception {
        // With storage unmounted, the scan reports the missing card instead of listing files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        List<Runnable> scans = new ArrayList<>();
        // Scan jobs are collected here instead of run, so the screen can be destroyed while its
        // scan is still pending.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        screen.pause().stop().destroy();
        // The dialog opened for the scan closes when the activity is destroyed, before the scan
        // has ended.
        assertFalse(dialog.isShowing());
        // The scan ends later, on a thread of its own as in AsyncTask's pool.
        Thread scan = new Thread(scans.get(0));
        scan.start();
        scan.join();
        // Delivers the scan's result, which was posted to the main looper, after the scan's thread
        // has finished.
        idle();
        assertEquals("Error! No SDCARD Found!", ShadowToast.getTextOfLatestToast());
        // The destroyed screen's adapter still ends up with no items.
        assertEquals(0, screen.get().adapter.getItemCount());
    }
}
