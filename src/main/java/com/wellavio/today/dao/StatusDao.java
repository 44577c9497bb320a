/*
 * Persists Status records, each with optional image data and a video string, in the statuses
 * table, and reads them back by month and day or by source. A row is identified by source, date
 * and message together, and insertStatusesIfNotExist uses existStatus to choose between
 * insertStatus and updateStatus for each item. On write, a missing image becomes an empty path
 * with zero width and height, and a missing video becomes an empty string. getStatusesFromCursor
 * always builds an ImageData for each row, so readers see these placeholders rather than nulls.
 * One instance per process shares one DatabaseHelper.
 */
package com.wellavio.today.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.wellavio.today.model.ImageData;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class StatusDao {
    private DatabaseHelper mDbHelper;
    /**
     * Created by the first getInstance call and kept for the process, so the context passed then
     * is the only one used.
     */
    private static StatusDao sInstance;

    /**
     * Names every stored column except _id, because getStatusesFromCursor looks up each field by
     * name.
     */
    private static String[] sStatusProjection = {
            DatabaseMetaData.TABLE_STATUSES_DATE_COL,
            DatabaseMetaData.TABLE_STATUSES_TIME_COL,
            DatabaseMetaData.TABLE_STATUSES_SOURCE_COL,
            DatabaseMetaData.TABLE_STATUSES_MESSAGE_COL,
            DatabaseMetaData.TABLE_STATUSES_IMAGE_URL_COL,
            DatabaseMetaData.TABLE_STATUSES_IMAGE_WIDTH_COL,
            DatabaseMetaData.TABLE_STATUSES_IMAGE_HEIGHT_COL,
            DatabaseMetaData.TABLE_STATUSES_VIDEO_COL
    };

    private StatusDao(Context context){
        mDbHelper = new DatabaseHelper(context);
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public static synchronized StatusDao getInstance(Context context) {
        if (sInstance == null){
            sInstance = new StatusDao(context);
        }

        return sInstance;
    }

    /**
     * Each status costs one query plus an insert or an update, each in its own transaction. A
     * status that matches a stored row by source, date and message overwrites that row's other
     * columns instead of adding a duplicate.
     */
    public void insertStatusesIfNotExist(List<Status> statuses) {
        for (Status status : statuses) {
            if (!existStatus(status)) {
                insertStatus(status);
            }else{
                updateStatus(status);
            }
        }
    }

    /**
     * Inserts every status without checking for a match, so repeated calls store duplicate rows.
     */
    public void insertStatuses(List<Status> statuses) {
        for (Status status : statuses) {
            insertStatus(status);
        }
    }

    public void insertStatus(Status status){
        ContentValues values = new ContentValues();
        values.put(DatabaseMetaData.TABLE_STATUSES_SOURCE_COL, status.getSource());
        values.put(DatabaseMetaData.TABLE_STATUSES_DATE_COL, status.getDate());
        values.put(DatabaseMetaData.TABLE_STATUSES_TIME_COL, status.getTime());
        values.put(DatabaseMetaData.TABLE_STATUSES_MESSAGE_COL, status.getMessage());

        // Stores an empty string rather than null when the status has no video, the same as
        // updateStatus does.
        String video = "";
        if (Utils.isStringNotEmpty(status.getVideo())){
            video = status.getVideo();
        }
        values.put(DatabaseMetaData.TABLE_STATUSES_VIDEO_COL, video);

        ImageData imageData = status.getImageData();
        // Absent or invalid image data is written as an empty path with zero size, which is the
        // same placeholder that readers get back.
        if (imageData != null && imageData.isValid()) {
            values.put(DatabaseMetaData.TABLE_STATUSES_IMAGE_URL_COL, imageData.getPath());
            values.put(DatabaseMetaData.TABLE_STATUSES_IMAGE_WIDTH_COL, imageData.getWidth());
            values.put(DatabaseMetaData.TABLE_STATUSES_IMAGE_HEIGHT_COL, imageData.getHeight());
        } else {
            values.put(DatabaseMetaData.TABLE_STATUSES_IMAGE_URL_COL, "");
            values.put(DatabaseMetaData.TABLE_STATUSES_IMAGE_WIDTH_COL, 0);
            values.put(DatabaseMetaData.TABLE_STATUSES_IMAGE_HEIGHT_COL, 0);
        }


        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The single insert runs in its own transaction. Marking it successful before
        // endTransaction commits it; otherwise it rolls back.
        db.beginTransaction();
        db.insert(DatabaseMetaData.TABLE_STATUSES_NAME, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Matches rows by source, date and message, as existStatus does; if none matches, nothing is
     * inserted. The text form of source still matches the INTEGER column under SQLite type affinity.
     */
    public void updateStatus (Status status){
        ContentValues values = new ContentValues();
        values.put(DatabaseMetaData.TABLE_STATUSES_SOURCE_COL, status.getSource());
        values.put(DatabaseMetaData.TABLE_STATUSES_DATE_COL, status.getDate());
        values.put(DatabaseMetaData.TABLE_STATUSES_TIME_COL, status.getTime());
        values.put(DatabaseMetaData.TABLE_STATUSES_MESSAGE_COL, status.getMessage());

        // Applies the same video and image handling as insertStatus, so an updated row has the
        // same shape as a freshly inserted one.
        String video = "";
        if (Utils.isStringNotEmpty(status.getVideo())){
            video = status.getVideo();
        }
        values.put(DatabaseMetaData.TABLE_STATUSES_VIDEO_COL, video);

        ImageData imageData = status.getImageData();
        if (imageData != null && imageData.isValid()) {
            values.put(DatabaseMetaData.TABLE_STATUSES_IMAGE_URL_COL, imageData.getPath());
            values.put(DatabaseMetaData.TABLE_STATUSES_IMAGE_WIDTH_COL, imageData.getWidth());
            values.put(DatabaseMetaData.TABLE_STATUSES_IMAGE_HEIGHT_COL, imageData.getHeight());
        } else {
            values.put(DatabaseMetaData.TABLE_STATUSES_IMAGE_URL_COL, "");
            values.put(DatabaseMetaData.TABLE_STATUSES_IMAGE_WIDTH_COL, 0);
            values.put(DatabaseMetaData.TABLE_STATUSES_IMAGE_HEIGHT_COL, 0);
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        // Every matching row is overwritten. The new values include the three match columns, which
        // keep the same values.
        db.update(DatabaseMetaData.TABLE_STATUSES_NAME, values,
                DatabaseMetaData.TABLE_STATUSES_SOURCE_COL + " = ? and " +
                DatabaseMetaData.TABLE_STATUSES_DATE_COL + " = ? and " +
                DatabaseMetaData.TABLE_STATUSES_MESSAGE_COL + " = ?",
                new String[]{String.valueOf(status.getSource()), status.getDate(), status.getMessage()});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * A row matches when source, date and message all match, with or without an image.
     */
    public boolean existStatus(Status status){
        boolean result = false;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DatabaseMetaData.TABLE_STATUSES_NAME);

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String selection = DatabaseMetaData.TABLE_STATUSES_SOURCE_COL + " = ? and "
                + DatabaseMetaData.TABLE_STATUSES_DATE_COL + " = ? and "
                + DatabaseMetaData.TABLE_STATUSES_MESSAGE_COL + " = ?";
        // Time and the media columns play no part in the match, so two statuses that differ only
        // in those count as the same.
        String[] selectionArgs = {String.valueOf(status.getSource()), status.getDate(), status.getMessage()};
        Cursor c = qb.query(db, sStatusProjection, selection, selectionArgs, null, null, null);

        // moveToFirst is true when at least one row matched and false on an empty cursor.
        result = c.moveToFirst();
        c.close();

        return result;
    }

    public boolean existStatus(int source, int month, int day){
        // %02d pads to two digits, so month 5 and day 7 become "05" and "07".
        return existStatus(source, String.format("%02d",  month), String.format("%02d",  day));
    }

    /**
     * The strings are used as given and must be two-digit, zero-padded to match stored dates.
     * Month 5 day 7 searches "%-05-07%" via the int overload; passing "5" and "7" here would search
     * "%-5-7%".
     */
    public boolean existStatus(int source, String month, String day){
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DatabaseMetaData.TABLE_STATUSES_NAME);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selection = DatabaseMetaData.TABLE_STATUSES_SOURCE_COL + " = ? and "
                + DatabaseMetaData.TABLE_STATUSES_DATE_COL + " like ?";
        String monthdate = String.format("%s-%s", month, day);
        // The trailing % lets anything follow the day in the stored date text.
        String[] selectionArgs = {String.valueOf(source), "%-" + monthdate + "%"};

        Cursor c = qb.query(db, sStatusProjection, selection, selectionArgs, null, null, null);
        boolean result = c.moveToFirst();
        c.close();

        return result;
    }

    /**
     * As with the string overload of existStatus, month and day must already be two digits. A row
     * counts when its source is either of the two photo source constants.
     */
    public boolean existGalleryStatus(String month, String day) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DatabaseMetaData.TABLE_STATUSES_NAME);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selection = "(" + DatabaseMetaData.TABLE_STATUSES_SOURCE_COL + " = ? or "
                + DatabaseMetaData.TABLE_STATUSES_SOURCE_COL + " = ?) and "
                + DatabaseMetaData.TABLE_STATUSES_DATE_COL + " like ?";
        String monthdate = String.format("%s-%s", month, day);
        // The three arguments fill the two source placeholders, in either order, and then the date
        // pattern.
        String[] selectionArgs = {String.valueOf(Status.SOURCE_GALLERY), String.valueOf(Status.SOURCE_WECHAT_PHOTOS), "%-" + monthdate + "%"};

        Cursor c = qb.query(db, sStatusProjection, selection, selectionArgs, null, null, null);
        boolean result = c.moveToFirst();
        c.close();

        return result;
    }

    /**
     * Matches month and day in any year: the dash before the month keeps the year's digits out.
     */
    public List<Status> getStatusByDate(String month, String day){
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DatabaseMetaData.TABLE_STATUSES_NAME);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // There is no source filter and no ordering, so rows of every source come back in whatever
        // order SQLite returns them.
        String selection = DatabaseMetaData.TABLE_STATUSES_DATE_COL + " like ?";
        String monthdate = String.format("%s-%s", month, day);
        String[] selectionArgs = {"%-" + monthdate + "%"};

        Cursor c = qb.query(db, sStatusProjection, selection, selectionArgs, null, null, null);

        // The cursor is closed only after getStatusesFromCursor has copied every row into Status
        // objects.
        List<Status> statuses = getStatusesFromCursor(c);
        c.close();

        return statuses;
    }

    /**
     * Compares source exactly, unlike the date queries, which use LIKE patterns.
     */
    public List<Status> getStatusBySource(int source){
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DatabaseMetaData.TABLE_STATUSES_NAME);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String selection = DatabaseMetaData.TABLE_STATUSES_SOURCE_COL + " = ?";
        String[] selectionArgs = {String.valueOf(source)};
        // Sorts by the date text, which is chronological only when the stored dates are
        // zero-padded and put the year first.
        String orderBy = DatabaseMetaData.TABLE_STATUSES_DATE_COL + " asc";

        Cursor c = qb.query(db, sStatusProjection, selection, selectionArgs, null, null, orderBy);

        List<Status> statuses = getStatusesFromCursor(c);
        c.close();

        return statuses;
    }

    private List<Status> getStatusesFromCursor(Cursor c){
        List<Status> statuses = new ArrayList<Status>();
        // The cursor starts before the first row, so moveToNext reads from the first row on. An
        // empty cursor yields an empty list, never null.
        while (c.moveToNext()){
            Status status = new Status();
            status.setDate(c.getString(c.getColumnIndex(DatabaseMetaData.TABLE_STATUSES_DATE_COL)));
            status.setTime(c.getString(c.getColumnIndex(DatabaseMetaData.TABLE_STATUSES_TIME_COL)));
            status.setSource(c.getInt(c.getColumnIndex(DatabaseMetaData.TABLE_STATUSES_SOURCE_COL)));
            status.setMessage(c.getString(c.getColumnIndex(DatabaseMetaData.TABLE_STATUSES_MESSAGE_COL)));

            status.setVideo(c.getString(c.getColumnIndex(DatabaseMetaData.TABLE_STATUSES_VIDEO_COL)));
            // A new ImageData is attached even to rows stored without an image, and it holds the
            // empty path and zero size written on insert.
            ImageData imageData = new ImageData();
            imageData.setPath(c.getString(c.getColumnIndex(DatabaseMetaData.TABLE_STATUSES_IMAGE_URL_COL)));
            imageData.setWidth(c.getInt(c.getColumnIndex(DatabaseMetaData.TABLE_STATUSES_IMAGE_WIDTH_COL)));
            imageData.setHeight(c.getInt(c.getColumnIndex(DatabaseMetaData.TABLE_STATUSES_IMAGE_HEIGHT_COL)));
            status.setImageData(imageData);

            statuses.add(status);
        }

        return statuses;
    }
}
