/*
 * Supplies a pager with one tappable image page per gallery item, as a scrubber strip. The pager
 * asks getCount for the number of pages, then calls instantiateItem for each page it shows. That
 * call inflates the item layout, hides its title and shadow, sizes the image, asks the shared
 * media loader for the item's image, adds the page to the container and registers it with the
 * JazzyViewPager. destroyItem later detaches the page. Tapping a page sends a broadcast Intent
 * with action "Scrubber_Selected" carrying that page's position. The mainLinear and widgetLinear
 * fields are overwritten on every instantiateItem call, so they hold only the most recently built
 * page.
 */
package com.raldevia.adapters;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.raldevia.databasemodel.GalleryItemModel;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

public class GalleryScrubberPagerAdapter extends PagerAdapter
{
	private SherlockFragmentActivity sherlockFragmentActivity;
	private ArrayList<GalleryItemModel> galleryItemArray;
	private JazzyViewPager mJazzy;
	private int mJazzyHeight;
	private int mJazzyWidth;
	private LinearLayout widgetLinear;
	public ImageView imageView;
	private LayoutInflater inflater;
	private Bitmap bitmap;
	private LinearLayout mainLinear;

	public GalleryScrubberPagerAdapter(SherlockFragmentActivity sherlockFragmentActivity, JazzyViewPager mJazzy, int mJazzyHeight, int mJazzyWidth, ArrayList<GalleryItemModel> galleryItemArray) 
	{
		this.sherlockFragmentActivity = sherlockFragmentActivity;
		this.mJazzy = mJazzy;
		this.mJazzyHeight = mJazzyHeight;
		this.mJazzyWidth = mJazzyWidth;
		this.galleryItemArray = galleryItemArray;

		inflater = LayoutInflater.from(this.sherlockFragmentActivity);
	}

	@Override
	public int getCount()
	{
		// The count is read from the list on each call, and the adapter holds the same list
		// reference it was given.
		return galleryItemArray.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the page view itself as its key, so an identity check is enough
		// to match a view to its key.
		return view == (View) object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// layout that will hold the image view
		mainLinear = (LinearLayout) inflater.inflate(R.layout.sliding_home_item, null);
		mainLinear.setGravity(Gravity.CENTER);

		widgetLinear = (LinearLayout) mainLinear.findViewById(R.id.widgetLinear);
		// The position is stored on the view so the click handler can read it back at tap time;
		// for example, the third page carries tag 2 and broadcasts position 2.
		widgetLinear.setTag(position);
		// broadcast the selected position when the item is tapped
		widgetLinear.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent("Scrubber_Selected");
				intent.putExtra("position", Integer.parseInt(v.getTag().toString()));
				sherlockFragmentActivity.sendBroadcast(intent);
			}
		});

		ImageView iv1 = (ImageView) mainLinear.findViewById(R.id.widgetImage);
		TextView tView = (TextView) mainLinear.findViewById(R.id.widgetTitle);
		View shadowView = mainLinear.findViewById(R.id.widgetTitleShadow);

		// hide the title and the shadow
		tView.setVisibility(View.GONE);
		shadowView.setVisibility(View.GONE);
		mainLinear.setPadding(0, 0, 0, 0);

		// get the screen dimensions
		CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(sherlockFragmentActivity);

		// portrait
		if(screenDimensions.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
		{
			int height = mJazzyHeight/3;
			
			// Both orientations end up with the same fixed 300 by 300 pixel size for the image and
			// its wrapper.
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(300,300);
			iv1.setLayoutParams(params);
			
			widgetLinear.setLayoutParams(params);
		}
		else // landscape
		{
			int height = mJazzyHeight / 2;
			int width = (height / 3) * 4;

			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(300,300);
			iv1.setLayoutParams(params);
			
			widgetLinear.setLayoutParams(params);
		}


		// The image is requested by the imageId of the item at this position and shown in iv1.
		GlobalValues.getMediaLoader().displayImageWithId(galleryItemArray.get(position).imageId, iv1, 800, null);

		container.addView(mainLinear);
		// Records this view against its position so the JazzyViewPager can look up the page for
		// that position.
		mJazzy.setObjectForPosition(mainLinear, position);

		return mainLinear;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		((ViewPager) container).removeView((View) object);
	}
}
