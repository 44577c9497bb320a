/*
 * Stand-in for the device's media store (the part of Android that indexes the phone's photos and
 * videos under the authority "media"). It keeps images, videos and video thumbnails in an
 * in-memory SQLite database and answers each query with the query's own selection, so
 * GalleryScaner is filtered by date taken, mime type and folder as on a phone. Like the device's
 * media provider, it makes a video's MINI_KIND thumbnail when one is first asked for.
 */
package replacement;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    /** Registers the stand-in as the app's media store. */
    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Adds a photo or video file as the media scanner would: its folder's name is the bucket, its
     * extension gives the mime type, dateTaken is in milliseconds.
     */
    public static Uri add(ContentResolver resolver, File file, long dateTaken) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        boolean video = ext.equals("mp4") || ext.equals("3gp") || ext.equals("mkv") || ext.equals("webm");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (video ? "video/" : "image/") + (ext.equals("jpg") ? "jpeg" : ext));
        return resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            // Only these five columns exist, unlike the device's media store; a projection or
            // selection that names any other column makes SQLite throw.
            mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER,"
                    + " mime_type TEXT, bucket_display_name TEXT)");
        }
        mDb.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER, kind INTEGER)");
        return true;
    }

    /** content://media/external/{images/media, video/media, video/thumbnails}[/id] */
    private static String table(Uri uri) {
        String path = uri.getPath();
        if (path.startsWith("/external/images/media")) {
            return "images";
        } else if (path.startsWith("/external/video/media")) {
            return "video";
        } else if (path.startsWith("/external/video/thumbnails")) {
            return "videothumbnails";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The table is chosen by the path prefix alone, so an id at the end of the URI is ignored
        // and the whole table is queried, unlike the device's provider, which limits the query to
        // that row; update and delete below do the same.
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // The stub answers null for every URI, unlike the device's media store, which gives a
        // cursor mime type for its collections.
        return null;
    }

    /**
     * A video's thumbnail, made (a plain dark frame) and indexed on its first request.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
            CancellationSignal signal) throws FileNotFoundException {
        // Only video URIs get a thumbnail here; image URIs throw, unlike the device's media store,
        // which also gives thumbnails for images.
        if (!"video".equals(table(uri))) {
            throw new FileNotFoundException("No thumbnail for " + uri);
        }
        long id = ContentUris.parseId(uri);
        File thumb = new File(getContext().getCacheDir(), "video_thumb_" + id + ".png");
        if (!thumb.exists()) {
            // The thumbnail is always a fixed 320 by 240 dark grey frame and is not taken from the
            // video; mimeTypeFilter, opts and signal are ignored.
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.DKGRAY);
            try (FileOutputStream out = new FileOutputStream(thumb)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Thumbnails.DATA, thumb.getAbsolutePath());
            values.put(MediaStore.Video.Thumbnails.VIDEO_ID, id);
            values.put(MediaStore.Video.Thumbnails.KIND, MediaStore.Video.Thumbnails.MINI_KIND);
            mDb.insert("videothumbnails", null, values);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }
}
