package com.raldevia.adapters;

import android.content.Context;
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
import com.raldevia.databasemodel.FlickrModel;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

/**
 * Grid of Flickr thumbnails, sized like GalleryImageAdapter's cells. Grid position i is photo i.
 */
public class FlickrGalleryAdapter extends BaseAdapter {
	private ArrayList<FlickrModel> flickrItems = new ArrayList<FlickrModel>();
	private Context ctx;

	public FlickrGalleryAdapter(Context c) {
		ctx = c;
	}

	// Called from a background task: only stores the photos.
	public void add(ArrayList<FlickrModel> items) {
		flickrItems.addAll(items);
	}

	public int getCount() {
		return flickrItems.size();
	}

	public Object getItem(int position) {
		return flickrItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.gallery_image, null);
		}

		if (GlobalValues.isTablet) {
			FrameLayout imageFrame = (FrameLayout) view.findViewById(R.id.imageFrame);
			imageFrame.setBackgroundResource(position % 2 == 0 ? R.drawable.image_frame1 : R.drawable.image_frame2);
		}

		// A third of the screen width at 4:3, a fifth on landscape tablets.
		Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int imageWidth = display.getWidth() / 3;
		if (GlobalValues.isTablet && display.getWidth() > display.getHeight())
			imageWidth = display.getWidth() / 5;
		view.setLayoutParams(new AbsListView.LayoutParams(imageWidth, (imageWidth * 3) / 4));

		// The small "_n" size of the static URL that GalleryItemImageAdapter builds with "_b".
		FlickrModel itemModel = flickrItems.get(position);
		String imageString = "http://farm" + itemModel.farm + ".staticflickr.com/" + itemModel.server + "/" + itemModel.id + "_" + itemModel.secret + "_n.jpg";

		ImageView imageView = (ImageView) view.findViewById(R.id.imgGalleryRow);
		GlobalValues.getMediaLoader().displayImageFromURL(imageString, imageView, position);

		return view;
	}
}
