/*
 * Lays out pages of YouTube item tiles for a ViewPager, showing itemsPerPage entries from the
 * shared list on each page. instantiateItem inflates a horizontal container, and addViews fills it
 * with pagerColumn vertical columns of up to pagerRows tiles each. Tapping a tile opens
 * MediaStream for that video. getCount and addViews both slice the list by itemsPerPage, so the
 * two must agree on the page size.
 */
package com.raldevia.adapters;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raldevia.customviews.YoutubeItemView;
import com.raldevia.databasemodel.YoutubeItemModel;
import com.raldevia.youtubeplugin.MediaStream;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

public class YoutubePagerAdapter extends PagerAdapter{

	private ArrayList<YoutubeItemModel> itemList;
	private LayoutInflater inflater;
	private int pagerRows;
	private int pagerColumn;
	private int itemsPerPage;
	private SherlockFragmentActivity fragmentActivity;
	
	public YoutubePagerAdapter(SherlockFragmentActivity fActivity, ArrayList<YoutubeItemModel> items, int pRows, int pColumn, int numPerPage){
		fragmentActivity = fActivity;
		itemList = items;
		pagerRows = pRows;
		pagerColumn = pColumn;
		itemsPerPage = numPerPage;
		inflater = LayoutInflater.from(fragmentActivity);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
			
		LinearLayout mainLinear = (LinearLayout) inflater.inflate(R.layout.row_rss_page, null);
		mainLinear.setOrientation(LinearLayout.HORIZONTAL);
		addViews(mainLinear, position);
		container.addView(mainLinear);
		return mainLinear;
	}
	
	private void addViews(LinearLayout mainLinear, int position){
		// Index of the first item on this page; with itemsPerPage 6, page 1 starts at item 6.
		int tempPos = position * itemsPerPage;
		// Fills column by column, top to bottom, so with 2 rows page 1 puts items 6 and 7 in
		// column 0. At most pagerRows × pagerColumn tiles are added, and a short last page leaves
		// the later slots empty.
		for (int i = 0; i < pagerColumn; i++){
			LinearLayout rowLinear = new LinearLayout(fragmentActivity);
			rowLinear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
			rowLinear.setOrientation(LinearLayout.VERTICAL);
			for (int j = 0; j < pagerRows; j++){
				if (tempPos < itemList.size()){
					YoutubeItemView view = new YoutubeItemView(fragmentActivity);
					view.setYoutubeItemModel(itemList.get(tempPos));
					// The list index is stored as the tag so the shared click listener can find
					// the item again.
					view.setTag(tempPos);
					
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							YoutubeItemModel selectedItemModel = itemList.get(Integer.parseInt(v.getTag().toString()));
							Intent i = new Intent(null, Uri.parse("ytv://" + selectedItemModel.videoId), fragmentActivity, MediaStream.class);
							i.putExtra("isYoutube", true);
							i.putExtra("youtubeUri", i.getData());
			                fragmentActivity.startActivity(i);
						}
					});
					
					rowLinear.addView(view);
					tempPos++;
				}
			}
			mainLinear.addView(rowLinear);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// instantiateItem returns the page view itself, so the key object can be removed directly.
		container.removeView((View) object);
	}
	
	@Override
	public int getCount() {
		int count = 0;
	
		try{
			if (itemList != null){
				// Rounds up: 13 items at 6 per page gives 2, plus 1 for the remainder, so 3 pages.
				// If itemsPerPage is 0, the division throws, the exception is caught, and the
				// count stays 0.
				count = itemList.size() / itemsPerPage;
				if (itemList.size() % itemsPerPage > 0){
					count += 1;
				}
			}
		}
		catch (Exception e){
		}
		
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
}
