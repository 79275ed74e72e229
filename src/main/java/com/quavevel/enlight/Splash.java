package com.quavevel.enlight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.ads.InterstitialAd;

/**
 * The launcher. It loads the interstitial the other screens show, opens the start screen and
 * finishes.
 */
public class Splash extends AppCompatActivity {
    public static boolean ads = true;
    // An interstitial shows on every counter-th tap; increment counts the taps up to it.
    public static int counter = 3;
    public static int increment = 1;
    public static InterstitialAd interstitialAd;
    public static String fnative = "native_placement";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadInterstitial(this);
        startActivity(new Intent(this, StartScreenActivity.class));
        finish();
    }

    public static void loadInterstitial(Context context) {
        interstitialAd = new InterstitialAd(context, "interstitial_placement");
        interstitialAd.loadAd();
    }
}
