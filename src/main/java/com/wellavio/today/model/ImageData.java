/*
 * Holds one image's location and pixel size. isValid tells callers whether there is an image at
 * all, and isLocal tells them whether it is read from a file or fetched over HTTP.
 */
package com.wellavio.today.model;

import com.wellavio.today.util.Utils;

/**
 * An image's path (a local file or a web address) and its size; 0 means the size is unknown.
 */
public class ImageData {
	private String path;
	private int width;
	private int height;

	public ImageData() {
	}

	public ImageData(String path) {
		this.path = path;
	}

	public ImageData(String path, int width, int height) {
		this.path = path;
		this.width = width;
		this.height = height;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Status.createIdle and StatusDao store "" for no image.
	 */
	public boolean isValid() {
		return Utils.isStringNotEmpty(path);
	}

	/**
	 * A file path rather than a web address.
	 */
	public boolean isLocal() {
		return isValid() && !path.startsWith("http://") && !path.startsWith("https://");
	}
}
