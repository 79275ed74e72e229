/*
 * Tests StartScreenActivity's buttons. With storage permission held, the photo button starts an
 * image pick, wrapped in another intent's EXTRA_INTENT, for request code 1. Without permission,
 * the button shows a dialog whose positive button requests permission with code 2, and the pick
 * follows only a full grant. A picked result is kept in the activity's static intent, requestCode
 * and resultCode and passed to JavaActivity as ACTION_SEND with the image in EXTRA_STREAM. The
 * other buttons open MyCreation, MainActivity, PrivacyPage and ConfiguracaoActivity, and the
 * privacy page's progress dialog must close when the page is destroyed mid-load.
 */
package com.quavevel.enlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenActivityTest {
    /**
     * Granting both of these lets the photo button start the pick at once.
     */
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    private StartScreenActivity start() {
        return Robolectric.buildActivity(StartScreenActivity.class).setup().get();
    }

    /**
     * Clicks, runs posted work, then takes the next recorded start, which drains it so each call
     * sees only its own button's start.
     */
    private Intent startedBy(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pickingAPhotoOpensTheEditorOnIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        StartScreenActivity activity = start();
        activity.findViewById(R.id.btnFoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        Intent gallery = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        Intent photo = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        // receiveResult delivers this content URI to onActivityResult as if the picker had
        // returned it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, photo);
        assertSame(photo, StartScreenActivity.intent);
        assertEquals(1, StartScreenActivity.requestCode);
        assertEquals(Activity.RESULT_OK, StartScreenActivity.resultCode);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(JavaActivity.class.getName(), editor.getComponent().getClassName());
        // The editor opens a shared image as a new project, whatever project it had last.
        assertEquals(Intent.ACTION_SEND, editor.getAction());
        assertEquals(photo.getData(), editor.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutStoragePermissionThePickWaitsForTheGrant() {
        StartScreenActivity activity = start();
        activity.findViewById(R.id.btnFoto).performClick();
        // Without permission nothing starts at first; the dialog comes before any request.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the permission request as a start for result with code 2.
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // -1 is PERMISSION_DENIED and 0 PERMISSION_GRANTED; only the all-granted result starts the
        // pick with code 1.
        activity.onRequestPermissionsResult(2, STORAGE, new int[]{-1, -1});
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        activity.onRequestPermissionsResult(2, STORAGE, new int[]{0, 0});
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void itsButtonsOpenTheirScreens() {
        StartScreenActivity activity = start();
        assertEquals(MyCreation.class.getName(), startedBy(activity, R.id.btnCriacoes).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), startedBy(activity, R.id.btnAlbum).getComponent().getClassName());

        Intent privacy = startedBy(activity, R.id.btnPrivacidade);
        // The recorded intent is replayed into a real PrivacyPage so its WebView can be inspected.
        ActivityController<PrivacyPage> page = Robolectric.buildActivity(PrivacyPage.class, privacy).setup();
        WebView web = page.get().findViewById(R.id.web);
        // setup alone loads the policy page's address.
        assertEquals("https://privacy.example/document/privacy-policy/edit", shadowOf(web).getLastLoadedUrl());
        // Left while the page still loads, the screen takes its progress dialog along.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        page.pause().stop().destroy();
        // Destroying the activity while loading must dismiss the dialog it showed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Intent settings = startedBy(activity, R.id.btnConfiguracao);
        ActivityController<ConfiguracaoActivity> screen = Robolectric.buildActivity(ConfiguracaoActivity.class, settings).setup();
        // isShown holds only when the view and all its ancestors are visible and attached to a
        // window.
        assertTrue(screen.get().getWindow().getDecorView().isShown());
    }
}
