/*
 * Shows the rows of one list section, read from the local SQLite database, either as a scrolling
 * list or as a swipeable pager. onCreateView calls setupView, which calls populateItemList to fill
 * itemList and set layout before it picks an adapter. itemList mixes three ListChildModel kinds:
 * list items, sub-section containers and media entries. The click listener reads the same itemList
 * and the shared fragmentManager to open a detail page, a media viewer or a nested section
 * fragment.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.artifex.mupdf.MuPDFActivity;
import com.raldevia.adapters.ListAdapter;
import com.raldevia.adapters.ListPagerAdapter;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.ListChildModel;
import com.raldevia.databasemodel.ListItemModel;
import com.raldevia.databasemodel.MediaModel;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.enums.MediaType;
import com.raldevia.enums.SectionType;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.youtubeplugin.MediaStream;
import com.viewpagerindicator.CirclePageIndicator;
import com.jaldatro.NewsApp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ItemsListFragment extends SherlockFragment {

	private  int layout;
	/**
	 * Holds ListItemModel, SectionContainer and MediaModel objects together; setupView replaces it
	 * with a new list before it is filled, so entries are not carried over from an earlier setup.
	 */
	private ArrayList<ListChildModel> itemList;
	private ListView listNews;
	private ListAdapter newsListAdapter;
	private ViewPager itemListPager;
	private CirclePageIndicator circlePageIndicator;
	private SherlockFragmentActivity fragmentActivity;
	private FragmentManager fragmentManager;
	private View fragmentView;
	Bundle savedInstanceState;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		fragmentView = inflater.inflate(R.layout.items_list_fragment, container, false);

		// Setup runs only when appGuid is set; null, the literal text "null" and the empty string
		// all skip it, leaving the bare inflated layout on screen.
		if(GlobalValues.appGuid != null && !GlobalValues.appGuid.equals("null") && !GlobalValues.appGuid.equals("")) {
			setupView();
		}

		return fragmentView;
	}

	private void setupView() {

		// The screen is held in portrait for the whole time this fragment is shown.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		((MainActivity) getActivity()).setActionBarTitle(getArguments().getString("title"));

		fragmentManager = getActivity().getSupportFragmentManager();

		fragmentActivity = (SherlockFragmentActivity)getActivity();

		itemList = new ArrayList<ListChildModel>();

		listNews = (ListView) fragmentView.findViewById(R.id.listNewsMain);

		itemListPager = (ViewPager) fragmentView.findViewById(R.id.itemListPager);

		((MainActivity)getActivity()).setSubTitle(null);

		// populateItemList must run before either adapter is built, since it both fills itemList
		// and sets layout.
		if(populateItemList()) {
	
			// layout 2 shows the items in a pager instead of a list
			if(layout != 2) {
				// Every layout value other than 2 is passed on to ListAdapter together with the
				// items.
				newsListAdapter = new ListAdapter(GlobalValues.getContext(), itemList, layout, (SherlockFragmentActivity) getActivity());
				listNews.setDivider(null);
				listNews.setAdapter(newsListAdapter);
			} else {
				listNews.setVisibility(View.GONE);
				itemListPager.setVisibility(View.VISIBLE);
				
				PagerAdapter adapter = new ListPagerAdapter((SherlockFragmentActivity)getActivity(), itemList, layout);
				itemListPager.setAdapter(adapter);
				
				// The page indicator is made visible and bound only when there are at least two
				// pages; otherwise it is left as the layout declares it.
				if(itemList.size() > 1){
					circlePageIndicator = (CirclePageIndicator) fragmentView.findViewById(R.id.circlePageIndicator); 
					circlePageIndicator.setVisibility(View.VISIBLE);
					circlePageIndicator.setViewPager(itemListPager);
					circlePageIndicator.setCurrentItem(0);
				}
			}

		}else{

			Log.e("ItemsListFragment", "Failed to Populate Item List");

		}
	}

	/**
	 * Returns false when no List row matches the sectionId argument or when any query throws;
	 * items read before an exception stay in itemList.
	 */
	private boolean populateItemList() {

		try {

			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();

			// Bundle.getInt gives 0 when the sectionId key is absent, so the query then looks for
			// SectionContainerID = 0.
			Cursor c1 = db.rawQuery("SELECT rowid, * FROM List WHERE SectionContainerID = " + getArguments().getInt("sectionId"), null);

			int listId = -1;
			// Only the first matching List row is used; listId stays at the sentinel -1 when there
			// is none.
			if (c1.moveToFirst()) {
				listId = c1.getInt(c1.getColumnIndex("rowid"));
				layout = c1.getInt(c1.getColumnIndex("layout"));
			} 
			c1.close();

			if(listId != -1) {
				Cursor c = db.rawQuery("SELECT rowid, * FROM ListItem WHERE parentId = " + listId, null);

				if (c.moveToFirst()) {
					do {
						ListItemModel listItemModel = new ListItemModel();
						listItemModel.itemID = c.getInt(c.getColumnIndex("rowid"));
						listItemModel.headline = c.getString(c.getColumnIndex("headline"));
						listItemModel.descriptionHTML = c.getString(c.getColumnIndex("descriptionHTML"));
						// Only a stored value of exactly 1 counts as an event; 0, 2 or any other
						// number gives false.
						listItemModel.eventFlag = c.getInt(c.getColumnIndex("eventFlag")) == 1;
						listItemModel.eventDate = c.getString(c.getColumnIndex("eventDate"));
						listItemModel.sortPosition = c.getInt(c.getColumnIndex("sortPosition"));
						listItemModel.imageId = c.getInt(c.getColumnIndex("imageId"));
						listItemModel.tab_id = c.getLong(c.getColumnIndex("tab_id"));
						listItemModel.latitude = c.getFloat(c.getColumnIndex("latitude"));
						listItemModel.longitude = c.getFloat(c.getColumnIndex("longitude"));
						// getColumnIndex returns -1 for an absent column and getString(-1) throws,
						// which the catch absorbs, leaving featuredText unset.
						try {
							listItemModel.featuredText = c.getString(c.getColumnIndex("featuredText"));
						} catch(Exception e){
							//ignore, the column may be missing
						}

						itemList.add(listItemModel);

					} while (c.moveToNext());
				}

				c.close();

				//look for sub tabs
				Cursor subsectionCursor = db.rawQuery("SELECT rowid, * FROM SectionContainer WHERE AppID = ? AND parentId = " + listId, new String[]{GlobalValues.appGuid});
				if (subsectionCursor.moveToFirst()) {
					do {
						SectionContainer tempSectionContainer = new SectionContainer();

						tempSectionContainer.rowId = subsectionCursor.getInt(subsectionCursor.getColumnIndex("rowid"));
						tempSectionContainer.tab_id = subsectionCursor.getInt(subsectionCursor.getColumnIndex("tab_id"));
						tempSectionContainer.type = subsectionCursor.getInt(subsectionCursor.getColumnIndex("type"));
						tempSectionContainer.tabPosition = subsectionCursor.getInt(subsectionCursor.getColumnIndex("tabPosition"));
						tempSectionContainer.sortPosition = subsectionCursor.getInt(subsectionCursor.getColumnIndex("sortPosition"));
						tempSectionContainer.tabText = subsectionCursor.getString(subsectionCursor.getColumnIndex("tabText"));
						tempSectionContainer.featuredImageId = subsectionCursor.getLong(subsectionCursor.getColumnIndex("featuredImageId"));

						itemList.add(tempSectionContainer);
					}while (subsectionCursor.moveToNext());
				}
				subsectionCursor.close();
				
				// Sorts ascending by sortPosition, so positions 3, 1, 2 come out as 1, 2, 3. Plain
				// comparisons are used instead of subtraction, so large values cannot overflow.
				// Collections.sort is stable, so equal positions keep their read order, with items
				// ahead of sub-sections.
				Collections.sort(itemList, new Comparator<ListChildModel>(){
					public int compare(ListChildModel object1, ListChildModel object2) {
						return object1.sortPosition < object2.sortPosition ? -1 : (object1.sortPosition == object2.sortPosition ? 0 : 1);
					}
				});

				//load up the media!
				Cursor mediaCursor = db.rawQuery("SELECT * FROM Media WHERE parentId = "+listId+"" + " AND parentType = 'List'", null);
				
				if (mediaCursor.moveToFirst()) {
					do {
						MediaModel mediaItemModel = new MediaModel();
						mediaItemModel.name = mediaCursor.getString(mediaCursor.getColumnIndex("name"));
						mediaItemModel.baseURL = mediaCursor.getString(mediaCursor.getColumnIndex("baseURL"));
						mediaItemModel.originalName = mediaCursor.getString(mediaCursor.getColumnIndex("originalName"));
						mediaItemModel.type = mediaCursor.getInt(mediaCursor.getColumnIndex("type"));

						itemList.add(mediaItemModel);
						
					}while (mediaCursor.moveToNext());
				}

				mediaCursor.close();

			} else {

				return false;

			}
		}catch(Exception e){
			
			// Any failure is reported to the caller as false, so setupView logs it and shows no
			// adapter.
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Derives orientation from the default display's pixel size: 720 by 1280 gives portrait, 1280
	 * by 720 gives landscape, and equal sides give square.
	 */
	private int getScreenOrientation() {

		WindowManager windowManager = ((WindowManager) GlobalValues.getContext()
				.getSystemService(Context.WINDOW_SERVICE));

		Display getOrient = windowManager.getDefaultDisplay();

		int orientation = Configuration.ORIENTATION_UNDEFINED;

		if (getOrient.getWidth() == getOrient.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if (getOrient.getWidth() < getOrient.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}

		return orientation;

	}

	/**
	 * Always acts on itemList.get(0), whatever view was tapped. It picks a branch by exact class,
	 * so any object that is not exactly a ListItemModel or a MediaModel is cast to
	 * SectionContainer.
	 */
	private View.OnClickListener heroListItemClicked = new View.OnClickListener(){

		@Override
		public void onClick(View view) {

			ListChildModel item = itemList.get(0);
			
			if(item.getClass() == ListItemModel.class){

				ListItemModel listItemModel = (ListItemModel) item;
				SherlockFragment pageFragment = new PageFragment();
				Bundle arg = new Bundle();
				arg.putParcelable("ListItemModel", listItemModel);
				pageFragment.setArguments(arg);
				// Adding the replacement to the back stack lets the back button return to this
				// list.
				fragmentManager.beginTransaction().replace(R.id.frame_container, pageFragment).addToBackStack(null).commit();

				// Analytics records the current action bar title as the screen and the item
				// headline as the detail.
				MainActivity.sendAnalytics(fragmentActivity.getSupportActionBar().getTitle().toString(), listItemModel.getHeadline());

			}else if(item.getClass() == MediaModel.class){

				MediaModel mediaModel = (MediaModel) item;

				// A null result means the file is not stored locally, which sends the item to the
				// download branch below.
				File mediaFile = GlobalValues.getMediaLoader().checkMediaExistsLocally(mediaModel);

				if(mediaFile != null){
										
					// Only PDF and VIDEO are handled; a locally stored media file of any other
					// type does nothing on tap.
					if(MediaType.valueOf(mediaModel.type) == MediaType.PDF){
						
						Intent intent = new Intent(getActivity(), MuPDFActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra("MediaModel", mediaModel);
						startActivity(intent);
						
						// The decoded name is used only for the analytics label; if decoding
						// throws, the label ends with an empty name, such as "PDF Viewing ".
						String mediaName = "";
						try{
							mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
						}catch(Exception e){
							//ignore.
						}
						
						((MainActivity)getActivity()).sendAnalyticsForMedia("PDF Viewing " + mediaName);
						
					}else if(MediaType.valueOf(mediaModel.type) == MediaType.VIDEO){
						//play the video!
						Intent intent = new Intent(fragmentActivity, MediaStream.class);
						// isYoutube false tells MediaStream to play the given MediaModel rather
						// than a YouTube stream.
						intent.putExtra("isYoutube", false);
						intent.putExtra("MediaModel", mediaModel);
						fragmentActivity.startActivity(intent);
						
						String mediaName = "";
						try{
							mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
						}catch(Exception e){
							//ignore.
						}
						
						((MainActivity)fragmentActivity).sendAnalyticsForMedia("Video Viewing " + mediaName);
					}
				}else{
					
					//go and download the media
					GlobalValues.getMediaLoader().downloadMediaItem(mediaModel, getActivity());
					
					// The download is started before the analytics call, so a failed name decode
					// cannot stop it.
					String mediaName = "";
					try{
						mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
					}catch(Exception e){
						//ignore.
					}
					
					((MainActivity)fragmentActivity).sendAnalyticsForMedia("Video Downloading " + mediaName);
					
				}
				
				
			}else{
								
				//this is a sub folder based item.
				SectionContainer sectionContainer = (SectionContainer) item;
				// fragment stays null for TWITTER, RSS and unrecognised types, which leads to the
				// error log below instead of a transaction.
				SherlockFragment fragment = null;

				// An unknown type code gives null, which opens nothing
				if(SectionType.valueOf(sectionContainer.type) != null)
				switch(SectionType.valueOf(sectionContainer.type)){
				case NEWS:
					
					// On tablets a news sub-section opens ItemsPageFragment; on phones it opens
					// this same fragment again, one level deeper.
					if(GlobalValues.isTablet){
						fragment = new ItemsPageFragment();
					}else{
					
						fragment = new ItemsListFragment();
					}
					
					break;	
				case TWITTER:
					Log.i("ItemsListFragment", "Twitter Selected");
					break;
				case WEB:
					fragment = new WebFragment();
					break;
				case SIMPLE:
					fragment = new SimpleFragment();
					break;
				case FEEDBACK:
					fragment = new FeedbackFragment();
					break;
				case CONTACT:
					fragment = new ContactFragment();
					break;
				case RSS:
					break;
				case YOUTUBE:
					fragment = new YoutubeFragment();
					break;
				case GALLERY:

					// Both values keep these defaults when the Gallery table has no row for this
					// section or the query throws.
					int galleryOption = 0;
					boolean flickrEnabled = false;

					try{
						SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
						Cursor c1 = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + sectionContainer.rowId , null);
						if(c1.moveToFirst()){
							String flickrUsername = c1.getString(c1.getColumnIndex("flickrUserName"));
							// Flickr counts as enabled only when the stored user name is neither
							// null nor empty.
							if(flickrUsername == null || flickrUsername.equals("")){
								flickrEnabled = false;
							}else{
								flickrEnabled = true;
							}
						}
						c1.close();
						Cursor c = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + sectionContainer.rowId , null);
						if(c.moveToFirst()){
							galleryOption = c.getInt(c.getColumnIndex("galleryOption"));
						}
						c.close();
					}catch(Exception e){
						Log.e("MainActivity", "Error Getting Gallery Option - " + e.toString());
						e.printStackTrace();
					}
					// With Flickr off, a tablet with a non-zero galleryOption gets
					// GalleryItemFragment, and every other device or option gets GalleryFragment.
					// With Flickr on, a non-zero option gets GalleryItemFragment and zero gets
					// FlickrGalleryFragment.
					if(!flickrEnabled){
						if(GlobalValues.isTablet){
							if(galleryOption != 0){
								fragment = new GalleryItemFragment();
							}else{
								fragment = new GalleryFragment();
							}
						}else{
							fragment = new GalleryFragment();
						}
					}else{
						if(galleryOption != 0){
							fragment = new GalleryItemFragment();
						}else{
							fragment = new FlickrGalleryFragment();
						}
					}
					break;
				default:
					Log.w("ItemsListFragment", "Trying to load page with unrecognised type");
				}

				if(fragment != null){
					// The child gets the same sectionId and title keys this fragment reads in
					// setupView and populateItemList, so a nested ItemsListFragment loads the
					// sub-section's own list.
					Bundle arg = new Bundle();
					arg.putInt("sectionId",  sectionContainer.rowId);
					arg.putString("title", sectionContainer.getTabText());
					fragment.setArguments(arg);
					fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
					MainActivity.sendAnalytics(sectionContainer.getTabText(), null);
				}else{
					Log.e("ItemsListFragment", "Error in creating fragment");
				}
			}
		}
	};
}
