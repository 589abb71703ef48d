/*
 * Describes one image request: the target view plus either an ImageModel and size for app images
 * or a URL and position for library images, from which FileCache builds paths.
 */
package com.raldevia.imageloader;

import android.widget.ImageView;

import com.raldevia.databasemodel.ImageModel;
import com.raldevia.helpers.ParallaxScrollView;

public class ImageToLoad {
	public ImageModel imageModel;
	public String imageName;
	public ImageView imageView;
	public String downloadURL;
	public int size;
	public boolean appLibrary = false;
	public int position;
	public ParallaxScrollView pScrollView;
	
	public ImageToLoad(ImageModel imageModel, ImageView imageView, int size, ParallaxScrollView pScrollView){
		this.imageModel = imageModel;
		this.imageView = imageView;
		this.size = size;
		this.pScrollView = pScrollView;
	}
	
	/**
	 * Only this constructor can set appLibrary, and the other leaves it false.
	 */
	public ImageToLoad(String downloadURL, ImageView imageView, int position, boolean appLibrary) {
		this.imageView = imageView;
		this.downloadURL = downloadURL;
		this.position = position;
		this.appLibrary = appLibrary;
	}
}
