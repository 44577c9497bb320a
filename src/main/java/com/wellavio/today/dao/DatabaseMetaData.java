/*
 * Holds the database name, the schema version and the table and column names that DatabaseHelper
 * builds the schema from and that both DAOs query with.
 */
package com.wellavio.today.dao;

public class DatabaseMetaData {
    public static final String DATABASE_NAME = "today";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onUpgrade
     * handles steps only up to version 3.
     */
    public static final int DATABASE_VERSION = 3;

    public static final String _ID = "_id";

    // statuses
    public static final String TABLE_STATUSES_NAME = "statuses";
    public static final String TABLE_STATUSES_SOURCE_COL = "source";
    public static final String TABLE_STATUSES_DATE_COL = "date";
    public static final String TABLE_STATUSES_TIME_COL = "time";
    public static final String TABLE_STATUSES_MESSAGE_COL = "message";
    public static final String TABLE_STATUSES_IMAGE_URL_COL = "image_url";
    public static final String TABLE_STATUSES_IMAGE_WIDTH_COL = "image_width";
    public static final String TABLE_STATUSES_IMAGE_HEIGHT_COL = "image_height";
    public static final String TABLE_STATUSES_VIDEO_COL = "video";

    // festivals
    public static final String TABLE_FESTIVALS_NAME = "festivals";
    /**
     * Shares the column name date with the statuses table, but no query here reads both tables at
     * once.
     */
    public static final String TABLE_FESTIVALS_DATE_COL = "date";
    public static final String TABLE_FESTIVALS_NAME_COL = "name";
    public static final String TABLE_FESTIVALS_COUNTRY_COL = "country";
}
