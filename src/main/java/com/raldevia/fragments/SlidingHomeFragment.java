package com.raldevia.fragments;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raldevia.adapters.HomePagerAdapter;
import com.raldevia.adapters.SlidingHomePagerAdapter;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.Utils;
import com.viewpagerindicator.CirclePageIndicator;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

public class SlidingHomeFragment extends SherlockFragment {
	private View fragmentView;
	
	private ViewPager pager;
	private CirclePageIndicator circlePageIndicator;
	
	private int width;
	
	/**
	 * Sections in the home screen's sortOrder; each one becomes a page.
	 */
	private ArrayList<SectionContainer> sectionContainerArrayList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.sliding_home_fragment, container, false);
		
		if(GlobalValues.appGuid!=null && !"null".equals(GlobalValues.appGuid) && !"".equals(GlobalValues.appGuid)) {
			setupView();
		}
		
		return fragmentView;
	}
	
	private void setupView() {
		// Force portrait
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((MainActivity)getActivity()).setActionBarTitle(getArguments().getString("title"));
		
		// Get screen size
		CustomScreenDimensions dimensions = Utils.getScreenDimensions(getActivity());
		
		width = dimensions.getWidth();
		// Must exist before getData runs, because setHomeItemsModel appends to it.
		sectionContainerArrayList = new ArrayList<SectionContainer>();
		
		pager = (ViewPager) fragmentView.findViewById(R.id.pager);
		
		getData();
	}
	
	private void getData() {
		if(setHomeItemsModel()){
			if(GlobalValues.isTablet)
				setPager();
			else
				setNewPager();
		} else {
			Log.e("SlidingHomeFragment", "Failed to set up Home Items Model");
		}
	}
	
	private void setNewPager(){
		// Instantiate a ViewPager and a PagerAdapter.
		PagerAdapter adapter = new HomePagerAdapter(((SherlockFragmentActivity)getActivity()), sectionContainerArrayList);
		pager.setAdapter(adapter);
		
		// The dot indicator is shown only for two or more pages; otherwise it keeps the visibility
		// set in the layout.
		if(sectionContainerArrayList.size() > 1) {
			// Get circle page indicator
			circlePageIndicator = (CirclePageIndicator) fragmentView.findViewById(R.id.circlePageIndicatorHome);
			circlePageIndicator.setVisibility(View.VISIBLE);
			circlePageIndicator.setViewPager(pager);
			circlePageIndicator.setCurrentItem(0);
		}
	}
	
	private void setPager(){
		// Instantiate a ViewPager and a PagerAdapter.
		PagerAdapter adapter = new SlidingHomePagerAdapter(((SherlockFragmentActivity)getActivity()), sectionContainerArrayList);
		pager.setAdapter(adapter);
		
		// Sets the offscreen limit to the page count, so every page stays created instead of being
		// rebuilt while swiping.
		pager.setOffscreenPageLimit(adapter.getCount());
		
		// Setup margin to show part of page at side
		CustomScreenDimensions dimensions = Utils.getScreenDimensions(getActivity());
		
		if(GlobalValues.isTablet) {
			// The page margin comes from a dimension resource chosen by device type and
			// orientation; the pixel value is truncated to an int.
			if(dimensions.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
				pager.setPageMargin((int) GlobalValues.getContext().getResources().getDimension(R.dimen.sliding_home_peek_tablet_landscape));
			else
				pager.setPageMargin((int) GlobalValues.getContext().getResources().getDimension(R.dimen.sliding_home_peek_tablet));
		} else {
			pager.setPageMargin((int) GlobalValues.getContext().getResources().getDimension(R.dimen.sliding_home_peek));
		}
		
		pager.setClipChildren(true);


	}
	
	// Model Setup
	private boolean setHomeItemsModel() {
		// Returns true whenever no exception occurs, even if there is no Home row or no items, in
		// which case the pager gets an empty list.
		boolean loaded = false;
		
		try {
			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
			
			// appGuid is bound as a query argument; only the first matching Home row is used.
			Cursor c = db.rawQuery("SELECT rowid FROM Home WHERE AppID = ?", new String[] { GlobalValues.appGuid });
			if(c.moveToFirst()) {
				Cursor homeItemCursor = db.rawQuery("SELECT * FROM HomeItem WHERE parentId = " + c.getInt(c.getColumnIndex("rowid")) + " ORDER BY sortOrder ASC", null);

				if(homeItemCursor.moveToFirst()) {
					do {	
						// Each item's dataItemId is looked up as a SectionContainer tab_id. Items
						// with no match are skipped, and only the first match is kept.
						Cursor sectionItemCursor = db.rawQuery("SELECT rowid, * FROM SectionContainer WHERE tab_id = " + homeItemCursor.getInt(homeItemCursor.getColumnIndex("dataItemId")), null);
						if(sectionItemCursor.moveToFirst()) {
							SectionContainer sectionContainer = new SectionContainer();
							sectionContainer.tab_id = sectionItemCursor.getInt(sectionItemCursor.getColumnIndex("tab_id"));
							sectionContainer.tabText = sectionItemCursor.getString(sectionItemCursor.getColumnIndex("tabText"));
							sectionContainer.featuredImageId = sectionItemCursor.getLong(sectionItemCursor.getColumnIndex("featuredImageId"));
							
							sectionContainerArrayList.add(sectionContainer);
						}

						sectionItemCursor.close();
					} while(homeItemCursor.moveToNext());
				}

				homeItemCursor.close();
			}
			
			c.close();
			
			loaded = true;
		} catch(Exception e) {
			Log.e("SlidingHomeFragment", "Error setting home item model - " + e.toString());
			e.printStackTrace();
		}
		
		return loaded;
	}
}
