/*
 * Creates and migrates the app's SQLite database, which holds a statuses table and a festivals
 * table whose names and columns come from DatabaseMetaData. SQLiteOpenHelper calls onCreate when
 * no database file exists and onUpgrade when the stored version is below DATABASE_VERSION. A fresh
 * install therefore gets the whole current schema at once, while older installs reach it through
 * the schema steps in onUpgrade.
 */
package com.wellavio.today.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // The null argument selects the default cursor factory.
        super(context, DatabaseMetaData.DATABASE_NAME, null, DatabaseMetaData.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createStatusesTable(db);
        createFestivalsTable(db);
    }

    private void createStatusesTable(SQLiteDatabase db){
        // Declaring _id as INTEGER PRIMARY KEY makes it the rowid alias, so SQLite assigns it when
        // an insert leaves it out, as both DAOs do.
        db.execSQL("CREATE TABLE " + DatabaseMetaData.TABLE_STATUSES_NAME + " (" + DatabaseMetaData._ID
                + " INTEGER PRIMARY KEY, " + DatabaseMetaData.TABLE_STATUSES_SOURCE_COL
                + " INTEGER," + DatabaseMetaData.TABLE_STATUSES_DATE_COL
                + " TEXT," + DatabaseMetaData.TABLE_STATUSES_TIME_COL + " TEXT,"
                + DatabaseMetaData.TABLE_STATUSES_MESSAGE_COL + " TEXT,"
                + DatabaseMetaData.TABLE_STATUSES_IMAGE_URL_COL + " TEXT,"
                + DatabaseMetaData.TABLE_STATUSES_IMAGE_WIDTH_COL + " INTEGER,"
                + DatabaseMetaData.TABLE_STATUSES_IMAGE_HEIGHT_COL
                + " INTEGER," + DatabaseMetaData.TABLE_STATUSES_VIDEO_COL + " TEXT" +")");
    }

    private void createFestivalsTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE " + DatabaseMetaData.TABLE_FESTIVALS_NAME + " ("
                + DatabaseMetaData._ID + " INTEGER PRIMARY KEY, "
                + DatabaseMetaData.TABLE_FESTIVALS_DATE_COL + " TEXT,"
                + DatabaseMetaData.TABLE_FESTIVALS_NAME_COL + " TEXT,"
                + DatabaseMetaData.TABLE_FESTIVALS_COUNTRY_COL + " TEXT" + ")");
    }

    private void addVideoColumns(SQLiteDatabase db){
        db.execSQL("ALTER TABLE " + DatabaseMetaData.TABLE_STATUSES_NAME + " ADD COLUMN " +  DatabaseMetaData.TABLE_STATUSES_VIDEO_COL + " TEXT");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 2 database already has the festivals table but lacks the video column, while a
        // version 1 database needs both steps. Any other pair of versions leaves the schema
        // unchanged.
        if (oldVersion == 1 && newVersion == 2){
            createFestivalsTable(db);
        } else if(oldVersion == 2 && newVersion ==3){
            addVideoColumns(db);
        } else if(oldVersion == 1 && newVersion == 3){
            createFestivalsTable(db);
            addVideoColumns(db);
        }
    }
}
