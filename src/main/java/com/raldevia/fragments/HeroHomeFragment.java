/*
 * Builds a home screen of four tiles, one large and three small, each showing a section's featured
 * image and title and opening that section when tapped. onCreateView runs setupView only when
 * GlobalValues.appGuid is something other than null, "null" or empty. setupView sizes the tiles
 * for the current orientation and then loads the data. setHomeItemsModel reads the app's Home row,
 * its HomeItem rows in sortOrder and the matching SectionContainer rows into
 * sectionContainerArrayList, and setData binds the first four entries to the tiles. The
 * orientation setup has to run before setData, because that setup is what looks up the three small
 * tiles and their titles.
 */
package com.raldevia.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

public class HeroHomeFragment extends SherlockFragment{
	
	private View fragmentView;
	private LinearLayout mainWidget;
	/**
	 * Small tiles two to four are looked up only in setViewPortrait or setViewLandscape, not in
	 * setupView, and setData attaches click listeners to them.
	 */
	private RelativeLayout widget2,widget3,widget4;
	private ImageView widget1Image,widget2Image,widget3Image,widget4Image;
	/**
	 * widget1Text is found in setupView; widget2Text to widget4Text are found only in the
	 * orientation methods.
	 */
	private TextView widget1Text,widget2Text,widget3Text,widget4Text;

