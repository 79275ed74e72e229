/*
 * Lists the videos stored under Movies/PhotoMotion on external storage in a three-column grid.
 * onCreate sets up the grid and starts a background task that creates the folder and reads its
 * files. For each file the task builds a micro thumbnail and a VideoItem into the activity's
 * shared lists. onPostExecute then hands those lists to a new AlbumAdapter on the main thread, and
 * a progress dialog shows while the scan runs.
 */
package com.quavevel.enlight;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    public AlbumAdapter adapter;
    File photoDir;
    public RecyclerView recyclerView;
    ImageView titleImage;
    ImageView homeButton;
    /**
     * Index i here matches entry i of videoItems, since both are filled from the same file array
     * by index.
     */
    ArrayList<Bitmap> thumbnails = new ArrayList();
    File[] videoFiles;
    String[] videoNames;
    String[] videoPaths;
    /**
     * The adapter is only created in onPostExecute, after the background task has finished writing
     * this list.
     */
    List<VideoItem> videoItems = new ArrayList();

    class TitleClickListener implements View.OnClickListener {
        final MainActivity activity;

        TitleClickListener(MainActivity a) {
            this.activity = a;
        }

        public void onClick(View v) {
            activity.startActivity(new Intent(this.activity, StartScreenActivity.class));
        }
    }

    class HomeClickListener implements View.OnClickListener {
        final MainActivity activity;

        HomeClickListener(MainActivity a) {
            this.activity = a;
        }

        public void onClick(View v) {
            activity.startActivity(new Intent(this.activity, StartScreenActivity.class));
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, so the dialog
     * and adapter are only touched there.
     */
    class LoadVideosTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        final MainActivity activity;

        LoadVideosTask(MainActivity a) {
            activity = a;
        }

        public String doInBackground(Void... voids) {
            String state = Environment.getExternalStorageState();
            int i;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // File normalizes the repeated separator, giving the storage root followed by
                // Movies/PhotoMotion.
                activity.photoDir = new File(new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory())).append(File.separator).append("/Movies/PhotoMotion/").toString());
                // Whether mkdirs succeeded is settled by the isDirectory test below.
                activity.photoDir.mkdirs();
            } else {
                // A toast needs a looper, which this background thread lacks.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), "Error! No SDCARD Found!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            // photoDir stays null when storage is not mounted, so the scan is skipped and the grid
            // gets empty lists.
            if (activity.photoDir != null && activity.photoDir.isDirectory()) {
                videoFiles = activity.photoDir.listFiles();
                videoPaths = new String[videoFiles.length];
                videoNames = new String[videoFiles.length];
                // A thumbnail that cannot be made is stored as null, which keeps the indices of
                // both lists aligned.
                for (i = 0; i < videoFiles.length; i++) {
                    videoPaths[i] = videoFiles[i].getAbsolutePath();
                    Log.e("----cv----vedipfullpath", videoFiles[i].getAbsolutePath());
                    // Thumbnails are added in file order.
                    thumbnails.add(ThumbnailUtils.createVideoThumbnail(videoPaths[i], MediaStore.Video.Thumbnails.MICRO_KIND));
                    Log.e("------------arraybitmap", thumbnails + "");
                    videoNames[i] = videoFiles[i].getName();
                }
                for (i = 0; i < videoPaths.length; i++) {
                    videoItems.add(new VideoItem(videoPaths[i], videoNames[i]));
                }
            }
            return null;
        }

        public void onPostExecute(String result) {
            super.onPostExecute(result);
            showAdapter(result);
        }

        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Get All Video File...");
            progressDialog.show();
        }

        public String loadFiles(Void... voids) {
            return doInBackground(voids);
        }

        /**
         * Closes the dialog, then wraps the filled lists in a new adapter; a scan that found
         * nothing still yields an empty grid.
         */
        public void showAdapter(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            adapter = new AlbumAdapter(activity, R.layout.listview_item, videoItems, thumbnails);
            recyclerView.setAdapter(adapter);
        }
    }

    private LoadVideosTask loadVideosTask;

    /**
     * The task is kept in a field so onDestroy can reach its dialog.
     */
    private void loadVideos() {
        loadVideosTask = new LoadVideosTask(this);
        loadVideosTask.execute();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main_new);
        this.recyclerView = findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The scan starts before the listeners below are wired, but its results arrive on a later
        // main-thread turn, after onCreate returns.
        loadVideos();
        this.titleImage = findViewById(R.id.ivNomeTopo);
        this.titleImage.setOnClickListener(new TitleClickListener(this));
        this.homeButton = findViewById(R.id.ivHome);
        this.homeButton.setOnClickListener(new HomeClickListener(this));
    }

    public void onResume() {
        super.onResume();
    }

    public void onDestroy() {
        // A scan still running dismisses its dialog again when it ends, which then does nothing.
        loadVideosTask.progressDialog.dismiss();
        super.onDestroy();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows a bitmap as a toast's only view, with the default short duration.
     */
    public static void ToastImage(Context context, Bitmap bit) {
        Toast toast = new Toast(context);
        ImageView view = new ImageView(context);
        view.setImageBitmap(bit);
        toast.setView(view);
        toast.show();
    }
}
