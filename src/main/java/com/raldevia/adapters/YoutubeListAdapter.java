package com.raldevia.adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raldevia.customviews.YoutubeItemView;
import com.raldevia.databasemodel.YoutubeItemModel;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.Utils;
import com.raldevia.youtubeplugin.MediaStream;

import java.util.ArrayList;

/**
 * Adapter to display youtube video list
 * 
 */
public class YoutubeListAdapter extends BaseAdapter{

	private ArrayList<YoutubeItemModel> youtubeItems;
	private SherlockFragmentActivity fragmentActivity;
	/**
	 * Screen width captured once at construction; later size changes are not picked up.
	 */
	private int width;
	
	public YoutubeListAdapter(ArrayList<YoutubeItemModel> items, SherlockFragmentActivity fragmentActivity){
		
		super();
		youtubeItems = items;
		this.fragmentActivity = fragmentActivity;
		
		//Get screen dimensions.
		final CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(fragmentActivity);

		width = screenDimensions.getWidth();

	}
	
	@Override
	public int getCount() {
		return youtubeItems.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns the position itself, not the YoutubeItemModel.
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		YoutubeItemView itemView;
		
		// A recycled view is cast straight to YoutubeItemView, so this ListView must hold only
		// views created here.
		if(convertView == null) {
		
			itemView = new YoutubeItemView(fragmentActivity);
		} else {
		
			itemView = (YoutubeItemView) convertView;
		}
		
		itemView.setYoutubeItemModel(youtubeItems.get(position));
		// Height is width*7/8, multiplied before the integer division; for example, 1080 gives
		// 945.
		itemView.setLayoutParams(new AbsListView.LayoutParams(width, width*7/8));
		itemView.setOnClickListener(youtubeItemClicked);
		// The position tag is reset on every bind, so a recycled view points at its new item.
		itemView.setTag(position);
		return itemView;
	}
	
	private View.OnClickListener youtubeItemClicked = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			// The tag is parsed back into an index into youtubeItems.
			YoutubeItemModel selectedItemModel = youtubeItems.get(Integer.parseInt(v.getTag().toString()));
			
			Intent intent = new Intent(fragmentActivity,MediaStream.class);
			
			intent.putExtra("isYoutube", true);
			intent.putExtra("youtubeUri", Uri.parse("ytv://" + selectedItemModel.videoId));
			
			fragmentActivity.startActivity(intent);
			
				
		}
		
	};	

}
