/*
 * Supplies gallery grid cells for a list of image ids appended through add. getView recycles or
 * inflates a cell and sizes it from the display width, then asks the shared media loader to show
 * the image for that id. On tablets the cells alternate between two frame backgrounds.
 * getScreenOrientation compares display width and height to choose the landscape tablet sizing.
 */
package com.raldevia.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.raldevia.codebase.GlobalValues;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

public class GalleryImageAdapter extends BaseAdapter {
	private ArrayList<Long> itemIds = new ArrayList<Long>();
	private Context ctx;
	
	public GalleryImageAdapter(Context c) {  
        ctx = c;  
    }
	
	/**
	 * add does not call notifyDataSetChanged.
	 */
	public void add(long id) {
		itemIds.add(id);
	}
	
	//---returns the number of images---  
	public int getCount() {  
		return itemIds.size();   
	}  

	public Object getItem(int position) {  
		return null;  
	}  

	public long getItemId(int position) {  
		return 0;  
	}  

	public View getView(int position, View convertView, ViewGroup parent) {  
		
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view;
		
		FrameLayout imageFrame;
		// A recycled convertView is reused as is; a new cell is inflated only when none is
		// supplied.
		if (convertView == null)
		{  		
			view = inflater.inflate(R.layout.gallery_image, null);	
		}
		else
		{
			view = convertView;
		}
		
		if (GlobalValues.isTablet)
		{
			imageFrame = (FrameLayout) view.findViewById(R.id.imageFrame); 
			// Even positions use the first frame and odd positions the second, so neighbouring
			// cells alternate.
			if (position%2 == 0)
				imageFrame.setBackgroundResource(R.drawable.image_frame1);
			else
				imageFrame.setBackgroundResource(R.drawable.image_frame2);
		}	
		
		ImageView imageView = (ImageView) view.findViewById(R.id.imgGalleryRow);

		
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		int screenWidth = display.getWidth();
		int imageWidth = screenWidth/3;		
		// By default a cell is a third of the screen width with a 4:3 ratio, so 1080 px gives
		// 360x270.
		int imageHeight = (imageWidth*3)/4;
		
		// Landscape tablets use a fifth of the width, so 1920 gives 384x288.
		if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE && GlobalValues.isTablet)
		{
			imageWidth = screenWidth/5;		
			imageHeight = (imageWidth*3)/4;
		}
		
		view.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageHeight));
		
		// The computed cell width is passed to the loader along with the view.
		GlobalValues.getMediaLoader().displayImageWithId(itemIds.get(position), imageView, imageWidth, null);		

		return view;
	}
	
	// Get Screen Orientation
	private int getScreenOrientation(){ 
	
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display getOrient = wm.getDefaultDisplay();
		int orientation;
		// Equal sides count as square, a narrower-than-tall display as portrait, and anything else
		// as landscape.
		if(getOrient.getWidth()==getOrient.getHeight()){
			orientation = Configuration.ORIENTATION_SQUARE;
		} else{ 
			if(getOrient.getWidth() < getOrient.getHeight()){
				orientation = Configuration.ORIENTATION_PORTRAIT;
			}else { 
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation; 
	}
}
