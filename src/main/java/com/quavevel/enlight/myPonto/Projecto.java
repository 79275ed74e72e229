/*
 * Holds one photo project: the photo bitmap, an optional mask, the points placed on it, a loop
 * tempo and an output resolution, and keeps them in the projecto and ponto tables through
 * DataBaseHelper. A project comes either from a picked photo or from a projecto row; the row
 * constructor decodes the photo file and the mask blob, caps the photo's size, and then reads the
 * points by the row id. Editor points are scaled by getScale() before they are stored, and the
 * shared row id links each editor point to its stored copy for later updates and removals. The id
 * stays -1 until insertIntoDatabase runs, and save() chooses insert or update by that value.
 */
package com.quavevel.enlight.myPonto;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavevel.enlight.DataView.DataBaseHelper;
import com.quavevel.enlight.SaveActivity;
import com.quavevel.enlight.controllers.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One edited photo. Its points and mask are kept at the photo's own size; the editor works on the
 * photo with its longer side at 800 px, and getScale() is the photo's size over the editor's.
 * The parcel carries no bitmaps: the receiver loads the project again by its id.
 */
public class Projecto implements Parcelable {

    /**
     * The editor's longer side in px. getScale divides the photo's longer side by it, so a 1600 x
     * 1200 photo gives 1600 / 800 = 2.
     */
    private static final float editorSize = 800f;

    /**
     * -1 means no projecto row yet. save() checks this value, and reloadPontos and the update
     * calls use it as the row key.
     */
    private long id = -1;
    private String name;
    private String originalPath;
    private Bitmap bitmap;
    private Bitmap maskBitmap;
    private int maxSize;
    /**
     * Loop length in ms, so 6000 is a six-second loop. getDuration returns the same value.
     */
    private int tempo = 6000;
    private int resolution = SaveActivity.middleResolution;
    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so removePontos can remove from this list
     * inside its for-each without a ConcurrentModificationException.
     */
    private List<Ponto> pontos = new CopyOnWriteArrayList<Ponto>();

    /**
     * Starts a new project with id -1. Nothing is written to the database until save or
     * insertIntoDatabase runs.
     */
    public Projecto(String name, Bitmap bitmap, String savedImagePath) {
        this.name = name;
        this.bitmap = bitmap;
        this.originalPath = savedImagePath;
    }

