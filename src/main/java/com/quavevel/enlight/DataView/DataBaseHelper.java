package com.quavevel.enlight.DataView;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavevel.enlight.myPonto.Projecto;

import java.io.File;

/**
 * The projects' store: one row per project (photo file path, mask as PNG, tempo, resolution) and
 * one row per point. getInstance and create hand out the same single helper.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "projetos.db";
    private static final int DATABASE_VERSION = 1;

    private static DataBaseHelper instance = null;

    private DataBaseHelper(Context context) {
        super(new ApplicationContext(context), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DataBaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new DataBaseHelper(context);
        return instance;
    }

    public static DataBaseHelper create(Context context) {
        return getInstance(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE projecto (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT,"
                + " max_size INTEGER, tempo INTEGER, resolution INTEGER, mask BLOB)");
        db.execSQL("CREATE TABLE ponto (id INTEGER PRIMARY KEY AUTOINCREMENT, projecto_id INTEGER,"
                + " x REAL, y REAL, target_x REAL, target_y REAL, fixed INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Projecto findProjectoById(long id) {
        return findProjecto("SELECT * FROM projecto WHERE id = ?", new String[]{String.valueOf(id)});
    }

    public Projecto findLastProjecto() {
        return findProjecto("SELECT * FROM projecto ORDER BY id DESC LIMIT 1", null);
    }

    public Projecto loadProject(long id) {
        return findProjectoById(id);
    }

    private Projecto findProjecto(String sql, String[] args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? new Projecto(this, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The activities build the helper in a field initialiser, before they have a base context, so
     * the application context is looked up only when the database file is first opened: through
     * getDatabasePath from Android 9, through openOrCreateDatabase before it.
     */
    private static class ApplicationContext extends ContextWrapper {
        private Context context;

        ApplicationContext(Context context) {
            super(null);
            this.context = context;
        }

        @Override
        public File getDatabasePath(String name) {
            context = context.getApplicationContext();
            return context.getDatabasePath(name);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            context = context.getApplicationContext();
            return context.openOrCreateDatabase(name, mode, factory, errorHandler);
        }
    }
}
