/*
 * Builds rows for a list of RSS items, each showing a headline, a description and, when a URL
 * exists, an image loaded from that URL. Sizes come from the screen width on every getView call.
 * Each row stores its position as a tag, and tapping it replaces frame_container with a
 * WebFragment for that item's url, added to the back stack.
 */
package com.raldevia.adapters;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.RSSItemModel;
import com.raldevia.fragments.WebFragment;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

/**
 * Adapter to display rows for the RSSFragment to allow scrolling through a list of rss fields.
 * 
 */
public class RSSPagerAdapter extends BaseAdapter{

	private SherlockFragmentActivity fragmentActivity;
	private ArrayList<RSSItemModel> itemList;
	/**
	 * Created once from the activity in the constructor and reused for every row.
	 */
	private LayoutInflater inflater;

	public RSSPagerAdapter(SherlockFragmentActivity fActivity, ArrayList<RSSItemModel> items) {
		super();

		this.fragmentActivity = fActivity;
		this.itemList = items;

		inflater = LayoutInflater.from(fragmentActivity);

	}

	/**
	 * A new row is inflated on every call and convertView is ignored, so rows are never recycled.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/*
		 * Getting view and making widget
		 */
			View view = inflater.inflate(R.layout.rss_list_row, null);
			RelativeLayout rssImageRelative;
			ImageView rssImage;
			TextView rssTextTitle;
			TextView rssTextText;
			
			rssImageRelative = (RelativeLayout) view.findViewById(R.id.rssImageRelative);
			rssImage = (ImageView) view.findViewById(R.id.rssImage);
			rssTextTitle = (TextView) view.findViewById(R.id.rssTextTitle);
			rssTextText = (TextView) view.findViewById(R.id.rssTextText);
					
			final CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(fragmentActivity);
			
			final int displayWidth = screenDimensions.getWidth();
			// With a 1080-pixel width, the image is 216x216 inside an image column 360 pixels
			// wide.
			final int imageSize = displayWidth/5;
			final int imageViewWidth = displayWidth/3;
					
			
			// The image column fills the row's height.
			LinearLayout.LayoutParams rssImageRelativeLayoutParams = new LinearLayout.LayoutParams(imageViewWidth, ViewGroup.LayoutParams.MATCH_PARENT);			
			
			rssImageRelative.setLayoutParams(rssImageRelativeLayoutParams);
			rssImageRelative.setPadding(10,15,10,15);
			
			RelativeLayout.LayoutParams rssImageLayoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);			
			rssImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			rssImage.setLayoutParams(rssImageLayoutParams);
			rssImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			// One params object is shared by the title and description, so both fill the width and
			// wrap their height.
			LinearLayout.LayoutParams rssTextLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);			
			rssTextTitle.setLayoutParams(rssTextLayoutParams);
			rssTextText.setLayoutParams(rssTextLayoutParams);

			rssTextTitle.setText(itemList.get(position).headline);
			
			// A null or empty URL hides only the ImageView; its surrounding column keeps its
			// one-third width.
			if (itemList.get(position).imageURL == null || itemList.get(position).imageURL.equals(""))
			{
				rssImage.setVisibility(View.GONE);
				
			}
			else
			{
				// The row position is passed along with the URL and the target view.
				GlobalValues.getMediaLoader().displayImageFromURL(itemList.get(position).imageURL, rssImage, position);	
			}

			rssTextText.setText(itemList.get(position).description);

			// The position tag is what the click listener parses to find the item.
			view.setTag(position);			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag is parsed back to an int, and that int indexes itemList.
					RSSItemModel selectedItemModel = itemList.get(Integer.parseInt(v.getTag().toString()));
					
					SherlockFragment fragment = new WebFragment();
					
					Bundle args = new Bundle();
					args.putString("URL", selectedItemModel.url);
					fragment.setArguments(args);
					
					// Place the fragment within the container
					FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.frame_container, fragment)
					.addToBackStack(null)
					.commit();	
					
				}
			});
			
		return view;

	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int pos) {
		return itemList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

}