    /**
     * A stored project from its row; the photo is read from its file.
     */
    public Projecto(DataBaseHelper db, Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column, so
        // the cursor must carry every projecto column read here.
        id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        originalPath = cursor.getString(cursor.getColumnIndexOrThrow("path"));
        tempo = cursor.getInt(cursor.getColumnIndexOrThrow("tempo"));
        resolution = cursor.getInt(cursor.getColumnIndexOrThrow("resolution"));
        byte[] mask = cursor.getBlob(cursor.getColumnIndexOrThrow("mask"));
        // A NULL blob leaves maskBitmap null, which matches values() writing null when there is no
        // mask.
        if (mask != null) maskBitmap = BitmapFactory.decodeByteArray(mask, 0, mask.length);
        // The bitmap is decoded before setMaxSize runs, because setMaxSize only resizes a bitmap
        // that is already there.
        if (originalPath != null) bitmap = BitmapFactory.decodeFile(originalPath);
        setMaxSize(cursor.getInt(cursor.getColumnIndexOrThrow("max_size")));
        // This must come after id is read, since the point query selects rows by projecto_id = id.
        reloadPontos(db);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: long, string, string, int,
     * int. The bitmaps, maxSize and points stay unset.
     */
    private Projecto(Parcel in) {
        id = in.readLong();
        name = in.readString();
        originalPath = in.readString();
        tempo = in.readInt();
        resolution = in.readInt();
    }

    public long getId() {
        return id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public void setMaskBitmap(Bitmap maskBitmap) {
        this.maskBitmap = maskBitmap;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    /**
     * Writes the photo to a file again when the project has none. True when it has one then.
     */
    public boolean restoreFiles(Context context, DataBaseHelper db) {
        // Without a bitmap there is nothing to write, so the project stays without a file.
        if (bitmap == null) return false;
        try {
            // If the write throws, the method returns before originalPath or the database changes.
            originalPath = Utils.saveBitmapFile(context, bitmap, name);
        } catch (IOException e) {
            return false;
        }
        // Writes the new path into the existing row with an update keyed by id.
        saveToDatabase(db);
        // saveBitmapFile can still return null without throwing, so the result is checked here
        // rather than assumed true.
        return originalPath != null;
    }

    public float getScale() {
        // Throws if bitmap is null, so a project rebuilt from a parcel needs its bitmap before
        // this is called.
        return Math.max(bitmap.getWidth(), bitmap.getHeight()) / editorSize;
    }

    public List<Ponto> getPontos() {
        return pontos;
    }

    public void reloadPontos(DataBaseHelper db) {
        List<Ponto> lidos = new CopyOnWriteArrayList<Ponto>();
        // Ordering by id keeps the points in the order their rows were inserted.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, x, y, target_x, target_y, fixed FROM ponto WHERE projecto_id = ? ORDER BY id", new String[]{String.valueOf(id)});
        while (cursor.moveToNext()) {
            // A fixed point is rebuilt from x and y alone and its target columns are ignored. A
            // moving point takes both its position and its target.
            Ponto ponto = cursor.getInt(5) != 0
                    ? new Ponto(cursor.getFloat(1), cursor.getFloat(2), true)
                    : new Ponto(cursor.getFloat(1), cursor.getFloat(2), cursor.getFloat(3), cursor.getFloat(4));
            ponto.id = cursor.getLong(0);
            lidos.add(ponto);
        }
        cursor.close();
        // The new list is built apart and swapped in at the end, so code holding the old list
        // never sees a half-filled one.
        pontos = lidos;
    }

    private ContentValues values(Ponto ponto) {
        ContentValues values = new ContentValues();
        values.put("projecto_id", id);
        values.put("x", ponto.getX());
        values.put("y", ponto.getY());
        values.put("target_x", ponto.getTargetX());
        values.put("target_y", ponto.getTargetY());
        // Stored as 1 or 0 because SQLite has no boolean type; reloadPontos reads it back with
        // getInt(5) != 0.
        values.put("fixed", ponto.isFixed() ? 1 : 0);
        return values;
    }

    /**
     * Stores an editor point at the project's scale; the editor's point keeps the new row's id.
     */
    public void insertPonto(DataBaseHelper db, Ponto ponto) {
        // The stored point is scaled by getScale(). For an 800 px photo the scale is 1, so editor
        // and stored coordinates agree.
        Ponto stored = ponto.scale(getScale());
        stored.id = db.getWritableDatabase().insert("ponto", null, values(stored));
        // The editor's point takes the new row id, so later updatePonto and removePontos calls,
        // which match rows by id, reach this row.
        ponto.id = stored.id;
        pontos.add(stored);
    }

    public void updatePonto(DataBaseHelper db, Ponto ponto) {
        Ponto stored = ponto.scale(getScale());
        // The update is keyed by the editor point's id, which insertPonto copied from the row.
        db.getWritableDatabase().update("ponto", values(stored), "id = ?", new String[]{String.valueOf(ponto.id)});
        for (int i = 0; i < pontos.size(); i++) {
            // Replaces every list entry with that id by the newly scaled point, so the list
            // matches the row just written.
            if (pontos.get(i).id == ponto.id) pontos.set(i, stored);
        }
    }

    /**
     * The given editor points leave the project.
     */
    public void removePontos(DataBaseHelper db, List<Ponto> removidos) {
        for (Ponto ponto : removidos) {
            // Each removed point costs one delete by id. A point whose id matches no row deletes
            // nothing.
            db.getWritableDatabase().delete("ponto", "id = ?", new String[]{String.valueOf(ponto.id)});
            for (Ponto p : pontos) {
                // Safe inside the loop because the list is copy-on-write (see the pontos field).
                if (p.id == ponto.id) pontos.remove(p);
            }
        }
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", originalPath);
        values.put("max_size", maxSize);
        values.put("tempo", tempo);
        values.put("resolution", resolution);
        // Stays null when there is no mask, so the mask column is written as NULL.
        byte[] mask = null;
        if (maskBitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the mask's alpha survives the round trip through the blob.
            maskBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            mask = out.toByteArray();
        }
        // Every call re-encodes the whole mask, so each save or update rewrites the blob.
        values.put("mask", mask);
        return values;
    }

    public void insertIntoDatabase(DataBaseHelper db) {
        // SQLiteDatabase.insert returns -1 when the insert fails, which leaves id at -1 and makes
        // a later save() try to insert again.
        id = db.getWritableDatabase().insert("projecto", null, values());
    }

    public void saveToDatabase(DataBaseHelper db) {
        db.getWritableDatabase().update("projecto", values(), "id = ?", new String[]{String.valueOf(id)});
    }

    public void save(DataBaseHelper db) {
        // A project with id -1 has no row yet, so it is inserted. Any other project updates its
        // row.
        if (id == -1) insertIntoDatabase(db);
        else saveToDatabase(db);
    }

    /**
     * A project loaded for another screen gets its photo file back the way openProject does.
     */
    public void attach(Activity activity, DataBaseHelper db) {
        // Only a project without a photo path writes its bitmap out again; one that has a path is
        // left as it is.
        if (originalPath == null) restoreFiles(activity, db);
    }

    /**
     * The photo is kept with its longer side at most maxSize.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        // A maxSize of 0 or less, or a photo already within it, leaves the bitmap untouched.
        if (bitmap != null && maxSize > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSize) {
            // Example: a 1600 x 1200 photo with maxSize 800 gives f = 800 / 1600 = 0.5.
            float f = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
            // With f = 0.5 the photo becomes round(800) x round(600). The scaled bitmap replaces
            // the old one, so getScale and getWidth then report the smaller size.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * f), Math.round(bitmap.getHeight() * f), true);
        }
    }

    public int getTempo() {
        return tempo;
    }

    public void setTempo(int tempo) {
        this.tempo = tempo;
    }

    /**
     * One loop of the animation at the project's tempo, in ms.
     */
    public int getDuration() {
        return tempo;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the order Projecto(Parcel) reads in. No bitmaps or
        // points are written.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(originalPath);
        dest.writeInt(tempo);
        dest.writeInt(resolution);
    }

    public static final Creator<Projecto> CREATOR = new Creator<Projecto>() {
        @Override
        public Projecto createFromParcel(Parcel in) {
            // Builds a project with only id, name, path, tempo and resolution set; bitmap is null
            // until it is loaded again.
            return new Projecto(in);
        }

        @Override
        public Projecto[] newArray(int size) {
            return new Projecto[size];
        }
    };
}
