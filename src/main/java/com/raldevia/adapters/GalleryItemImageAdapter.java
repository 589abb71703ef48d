/*
 * Pages a full-screen image gallery, taking its entries from either a Flickr photo list or a
 * stored gallery list depending on isFlickrGallery. Each page is sized from the screen dimensions,
 * device type, orientation and the isDetailDisplayed flag, which a local "imageToggle" broadcast
 * flips. Flickr photos are fetched by a background task from a URL built from the photo fields.
 * Stored items go through the shared media loader by image id. Tapping a page broadcasts
 * "Scrubber_Display_Activated", and each page is recorded in mJazzy under its position.
 */
package com.raldevia.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.FlickrModel;
import com.raldevia.databasemodel.GalleryItemModel;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class GalleryItemImageAdapter extends PagerAdapter{
	
	/**
	 * Selects which list getCount and instantiateItem read; the other list is not accessed.
	 */
	private boolean isFlickrGallery = false;
	private ArrayList<GalleryItemModel> galleryItemArray;
	private ArrayList<FlickrModel> flickrItemArray;
	private SherlockFragmentActivity sherlockFragmentActivity;	
	private JazzyViewPager mJazzy;
	/**
	 * The flag is read only while a page is built, so a toggle changes the sizing of pages created
	 * afterwards.
	 */
	private boolean isDetailDisplayed = false;
	
	public GalleryItemImageAdapter(SherlockFragmentActivity sherlockFragmentActivity, boolean isFlickrGallery, ArrayList<GalleryItemModel> galleryItemArray,
			ArrayList<FlickrModel> flickrItemArray, JazzyViewPager mJazzy){
		this.isFlickrGallery=isFlickrGallery;
		this.sherlockFragmentActivity = sherlockFragmentActivity;
		this.galleryItemArray = galleryItemArray;
		this.mJazzy = mJazzy;
		this.flickrItemArray = flickrItemArray;		
	}

	@Override
	public int getCount() {		
		return !isFlickrGallery ? galleryItemArray.size() : flickrItemArray.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so an identity check is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		// Every page registers the same receiver, once: a second registration would flip the state
		// twice per broadcast. destroyItem unregisters it.
		LocalBroadcastManager.getInstance(sherlockFragmentActivity).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(sherlockFragmentActivity).registerReceiver(receiver, new IntentFilter("imageToggle"));
		
		CustomScreenDimensions sd = Utils.getScreenDimensions(sherlockFragmentActivity);
		int screenHeight = sd.getHeight();
		int screenWidth = sd.getWidth();
		int imageWidth = screenWidth;
		int imageHeight = screenHeight;
		LinearLayout.LayoutParams paramsImg = null;

		LayoutInflater inflater = (LayoutInflater)sherlockFragmentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    LinearLayout mainLinear = (LinearLayout)inflater.inflate(R.layout.sliding_home_item, null);
	    mainLinear.setGravity(Gravity.CENTER);
	    mainLinear.setPadding(0, 0, 0, 0);
	    ImageView iv1 = (ImageView)mainLinear.findViewById(R.id.widgetImage);
	    TextView tView = (TextView)mainLinear.findViewById(R.id.widgetTitle);
	    tView.setVisibility(View.GONE);
	    View view = mainLinear.findViewById(R.id.widgetTitleShadow);
	    view.setVisibility(View.GONE);
	    
	    LinearLayout widgetLinear = (LinearLayout)mainLinear.findViewById(R.id.widgetLinear);
	    widgetLinear.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// This goes through the global sendBroadcast, not LocalBroadcastManager, so only
				// receivers registered with the context receive it.
				Intent displayIntent = new Intent("Scrubber_Display_Activated");
			    sherlockFragmentActivity.sendBroadcast(displayIntent);
			}
	    	
	    });
	    
		if (GlobalValues.isTablet)
		{
		    if (isDetailDisplayed)
			{
				if (sd.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
				{
					// Tablet portrait with details shown uses a height of 3/4 of the width,
					// dividing first: 1200 gives 300*3 = 900.
					imageHeight = (screenWidth/4) * 3;
					paramsImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight); 
					iv1.setLayoutParams(paramsImg);
					widgetLinear.setLayoutParams(paramsImg);
				}
				else
				{					
					//In Landscape Mode
					imageHeight = sd.getHeight();
					// Tablet landscape with details shown subtracts the extra options bar from the
					// screen height and makes the width 4/3 of what remains. For example, 800 -
					// 100 = 700 gives 233*4 = 932, with truncation from the division.
					int extraOptionsHeight = sherlockFragmentActivity.getResources().getDimensionPixelSize(R.dimen.extra_options_bar_height);
					imageHeight = imageHeight - extraOptionsHeight;
					imageWidth = (imageHeight/3) * 4;
					paramsImg = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.MATCH_PARENT); 
					iv1.setLayoutParams(paramsImg);
					widgetLinear.setLayoutParams(paramsImg);
				}
			}
			else
			{
				// Portrait Mode - Width = Full, Height = 3/4 of width; Landscape Mode - Height = Full, Width = 4/3 of height
				if (sd.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
				{
					// Without details, portrait keeps the full width and uses a 4:3 height; for
					// example, 1000 gives 750.
					imageHeight = (imageWidth/4) * 3;
					paramsImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight); 
					iv1.setLayoutParams(paramsImg);
					widgetLinear.setLayoutParams(paramsImg);
				}
				else
				{
					// Without details, landscape keeps the full height and uses a 4:3 width.
					imageWidth = (imageHeight/3) * 4;
					paramsImg = new LinearLayout.LayoutParams(imageWidth, imageHeight);
					iv1.setLayoutParams(paramsImg);
					widgetLinear.setLayoutParams(paramsImg);
				}
			}
		}
		else
		{
			// Phone
			if (sd.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
			{
				// On phones, FIT_CENTER together with adjustViewBounds lets the image keep its
				// aspect ratio inside the full-width or full-height bounds.
				paramsImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsImg.setMargins(0, 0, 0, 0);
			    iv1.setLayoutParams(paramsImg);
			    widgetLinear.setLayoutParams(paramsImg);
			    iv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
			    iv1.setAdjustViewBounds(true);
			}
			else
			{			
				paramsImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				paramsImg.setMargins(0, 0, 0, 0);
			    iv1.setLayoutParams(paramsImg); 
			    widgetLinear.setLayoutParams(paramsImg);
			    iv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
			    iv1.setAdjustViewBounds(true);
			}
			mainLinear.setBackgroundColor(Color.TRANSPARENT);
			widgetLinear.setBackgroundColor(Color.TRANSPARENT);
		}
		
		if (isFlickrGallery)
		{
			String imageString = "";
			FlickrModel itemModel = flickrItemArray.get(position);
			// The URL is assembled from the photo's farm, server, id and secret, with the "_b"
			// suffix.
			imageString = "http://farm" + itemModel.farm + ".staticflickr.com/" + itemModel.server + "/" + itemModel.id + "_" + itemModel.secret + "_b.jpg";

			new DownloadImageTask(iv1).execute(imageString);
		}
		else
		{
			// Stored gallery items load through the media loader, with 800 passed as the size
			// value.
			GlobalValues.getMediaLoader().displayImageWithId(galleryItemArray.get(position).imageId, iv1, 800, null);
		}
		
		container.addView(mainLinear);
		// Recording the page under its position lets mJazzy look it up by position.
		mJazzy.setObjectForPosition(mainLinear, position);
		return mainLinear;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) { 
        ((ViewPager)container).removeView((View) object);
        try
        {
        	LocalBroadcastManager.getInstance(sherlockFragmentActivity).unregisterReceiver(receiver);
        }
        catch(Exception e)
        {}
    }
	
	// Toggles the detail display state on each "imageToggle" broadcast
	BroadcastReceiver receiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{	
			// Each broadcast flips the flag.
			if (isDetailDisplayed)
			{
				isDetailDisplayed = false;
			}
			else
			{
				isDetailDisplayed = true;
			}
        }
    };
	
	// Download Image Task for large scaled images from flickr
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>{
    	ImageView bmImage;
    	   
        public DownloadImageTask(ImageView image) {
		    this.bmImage = image;
		}

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String urldisplay = urls[0];
            Bitmap img = null;
            try {
              InputStream in = new URL(urldisplay).openStream();
              // On any failure the error is logged and null is returned.
              img = BitmapFactory.decodeStream(in);
              in.close();
            } catch (Exception e) {
                Log.e("GalleryItemImageAdapter", "Download Image Error - " + e.getMessage());
                e.printStackTrace();
            }
            return img;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // This runs on the UI thread, and a null result clears the image.
            bmImage.setImageBitmap(result);
        }
    }

}
