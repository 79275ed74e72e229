/*
 * Wires the home screen's buttons. The photo button checks storage permissions through
 * Utils.requestPermissionsWithDialog, and once they are granted a chooser picks an image. The pick
 * is stored in the static fields and handed to JavaActivity as a shared image. The other four
 * buttons each start their screen through openOnClick. permissionCallback must be set before a
 * permission answer arrives, because onRequestPermissionsResult calls it.
 */
package com.quavevel.enlight;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quavevel.enlight.controllers.Utils;

/**
 * The home screen: picks a photo for the editor and opens the galleries, the privacy page and
 * the settings.
 */
public class StartScreenActivity extends AppCompatActivity {
    // The photo pick's result (data, request code, result code), replayed by
    // JavaActivity.loadLastProject when no project exists yet.
    public static Intent intent;
    public static int requestCode, resultCode;

    /**
     * Set on each photo tap, before the permission request, and run by onRequestPermissionsResult
     * once every permission is granted.
     */
    private JavaActivity.PermissionCallback permissionCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);
        findViewById(R.id.btnFoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionCallback = new GalleryPickPermissionCallback();
                // If both permissions are already held, the callback runs at once and no dialog or
                // request code 2 round trip happens.
                Utils.requestPermissionsWithDialog(StartScreenActivity.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
                        getString(R.string.permissao_titulo), getString(R.string.permissao_texto),
                        2, permissionCallback);
            }
        });
        // Each of these buttons only opens a screen and expects no result back.
        openOnClick(R.id.btnCriacoes, MyCreation.class);
        openOnClick(R.id.btnAlbum, MainActivity.class);
        openOnClick(R.id.btnPrivacidade, PrivacyPage.class);
        openOnClick(R.id.btnConfiguracao, ConfiguracaoActivity.class);
    }

    private void openOnClick(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartScreenActivity.this, screen));
            }
        });
    }

    /**
     * An inner, non-static class, so it can call this activity's startActivityForResult and
     * getString.
     */
    class GalleryPickPermissionCallback implements JavaActivity.PermissionCallback {
        @Override
        public void onPermissionGranted() {
            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setType("image/*");
            // Request code 1 is the one onActivityResult accepts.
            startActivityForResult(Intent.createChooser(pick, getString(R.string.tools_escolha_imagem)), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // A single denied permission ends here without a message. The request code is not
        // compared, so any request answered with all grants runs the callback.
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        permissionCallback.onPermissionGranted();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or any other request code, is ignored and the screen stays as it is.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // All three fields are written together, so they describe the same, most recent
            // successful pick.
            intent = data;
            StartScreenActivity.requestCode = requestCode;
            StartScreenActivity.resultCode = resultCode;
            // Sent as a shared image, so the editor opens the pick even where a last project exists.
            startActivity(new Intent(Intent.ACTION_SEND).setClass(this, JavaActivity.class)
                    .setType("image/*").putExtra(Intent.EXTRA_STREAM, data.getData()));
        }
    }
}
