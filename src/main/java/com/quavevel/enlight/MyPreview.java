/*
 * Plays a video file full screen from the path in the "path" intent extra, and shows a native ad
 * on the same screen. Once the VideoView is prepared, playback starts and updateTimeTask, posted
 * through mHandler, copies the playback position into the seek bar every 100 ms. Dragging the bar
 * stops that polling, and releasing it seeks and restarts the polling. init must run before the
 * listeners in onCreate are set, because it creates mHandler, the views and updateTimeTask. The ad
 * is bound to its container when it loads, and bound again by a runnable posted on mHandler 900000
 * ms (15 minutes) later.
 */
package com.quavevel.enlight;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

public class MyPreview extends AppCompatActivity {
    VideoView videoView;
    Context cn=this;
    String path;
    ImageView btnback,btnplaypause;
    SeekBar seekBar;
    /**
     * Created in init on the main thread and shared by the progress polling and the delayed ad
     * runnable.
     */
    public Handler mHandler;
    /**
     * Reposts itself on each run, so once started it keeps ticking until its callbacks are
     * removed.
     */
    Runnable updateTimeTask;
    RelativeLayout laymain,laybanner;
    LinearLayout layseek;
    private NativeAd nativeAd;
    private NativeAdLayout nativeAdLayout;
    private LinearLayout adView1;

    @Override
    public void onDestroy() {
        // Both the progress polling and the delayed ad are posted through mHandler.
        mHandler.removeCallbacksAndMessages(null);
        // Destroyed after the handler is cleared, so the delayed runnable can no longer bind an ad
        // that is already destroyed.
        nativeAd.destroy();
        super.onDestroy();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_preview);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Comes before loadNativeAd and the listeners below, which all use mHandler or the views
        // that init looks up.
        init();
        loadNativeAd();
        getSupportActionBar().hide();
        path= getIntent().getStringExtra("path");
        // Preparing the file ends in onPrepared below, and nothing plays before that.
        videoView.setVideoPath(path);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // getDuration is in milliseconds, so progress equals the playback position in ms;
                // a 90 s clip gives max 90000.
                seekBar.setMax(videoView.getDuration());
                videoView.start();
                // First post of the polling chain; updateTimeTask reposts itself from then on.
                updateProgressBar();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only the icon changes; the polling keeps running after the clip ends.
                btnplaypause.setImageResource(R.drawable.pre_play);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops polling so the 100 ms ticks don't pull the thumb back while the user drags
                // it.
                mHandler.removeCallbacks(updateTimeTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Removing again before reposting keeps a single pending copy of updateTimeTask,
                // so the ticks don't double up.
                mHandler.removeCallbacks(updateTimeTask);
                // The bar's max is the duration, so the progress is already a position in ms and
                // goes straight to seekTo.
                videoView.seekTo(seekBar.getProgress());
                updateProgressBar();
            }
        });
        btnplaypause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the player's actual state, not the icon, so a tap after completion
                // starts playback again.
                if (videoView.isPlaying()){
                    videoView.pause();
                    btnplaypause.setImageResource(R.drawable.pre_play);
                }else{
                    videoView.start();
                    btnplaypause.setImageResource(R.drawable.pre_pause);
                }

            }
        });
    }
    public void init() {

        laybanner = findViewById(R.id.laybanner);
        btnplaypause = findViewById(R.id.btnplaypause);
        mHandler = new Handler();
        layseek = findViewById(R.id.layseek);
        videoView = findViewById(R.id.full_video_view);
        btnback = findViewById(R.id.btnback);
        seekBar = findViewById(R.id.seek);
        laymain = findViewById(R.id.laymain);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        updateTimeTask = new Runnable() {
            @Override
            public void run() {
                // Max is refreshed on every tick along with progress, so both follow the same
                // player state.
                seekBar.setProgress(videoView.getCurrentPosition());
                seekBar.setMax(videoView.getDuration());
                // Passing this continues the chain; it stops only through removeCallbacks or the
                // clear in onDestroy.
                mHandler.postDelayed(this, 100);
            }
        };
    }
    public void updateProgressBar() {
        mHandler.postDelayed(updateTimeTask, 100);
    }
    @Override
    public void onBackPressed() {
        // Playback is paused before the default back handling closes the activity.
        pauseVideo();
        super.onBackPressed();
    }
    public void pauseVideo() {
        if(videoView.isPlaying())
        {
            videoView.pause();
        }
    }
    private void loadNativeAd()
    {
        // Splash.fnative is passed as the ad's id; nothing is requested until loadAd below.
        nativeAd = new NativeAd(this, Splash.fnative);
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                Log.e("FBAudienceNetwork", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("FBAudienceNetwork", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only handle the ad this activity requested
                if(nativeAd == null || nativeAd != ad){
                    return;
                }
                // Inflate Native Ad into Container
                inflateAd(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {

                Log.d("FBAudienceNetwork", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {

                Log.d("FBAudienceNetwork", "Native ad impression logged!");
            }
        });

        // load
        nativeAd.loadAd();
        // Posted right after loadAd, so it fires 15 minutes after the request, whether or not
        // onAdLoaded has already bound the ad.
        showNativeAdWithDelay();
    }
    private void showNativeAdWithDelay() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips an ad that never loaded or was invalidated in the meantime, so only a
                // still-valid ad is bound again.
                if(nativeAd == null || !nativeAd.isAdLoaded() || nativeAd.isAdInvalidated()){
                    return;
                }
                // Takes the same path as onAdLoaded, so the ad view is rebuilt from scratch.
                inflateAd(nativeAd);

            }
        }, 900000);
    }
    /**
     * Each call replaces the ad view in native_ad_container with a new one and rebinds the ad to it.
     */
    private void inflateAd(NativeAd nativeAd) {
        // Unregister last ad
        nativeAd.unregisterView();
        // Looked up on every call; the container stays and only its children are swapped.
        nativeAdLayout = findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        // attachToRoot is false so the container's layout params are applied without adding the
        // view. The explicit addView below then adds it in place of the last one.
        adView1 = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, nativeAdLayout, false);
        // Clearing first means repeated calls keep exactly one ad view in the container.
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView1);
        // Searched through the whole window after addView, so the container can also be found
        // inside the ad view that was just added.
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeAd, nativeAdLayout);
        // Emptied first so a rebind doesn't stack a second options view.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        AdIconView nativeAdIcon = adView1.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView1.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView1.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView1.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView1.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView1.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView1.findViewById(R.id.native_ad_call_to_action);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
        // Only the title and the button are registered as clickable; the other fields just show ad
        // content.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nativeAd.registerViewForInteraction(
                adView1,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }

}
