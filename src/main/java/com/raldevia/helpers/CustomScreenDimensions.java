package com.raldevia.helpers;

/**
 * Display size in pixels and its Configuration.ORIENTATION_* value, made by Utils.getScreenDimensions.
 */
public class CustomScreenDimensions {
	private int width;
	private int height;
	private int orientation;

	public CustomScreenDimensions(int width, int height, int orientation) {
		this.width = width;
		this.height = height;
		this.orientation = orientation;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getOrientation() {
		return orientation;
	}
}
