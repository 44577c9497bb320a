/*
 * Represents one dated entry on a timeline: date and time strings, a message, an optional image
 * and video, and an int source code for where it came from. The views switch on the SOURCE_* codes
 * to pick a logo and to decide whether to show the message. createIdle builds the placeholder
 * form, and isIdle detects a placeholder from its content rather than from its source code.
 */
package com.wellavio.today.model;

import com.wellavio.today.util.Utils;

public class Status {

	/**
	 * Codes run from -1 to 12 with no gaps; a status whose source is never set holds 0, which
	 * reads as SOURCE_FACEBOOK.
	 */
	public static final int SOURCE_IDLE = -1;
	public static final int SOURCE_FACEBOOK = 0;
	public static final int SOURCE_GALLERY = 1;
	public static final int SOURCE_ALL = 2;
	public static final int SOURCE_HISTORY_EVENT = 3;
	public static final int SOURCE_WEIBO = 4;
	public static final int SOURCE_INSTAGRAM = 5;
	public static final int SOURCE_FLICKR = 6;
	public static final int SOURCE_DROPBOX = 7;
	public static final int SOURCE_BIRTHDAY = 8;
	public static final int SOURCE_ONE_DRIVE = 9;
	public static final int SOURCE_TWITTER = 10;
	public static final int SOURCE_GPLUS = 11;
	public static final int SOURCE_WECHAT_PHOTOS = 12;
	private String date;
	private String time;
	private String message;
	private ImageData imageData;
	private int source;
	private String video;

	public Status() {
	}

	/**
	 * Leaves imageData and video null and source at 0, so getImageData() returns null for a status
	 * built this way.
	 */
	public Status(String date, String time, String message) {
		this.date = date;
		this.time = time;
		this.message = message;
	}

	public Status(String date, String time, String message, ImageData imageData, int source) {
		// Passes an empty video string rather than null, so isVideoValid() sees "" for statuses
		// built without a video.
		this(date, time, message, imageData, "", source);
	}

	public Status(String date, String time, String message, ImageData imageData, String video, int source) {
		this.date = date;
		this.time = time;
		this.message = message;
		this.imageData = imageData;
		this.source = source;
		this.video = video;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ImageData getImageData() {
		return imageData;
	}

	public void setImageData(ImageData imageData) {
		this.imageData = imageData;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public boolean isVideoValid() {
		return Utils.isStringNotEmpty(video);
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	/**
	 * Needs a non-null image, so a status from the three-argument constructor is never idle; the
	 * source code is not checked.
	 */
	public boolean isIdle() {
		return !Utils.isStringNotEmpty(message) && imageData != null && !imageData.isValid();
	}

	public static Status createIdle(String date) {
		// Empty time, empty message, a zero-sized image with an empty path, and source
		// SOURCE_IDLE.
		return new Status(date, "", "", new ImageData("", 0, 0), SOURCE_IDLE);
	}

}
