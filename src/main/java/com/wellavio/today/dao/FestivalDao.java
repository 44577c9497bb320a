/*
 * Stores holiday names by locale-style country code and date in the festivals table, and looks one
 * up by exact country and date. A single process-wide instance owns one DatabaseHelper.
 * insertFestivals seeds a fixed list through insertFestival. getFestival runs a parameterised
 * query and maps the first row to a Festival, or returns null when nothing matches.
 */
package com.wellavio.today.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.wellavio.today.model.Festival;

public class FestivalDao {
    private DatabaseHelper mDbHelper;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static FestivalDao sInstance;

    /**
     * Leaves out _id, since getFestivalFromCursor reads only these three columns, by name.
     */
    private static String[] sFestivalsProjection = {
            DatabaseMetaData.TABLE_FESTIVALS_COUNTRY_COL,
            DatabaseMetaData.TABLE_FESTIVALS_DATE_COL,
            DatabaseMetaData.TABLE_FESTIVALS_NAME_COL,
    };

    private FestivalDao(Context context){
        // SQLiteOpenHelper opens or creates the database lazily, on the first getReadableDatabase
        // or getWritableDatabase call.
        mDbHelper = new DatabaseHelper(context);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Only the first caller's
     * context is used, and later ones are ignored.
     */
    public static synchronized FestivalDao getInstance(Context context){
        if (sInstance == null){
            sInstance = new FestivalDao(context);
        }

        return sInstance;
    }

    /**
     * Nothing checks for rows already present, so each call adds the whole list again, and
     * getFestival then returns the first of the matching rows. Each row is written in its own
     * transaction through insertFestival.
     */
    public void insertFestivals(){
        // en_US
        insertFestival("en_US", "2015-05-10", "Mothers' Day");
        insertFestival("en_US", "2015-05-25", "Memorial Day");
        insertFestival("en_US", "2015-06-21", "Fathers' Day");
        insertFestival("en_US", "2015-07-04", "Independence Day");
        insertFestival("en_US", "2015-09-07", "Labor Day");
        insertFestival("en_US", "2015-10-12", "Columbus Day");
        insertFestival("en_US", "2015-10-31", "Halloween");
        insertFestival("en_US", "2015-11-01", "Daylight Saving Time ends");
        insertFestival("en_US", "2015-11-26", "Thanksgiving Day");
        insertFestival("en_US", "2015-12-24", "Christmas Eve");
        insertFestival("en_US", "2015-12-25", "Merry Christmas");
        insertFestival("en_US", "2016-01-01", "Happy New Year");

        // tl_PH
        insertFestival("tl_PH", "2015-05-01", "Labor Day");
        insertFestival("tl_PH", "2015-06-12", "Independence Day");
        insertFestival("tl_PH", "2015-08-21", "Ninoy Aquino Day");
        insertFestival("tl_PH", "2015-08-30", "National Heroes Day");
        insertFestival("tl_PH", "2015-08-31", "National Heroes Day holiday");
        insertFestival("tl_PH", "2015-11-01", "All Saints' Day");
        insertFestival("tl_PH", "2015-11-02", "All Souls' Day");
        insertFestival("tl_PH", "2015-11-30", "Bonifacio Day");
        insertFestival("tl_PH", "2015-12-24", "Christmas Eve");
        insertFestival("tl_PH", "2015-12-25", "Merry Christmas");
        insertFestival("tl_PH", "2015-12-30", "Rizal Day");
        insertFestival("tl_PH", "2016-01-01", "Happy New Year");

        // en_GB
        insertFestival("en_GB","2015-04-23", "St. George's Day");
        insertFestival("en_GB","2015-05-04", "Early May Bank Holiday");
        insertFestival("en_GB","2015-05-08", "Victory in Europe Day");
        insertFestival("en_GB","2015-05-09", "Liberation Day");
        insertFestival("en_GB","2015-05-25", "Spring Bank Holiday");
        insertFestival("en_GB","2015-07-12", "Battle of the Boyne");
        insertFestival("en_GB","2015-07-13" ,"Battle of the Boyne observed");
        insertFestival("en_GB","2015-08-31", "Summer Bank Holiday");
        insertFestival("en_GB","2015-10-25", "Daylight Saving Time ends");
        insertFestival("en_GB","2015-10-31", "Halloween");
        insertFestival("en_GB","2015-11-05", "Guy Fawkes Day");
        insertFestival("en_GB","2015-11-08", "Remembrance Sunday");
        insertFestival("en_GB","2015-11-30", "St Andrew's Day");
        insertFestival("en_GB","2015-12-24", "Christmas Eve");
        insertFestival("en_GB","2015-12-25", "Merry Christmas");
        insertFestival("en_GB","2015-12-28", "Boxing Day");
        insertFestival("en_GB","2016-01-01","Happy New Year");
    }

    private void insertFestival(String country, String date, String name){
        ContentValues cv = new ContentValues();
        cv.put(DatabaseMetaData.TABLE_FESTIVALS_COUNTRY_COL, country);
        cv.put(DatabaseMetaData.TABLE_FESTIVALS_DATE_COL, date);
        cv.put(DatabaseMetaData.TABLE_FESTIVALS_NAME_COL, name);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The transaction wraps a single insert. Calling setTransactionSuccessful before
        // endTransaction is what commits it; without that call, endTransaction rolls it back.
        db.beginTransaction();
        db.insert(DatabaseMetaData.TABLE_FESTIVALS_NAME, null, cv);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public Festival getFestival(String country, String date){
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DatabaseMetaData.TABLE_FESTIVALS_NAME);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String selection = DatabaseMetaData.TABLE_FESTIVALS_DATE_COL + " = ? and "
                + DatabaseMetaData.TABLE_FESTIVALS_COUNTRY_COL + " = ?";
        // The argument order follows the placeholders: date first, then country.
        String[] selectionArgs = {date, country};

        Cursor c = qb.query(db, sFestivalsProjection, selection, selectionArgs, null, null, null);
        // The cursor is closed right after mapping, so getFestivalFromCursor must copy every value
        // out before it returns.
        Festival festival = getFestivalFromCursor(c);
        c.close();

        return festival;
    }

    private Festival getFestivalFromCursor(Cursor c){
        Festival festival = null;
        // moveToFirst returns false on an empty cursor, which leaves festival null. Rows after the
        // first are not read.
        if (c.moveToFirst()){
            festival = new Festival();
            festival.date = c.getString(c.getColumnIndex(DatabaseMetaData.TABLE_FESTIVALS_DATE_COL));
            festival.country = c.getString(c.getColumnIndex(DatabaseMetaData.TABLE_FESTIVALS_COUNTRY_COL));
            festival.name = c.getString(c.getColumnIndex(DatabaseMetaData.TABLE_FESTIVALS_NAME_COL));
        }

        return festival;
    }
}
