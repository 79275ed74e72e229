/*
 * Shows the open Projecto's image in a zoomable view and turns touches into edits: placing or
 * dragging Ponto points, laying chains of points, painting or erasing a mask, and selecting points
 * for deletion. Point and mask edits are written through Projecto to the database and pushed to
 * Hist_control. A project arrives from a shared image, a gallery pick, a project id in a result
 * intent, or the id kept in shared preferences, and openProject alone makes it current after
 * closeCurrentProject has reset tools and zoom. Tool callbacks from Tools_control, scale gestures
 * and touches all end in refreshImage, which renders the current frame and pushes it to the view.
 * Storage access goes through one permission request code, 2, whose callback field is swapped
 * before each request.
 */
package com.quavevel.enlight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quavevel.enlight.DataView.DataBaseHelper;
import com.quavevel.enlight.controllers.ActivityHolder;
import com.quavevel.enlight.controllers.Anim_control;
import com.quavevel.enlight.controllers.Hist_control;
import com.quavevel.enlight.controllers.Tools_control;
import com.quavevel.enlight.controllers.Utils;
import com.quavevel.enlight.myPonto.Ponto;
import com.quavevel.enlight.myPonto.Projecto;
import com.quavevel.enlight.views.LupaImageView;
import com.quavevel.enlight.views.ZoomImageView;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JavaActivity extends AppCompatActivity {
    /**
     * Kept as a Context alias for the MyUtils sizing calls in init.
     */
    Context context=this;
    static {
        // Runs once when the class loads, before any instance inflates a layout, so AppCompat can
        // inflate vector drawables from resources on older API levels.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The action to run once storage permission is granted. onCreate and requestStoragePermission
     * replace it before each request with code 2, and onRequestPermissionsResult calls it, so it
     * must be set before such a request is made.
     */
    private PermissionCallback permissionCallback;

    /**
     * The open project. It is null until openProject succeeds, and only openProject assigns it.
     */
    public Projecto projecto;
    /**
     * The point the current gesture is placing or dragging. ACTION_DOWN sets it, and ACTION_MOVE
     * and ACTION_UP read it, so it belongs to one gesture at a time.
     */
    public Ponto currentPonto;
    /**
     * Created by openProject. Callbacks such as onSpeedToolOpened, onTempoCommitted and
     * onDeleteSelected use it without a check, so they assume a project has been opened.
     */
    public Anim_control animControl;
    public Tools_control toolsControl;
    public Hist_control histControl;
    /**
     * Last frame built by refreshImage. The brush and sequence previews size their canvases from
     * it, so it must exist before a size change is reported.
     */
    public Bitmap currentBitmap;
    /**
     * A mutable copy of the mask taken at ACTION_DOWN in modes 3 and 6. On ACTION_UP it goes to
     * history as the before state, next to the new mask.
     */
    public Bitmap maskBitmap;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP. ACTION_MOVE edits anything only while it is
     * true.
     */
    public boolean touching = false;
    /**
     * Down position in image coordinates, after the view matrix has been inverted in onTouch.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Points laid during one mode 5 stroke. Each mode 5 ACTION_DOWN replaces it, and ACTION_UP
     * pushes the whole list to history as one entry.
     */
    public List<Ponto> pontoList = new CopyOnWriteArrayList<>();

    public LupaImageView lupaImageView;
    private RelativeLayout.LayoutParams lupaLayoutParams;
    private boolean useOriginal = false;

    /**
     * Static so that setPlayicon can reach the play button without an instance. init refreshes
     * them on each onCreate.
     */
    public static ImageView btnback , play, save;
    RelativeLayout mainLayout;

    public ZoomImageView zoomImage;
    public static ImageView toolPreview, svimage;
    public static ImageView gal_btn;
    public static View brushToolsView;
    /**
     * The one helper used by every database call in this class, including the background save in
     * SaveBitmapTask.
     */
    public DataBaseHelper dataBaseHelper = DataBaseHelper.create(this);
    private HorizontalScrollView horizonScroll;
    /**
     * True only between a successful openProject and the next closeCurrentProject. While it is
     * false, refreshImage, animation frames and editing touches do nothing, and the image
     * container opens the gallery.
     */
    public boolean projectLoaded = false;
    /**
     * Null until onCreateOptionsMenu runs, and every use checks for that.
     */
    public Menu menu;

    RelativeLayout spExt;
    LinearLayout imageContainer;

    /**
     * Filled in onCreate and static, so other classes can read screen metrics without an activity
     * reference.
     */
    public static DisplayMetrics displayMetrics;

    LinearLayout layscroll;
    RelativeLayout laytop,laybanner;
    LinearLayout.LayoutParams layoutParams;

    ImageView titleImage;
    /**
     * Points to the most recently created activity, set in onCreate.
     */
    public static JavaActivity instance;

    /**
     * Looks up every view and sizes the buttons through MyUtils. It must run after setContentView,
     * because all the lookups read the inflated layout, and before the listeners in onCreate are
     * attached.
     */
    @SuppressLint("WrongConstant")
    public void init()
    {

        laybanner=findViewById(R.id.laybanner);
        btnback=findViewById(R.id.back);
        mainLayout=findViewById(R.id.layoutPrincipal);
        zoomImage = findViewById(R.id.imageView);
        toolPreview = findViewById(R.id.imageDetalhesTools);
        svimage= findViewById(R.id.svimge);
        // Hidden at start. The save button shows it just before SaveActivity opens.
        svimage.setVisibility(View.GONE);
        spExt = findViewById(R.id.sp_ext);
        imageContainer = findViewById(R.id.imageee);
        toolPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        spExt.setVisibility(View.VISIBLE);
        titleImage = findViewById(R.id.ivNomeTopo);
        // Clicks on the title image are taken and nothing happens.
        titleImage.setOnClickListener(new NoOpClickListener(this));
        gal_btn = findViewById(R.id.chooseimg);
        horizonScroll = findViewById(R.id.toolBar);
        layscroll= findViewById(R.id.layscroll);
        play=findViewById(R.id.play);
        play.setImageResource(R.drawable.play);
        save=findViewById(R.id.save);
        laytop=findViewById(R.id.laytop);
        brushToolsView = findViewById(R.id.layseekbars);

        // Play and save share one LayoutParams object, so both always have the same size.
        layoutParams= MyUtils.getParamsL(context,110,110);
        play.setLayoutParams(layoutParams);
        save.setLayoutParams(layoutParams);
        MyUtils.getParamsR(context,1080,200);



        //back

        RelativeLayout.LayoutParams params = MyUtils. getParamsR(context,110,110);

        params.addRule(RelativeLayout.CENTER_VERTICAL);
        btnback.setLayoutParams(params);

        MyUtils.getParamsL(context,1080,200);

        // The strip height scales with screen height against a reference of 1920. On a 2340 px
        // tall screen, 2340 * 200 / 1920 = 243 px after integer division.
        layscroll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,getResources().getDisplayMetrics().heightPixels * 200 / 1920 ));
        //gallary
        gal_btn.setLayoutParams(MyUtils.getParamsL(context,100,97));



    }
    /**
     * Puts the play icon back. It is static and reads the static play field, so it works only
     * after init has run at least once.
     */
    public static void setPlayicon(){

        play.setImageResource(R.drawable.play);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        displayMetrics=getResources().getDisplayMetrics();
        // The window flags are set before setContentView, so the layout is laid out full screen
        // from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_java);
        getSupportActionBar().hide();
        instance = this;
        // A shared photo starts the app here, without the splash.
        if (Splash.interstitialAd == null) {
            Splash.loadInterstitial(this);
        }
        ActivityHolder.init(this);
        // init must come before the listener setup below, because that setup dereferences the
        // views it finds.
        init();


        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed( );
            }
        });

        // Toggles playback. isToolActive decides the direction, and the button icon is switched to
        // match the new state.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toolsControl.resetSelection();
                if (toolsControl.isToolActive()) {
                    toolsControl.closeSpeedTool();
                    play.setImageResource(R.drawable.play);

                } else {
                    toolsControl.openSpeedTool();
                    play.setImageResource(R.drawable.pause);
                }


            }

        });

        // Every path prepares the screen the same way before SaveActivity opens: it shows svimage,
        // resets the play icon, clears the selection, stops playback and resets zoom. The paths
        // differ only in how Splash.increment moves and whether the interstitial shows.
        save.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {

                if (!Splash.ads){
                    svimage.setVisibility(View.VISIBLE);
                    play.setImageResource(R.drawable.play);
                    toolsControl.resetSelection();
                    toolsControl.closeSpeedTool();
                    zoomImage.reset();
                    Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                    intent.putExtra(SaveActivity.projectKey, projecto);
                    startActivity(intent);
                }else if (Splash.counter == Splash.increment) {
                    if (Splash.interstitialAd.isAdLoaded()) {

                        Splash.increment = 1;


                        svimage.setVisibility(View.VISIBLE);
                        play.setImageResource(R.drawable.play);
                        toolsControl.resetSelection();
                        toolsControl.closeSpeedTool();
                        zoomImage.reset();
                        Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                        intent.putExtra(SaveActivity.projectKey, projecto);
                        startActivity(intent);
                        // The ad is shown after startActivity, so it appears over SaveActivity.
                        Splash.interstitialAd.show();

                    } else {
                        svimage.setVisibility(View.VISIBLE);
                        play.setImageResource(R.drawable.play);
                        toolsControl.resetSelection();
                        toolsControl.closeSpeedTool();
                        zoomImage.reset();
                        Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                        intent.putExtra(SaveActivity.projectKey, projecto);
                        startActivity(intent);

                    }
                }
                else {
                    Splash.increment = Splash.increment + 1;

                    svimage.setVisibility(View.VISIBLE);
                    play.setImageResource(R.drawable.play);
                    toolsControl.resetSelection();
                    toolsControl.closeSpeedTool();
                    zoomImage.reset();
                    Intent intent = new Intent(JavaActivity.this, SaveActivity.class);
                    intent.putExtra(SaveActivity.projectKey, projecto);
                    startActivity(intent);
                }


            }

        });

        projectLoaded = false;

        Log.w("-------2", "sdfwef");


        // Acts only while no project is loaded, so a tap on an empty screen starts the gallery
        // flow.
        imageContainer.setOnClickListener(new ImageContainerClickListener(this));


        gal_btn.setOnClickListener(new GalleryClickListener(this));

        // The tool bar and preview stay hidden until openProject makes them visible.
        horizonScroll.setVisibility(View.INVISIBLE);
        toolPreview.setVisibility(View.INVISIBLE);

        lupaImageView = findViewById(R.id.imageZoom);

        lupaImageView.setVisibility(View.INVISIBLE);
        lupaImageView.setLayoutParams(MyUtils.getParamsR(context,300,300));
        // A hardware layer for the image view, which is redrawn on every touch move and animation
        // frame.
        zoomImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        histControl = Hist_control.getInstance();
        toolsControl = Tools_control.getInstance(this);
        // From here, tool changes, pinch scaling and touches on the image all feed back into
        // refreshImage.
        toolsControl.setListener(new ToolsListener(this));
        zoomImage.setScaleListener(new ImageScaleListener(this));
        zoomImage.setOnTouchListener(new ImageTouchListener(this));

        // Zoom is on only in mode 7, the same rule that onSpeedToolClosed applies again.
        if (toolsControl.getMode() == 7) {
            zoomImage.setZoomAtivado(true);
        }
        else {
            zoomImage.setZoomAtivado(false);
        }

        // Runs only on a fresh start, not on recreation. A shared image becomes a new project, and
        // the early return skips both the permission request and loading the last project.
        if (savedInstanceState == null) {
            final
            Intent intent = getIntent();
            final
            String action = intent.getAction();
            final
            String type = intent.getType();

            if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                    histControl.reset();
                    loadImageFromUri(intent.getParcelableExtra(Intent.EXTRA_STREAM));
                    return;
                }
            }
        }

        // Without a shared image, the last project opens once storage permission is granted.
        permissionCallback = new LastProjectPermissionCallback(this);
        Utils.requestPermissionsWithDialog(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
                getResources().getText(R.string.permissao_titulo).toString(), getResources().getText(R.string.permissao_texto).toString(),
                2, permissionCallback);
    }

    /**
     * Used as permissionCallback on start, so a grant opens the project last recorded in
     * preferences.
     */
    class LastProjectPermissionCallback implements PermissionCallback {
        final JavaActivity activity;

        LastProjectPermissionCallback(JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPermissionGranted() {
            Log.i("INFO", "LOADING ULTIMO PROJETO ....");
            activity.loadLastProject();
        }
    }

    @RequiresApi(api = 17)
    public void adjustLupaSide(float x, float y) {
        int halfWidth = lupaImageView.getWidth() / 2;
        // removeRule needs API 17. A touch near the top end corner moves the magnifier to the
        // start side. For a 300 px magnifier (halfWidth = 150) on a 1080 px wide image, that means
        // x > 630 and y within 450 px of the image top.
        if (x > zoomImage.getWidth() - lupaImageView.getWidth() - halfWidth && y < zoomImage.getY() + lupaImageView.getHeight() + halfWidth) {
            RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) lupaImageView.getLayoutParams();
            layoutparams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutparams.addRule(RelativeLayout.ALIGN_PARENT_START);
            lupaImageView.setLayoutParams(layoutparams);
        }
        // This is the mirror case: a touch near the start edge moves the view back to the end
        // side. With halfWidth 150 the test is x < 450. If the image is narrower than 900 px, both
        // tests can pass, and this second one wins because it runs last.
        if (x < lupaImageView.getWidth() + halfWidth && y < zoomImage.getY() + lupaImageView.getHeight() + halfWidth) {
            lupaLayoutParams=(RelativeLayout.LayoutParams) lupaImageView.getLayoutParams();
                    lupaLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            lupaLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            lupaImageView.setLayoutParams(lupaLayoutParams);
        }
    }

    /**
     * The mask from Tools_control is at working size. It is scaled by the project scale before
     * being stored. For example, at scale 0.5 a 2000x1500 mask is stored as 1000x750, and
     * openProject multiplies by 1/0.5 to get 2000x1500 back. A null bitmap changes nothing and
     * starts no save.
     */
    public void applyScaledBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            projecto.setMaskBitmap(Bitmap.createScaledBitmap(bitmap, Math.round(projecto.getScale() * bitmap.getWidth()), Math.round(projecto.getScale() * bitmap.getHeight()), true));
            // The save runs on a background thread and reads activity.projecto when it runs, not
            // when it is posted.
            new SaveBitmapTask(this).execute();
        }
    }

    /**
     * Both items are visible only while a project is set. Each call retints both icons white.
     */
    public void updateMenuIcons(Menu menu) {
        if (menu != null) {
            MenuItem menuitem = menu.findItem(R.id.action_save);
            menuitem.setIcon(Utils.getTintedDrawable(this, R.drawable.back, Color.WHITE));
            menuitem.setVisible(projecto != null);
            menuitem = menu.findItem(R.id.action_preview);
            menuitem.setIcon(Utils.getTintedDrawable(this, R.drawable.play, Color.WHITE));
            menuitem.setVisible(projecto != null);
        }
    }

    @SuppressLint("WrongConstant")
    private void openProject(Projecto project) {
        // A result that names a project no longer stored leaves the open one as it is.
        if (project == null) return;
        // The current project is closed before the restore is tried. If the restore fails, the new
        // project is only written to the database, projectLoaded stays false and the tools stay
        // disabled.
        closeCurrentProject();
        // Because of short-circuit evaluation, restoreFiles runs only when the project has no
        // original path.
        if (project.getOriginalPath() != null || project.restoreFiles(this, dataBaseHelper)) {
            toolPreview.setClickable(false);
            // commit writes synchronously, so the id is stored before the project is shown.
            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).edit();
            // loadLastProject reads this key back to reopen the same project on the next start.
            editor.putLong("idUltimoProjeto", project.getId());
            editor.commit();
            projecto = project;
            projectLoaded = true;
            toolsControl.setToolsEnabled(true);
            if (project.getMaskBitmap() != null) {
                // This reverses the scaling in applyScaledBitmap, so Tools_control gets the mask
                // back at working size.
                toolsControl.setMaskBitmap(Bitmap.createScaledBitmap(project.getMaskBitmap(), Math.round((1.0F / project.getScale()) * project.getMaskBitmap().getWidth()), Math.round((1.0F / project.getScale()) * project.getMaskBitmap().getHeight()), true));
            }
            horizonScroll.setVisibility(View.VISIBLE);
            toolPreview.setVisibility(View.VISIBLE);
            updateMenuIcons(menu);
            // A new Anim_control is made for each opened project, and the frame listener is
            // attached to it again.
            animControl = Anim_control.initInstance(projecto);
            animControl.setFrameListener(new AnimationBitmapListener(this));
            // This runs after projectLoaded is set, because refreshImage does nothing while it is
            // false.
            refreshImage();
            return;
        } else {
            project.saveToDatabase(dataBaseHelper);
            return;
        }
    }

    /**
     * Forwards animation frames to the image view only while a project is loaded and a tool is
     * active. Otherwise refreshImage alone sets the view's bitmap.
     */
    class AnimationBitmapListener implements Anim_control.FrameListener {
        final JavaActivity activity;

        AnimationBitmapListener(JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFrame(Bitmap bitmap) {
            if (activity.projectLoaded && activity.toolsControl.isToolActive()) {
                activity.zoomImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Tries the stored id first, using -1 to mean no id is stored. If that id no longer exists in
     * the database, the key is removed and the most recent project is used instead. With neither,
     * it falls back to the start screen's pick result.
     */
    public void loadLastProject() {
        SharedPreferences sharedpreferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        long id = sharedpreferences.getLong("idUltimoProjeto", -1L);
        if (id != -1L) {
            Projecto stored = dataBaseHelper.findProjectoById(id);
            if (stored != null) {
                openProject(stored);
                Log.w("-----5-----dfgre", "dfgerfg");
                return;
            }
            sharedpreferences.edit().remove("idUltimoProjeto").commit();
        }
        Projecto last = dataBaseHelper.findLastProjecto();
        if (last != null) {
            Log.w("-----6-----dfgre", "dfgerfg");
            openProject(last);
        } else {
            // With no project at all, the start screen's pick result is replayed, and the preview
            // stays clickable so an image can be chosen.
            // The preview stays clickable only while no project exists, and openProject turns this
            // off again.
            toolPreview.setClickable(true);
            // Reuses the intent and codes that StartScreenActivity kept in static fields, through
            // the same branching as onActivityResult.
            loadPickResult(StartScreenActivity.intent, StartScreenActivity.requestCode, StartScreenActivity.resultCode);
        }
    }

    /**
     * Stops playback, resets zoom and hides the preview, then handles the result like
     * onActivityResult. A project id takes precedence over a gallery pick.
     */
    @SuppressLint("WrongConstant")
    public void loadPickResult(Intent intent, int requestCode, int resultCode) {


        toolsControl.closeSpeedTool();
        zoomImage.reset();
        toolPreview.setVisibility(View.GONE);
        if (intent != null) {
            if (intent.hasExtra("idProjeto")) {
                histControl.reset();
                // A missing or stale id gives openProject a null project, which it ignores.
                openProject(dataBaseHelper.findProjectoById(intent.getLongExtra("idProjeto", -1L)));
            } else if (requestCode == 1 && resultCode == RESULT_OK) {
                histControl.reset();
                loadImageFromUri(intent.getData());
            }
        }
        // If the current project has been removed from the database, it falls back to the last
        // stored project so the screen does not keep a deleted one.
        if (projecto != null && dataBaseHelper.findProjectoById(projecto.getId()) == null) {
            histControl.reset();
            loadLastProject();
        }
    }

    /**
     * Playback and zoom are reset before permissionCallback is swapped to the gallery pick, so a
     * grant leads to the chooser.
     */
    public void requestStoragePermission() {


        toolsControl.closeSpeedTool();
        zoomImage.reset();
        permissionCallback = new GalleryPickPermissionCallback(this);
        Utils.requestPermissionsWithDialog(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
                getResources().getText(R.string.permissao_titulo).toString(), getResources().getText(R.string.permissao_texto).toString(),
                2,
                permissionCallback);
    }

    /**
     * Opens a chooser for an image pick, with request code 1. If no activity can handle the
     * intent, nothing happens and no result arrives.
     */
    class GalleryPickPermissionCallback implements PermissionCallback {
        final JavaActivity activity;

        GalleryPickPermissionCallback(JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPermissionGranted() {
            Intent intent = new Intent("android.intent.action.PICK", android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.tools_escolha_imagem)), 1);
            }
        }
    }

    /**
     * Animation is stopped only when a controller exists. Tool state, tool enablement, zoom and
     * projectLoaded are reset every time.
     */
    private void closeCurrentProject() {
        if (animControl != null) {
            animControl.stop(this);
            toolsControl.closeSpeedTool();
        }
        projectLoaded = false;
        toolsControl.init();
        toolsControl.setToolsEnabled(false);
        zoomImage.reset();
    }

    /**
     * Decodes the image in two passes, keeps it as a new project, stores it and opens it. Any
     * exception shows the load-failure toast and leaves the current project as it was. This
     * includes a failed decode, which leaves bitmap null and throws at the first dereference.
     */
    @SuppressLint("WrongConstant")
    public void loadImageFromUri(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass only fills outWidth and outHeight. It consumes the stream, so the stream
        // is opened again for the real decode.
        options.inJustDecodeBounds = true;
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            int size;
            // The target size is the longer side, capped at SaveActivity.maxResolution. For
            // example, a 4000x3000 image with a cap of 2048 gives 2048 for both requested
            // dimensions.
            if (options.outWidth > options.outHeight) {
                size = options.outWidth;
            } else {
                size = options.outHeight;
            }
            if (size > SaveActivity.maxResolution) {
                size = SaveActivity.maxResolution;
            }
            options.inSampleSize = Utils.calculateInSampleSize(options, size, size);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = false;
            // Turns off density scaling, so only inSampleSize changes the decoded size.
            options.inScaled = false;
            inputStream = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            // The name is the project_name string, an underscore and a random number from 0 to
            // 999999.
            String name = (new StringBuilder()).append(getResources().getString(R.string.project_name)).append("_").append((int) (Math.random() * 1000000D)).toString();
            int rotation = Utils.getImageRotation(uri, this);
            inputStream.close();
            if (rotation > 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            // The project receives a mutable ARGB_8888 copy and the path of the file that
            // saveBitmapFile writes. The file is written before the database insert.
            Projecto projecto = new Projecto(name, bitmap.copy(Bitmap.Config.ARGB_8888, true), Utils.saveBitmapFile(this, bitmap, name));
            projecto.setMaxSize(size);
            projecto.insertIntoDatabase(dataBaseHelper);
            // History is cleared so undo cannot reach edits from the previous project.
            projectLoaded = false;
            histControl.reset();
            openProject(projecto);
            return;
        } catch (Exception exception) {
            Toast.makeText(this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing while no project is loaded. It renders the frame at the current zoom scale,
     * draws the tool overlay onto that same bitmap, feeds it to the lupa view in modes 2, 3 and 6,
     * which are the modes whose touches show that view, and then displays it.
     */
    @SuppressLint("WrongConstant")
    public void refreshImage() {
        if (projectLoaded) {
            spExt.setVisibility(View.INVISIBLE);
            currentBitmap = animControl.render(useOriginal, zoomImage.getZoomScale());
            toolsControl.drawOverlay(currentBitmap, zoomImage.getZoomScale());
            if (toolsControl.getMode() == 3 || toolsControl.getMode() == 6 || toolsControl.getMode() == 2) {
                lupaImageView.setImage(currentBitmap, zoomImage.getZoomScale());
            }
            zoomImage.setImageBitmap(currentBitmap);
            zoomImage.invalidate();
        }
    }

    /**
     * A project id in the result takes precedence. Otherwise only a successful result for request
     * code 1 loads an image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("idProjeto")) {
                histControl.reset();
                openProject(dataBaseHelper.findProjectoById(intent.getLongExtra("idProjeto", -1L)));
            } else if (requestCode == 1 && resultCode == RESULT_OK) {
                histControl.reset();
                loadImageFromUri(intent.getData());
            }
        }
        // This runs after either branch, so it also catches a current project deleted in another
        // screen.
        if (projecto != null && dataBaseHelper.findProjectoById(projecto.getId()) == null) {
            histControl.reset();
            loadLastProject();
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onBackPressed() {


        // Back opens StartScreenActivity and finishes this one, instead of returning to whatever
        // lies below it.
        Intent intent = new Intent(this,StartScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();



    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_secundario, menu);
        updateMenuIcons(menu);
        return true;
    }

    @Override
    public void onLowMemory() {
        // Asks for garbage collection before passing the low-memory signal on.
        Runtime.getRuntime().gc();
        super.onLowMemory();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Toast.makeText(this, "NEW INTENT", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            default:
                return super.onOptionsItemSelected(menuitem);

            // Toggles playback in the same way as the play button, but leaves the play button icon
            // as it is.
            case R.id.action_preview:
                toolsControl.resetSelection();
                if (toolsControl.isToolActive()) {
                    toolsControl.closeSpeedTool();
                } else {
                    toolsControl.openSpeedTool();
                }
                return true;

            // Opens SaveActivity after the same preparation as the save button, without the ad
            // logic and without showing svimage.
            case R.id.action_save:
                toolsControl.resetSelection();
                toolsControl.closeSpeedTool();
                zoomImage.reset();
                Intent intent = new Intent(this, SaveActivity.class);
                intent.putExtra(SaveActivity.projectKey, projecto);
                startActivity(intent);
                return true;
        }
    }

    @Override
    public void onPause() {
        // Playback is stopped each time the activity leaves the foreground.
        toolsControl.closeSpeedTool();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        switch (requestCode) {
            default:
                return;

            // Request code 2 matches the storage permission requests. The handler stops at the
            // first denied result; when all are granted it hands on to permissionCallback.
            case 2:
                // An empty grantResults array passes this loop untouched, so the callback still
                // runs.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }

                permissionCallback.onPermissionGranted();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * The action to run after storage permission is granted, held in permissionCallback.
     */
    public interface PermissionCallback {

        void onPermissionGranted();
    }

    /**
     * Saves the project off the UI thread after a mask change. It returns no result and has no UI
     * step.
     */
    class SaveBitmapTask extends AsyncTask {
        final JavaActivity activity;

        SaveBitmapTask(JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public Object doInBackground(Object[] params) {
            activity.projecto.save(activity.dataBaseHelper);
            return null;
        }
    }

    class NoOpClickListener implements View.OnClickListener {
        final JavaActivity activity;

        NoOpClickListener(JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {}
    }

    /**
     * Opens the gallery flow only while no project is loaded.
     */
    class ImageContainerClickListener implements View.OnClickListener {
        final JavaActivity activity;

        ImageContainerClickListener(JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            if (!activity.projectLoaded)
                activity.requestStoragePermission();
        }
    }

    /**
     * A click asks for storage permission and then a gallery pick whether or not a project is
     * loaded. The play icon is reset at once, before any pick.
     */
    class GalleryClickListener implements View.OnClickListener {
        final JavaActivity activity;

        GalleryClickListener(JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            if (activity.projectLoaded) {
                activity.requestStoragePermission();
            }
            else
                activity.requestStoragePermission();
            setPlayicon();
        }
    }

    /**
     * Receives Tools_control events. Most tool selections turn zoom off and redraw, and only
     * onZoomSelected turns it on.
     */
    class ToolsListener implements Tools_control.ToolListener {
        final JavaActivity activity;

        ToolsListener(JavaActivity activity) {
            this.activity = activity;
        }

        /**
         * Draws the brush bitmap centred on a transparent canvas the size of the current frame, at
         * the default alpha, and shows it for one second. For example, a 200x200 brush on a
         * 1080x1440 frame is drawn at (440, 620). A null bitmap does nothing.
         */
        @Override
        public void onBrushSizeChanged(int size, Bitmap bitmap) {
            if (bitmap != null) {
                Bitmap preview = Bitmap.createBitmap(activity.currentBitmap.getWidth(), activity.currentBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(preview);
                float left = preview.getWidth() / 2.0F - bitmap.getWidth() / 2.0F;
                float top = preview.getHeight() / 2.0F - bitmap.getHeight() / 2.0F;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);
                paint.setAlpha(Tools_control.getDefaultAlpha());
                canvas.drawBitmap(bitmap, left, top, paint);
                toolPreview.setImageBitmap(preview);
                toolPreview.setVisibility(View.VISIBLE);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    @SuppressLint("WrongConstant")
                    public void run() {
                        toolPreview.setVisibility(View.GONE);
                    }
                }, 1000L);
                Log.w("------imagemCirculo", "" + preview);
            }
            return;
        }

        @Override
        @SuppressLint("WrongConstant")
        public void onSequenceSizeChanged(int size, Bitmap bitmap) {
            if (bitmap != null) {
                Bitmap preview = Bitmap.createBitmap(activity.currentBitmap.getWidth(), 50, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(preview);
                canvas.drawColor(Color.argb(Tools_control.getDefaultAlpha(), 0, 0, 0));
                canvas.drawBitmap(bitmap, preview.getWidth() / 2 - bitmap.getWidth() / 2, preview.getHeight() / 2, null);
                toolPreview.setImageBitmap(preview);
                toolPreview.setVisibility(View.VISIBLE);

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toolPreview.setVisibility(View.GONE);

                    }
                }, 1000L);
                Log.w("--------imagemCirculo", "" + preview);
            } else {
                activity.zoomImage.setZoomAtivado(false);
                activity.refreshImage();
            }
        }

        /**
         * Zoom comes back only in mode 7. The animation stops, the menu icon goes back to play,
         * and a still frame is drawn.
         */
        @Override
        public void onSpeedToolClosed() {
            if (activity.toolsControl.getMode() == 7) {
                activity.zoomImage.setZoomAtivado(true);
            }
            if (activity.animControl != null) {
                activity.animControl.stop(activity);
            }
            if (activity.menu != null) {
                MenuItem menuitem = activity.menu.findItem(R.id.action_preview);
                menuitem.setIcon(Utils.getTintedDrawable(activity, R.drawable.play, Color.WHITE));
            }
            activity.refreshImage();
        }

        /**
         * Needs an open project, because it dereferences projecto and animControl. Points are
         * reloaded from the database so playback uses the stored set. The project tempo is applied
         * to both the tool delay and the animation duration before the animation starts.
         */
        @Override
        public void onSpeedToolOpened() {
            activity.zoomImage.reset();
            if (activity.toolsControl.getMode() == 7) {
                activity.zoomImage.setZoomAtivado(false);
            }
            activity.projecto.reloadPontos(activity.dataBaseHelper);
            activity.toolsControl.setSpeedDelay(activity.projecto.getTempo());
            activity.animControl.setDuration(activity.projecto.getTempo());
            activity.animControl.startAnimation();
            if (activity.menu != null) {
                MenuItem menuitem = activity.menu.findItem(R.id.action_preview);
                menuitem.setIcon(Utils.getTintedDrawable(activity, R.drawable.pause, Color.WHITE));
            }
        }

        @Override
        public void onStabilizeSelected() {
            activity.zoomImage.setZoomAtivado(false);
            activity.refreshImage();
        }

        /**
         * The committed tempo is stored in the project and saved, unlike onTempoPreview, which
         * changes only the animation duration.
         */
        @Override
        public void onTempoCommitted(int tempo) {
            activity.animControl.setDuration(tempo);
            activity.projecto.setTempo(tempo);
            activity.projecto.save(activity.dataBaseHelper);
        }

        @Override
        public void onTempoPreview(int tempo) {
            activity.animControl.setDuration(tempo);
        }

        @Override
        public void onZoomSelected() {
            activity.zoomImage.setZoomAtivado(true);
            activity.refreshImage();
        }

        @Override
        public void onMotionSelected() {
            activity.zoomImage.setZoomAtivado(false);
            activity.refreshImage();
        }

        @Override
        public void onSequenceSelected() {
            activity.zoomImage.setZoomAtivado(false);
            activity.refreshImage();
        }

        @Override
        public void onMaskSelected() {
            activity.zoomImage.setZoomAtivado(false);
            activity.refreshImage();
        }

        @Override
        public void onEraserSelected() {
            activity.zoomImage.setZoomAtivado(false);
            activity.refreshImage();
        }

        @Override
        public void onSelectSelected() {
            activity.zoomImage.setZoomAtivado(false);
            activity.refreshImage();
        }

        /**
         * Selected points are removed from the database, from the animation and, through the
         * history, as one entry. A null or empty selection skips all three. The delete control is
         * hidden and the screen is redrawn in every case.
         */
        @Override
        public void onDeleteSelected() {
            List<Ponto> list = activity.animControl.getSelectedPontos();
            if (list != null && !list.isEmpty()) {
                activity.projecto.removePontos(activity.dataBaseHelper, list);
                activity.animControl.removeSelectedPontos();
                activity.histControl.pushPoints(list, false);
            }
            activity.toolsControl.setDeleteVisible(false);
            activity.zoomImage.setZoomAtivado(false);
            activity.refreshImage();
            activity.updateMenuIcons(activity.menu);
        }
    }

    /**
     * Redraws on each scale step, because render and the tool overlay take the current zoom scale.
     */
    class ImageScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final JavaActivity activity;

        ImageScaleListener(JavaActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            activity.refreshImage();
            return super.onScale(detector);
        }
    }

    /**
     * Edits happen only while a project is loaded and no tool is active. In every other case the
     * method returns false and leaves the event to the view's own handling.
     */
    class ImageTouchListener implements View.OnTouchListener {
        final JavaActivity activity;

        ImageTouchListener(JavaActivity activity) {
            this.activity = activity;
        }

    @Override
    @SuppressLint("WrongConstant")
    @RequiresApi(api = 17)
    public boolean onTouch(View view, MotionEvent motionevent) {
            if (activity.projectLoaded) {
                if (!activity.toolsControl.isToolActive()) {
                    // The position is read at the action's pointer index, so a multi-touch event
                    // uses the pointer that caused it.
                    int pointerIndex = motionevent.getActionIndex();
                    float[] point = new float[2];
                    point[0] = motionevent.getX(pointerIndex);
                    point[1] = motionevent.getY(pointerIndex);
                    // Map the touch point from view coordinates to image coordinates
                    Matrix matrix = new Matrix();
                    // The inverted image matrix, shifted by the scroll offset, maps view points to
                    // image points. For example, with a matrix that only scales by 2 and no
                    // scroll, a touch at (300, 400) maps to (150, 200).
                    activity.zoomImage.getImageMatrix().invert(matrix);
                    matrix.postTranslate(activity.zoomImage.getScrollX(), activity.zoomImage.getScrollY());
                    matrix.mapPoints(point);
                    float x = point[0];
                    float y = point[1];
                    // Built fresh from the mapped point on every event. It is the end point for
                    // selection, the target of the distance test and the point mode 2 inserts.
                    Ponto ponto = new Ponto(x, y, true);
                    // Every touch clears the selected-point check and hides the speed tool.
                    activity.toolsControl.setSelectedPontoCheck(false);
                    activity.toolsControl.setSpeedToolVisible(false);



                    // Records the down point in image coordinates, then starts the action for the
                    // current mode.
                    if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
                        activity.touching = true;
                        activity.touchDownX = x;
                        activity.touchDownY = y;
                        activity.currentPonto = new Ponto(activity.touchDownX, activity.touchDownY, true);

                        switch (activity.toolsControl.getMode()) {
                            default:
                                break;

                            // Clears any earlier selection before a new rectangle is dragged.
                            case 4:
                                activity.toolsControl.resetSelection();
                                break;

                            // Shows the lupa view and marks the point as selected in the
                            // animation. Nothing is stored until ACTION_UP.
                            case 2:
                                activity.adjustLupaSide(activity.touchDownX, activity.touchDownY);
                                activity.refreshImage();
                                activity.lupaImageView.setFocus(x, y);
                                activity.lupaImageView.setVisibility(View.VISIBLE);
                                activity.animControl.setSelectedPonto(ponto);
                                break;

                            case 1:
                                // The point is stored at once unless the animation already
                                // contains an equal one. ACTION_UP later writes its final
                                // position.
                                activity.currentPonto = new Ponto(activity.touchDownX, activity.touchDownY, false);
                                if (!activity.animControl.containsPonto(activity.currentPonto)) {
                                    activity.projecto.insertPonto(activity.dataBaseHelper, activity.currentPonto);
                                    activity.animControl.addPonto(activity.currentPonto);
                                }
                                break;

                            case 5:
                                activity.currentPonto = new Ponto(activity.touchDownX, activity.touchDownY, false);
                                // Starts a fresh stroke list, so ACTION_UP pushes only this
                                // stroke's points.
                                activity.pontoList = new CopyOnWriteArrayList<Ponto>();
                                if (!activity.animControl.containsPonto(activity.currentPonto)) {
                                    activity.projecto.insertPonto(activity.dataBaseHelper, activity.currentPonto);
                                    activity.animControl.addPonto(activity.currentPonto);
                                    activity.pontoList.add(activity.currentPonto);
                                }
                                break;

                            case 6:
                                activity.adjustLupaSide(x, y);
                                activity.toolsControl.setBrushVisible(true);
                                // The copy is taken before keepMaskAt changes the mask, so it
                                // holds the before state for history. A null mask leaves
                                // maskBitmap null.
                                activity.maskBitmap = Tools_control.getMaskBitmap();
                                if (activity.maskBitmap != null) {
                                    activity.maskBitmap = activity.maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                activity.toolsControl.keepMaskAt(activity.touchDownX, activity.touchDownY, activity.zoomImage.getZoomScale());
                                activity.refreshImage();
                                activity.lupaImageView.setFocus(x, y);
                                activity.lupaImageView.setVisibility(View.VISIBLE);
                                break;

                            case 3:
                                activity.adjustLupaSide(x, y);
                                activity.toolsControl.setBrushVisible(true);
                                activity.maskBitmap = Tools_control.getMaskBitmap();
                                if (activity.maskBitmap != null) {
                                    activity.maskBitmap = activity.maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                // Same as mode 6, except the mask is erased at the touch instead
                                // of kept.
                                activity.toolsControl.eraseMaskAt(activity.touchDownX, activity.touchDownY, activity.zoomImage.getZoomScale());
                                activity.refreshImage();
                                activity.lupaImageView.setFocus(x, y);
                                activity.lupaImageView.setVisibility(View.VISIBLE);
                                break;
                        }
                        activity.refreshImage();
                        return true;
                    }

                    // Returns true even when no gesture is in progress, so the move is consumed
                    // either way.
                    if (motionevent.getAction() == MotionEvent.ACTION_MOVE) {
                        if (activity.touching) {
                            switch (activity.toolsControl.getMode()) {
                                case 5:
                                    activity.currentPonto.moveTo(x, y);
                                    // The spacing is divided by the zoom scale so it stays the
                                    // same on screen. For example, a sequence size of 60 at zoom 2
                                    // is 30 image pixels.
                                    if (activity.currentPonto.distanceTo(ponto) >= activity.toolsControl.getSequenceSize() / activity.zoomImage.getZoomScale()) {
                                        activity.projecto.updatePonto(activity.dataBaseHelper, activity.currentPonto);
                                        activity.currentPonto = new Ponto(x, y, false);
                                        activity.projecto.insertPonto(activity.dataBaseHelper, activity.currentPonto);
                                        activity.animControl.addPonto(activity.currentPonto);
                                        activity.pontoList.add(activity.currentPonto);
                                    }
                                    break;

                                case 6:
                                    // The lupa side is chosen from raw view coordinates here,
                                    // while the mask edit uses the mapped image point.
                                    activity.adjustLupaSide(motionevent.getX(), motionevent.getY());
                                    activity.toolsControl.keepMaskAt(x, y, activity.zoomImage.getZoomScale());
                                    activity.refreshImage();
                                    activity.lupaImageView.setFocus(x, y);
                                    break;

                                case 3:
                                    activity.adjustLupaSide(motionevent.getX(), motionevent.getY());
                                    activity.toolsControl.eraseMaskAt(x, y, activity.zoomImage.getZoomScale());
                                    activity.refreshImage();
                                    activity.lupaImageView.setFocus(x, y);
                                    break;

                                case 4:
                                    // The selection spans from the down point to the current
                                    // point. The delete control is shown only while the animation
                                    // reports a selected point.
                                    activity.toolsControl.setSelection(activity.currentPonto, ponto, 1.0F / activity.zoomImage.getZoomScale());
                                    if (activity.animControl.hasSelectedPonto()) {
                                        activity.toolsControl.setDeleteVisible(true);
                                        break;
                                    } else {
                                        activity.toolsControl.setDeleteVisible(false);
                                        break;
                                    }

                                case 2:
                                    activity.adjustLupaSide(motionevent.getX(), motionevent.getY());
                                    activity.refreshImage();
                                    activity.lupaImageView.setFocus(x, y);
                                    // The selection marker follows the finger. The point itself is
                                    // added only on ACTION_UP.
                                    activity.animControl.setSelectedPonto(ponto);
                                    break;

                                case 1:
                                    // Only the in-memory point moves during the drag. The database
                                    // is updated on ACTION_UP.
                                    activity.currentPonto.moveTo(x, y);
                                    break;
                            }
                            activity.refreshImage();
                            return true;
                        }
                        return true;
                    } else if (motionevent.getAction() == MotionEvent.ACTION_UP) {
                        // Ends the gesture and hides the lupa view, then commits the mode's edit.
                        activity.touching = false;
                        activity.lupaImageView.setVisibility(View.INVISIBLE);
                        switch (activity.toolsControl.getMode()) {
                            default:
                                break;

                            case 5:
                                activity.currentPonto.moveTo(x, y);
                                activity.projecto.updatePonto(activity.dataBaseHelper, activity.currentPonto);
                                // The whole stroke goes to history as one entry.
                                activity.histControl.pushPoints(activity.pontoList, true);
                                break;

                            case 1:
                                activity.currentPonto.moveTo(x, y);
                                activity.projecto.updatePonto(activity.dataBaseHelper, activity.currentPonto);
                                activity.histControl.pushPoint(activity.currentPonto, true);
                                break;

                            case 2:
                                // The point is added at the lift position, and the selection
                                // marker set during the drag is cleared.
                                activity.projecto.insertPonto(activity.dataBaseHelper, ponto);
                                activity.animControl.addPonto(ponto);
                                activity.histControl.pushPoint(ponto, true);
                                activity.animControl.setSelectedPonto(null);
                                break;

                            case 6:
                                activity.toolsControl.setBrushVisible(false);
                                // The new mask is scaled and saved in the background. History gets
                                // the before copy from ACTION_DOWN together with the new mask. In
                                // this mode only, an exception from pushBitmap is caught and
                                // ignored.
                                Bitmap bitmap = Tools_control.getMaskBitmap();
                                activity.applyScaledBitmap(bitmap);
                                try {
                               activity.histControl.pushBitmap(activity.maskBitmap, bitmap, false);
                                } catch (Exception e) {

                                }
                                break;

                            case 3:
                                activity.toolsControl.setBrushVisible(false);
                                Bitmap bitmap1 = Tools_control.getMaskBitmap();
                                activity.applyScaledBitmap(bitmap1);
                                activity.histControl.pushBitmap(activity.maskBitmap, bitmap1, true);
                                break;

                            case 4:
                                // Fixes the final selection and hides its rectangle. The selection
                                // stays for onDeleteSelected.
                                activity.toolsControl.setSelection(activity.currentPonto, ponto, 1.0F / activity.zoomImage.getZoomScale());
                                activity.toolsControl.setRectVisible(false);
                                break;
                        }
                        // Redraws and refreshes menu visibility after every lift.
                        activity.refreshImage();
                        activity.updateMenuIcons(activity.menu);
                        return true;
                    }
                }
            }
            // Any other action, such as ACTION_CANCEL, returns false and leaves touching as it
            // was.
            return false;
        }
    }
}