	/**
	 * Sections are kept in HomeItem sortOrder order. Index 0 feeds the large tile and indexes 1 to
	 * 3 the small ones; any sections beyond the fourth are loaded but not shown.
	 */
	public ArrayList<SectionContainer> sectionContainerArrayList;
	/**
	 * The screen size is cached by setupView, and setViewLandscape sizes its views from these
	 * values, so it relies on setupView having set them first.
	 */
	private int displayWidth,displayHeight;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.hero_home_fragment, container, false);
		
		// Without an app id, setupView and everything after it is skipped, leaving the inflated
		// layout unsized and unbound.
		if(GlobalValues.appGuid!= null && !GlobalValues.appGuid.equals("null") && !GlobalValues.appGuid.equals("")){
			setupView();
		}
		return fragmentView;
	}
	
	private void setupView(){
		((MainActivity)getActivity()).setActionBarTitle(getArguments().getString("title"));
		// A fresh list is made on each setup, since setHomeItemsModel only appends to it.
		sectionContainerArrayList = new ArrayList<SectionContainer>();
		
		CustomScreenDimensions dimension = Utils.getScreenDimensions(getActivity());
		
		displayWidth = dimension.getWidth();
		displayHeight = dimension.getHeight();
		
		mainWidget = (LinearLayout)fragmentView.findViewById(R.id.mainWidget);
		
		widget1Image = (ImageView)fragmentView.findViewById(R.id.mainWidgetImage);
		widget2Image = (ImageView)fragmentView.findViewById(R.id.widget2Image);
		widget3Image = (ImageView)fragmentView.findViewById(R.id.widget3Image);
		widget4Image = (ImageView)fragmentView.findViewById(R.id.widget4Image);
		
		widget1Text = (TextView)fragmentView.findViewById(R.id.mainWidgetText);
		
		// Either branch also looks up widget2 to widget4, so it must come before getData.
		if(dimension.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
			setViewPortrait();
		else
			setViewLandscape();

		getData();
	}
	
	private void getData(){
		// setData indexes 0 to 3 directly, so it runs only when at least four sections loaded.
		// Otherwise the tiles keep their layout defaults and get no listeners.
		if(setHomeItemsModel()){
			setData();
		}else{
			Log.e("HomeHeroFragment","Failed to set up Home Items Model");
		}
	}

	
	private void setData(){
		GlobalValues.getMediaLoader().displayImageWithId(sectionContainerArrayList.get(0).featuredImageId, widget1Image, 600, null);
		GlobalValues.getMediaLoader().displayImageWithId(sectionContainerArrayList.get(1).featuredImageId, widget2Image, 600, null);
		GlobalValues.getMediaLoader().displayImageWithId(sectionContainerArrayList.get(2).featuredImageId, widget3Image, 600, null);
		GlobalValues.getMediaLoader().displayImageWithId(sectionContainerArrayList.get(3).featuredImageId, widget4Image, 600, null);
		
		widget1Text.setText(sectionContainerArrayList.get(0).getTabText());
		widget2Text.setText(sectionContainerArrayList.get(1).getTabText());
		widget3Text.setText(sectionContainerArrayList.get(2).getTabText());
		widget4Text.setText(sectionContainerArrayList.get(3).getTabText());
		

		
		// Each tile maps to a fixed list position and reads the list when tapped, opening that
		// section by its tab_id.
		mainWidget.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToSectionContainer(sectionContainerArrayList.get(0));
			}
		});
		
		widget2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToSectionContainer(sectionContainerArrayList.get(1));
			}
		});
		
		widget3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToSectionContainer(sectionContainerArrayList.get(2));
			}
		});
		
		widget4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToSectionContainer(sectionContainerArrayList.get(3));
			}
		});
	}
	
	private void setViewPortrait(){
		CustomScreenDimensions dimension = Utils.getScreenDimensions(getActivity());
		// The large image fills the width at 4:3, and the division comes first: a 1080 wide screen
		// gives 270*3 = 810, and 1081 also gives 810.
		int imageHeightMain = (dimension.getWidth()/4)*3;
		
		LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, imageHeightMain);
		widget1Image.setLayoutParams(paramsMain);
		
		// Honeycomb and later get 40dip titles; earlier versions get 30dip.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            widget1Text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,40);
        } else {
            widget1Text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        }
		widget1Text.setTextColor(Color.WHITE);
		widget1Text.setMaxLines(2);
		widget1Text.setPadding(20, 10, 10, 20);
		
		
		// Each small tile is a third of the width at 4:3, so 1080 gives 360 by 270.
		int sideWidgetWidth = (dimension.getWidth()/3);
		LinearLayout.LayoutParams paramsSide = new LinearLayout.LayoutParams(sideWidgetWidth,(sideWidgetWidth/4)*3);
		widget2 = (RelativeLayout)fragmentView.findViewById(R.id.widget2);
		widget2.setLayoutParams(paramsSide);
		widget2Text = (TextView)fragmentView.findViewById(R.id.widget2Title);
		widget2Text.setTextColor(Color.WHITE);
		widget3 = (RelativeLayout)fragmentView.findViewById(R.id.widget3);
		widget3.setLayoutParams(paramsSide);
		widget3Text = (TextView)fragmentView.findViewById(R.id.widget3Title);
		widget3Text.setTextColor(Color.WHITE);
		widget4 = (RelativeLayout)fragmentView.findViewById(R.id.widget4);
		widget4.setLayoutParams(paramsSide);
		widget4Text = (TextView)fragmentView.findViewById(R.id.widget4Title);
		widget4Text.setTextColor(Color.WHITE);
		
	}
	
	public void setViewLandscape(){
		
		// The test here is strictly greater than Honeycomb, so Honeycomb itself gets 30dip in
		// landscape but 40dip in portrait.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            widget1Text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,40);
        } else {
            widget1Text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        }
		widget1Text.setVisibility(View.VISIBLE);
		widget1Text.setMaxLines(2);
		widget1Text.setPadding(20, 10, 10, 20);
		
		LinearLayout sideLayout = (LinearLayout)fragmentView.findViewById(R.id.otherWidgets);
		
		widget2 = (RelativeLayout)fragmentView.findViewById(R.id.widget2);
		widget2Text = (TextView)fragmentView.findViewById(R.id.widget2Title);
		widget3 = (RelativeLayout)fragmentView.findViewById(R.id.widget3);
		widget3Text = (TextView)fragmentView.findViewById(R.id.widget3Title);
		widget4 = (RelativeLayout)fragmentView.findViewById(R.id.widget4);
		widget4Text = (TextView)fragmentView.findViewById(R.id.widget4Title);

		// bottom bar holds the three small widgets, each a fifth of the width in 4:3
		int edgeHeight = ((displayWidth/5)/4)*3;
		// For a 1920 wide screen, edgeHeight is (384/4)*3 = 288. The bar spans the full width and
		// is pinned to the parent's bottom.
		RelativeLayout.LayoutParams paramsSideLinear = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, edgeHeight);
		paramsSideLinear.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		sideLayout.setLayoutParams(paramsSideLinear);
		
		
		// All three tiles share one params object, 384 by 288 in the 1920 example.
		LinearLayout.LayoutParams paramsWidget = new LinearLayout.LayoutParams(displayWidth/5, edgeHeight);
		widget2.setLayoutParams(paramsWidget);
		widget3.setLayoutParams(paramsWidget);
		widget4.setLayoutParams(paramsWidget);
		
		
		// The large tile takes the height left under the action bar, status bar and bottom bar:
		// with sample bars of 96 and 48, 1080 - 96 - 48 - 288 = 648.
		int mainWidgetHeight = displayHeight - Utils.getActionBarHeight(getActivity()) - Utils.getStatusBarHeight(getActivity())
				- edgeHeight;
		RelativeLayout.LayoutParams paramsMain = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, mainWidgetHeight);
		// Placing it below the header keeps it between the header and the bottom bar.
		paramsMain.addRule(RelativeLayout.BELOW, R.id.header);
		
		mainWidget.setLayoutParams(paramsMain);
		
		// The image is 4:3 against the tile height and fills that height, so 648 gives (648/3)*4 =
		// 864 wide.
		LinearLayout.LayoutParams paramsMainImage = new LinearLayout.LayoutParams((mainWidgetHeight/3)*4, LayoutParams.FILL_PARENT);
		
		widget1Image.setLayoutParams(paramsMainImage);
		
		
		
	
	}

	/**
	 * Returns false when something throws or fewer than the four sections that setData fills were
	 * loaded, as with a missing Home row or an empty HomeItem list.
	 */
	private boolean setHomeItemsModel(){
		boolean isSuccess = false;
		
		try {
			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
			// The app id is bound as a query argument. The ids in the next two queries are ints
			// read from the database and concatenated into the SQL.
			Cursor cursorHome = db.rawQuery("SELECT rowid FROM Home WHERE AppID = ?", new String[] { GlobalValues.appGuid });
			if(cursorHome.moveToFirst()){
				// Only the first Home row is used. HomeItem rows come in ascending sortOrder,
				// which sets the tile order.
				Cursor cursorList = db.rawQuery("SELECT * FROM HomeItem WHERE parentId = " + cursorHome.getInt(cursorHome.getColumnIndex("rowid")) + " ORDER BY sortOrder ASC", null);
				
				if(cursorList.moveToFirst()){
					do {
						// Each HomeItem's dataItemId is matched against SectionContainer.tab_id
						// and only the first match is used. An item with no match adds nothing,
						// which moves later sections forward one tile.
						Cursor cursorItem = db.rawQuery("SELECT rowid, * FROM SectionContainer WHERE tab_id = " + cursorList.getInt(cursorList.getColumnIndex("dataItemId")), null);
						if(cursorItem.moveToFirst()){
							SectionContainer sectionCon = new SectionContainer();
							sectionCon.tab_id = cursorItem.getInt(cursorItem.getColumnIndex("tab_id"));
							sectionCon.tabText = cursorItem.getString(cursorItem.getColumnIndex("tabText"));
							sectionCon.featuredImageId = cursorItem.getInt(cursorItem.getColumnIndex("featuredImageId"));
							sectionContainerArrayList.add(sectionCon);
						}
						// Closed once per HomeItem, whether or not a row matched.
						cursorItem.close();
					}while(cursorList.moveToNext());
				}
				cursorList.close();
			}
			cursorHome.close();
			isSuccess = sectionContainerArrayList.size() >= 4;
		} catch (Exception e) {
			Log.e("HomeHeroFragment", "Error setting home model - " + e.toString());
			e.printStackTrace();
		}
		
		return isSuccess;
	}

	
	/**
	 * Opens a section by its tab_id through MainActivity; the list entry itself is not passed on.
	 */
	private void navigateToSectionContainer(SectionContainer section){
		((MainActivity)getActivity()).navigateToSectionWithID(section.tab_id);
	}
}
