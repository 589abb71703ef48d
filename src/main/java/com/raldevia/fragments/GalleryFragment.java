/*
 * Shows a grid of locally stored gallery images for a section. It reads the Gallery row for the
 * section id, loads that gallery's GalleryItems rows ordered by sortPosition into both a list and
 * the adapter, and opens GalleryItemFragment on tap. A gallery with exactly one item skips the
 * grid, and GlobalValues.singleGallery alternates between opening that item directly and leaving
 * this fragment when it is shown again. getGallerySection must succeed before populateData,
 * because the item query uses the row id it stores.
 */
package com.raldevia.fragments;

import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raldevia.adapters.GalleryImageAdapter;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.GalleryItemModel;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

public class GalleryFragment extends SherlockFragment {
	private GridView gridview;
	private GalleryImageAdapter galleryImageAdapter;
	private ArrayList<GalleryItemModel> galleryItemArray;
	private View fragmentView;
	/**
	 * Shared by the click handler and the single-item path; each assigns a new GalleryItemFragment
	 * before use.
	 */
	private SherlockFragment fragment;
	private int gallerySectionId;
	private int galleryOption;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.gallery_fragment, container, false);
		
		if(GlobalValues.appGuid != null && !GlobalValues.appGuid.equals("null") && !GlobalValues.appGuid.equals("")) {
			setupView();
		}
		
		return fragmentView;
	}
	
	private void setupView() {
		// Make Gallery support landscape mode
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		((MainActivity) getActivity()).setActionBarTitle(getArguments().getString("title"));
		galleryItemArray = new ArrayList<GalleryItemModel>();
		gridview = (GridView) fragmentView.findViewById(R.id.gridView);
		galleryImageAdapter = new GalleryImageAdapter(getActivity());
		
		// Open a gallery item fragment with the image clicked on as the starting image
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	// Same argument set as the Flickr gallery, plus hideCloseButton set to false.
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		fragment = new GalleryItemFragment();
        		Bundle args = new Bundle();
        		args.putParcelableArrayList("GalleryItems", galleryItemArray);
        		args.putBoolean("isFlickrGallery", false);
        		args.putInt("StartPosition", position);
        		args.putBoolean("animate", galleryOption != 0);
        		args.putBoolean("hideCloseButton", false);
        		fragment.setArguments(args);
        		
        		// If the layout has no galleryFrame, frame is null and the resulting exception
        		// from setVisibility is ignored.
        		FrameLayout frame = (FrameLayout) fragmentView.findViewById(R.id.galleryFrame);
    		    try {
    		    	frame.setVisibility(View.VISIBLE);
    		    } catch(Exception e) {
    		    	
    		    }
        		
        		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        		FragmentTransaction ft = fragmentManager.beginTransaction();
				// Custom animations apply only to operations added after this call, so it must
				// precede replace.
				ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
				
		        ft.replace(R.id.frame_container, fragment).addToBackStack(null).commit();
		        
		        // Send analytics
		        SherlockFragmentActivity sherlockActivity = (SherlockFragmentActivity) getActivity();
	        	MainActivity.sendAnalytics(sherlockActivity.getSupportActionBar().getTitle().toString(), galleryItemArray.get(position).getTitle());
        	}
        });
		
		if(getGallerySection()) { 
			// populate data to galleryItemArray and the grid view adapter
			if(populateData()) {
				// Example: on the first visit singleGallery is false, so it is set true and the
				// lone item opens; when this fragment is created again, for instance by going
				// back, the flag is true, is reset to false and the fragment is left.
				if(galleryItemArray.size() == 1) {
					if (GlobalValues.singleGallery) {
						GlobalValues.singleGallery = false;
						// A back stack count of 0 means there is nothing to pop, so the landing
						// view is shown through displayView(0, false).
						int backStackCount = getFragmentManager().getBackStackEntryCount();
						if (backStackCount == 0) {
							MainActivity.displayView(0, false); // current section is the first, load the landing page
						} else {
							try {
								getFragmentManager().popBackStack();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						GlobalValues.singleGallery = true;
						fragment = new GalleryItemFragment();
						Bundle args = new Bundle();
						args.putParcelableArrayList("GalleryItems", galleryItemArray);
						args.putBoolean("isFlickrGallery", false);
						args.putInt("StartPosition", 0);
						args.putBoolean("animate", galleryOption != 0);
						args.putBoolean("hideCloseButton", false);
						fragment.setArguments(args);
						
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						// The transaction is added to the back stack only when currentMenuPosition
						// is not 0; at position 0, Back does not return to this grid.
						if (GlobalValues.currentMenuPosition != 0) {
							fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
						} else {
							fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
						}
					}
				} else {
					// Reached for zero items too, which gives an empty grid.
					gridview.setAdapter(galleryImageAdapter);
					galleryImageAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/*
     * Gets gallery from local sqlite db
     */
    private boolean getGallerySection() {
    	// Reads only the row id and galleryOption; false means no matching row or an exception,
    	// and the cursor is closed in finally.
    	boolean success = false;
    	Cursor c = null;
    	
    	try {
	    	// Query sqlite db Gallery table
	    	SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
	    	c = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + getArguments().getInt("sectionId"), null);
			
			if (c.moveToFirst()) {
				gallerySectionId = c.getInt(c.getColumnIndex("rowid"));
				galleryOption = c.getInt(c.getColumnIndex("galleryOption"));
    		
    			success = true;
    		}
    	} catch (Exception e) {
    		Log.e("GalleryFragment", "Error Getting Gallery - " + e.toString());
    		e.printStackTrace();
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}
    	
    	return success;
    }
    
    /*
     * Populates GridView with content
     */
	private boolean populateData()
	{
		boolean success = false;
		try
		{
			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
			// gallerySectionId comes from getGallerySection and links items to their gallery.
			Cursor c = db.rawQuery("SELECT * from GalleryItems WHERE parentId = "+gallerySectionId+" ORDER BY sortPosition ASC", null);
		
			if (c.moveToFirst()) {
				do {
					GalleryItemModel galleryItemModel = new GalleryItemModel();
					galleryItemModel.galleryTitle = c.getString(c.getColumnIndex("galleryTitle"));
					galleryItemModel.galleryText = c.getString(c.getColumnIndex("galleryText"));
					galleryItemModel.galleryTextHTML = c.getString(c.getColumnIndex("galleryTextHTML"));
					galleryItemModel.sortPosition = c.getInt(c.getColumnIndex("sortPosition"));
					galleryItemModel.imageId = c.getInt(c.getColumnIndex("imageId"));
					galleryItemModel.latitude = c.getFloat(c.getColumnIndex("latitude"));
					galleryItemModel.longitude = c.getFloat(c.getColumnIndex("longitude"));
					
					// The adapter gets only imageId while the list gets the full model; both are
					// appended together, so a grid position indexes the matching list entry.
					galleryImageAdapter.add(galleryItemModel.imageId);
					galleryItemArray.add(galleryItemModel);
				} while (c.moveToNext());
			}
    	
			c.close();
			// True even when no rows matched; any exception above leaves it false and is dropped
			// without logging.
			success = true;
		}
		catch (Exception e)
		{}
		return success;
	}
}
