/*
 * Finds JPEG photos in the DCIM, Camera and WeiXin folders, and all videos, whose date taken falls
 * within any of the given dates, and turns each into a Status. scan runs scanPhoto and then
 * scanVideo and joins their lists, so photos come first. Each scan first builds its selection
 * arguments from the dates. If any date cannot be turned into a time range, the query is skipped
 * and that scan returns an empty list. The selection string and the argument array are built by
 * separate methods and must stay in step: one ? per argument, in the same order.
 */
package com.wellavio.today.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.wellavio.today.model.ImageData;
import com.wellavio.today.model.Status;
import com.wellavio.today.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: GalleryScanner
 * @Description: 扫描图库
 *
 */
public class GalleryScaner {

	/**
	 * Columns read for each photo: the file path and the capture time in milliseconds.
	 */
	private static final String[] IMAGES_PROJECTION = {
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DATE_TAKEN 
	};
	
	/**
	 * The video row id is needed to look up its thumbnail; the path and capture time fill the
	 * Status.
	 */
	private static final String[] VIDEO_PROJECTION = {
		MediaStore.Video.Media._ID,
		MediaStore.Video.Media.DATA,
		MediaStore.Video.Media.DATE_TAKEN
	};
	
	private static final String[] VIDEO_THUMBNAIL_PROJECTION = {
		MediaStore.Video.Thumbnails.DATA
	};
	
	
	/**
	 * Returns a new list built here; photos precede videos, and each group keeps the date-taken
	 * order its query returned.
	 */
	public static List<Status> scan(Context context, String[] dates) {
	    List<Status> result = new ArrayList<Status>();
  
	    List<Status> photoResult = scanPhoto(context, dates);
	    
	    if (photoResult != null) {
	        result.addAll(photoResult);
	    }
	    
	    List<Status> videoResult = scanVideo(context, dates);
	    
	    if (videoResult != null) {
	        result.addAll(videoResult);
	    }
	    
	    return result;
	}
	
