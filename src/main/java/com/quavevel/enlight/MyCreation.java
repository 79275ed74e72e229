/*
 * Lists the files in the folder from Utils.getOutputDirectory as a grid of thumbnails and opens
 * MyPreview with the tapped file's absolute path. Each tap goes through counters kept in Splash.
 * With ads on and counter equal to increment, a loaded interstitial is shown and increment resets
 * to 1; when they differ, increment grows by one. A native ad is requested at start and inflated
 * into native_ad_container once loaded. A handler callback inflates it again 15 minutes later if
 * still valid, and onDestroy drops that callback and destroys the ad.
 */
package com.quavevel.enlight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.quavevel.enlight.controllers.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyCreation extends AppCompatActivity {
    ImageView btnback;
    Context context = this;
    /**
     * Set only when the output directory exists; tap positions index straight into it, matching
     * the adapter built from the same array.
     */
    File[] files;

    private LinearLayout adView1;
    ExpandableHeightGridView listView;
    RelativeLayout laybanner;
    private NativeAdLayout nativeAdLayout;
    private NativeAd nativeAd;
    // Created with the activity on the main thread, so the delayed ad runs there.
    private final Handler adHandler = new Handler();

     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad request starts before setContentView. inflateAd looks up native_ad_container, so
        // it relies on the load finishing after the layout is set.
        loadNativeAd();
        setContentView(R.layout.my_creation);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        init();
        getSupportActionBar().hide();
        // If this folder is missing, the grid gets no adapter and no click handler.
        File fileList = Utils.getOutputDirectory(context);
        if (fileList.exists()) {
            this.files = fileList.listFiles();
            Log.e("","");
            this.listView.setAdapter(new Ad_Creation(this.context, this.files));


            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                     if (!Splash.ads) {

                        String videopath = MyCreation.this.files[position].getAbsolutePath();
                        Intent i = new Intent(MyCreation.this.context, MyPreview.class);
                        i.putExtra("path", videopath);
                        MyCreation.this.startActivity(i);

                     } else if (Splash.counter == Splash.increment) {

                        // Example: with counter 3, taps at increment 1 and 2 raise it to 2 and 3,
                        // the third tap reaches this branch and shows the ad, and counting
                        // restarts from 1. The preview is started before show is called.
                        if (Splash.interstitialAd.isAdLoaded()) {
                            Splash.increment = 1;
                            String videopath = MyCreation.this.files[position].getAbsolutePath();
                            Intent i = new Intent(MyCreation.this.context, MyPreview.class);
                            i.putExtra("path", videopath);
                            MyCreation.this.startActivity(i);
                            Splash.interstitialAd.show();
                        } else {
                            // Without a loaded ad, increment is left equal to counter, so the next
                            // tap tries the ad again.
                            String videopath = MyCreation.this.files[position].getAbsolutePath();
                            Intent i = new Intent(MyCreation.this.context, MyPreview.class);
                            i.putExtra("path", videopath);
                            MyCreation.this.startActivity(i);
                        }
                    } else {
                        Splash.increment++;
                        String videopath = MyCreation.this.files[position].getAbsolutePath();
                        Intent i = new Intent(MyCreation.this.context, MyPreview.class);
                        i.putExtra("path", videopath);
                        MyCreation.this.startActivity(i);
                    }
                }

             });


        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Passing null removes every pending callback and message on this handler, so the delayed
        // inflateAd cannot run after the activity is gone.
        adHandler.removeCallbacksAndMessages(null);
        // nativeAd is set by loadNativeAd at the start of onCreate, so it is non-null here.
        nativeAd.destroy();
        super.onDestroy();
    }

    public void init() {

        this.listView = findViewById(R.id.list);

        btnback = findViewById(R.id.btnback);

        laybanner = findViewById(R.id.laybanner);

        RelativeLayout.LayoutParams param_back = MyUtils.getParamsR(context, 110, 110);
        param_back.addRule(RelativeLayout.CENTER_VERTICAL);
        this.btnback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyCreation.this.onBackPressed();
            }
        });
    }
    private void loadNativeAd() {
        // The second argument is the placement id, read from Splash.fnative.
        nativeAd = new NativeAd(this, Splash.fnative);
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e("FBAudienceNetwork", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("FBAudienceNetwork", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                if (nativeAd == null || nativeAd != ad) {
                    // Ignores a callback for any other ad object, or one arriving when the field
                    // is null.
                    return;
                }
                // Inflate Native Ad into Container
                inflateAd(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d("FBAudienceNetwork", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d("FBAudienceNetwork", "Native ad impression logged!");
            }


        };
        nativeAd.setAdListener(nativeAdListener);

        nativeAd.loadAd();

        // Show the ad again after a 15-minute delay
        showNativeAdWithDelay();
    }private void showNativeAdWithDelay() {
        // 15 × 60 × 1000 = 900,000 ms; the runnable is posted once, not on a repeating schedule.
        final int delayMillis = 15 * 60 * 1000; // 15 minutes in milliseconds

        // If the ad has not loaded or has been invalidated by then, the runnable does nothing and
        // nothing is rescheduled.
        adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Check if the ad is loaded before showing
                if (nativeAd != null && nativeAd.isAdLoaded()) {
                    // Check if the ad has been previously invalidated
                    if (!nativeAd.isAdInvalidated()) {
                        // Show the ad
                        inflateAd(nativeAd);
                    }
                }
            }
        }, delayMillis);
    }
    /**
     * Builds a fresh ad view from native_ad_layout on each call. unregisterView first detaches the
     * ad from any earlier views so it can be registered again below.
     */
    private void inflateAd(NativeAd nativeAd) {
        nativeAd.unregisterView();

        nativeAdLayout = findViewById(R.id.native_ad_container);

        // Add the Ad view into the ad container.
        LayoutInflater inflater = LayoutInflater.from(this);
        adView1 = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, nativeAdLayout, false);
        // The container is cleared first, so a later call replaces the ad view.
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView1);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        // ad_choices_container is cleared before the options view goes in at index 0, so repeated
        // calls leave just one.
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = adView1.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView1.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView1.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView1.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView1.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView1.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView1.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE, so the button keeps its space when the ad has no call to
        // action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the title and button take clicks; the media and icon views are passed separately to
        // registerViewForInteraction.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(
                adView1,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }
}
