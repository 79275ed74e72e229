/*
 * Static helpers: permission prompting, tinted drawables, sample size and EXIF rotation for
 * decoding photos, writing a PNG into app storage, splitting a photo by a mask into a moving layer
 * and a frozen layer, locating the video folder, and reloading the shared interstitial. applyMask
 * and applyInverseMask are complements. Save draws the moving layers first and the inverse-masked
 * photo on top, so the masked area shows the unchanged photo.
 */
package com.quavevel.enlight.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.quavevel.enlight.JavaActivity;
import com.quavevel.enlight.Splash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Runs the callback at once when every permission is granted already; otherwise explains why
     * in a dialog whose OK asks for them with the given code (the answer comes back to
     * onRequestPermissionsResult).
     */
    public static void requestPermissionsWithDialog(final Activity activity, final String[] perms, String title,
                                                    String text, final int requestCode, JavaActivity.PermissionCallback cb) {
        // Every permission is checked even after one fails, so granted stays true only when all
        // are held. An empty perms array counts as granted.
        boolean granted = true;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            cb.onPermissionGranted();
            return;
        }
        // The dialog has only an OK button. Dismissing it in any other way requests nothing, and
        // the callback does not run for this call.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, perms, requestCode);
                    }
                })
                .show();
    }

    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /**
     * The largest power of two that keeps both sides at least the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // options must already hold outWidth and outHeight, as a decode with inJustDecodeBounds
        // leaves them. For example, 4000x3000 with a 1000x1000 request: at 1, the halves 2000 and
        // 1500 are both at least 1000, so the size becomes 2. At 2, 1000 still passes but 750
        // fails, so the result is 2, which decodes to 2000x1500.
        if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
            while (options.outWidth / 2 / inSampleSize >= reqWidth && options.outHeight / 2 / inSampleSize >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The photo's EXIF turn in degrees, 0 when it has none.
     */
    public static int getImageRotation(Uri uri, Context context) {
        try {
            // Only IOException is caught, and a missing or unreadable uri ends as 0 through it.
            InputStream in = context.getContentResolver().openInputStream(uri);
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            in.close();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Mirrored, transposed and undefined orientations also land here and give 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Writes the photo as a PNG in the app's files dir and returns its path.
     */
    public static String saveBitmapFile(Context context, Bitmap bitmap, String name) throws IOException {
        // A second save under the same name replaces the earlier file, because FileOutputStream
        // truncates it.
        File file = new File(context.getFilesDir(), name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    /**
     * The photo without the frozen area (where the mask, drawn at the photo's size, has alpha).
     */
    public static Bitmap applyMask(Bitmap photo, Bitmap mask, Bitmap.Config config) {
        // The photo is copied first. The mask is then drawn with DST_OUT, which multiplies each
        // photo pixel's alpha by one minus the mask's alpha: mask alpha 255 erases the pixel, and
        // mask alpha 128 roughly halves it.
        Bitmap result = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), config);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(photo, 0, 0, null);
        if (mask != null) {
            drawMask(canvas, mask, PorterDuff.Mode.DST_OUT);
        }
        return result;
    }

    /**
     * Only the frozen area of the photo; fully transparent without a mask.
     */
    public static Bitmap applyInverseMask(Bitmap photo, Bitmap mask, Bitmap.Config config) {
        // DST_IN multiplies the photo's alpha by the mask's alpha. Per pixel, this layer's alpha
        // and applyMask's alpha therefore add up to the photo's alpha.
        Bitmap result = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), config);
        if (mask != null) {
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(photo, 0, 0, null);
            drawMask(canvas, mask, PorterDuff.Mode.DST_IN);
        }
        return result;
    }

    private static void drawMask(Canvas canvas, Bitmap mask, PorterDuff.Mode mode) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(mode));
        // A null source rect takes the whole mask and stretches it to the destination canvas, with
        // bitmap filtering, so a mask of any size covers the photo exactly.
        canvas.drawBitmap(mask, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
    }

    /**
     * <external storage>/Movies/PhotoMotion, made if absent.
     */
    public static File getVideoDir(Context context) {
        // The folder sits under the shared external storage root. The boolean from mkdirs is not
        // checked, so the File is returned whether or not the folder could be made.
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies/PhotoMotion");
        dir.mkdirs();
        return dir;
    }

    public static File getOutputDirectory(Context context) {
        // Returns the same folder as getVideoDir.
        return getVideoDir(context);
    }

    public static void reloadAd(Activity activity) {
        // Splash.loadInterstitial must have run in this process first, since it creates the object
        // that is reloaded here.
        Splash.interstitialAd.loadAd();
    }
}