	/**
	 * @Title: scanPhoto
	 * @Description: 扫描图库的图片文件
	 * 
	 * @return List<Status> 返回扫描到的图片列表
	 */
	public static List<Status> scanPhoto(Context context, String[] dates) {
		List<Status> result = new ArrayList<Status>();

        String[] selectionArgs = getPhotoSelectionArgs(dates);
        
        if (selectionArgs != null) {
            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver cr = context.getContentResolver();
            // Rows come back sorted ascending by date taken, because no sort direction is given.
            Cursor c = cr.query(imageUri,
                    IMAGES_PROJECTION,
                    getPhotoSelectionQuery(dates), 
                    selectionArgs,
                    MediaStore.Images.Media.DATE_TAKEN);
            
            if (c != null) {
                while (c.moveToNext()) {
                    String path =  c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)); 
                    long dateTaken = c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    // Index 0 is the date string and index 1 the time string, in the order the
                    // Status constructor takes them.
                    String[] dateTime = TimeUtils.unixTimeToFbFormatDateTime(dateTaken);
                    String date = dateTime[0];
                    String time = dateTime[1];
                    ImageData imageData = new ImageData(path);
                    
                    // Source defaults to the gallery. Any path containing "WeiXin" (case-sensitive) is
                    // a WeChat photo instead.
                    int source = Status.SOURCE_GALLERY;
                    
                    if (path.contains("WeiXin")) {
                        source = Status.SOURCE_WECHAT_PHOTOS;
                    }
                    
                    Status status = new Status(date, time, "", imageData, source);
                    
                    result.add(status);
                }
                
                c.close();
            }
        }
          
		return result;
	}
	
	
	/**
     * @Title: scanVideo
     * @Description: 扫描图库的视频文件
     * 
     * @return List<Status> 返回扫描到的视频列表
     */
	public static List<Status> scanVideo(Context context, String[] dates) {
        List<Status> result = new ArrayList<Status>();
        
        String[] selectionArgs = getVideoSelectionArgs(dates);
        
        if (selectionArgs != null) {
            Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(videoUri,
                    VIDEO_PROJECTION,
                    getVideoSelectionQuery(dates), 
                    selectionArgs,
                    MediaStore.Images.Media.DATE_TAKEN);
            
            
            if (c != null) {
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndex(MediaStore.Video.Media._ID));
                    // Each matching video costs a second query for its thumbnail, so scan time
                    // grows with the number of videos.
                    String thumbnailPath = getVideoThumbnail(context, id);
                    
                    // Videos whose thumbnail file is not on disk are left out of the result
                    // entirely.
                    if (isFileExist(thumbnailPath)) {
                        String videoPath = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
                        long dateTaken = c.getLong(c.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                        String[] dateTime = TimeUtils.unixTimeToFbFormatDateTime(dateTaken);
                        String date = dateTime[0];
                        String time = dateTime[1];
                        // The Status image is the thumbnail, while the video file path is passed
                        // as a separate argument; every video is marked as a gallery item, with no
                        // WeiXin check.
                        ImageData imageData = new ImageData(thumbnailPath);
                        Status status = new Status(date, time, "", imageData, videoPath, Status.SOURCE_GALLERY);
                        
                        result.add(status);
                        System.out.println(videoPath);
                        System.out.println(thumbnailPath);
                        System.out.println(date);
                        System.out.println(time);
                    }
                }
                
                c.close();
            }
        }
        
        return result;
	}
	
	//检查缩略图文件是否存在
	private static boolean isFileExist(String path) {
	    File f = new File(path);
	    
	    return f.exists();
	}
	
	/**
	 * Returns the path of the video's mini thumbnail, or the empty string when the thumbnails
	 * table has no matching row.
	 */
	private static String getVideoThumbnail(Context context, long id) {
	    String path = "";
	    
	    // Asks MediaStore for the mini thumbnail, which it generates when missing; the returned
	    // bitmap is not kept, and only the row left in the thumbnails table is read below.
	    MediaStore.Video.Thumbnails.getThumbnail( context.getContentResolver(),
                id, MediaStore.Video.Thumbnails.MINI_KIND, null);
	    
	    Uri thumbnailUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        // Matches both the video id and MINI_KIND, so a thumbnail of another kind for the same
        // video is not picked.
        Cursor c = cr.query(thumbnailUri,
                VIDEO_THUMBNAIL_PROJECTION,
                MediaStore.Video.Thumbnails.VIDEO_ID + "= ?"
                + " and " + MediaStore.Video.Thumbnails.KIND + " = ?",
                new String[]{String.valueOf(id), String.valueOf(MediaStore.Video.Thumbnails.MINI_KIND)}, 
                null);
	       
        
        if (c != null) {
            // Only the first matching row is used.
            if (c.moveToFirst()) {
                path =  c.getString(c.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            }
            
            c.close();
        }
	    
	    return path;
	}
	/**
	 * 查询条件：(mime_type=? and (bucket_display_name = ? or bucket_display_name = ? or bucket_display_name = ?) 
	 *          and (datetaken>=? and datetaken<=?))
	 */
	private static String getPhotoSelectionQuery(String[] dates) {
	    StringBuilder query = new StringBuilder();
        query.append(MediaStore.Images.Media.MIME_TYPE).append("=?")
                .append(" and ");
        
        query.append("(");
        query.append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append("=?")
                .append(" or ");
        query.append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append("=?")
                .append(" or ");
        query.append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append("=?")
        .append(") and ");
        query.append("(");
        
        // Each date adds one 'datetaken >= ? and datetaken <= ?' pair, joined by or without inner
        // parentheses; SQL binds and tighter than or, so each pair still acts as one range. For
        // two dates the whole selection has 4 + 4 = 8 placeholders.
        for (int i = 0; i < dates.length; i++) {
            query.append(
                    String.format("%s >= ? and %s <= ?",
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATE_TAKEN));
            
            if (i < dates.length - 1) {
                query.append(" or ");
            }
        }
        
        query.append(")");
        
        return query.toString();
	}
	
	/**
     * 查询条件：((datetaken>=? and datetaken<=?) or (datetaken>=? and datetaken<=?))
     */
    private static String getVideoSelectionQuery(String[] dates) {
        StringBuilder query = new StringBuilder();
        query.append("(");
        // Same range list as for photos but with no MIME or folder filter, so there are exactly
        // two placeholders per date.
        for (int i = 0; i < dates.length; i++) {
            query.append(
                    String.format("%s >= ? and %s <= ?",
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.DATE_TAKEN));
            
            if (i < dates.length - 1) {
                query.append(" or ");
            }
        }
        
        query.append(")");
        
        return query.toString();
    }
    
	
	/**
	 * 图片的查询条件参数为： 1. mimi_type=image/jpeg, 2. 在DCIM、Camera、WeiXin目录下的图片 3.
	 * datetaken在dates对应的时间区间中
	 * 
	 * @param dates时间区间
	 * @return 返回查询条件参数列表
	 */
	private static String[] getPhotoSelectionArgs(String[] dates) {
	    List<String> args = new ArrayList<String>();
        
        // These four values fill, in order, the MIME placeholder and the three folder-name
        // placeholders of getPhotoSelectionQuery.
        args.add("image/jpeg");
        args.add("DCIM");
        args.add("Camera");
        args.add("WeiXin");
	    
        for (int i = 0; i < dates.length; i++) {
            // Index 0 is the range start and index 1 its end, in milliseconds, matching the >= and
            // <= placeholders.
            long[] timeRange = TimeUtils.fbFormatDateToUnixTimeRangeInMillis(dates[i]);
            
            if (timeRange == null) {
                // One unparseable date drops the whole query rather than querying with fewer
                // ranges, which would leave the placeholder count out of step with the query
                // string.
                return null;
            }
            
            args.add(String.valueOf(timeRange[0]));
            args.add(String.valueOf(timeRange[1]));
        }
        
        return args.toArray(new String[args.size()]);
	}
	
	/**
     * 视频的查询条件参数为:
     * 1.时间区间
     * 
     * @param dates时间区间
     * @return 返回查询条件参数列表
     */
	private static String[] getVideoSelectionArgs(String[] dates) {
	    List<String> args = new ArrayList<String>();
        
        // Example: for two dates the array is start1, end1, start2, end2.
        for (int i = 0; i < dates.length; i++) {
            long[] timeRange = TimeUtils.fbFormatDateToUnixTimeRangeInMillis(dates[i]);
            
            if (timeRange == null) {
                // Any date without a range makes scanVideo return an empty list.
                return null;
            }
            
            args.add(String.valueOf(timeRange[0]));
            args.add(String.valueOf(timeRange[1]));
        }
        
        return args.toArray(new String[args.size()]);
	}
	
}
