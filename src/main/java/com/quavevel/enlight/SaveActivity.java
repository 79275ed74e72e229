/*
 * Lets the user pick an output size for a stored project and hands the project to a Save task that
 * writes an .mp4 file, then opens MyPreview on the result. onCreate reloads the project by the id
 * in the parcelled extra and shows its duration. It maps a seek bar range of 0–480 to sizes
 * 600–1080 through ResolutionSeekListener, which writes the chosen size into the project and saves
 * it when the user lets go. A tap on the save button runs startSaving with a timestamped output
 * path; the task is kept across configuration changes through
 * onRetainCustomNonConfigurationInstance and picked up again in onCreate. A native ad is loaded
 * into the same screen and bound again after 15 minutes.
 */
package com.quavevel.enlight;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.quavevel.enlight.DataView.DataBaseHelper;
import com.quavevel.enlight.controllers.ActivityHolder;
import com.quavevel.enlight.controllers.Save;
import com.quavevel.enlight.controllers.Tools_control;
import com.quavevel.enlight.controllers.Utils;
import com.quavevel.enlight.myPonto.Projecto;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SaveActivity extends AppCompatActivity {
    ImageView btnback;
    /**
     * Intent extra key under which the caller puts the project parcel; read in onCreate.
     */
    public static String projectKey = "PROJETO";
    /**
     * Set by startSaving or taken from the retained instance in onCreate, and set back to null
     * when a save finishes.
     */
    public Save saveTask;
    /**
     * Initialised when the instance is constructed, before onCreate runs, with the activity as its
     * context.
     */
    public DataBaseHelper dbHelper = DataBaseHelper.getInstance(this);

    public Projecto project;
    private SeekBar seekResolution;
    private ImageView btnsave;

    private NumberFormat numberFormat;
    private TextView settempo;

    public static int maxResolution = 1080;
    public static int minResolution = 600;
    /**
     * (600 + 1080) / 2 = 840, the size that onCreate compares the project's resolution against.
     */
    public static int middleResolution = (SaveActivity.minResolution + SaveActivity.maxResolution) / 2;

    /**
     * The project's larger side capped at 1080 and raised to an even number in onCreate.
     */
    private float targetSize;
    public TextView setresolution;

    private void updateColorState(boolean large) {
    }

    public void onResolutionChanged(int maxdimension) {
    }

    /**
     * useProvidedSurface goes to the task's setKeepFrames; every saveClick branch passes false.
     */
    public void startSaving(boolean useProvidedSurface) {
        // Until the save ends or fails, a touch outside doesn't close the activity and the
        // orientation is fixed, so a sensor rotation doesn't recreate it mid-save; onSaveFailed
        // undoes both.
        setFinishOnTouchOutside(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        saveTask = new Save(this, project);
        saveTask.setDuration(project.getDuration());
        saveTask.setResolution(project.getResolution());
        saveTask.setKeepFrames(useProvidedSurface);
        Date c = Calendar.getInstance().getTime();
        // A 24-hour clock to the second, so each save gets a name of its own.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String formattedDate = "Motion_" + df.format(c);
        File dir = Utils.getVideoDir(getApplicationContext());
        // Produces <video dir>/Motion_yyyyMMdd_HHmmss.mp4.
        File outputFile = new File(dir.getPath() + "/" + formattedDate + ".mp4");
        saveTask.setCallback(new Save.SaveCallback() {
            SaveActivity activity = SaveActivity.this;

            @Override
            public void onStep(final int step) {

            }

            @Override
            public void onSaveFinished(File outputFile) {
                // Clearing saveTask lets saveClick start a new save and makes
                // onRetainCustomNonConfigurationInstance hand over nothing.
                activity.saveTask = null;
                // Hides the view that saveClick made visible when the save began.
                JavaActivity.svimage.setVisibility(View.GONE);
                Intent intent = new Intent(SaveActivity.this, MyPreview.class);
                intent.putExtra("path", outputFile.getAbsolutePath());
                startActivity(intent);
                // Finishing after starting MyPreview means that going back from the preview skips
                // this screen.
                finish();
            }

            @Override
            public void onSaveFailed(final String error) {
                // The toast goes through runOnUiThread, so it shows on the main thread whichever
                // thread reports the failure.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    }
                });
                // Restores what startSaving turned off, so the user can leave, rotate or try
                // again.
                activity.setFinishOnTouchOutside(true);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        // Decoded on each save from R.drawable.lupa_mask and given to the task together with the
        // output path.
        Bitmap lupa = BitmapFactory.decodeResource(getResources(), R.drawable.lupa_mask,null);
        saveTask.execute(outputFile.getPath(), lupa);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("salvar_video_titulo");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_save);
        getSupportActionBar().hide();
        loadNativeAd();
        this.btnsave = findViewById(R.id.btSalvar);
        btnback = findViewById(R.id.btnback);

        layresolution = findViewById(R.id.layresolution);
        laytime = findViewById(R.id.laytime);
        layscroll = findViewById(R.id.layscroll);
        // layresolution, laytime and layscroll are fields declared after onCreate; MyUtils sizes
        // the first two and the back button here.
        layresolution.setLayoutParams(MyUtils.getParamsL(this, 1000, 350));

        laytime.setLayoutParams(MyUtils.getParamsL(this, 1000, 120));
        RelativeLayout.LayoutParams layoutParams = MyUtils.getParamsR(this, 110, 110);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btnback.setLayoutParams(layoutParams);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // ActivityHolder is set up with this activity only when nothing has initialised it yet.
        if (ActivityHolder.getInstance() == null) {
            ActivityHolder.init(this);
        }


        // The parcelled project is used only for its id; the full project is reloaded from
        // dbHelper and attached to this activity and helper before any of its values are read.
        this.project = getIntent().getParcelableExtra(projectKey);
        this.project = this.dbHelper.loadProject(this.project.getId());
        this.project.attach(this, this.dbHelper);
        settempo = findViewById(R.id.txTempoSave);
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);
        // Duration is in milliseconds and shown with at most one decimal digit; 12345 gives "12.3
        // Seconds", with the default locale's decimal mark.
        float duration = project.getDuration();
        settempo.setText(numberFormat.format(duration / 1000.0f) + " Seconds");
        seekResolution = findViewById(R.id.seekResolucaoSave);
        // Range 0 to 480, one step for each size unit above 600.
        seekResolution.setMax(maxResolution - minResolution);
        setresolution = findViewById(R.id.txResolucaoSave);
        // Set before the setProgress calls below, so those calls already update the label and the
        // project.
        seekResolution.setOnSeekBarChangeListener(new ResolutionSeekListener(this));

        // A 1920x1080 project gives min(1920, 1080) = 1080; a 721x500 project gives 721, which the
        // next line raises to 722.
        this.targetSize = Math.min(Math.max(project.getHeight(), project.getWidth()), maxResolution);
        // round up to an even size
        this.targetSize = this.targetSize % 2.0f != 0.0f ? this.targetSize + 1.0f : this.targetSize;


        // The project's stored size, which becomes seek bar progress size − 600.
        int size = project.getResolution();
        Save save;
        // Both branches run the same steps, so the outcome doesn't depend on this comparison with
        // 840.
        if (size > middleResolution) {
            this.seekResolution.setProgress(1);
            this.seekResolution.setProgress(2);
            // setProgress notifies the listener only when the value changes, so stepping through 1
            // and 2 first makes sure the final size reaches ResolutionSeekListener. For size 602
            // the call with 2 fires it and this call is skipped. Values outside 0–480 are clamped,
            // so a stored 500 lands on 0 and rewrites the project's resolution to 600 in memory
            // only.
            this.seekResolution.setProgress(size - minResolution);
            this.btnsave.setOnClickListener(new saveClick(this));
            setFinishOnTouchOutside(true);
            // Non-null only when a previous instance handed its Save over through
            // onRetainCustomNonConfigurationInstance.
            save = (Save) getLastCustomNonConfigurationInstance();
        } else {
            this.seekResolution.setProgress(1);
            this.seekResolution.setProgress(2);
            this.seekResolution.setProgress(size - minResolution);
            this.btnsave.setOnClickListener(new saveClick(this));
            setFinishOnTouchOutside(true);
            save = (Save) getLastCustomNonConfigurationInstance();
        }
        if (save != null) {
            this.saveTask = save;
            // The retained task is reattached to this new activity; if it is still running,
            // touch-outside stays off and the task resumes.
            this.saveTask.attach(this);
            if (this.saveTask.isRunning()) {
                setFinishOnTouchOutside(false);
                this.saveTask.resume();
            }
        }
        updateColorState(false);
    }

    LinearLayout layresolution, laytime;
    ScrollView layscroll;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the current Save, or null, to the instance created after a configuration change.
        return saveTask;
    }

    @Override
    public void onDestroy() {
        // Clears the delayed ad runnable before destroying the ad, so it can't bind an ad that is
        // already destroyed.
        adHandler.removeCallbacksAndMessages(null);
        nativeAd.destroy();
        super.onDestroy();
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onStop() {

        super.onStop();
        // Hides the view that saveClick shows whenever the activity leaves the screen.
        JavaActivity.svimage.setVisibility(View.GONE);
    }

    class saveClick implements View.OnClickListener {
        final SaveActivity activity;

        saveClick(SaveActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // A second tap while the save runs would write the same file again.
            if (activity.saveTask != null && activity.saveTask.isRunning()) return;
            // With Splash.ads false, the save starts with no interstitial counting.
            if(!Splash.ads)
            {
                JavaActivity.svimage.setVisibility(View.VISIBLE);
                activity.startSaving(false);
            }else{
                // Splash.increment counts taps up to Splash.counter. With counter 3 and increment
                // 1, two taps raise increment to 3, and the third shows the interstitial, if
                // loaded, and resets increment to 1.
                if(Splash.counter==Splash.increment){
                    if(Splash.interstitialAd.isAdLoaded()){
                        Splash.increment=1;
                        JavaActivity.svimage.setVisibility(View.VISIBLE);
                        activity.startSaving(false);
                        // The save is started before the interstitial shows, so it runs while the
                        // ad is on screen.
                        Splash.interstitialAd.show();
                    }else{
                        // increment is not reset here, so it still equals counter and the next tap
                        // checks for a loaded ad again.
                        JavaActivity.svimage.setVisibility(View.VISIBLE);
                        activity.startSaving(false);
                    }
                }else{
                    Splash.increment++;
                    JavaActivity.svimage.setVisibility(View.VISIBLE);
                    activity.startSaving(false);
                }
            }


        }
    }

    /**
     * Holds two dialog button listeners: RetryAdClickListener asks Utils.reloadAd to reload for
     * the activity, and NotLoadedClickListener shows the ad-not-loaded message as a long toast.
     */
    class AdDialogClickListener implements View.OnClickListener {
        final SaveActivity activity;

        AdDialogClickListener(SaveActivity activity) {
            this.activity = activity;
        }

        class RetryAdClickListener implements DialogInterface.OnClickListener {
            final AdDialogClickListener holder;

            RetryAdClickListener(AdDialogClickListener holder) {
                this.holder = holder;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.reloadAd(this.holder.activity);
            }
        }

        class NotLoadedClickListener implements DialogInterface.OnClickListener {
            final AdDialogClickListener holder;

            NotLoadedClickListener(AdDialogClickListener holder) {
                this.holder = holder;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(this.holder.activity, this.holder.activity.getResources().getString(R.string.save_msg_propaganda_nao_carregada), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onClick(View v) {
        }
    }

    class ResolutionSeekListener implements SeekBar.OnSeekBarChangeListener {
        final SaveActivity activity;

        ResolutionSeekListener(SaveActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With a max of 480 this is 600 + progress; progress 121 gives 721, which is raised to
            // 722 below.
            int resolution = SaveActivity.minResolution + Math.round((((float) progress) / seekBar.getMax()) * (SaveActivity.maxResolution - SaveActivity.minResolution));
            // Odd sizes go up by one, so the result is even; progress 480 gives 1080 and stays
            // there.
            if (resolution % 2 != 0) {
                resolution++;
            }
            StringBuilder sb = new StringBuilder();
            // In landscape the chosen size is the width and the height follows the aspect ratio:
            // 722 on a 1920x1080 project shows "722x406" (722 × 0.5625 = 406.1).
            if (this.activity.project.getWidth() > this.activity.project.getHeight()) {
                sb.append(resolution);
                sb.append("x");
                sb.append(Math.round(resolution * (((float) this.activity.project.getHeight()) / this.activity.project.getWidth())));
            } else {
                // Otherwise the chosen size is the height and the label reads width, " x ",
                // height, so 722 on a 1080x1920 project shows "406 x 722"; a square project also
                // takes this branch.
                sb.append(Math.round(resolution * (((float) this.activity.project.getWidth()) / this.activity.project.getHeight())));
                sb.append(" x ");
                sb.append(resolution);
            }

            this.activity.setresolution.setText(sb.toString());
            this.activity.onResolutionChanged(resolution);
            // Only changes the project in memory; it reaches the database in onStopTrackingTouch.
            this.activity.project.setResolution(resolution);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saves once when the user lets go, so dragging doesn't write on every step and the
            // setProgress calls in onCreate never save.
            this.activity.project.save(this.activity.dbHelper);
        }
    }


    private NativeAd nativeAd;
    private NativeAdLayout nativeAdLayout;
    private LinearLayout adView1;
    /**
     * Used only for the delayed ad runnable, which lets onDestroy clear it.
     */
    private final Handler adHandler = new Handler();

    private void loadNativeAd()
    {
        // Splash.fnative is passed as the ad's id; the request starts at loadAd below.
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
        // Posted right after the request, so it runs 15 minutes later whether or not onAdLoaded
        // has already bound the ad.
        showNativeAdWithDelay();
    }
    private void showNativeAdWithDelay() {
        adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only an ad that is still loaded and not invalidated is bound again.
                if(nativeAd == null || !nativeAd.isAdLoaded() || nativeAd.isAdInvalidated()){
                    return;
                }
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
        // Looked up on every call; only the container's children change.
        nativeAdLayout = findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        // attachToRoot is false so the container's layout params are applied without adding the
        // view. The explicit addView below then adds it in place of the last one.
        adView1 = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, nativeAdLayout, false);
        // Clearing first keeps exactly one ad view in the container after repeated calls.
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView1);
        // Found through the whole window after addView, so it can also sit inside the ad view that
        // was just added.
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
        // INVISIBLE rather than GONE keeps the button's space when the ad has no call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
        // Only the title and the button are registered as clickable; the other views just show ad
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
