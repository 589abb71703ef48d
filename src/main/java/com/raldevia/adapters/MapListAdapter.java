/*
 * Turns a list of geolocation items into rows for a ListView shown beside a Google map. It builds
 * a tablet layout or a phone layout depending on GlobalValues.isTablet. Each row stores its
 * position as its view tag, and both click listeners read that tag back to index the list passed
 * to the constructor. Tapping a row moves the map camera to the item when a network connection
 * exists, repaints the attached rows to mark the selection, and broadcasts the position locally as
 * "mapListItemClicked". On tablets, the row's arrow instead loads a database record by the item's
 * tab id and swaps in a page, contact or gallery fragment on the back stack.
 */
package com.raldevia.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.GalleryItemModel;
import com.raldevia.databasemodel.GeolocationItemModel;
import com.raldevia.databasemodel.ListItemModel;
import com.raldevia.fragments.ContactFragment;
import com.raldevia.fragments.GalleryItemFragment;
import com.raldevia.fragments.PageFragment;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

public class MapListAdapter extends BaseAdapter{

	// Declare Variables
	private Context ctx;
	/**
	 * Map whose camera the row listener animates; it is held, not created, so the caller owns its
	 * lifecycle.
	 */
	private GoogleMap mMap;
	private ArrayList<GeolocationItemModel> geoListItems;
	/**
	 * Used only to walk the attached row views when resetting their backgrounds on a click.
	 */
	private ListView mapList;
	private SherlockFragmentActivity fragmentActivity;
	/**
	 * Taken once from the activity in the constructor and used by the arrow listener for every
	 * fragment swap.
	 */
	private FragmentManager fragmentManager;
	
	/**
	 * The activity and item list must be non-null, because both are dereferenced immediately. The
	 * list is held by reference, so later changes to it show up in getCount and getItem.
	 */
	public MapListAdapter(Context context, ListView geoList, ArrayList<GeolocationItemModel> geolocationItems, SherlockFragmentActivity fActivity, GoogleMap map){
		this.ctx = context;
		this.fragmentActivity = fActivity;
		this.mMap = map;
		this.mapList = geoList;
		this.geoListItems = geolocationItems;

		this.fragmentManager = fragmentActivity.getSupportFragmentManager();
		
		Log.i("MAPLIST","Item total = " + geoListItems.size());
	}
	
	@Override
	public int getCount() {
		// The row count is exactly the item count, so an empty list gives an empty ListView.
		return geoListItems.size();	}

	@Override
	public Object getItem(int position) {
		return geoListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, not anything stored on the item.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Declare Variables
        TextView txtTitle;
        ImageView imgNews;
        
		// Both branches overwrite this with a freshly inflated row, so recycled views are never
		// reused and every row starts with the layout's default background.
		View vi = convertView;
        
        //If running on a tablet
        if (GlobalValues.isTablet)
        {       
        	// Any exception while building a tablet row is logged and swallowed.
        	try{
	        	LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null parent, so the parent's layout params are not applied at
				// inflation time.
				vi = inflater.inflate(R.layout.row_map_list_item, null);
				//Get views From Layout
				txtTitle = (TextView) vi.findViewById(R.id.rowTitle);
				txtTitle.setMaxLines(2);
				
				imgNews = (ImageView)vi.findViewById(R.id.imgMapRow);
				ImageView arrowImageView = (ImageView)vi.findViewById(R.id.arrowToPage);
				//Set the row text and image from modelItem
				final GeolocationItemModel item = geoListItems.get(position);
	
				// The stored title is passed through EncryptionUtils.decryptBase64String before
				// display.
				String rowTitleString = EncryptionUtils.decryptBase64String(item.title);
	
				txtTitle.setText(rowTitleString);
	
				//Load the row image by its id
				GlobalValues.getMediaLoader().displayImageWithId(item.imageId, imgNews, 300 ,null);

				// Set Tag as the clicked item's position
				vi.setTag(position);
			    // Tablet rows get both the row listener and the arrow listener; phone rows get
			    // only the row listener, so page navigation from this list exists only on tablets.
			    vi.setOnClickListener(listItemClicked);
			    
			    // The arrow carries the same position tag, so the arrow listener resolves the same
			    // item as the row.
			    arrowImageView.setTag(position);
			    arrowImageView.setOnClickListener(listItemArrowClicked);
        	}
			catch (Exception e)
			{
				Log.e("MapListAdapter","Problem showing list in MapFragment");
				e.printStackTrace();
			}
			
        }
        else
        {
        	// Running on phone
        	try{
        		//Get screen dimensions.
    			CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(fragmentActivity);
    			// Screen width in pixels; it sizes both the title width and the image box below.
    			int displayWidth = screenDimensions.getWidth();
    			
    			//Image height is half of the width minus a margin
    			int newWidth = ( displayWidth - 20) / 2;
    				
	            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            vi = inflater.inflate(R.layout.map_list_item, null);
	            
	            //Get views from Layout
	            txtTitle = (TextView) vi.findViewById(R.id.list_item_text_map);
	            txtTitle.setSingleLine(false);
	            txtTitle.setMaxLines(2);
	            // The title spans the full display width and is pinned to the bottom of the row's
	            // RelativeLayout.
	            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	            txtTitle.setLayoutParams(params);
	            // Left, top and right padding are 20 raw pixels, while the bottom is 20dp
	            // converted to pixels, so they differ on dense screens.
	            txtTitle.setPadding(20, 20, 20, Utils.dpToPx(ctx.getResources(), 20));
	            // The font asset is loaded again for every phone row that is built.
	            Typeface font = Typeface.createFromAsset( GlobalValues.getContext().getAssets(), "Montserrat-Regular.otf" );
	    		txtTitle.setTypeface(font);
	    		
	            imgNews = (ImageView) vi.findViewById(R.id.list_item_image_map);
	            
	            // Set the row text and image from modelItem
	            final GeolocationItemModel item = geoListItems.get(position);
	    
	    		String rowTitleString = EncryptionUtils.decryptBase64String(item.title);
	    
	            txtTitle.setText(rowTitleString);
	            
	            //Load the row image by its id
				GlobalValues.getMediaLoader().displayImageWithId(item.imageId, imgNews, 300, null);
				
	            // Set Tag as the clicked item's position
	            vi.setTag(position);  
	            vi.setOnClickListener(listItemClicked);
	            // The image is the full display width wide and newWidth tall; for example, a
	            // 1080-pixel width gives (1080 - 20) / 2 = 530, so the image is 1080x530.
	            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(displayWidth, newWidth);
	            
	            imgNews.setLayoutParams(imageParams);
	            // The first row has no top padding, and every later row gets a 20-pixel gap above
	            // it.
	            if (position == 0)
	        	{
	        		vi.setPadding(0, 0, 0, 0);
	        	}
	        	else
	        	{
	        		vi.setPadding(0, 20, 0, 0);
	        	}
        	}
        	catch (Exception e)
			{
				Log.e("MapListAdapter","Problem showing list in MapFragment");
				e.printStackTrace();
			}
        }
        
		// The position tag is set again after either branch so that the returned view always
		// carries it.
		vi.setTag(position);
		
		return vi;
	}
	
	private View.OnClickListener listItemClicked = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
	        //Only move map view to new point if network is available 
            if (Utils.checkNetworkConnection(ctx))
	    	{
	        	//Get the clicked item.
	    		GeolocationItemModel item = geoListItems.get(Integer.parseInt(v.getTag().toString()));
	            //Create new camera position for the map, slightly offset in latitude.
	            CameraUpdate cUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(item.latitude-0.002,item.longitude), 15);
		        //Animate the map to the selected position.
		    	mMap.animateCamera(cUpdate);
	    	}
			
			//Highlight the selected row.
			for(int i = 0; i < mapList.getCount(); i ++) {
				View view = mapList.getChildAt(i);
				if (view != null)
				{
				    //View non-highlighted list items as white
					view.setBackgroundColor(ctx.getResources().getColor(R.color.color_white));
				}
            }
			
		    // Only the tapped view is greyed. Since getView re-inflates rows, the highlight is
		    // lost once that row is rebuilt.
		    v.setBackgroundColor(ctx.getResources().getColor(R.color.color_gray_light));
		    
		    // Broadcast the position of the selected list item
			Intent i = new Intent("mapListItemClicked");
			// The broadcast is sent even without a network, when the camera has not moved; the
			// extra is the row position as an int.
			i.putExtra("itemClicked", Integer.parseInt(v.getTag().toString()));
			// Sent through LocalBroadcastManager bound to GlobalValues.currentActivity, so only
			// receivers registered with that manager in this process receive it.
			LocalBroadcastManager.getInstance(GlobalValues.currentActivity).sendBroadcast(i);
	    	
		}
		
	};	
	
	//Listener for when map list arrow clicked
	private View.OnClickListener listItemArrowClicked = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			//Get the clicked item.
    		GeolocationItemModel item = geoListItems.get(Integer.parseInt(v.getTag().toString()));
    		
    		// Section types other than the three handled below do nothing. Each case that opens a
    		// cursor closes it whether or not a row was found.
    		SQLiteDatabase sqldb = GlobalValues.getDatabaseHelper().getSQLDatabase();
    		
    		// Depending on the section type, load the appropriate fragment
    		switch (item.sectionType)
    		{
				case NEWSITEM: {
					// Only the first ListItem row with the item's tab_id is used.
					Cursor listItemCursor = sqldb.rawQuery("SELECT rowid, * FROM ListItem WHERE tab_id = ?", new String[] { String.valueOf(item.tab_id) });
					
					// With no matching row, nothing is shown and the cursor is just closed.
					if(listItemCursor.moveToFirst())
					{
						ListItemModel listItemModel = new ListItemModel();
						listItemModel.itemID = listItemCursor.getInt(listItemCursor.getColumnIndex("rowid"));
						listItemModel.headline = listItemCursor.getString(listItemCursor.getColumnIndex("headline"));
						listItemModel.descriptionHTML = listItemCursor.getString(listItemCursor.getColumnIndex("descriptionHTML"));
						
						// The integer column maps 1 to true and any other value to false.
						listItemModel.eventFlag = listItemCursor.getInt(listItemCursor.getColumnIndex("eventFlag")) == 1;
						
						listItemModel.eventDate = listItemCursor.getString(listItemCursor.getColumnIndex("eventDate"));
						listItemModel.sortPosition = listItemCursor.getInt(listItemCursor.getColumnIndex("sortPosition"));
						
						listItemModel.imageId = listItemCursor.getInt(listItemCursor.getColumnIndex("imageId"));
	
						listItemModel.tab_id = listItemCursor.getLong(listItemCursor.getColumnIndex("tab_id"));
						
						// Put the news item model into a fragment
						SherlockFragment fragment = new PageFragment();
						Bundle args = new Bundle();
						
						// The model travels as a Parcelable under the "ListItemModel" key.
						args.putParcelable("ListItemModel", listItemModel);
						
						fragment.setArguments(args);
	
						// Place the fragment within the container
						fragmentManager.beginTransaction().replace(R.id.frame_container, fragment)
						.addToBackStack(null)
						.commit();
					}
					listItemCursor.close();
					break;
				}
				case CONTACT: {
					SherlockFragment fragment = new ContactFragment();
					
					Bundle args = new Bundle();
					// The contact fragment receives only the item's section container id, with no
					// database lookup.
					args.putInt("sectionId", item.sectionContainerId);
					fragment.setArguments(args);
	
					// Place the fragment within the container
					fragmentManager.beginTransaction().replace(R.id.frame_container, fragment)
							.addToBackStack(null).commit();
					break;
				}
				case GALLERYITEM: {
					// Only the first matching gallery row is read, and it is wrapped in a
					// one-element list.
					Cursor galleryItemCursor = sqldb.rawQuery("SELECT rowid, * FROM GalleryItems WHERE tab_id = ?", new String[] { String.valueOf(item.tab_id) });
					if(galleryItemCursor.moveToFirst()){
						ArrayList<GalleryItemModel> galleryItemArray = new ArrayList<GalleryItemModel>();
						GalleryItemModel galleryItemModel = new GalleryItemModel();
						
						galleryItemModel.galleryTitle = galleryItemCursor.getString(galleryItemCursor.getColumnIndex("galleryTitle"));
						galleryItemModel.galleryText = galleryItemCursor.getString(galleryItemCursor.getColumnIndex("galleryText"));
						galleryItemModel.galleryTextHTML = galleryItemCursor.getString(galleryItemCursor.getColumnIndex("galleryTextHTML"));
						galleryItemModel.sortPosition = galleryItemCursor.getInt(galleryItemCursor.getColumnIndex("sortPosition"));
						
						galleryItemModel.imageId = galleryItemCursor.getInt(galleryItemCursor.getColumnIndex("imageId"));
						
						galleryItemArray.add(galleryItemModel);
	
						// Put gallery item into fragment
						SherlockFragment fragment = new GalleryItemFragment();
						Bundle args = new Bundle();
						args.putParcelableArrayList("GalleryItems", galleryItemArray);
						// The gallery fragment is told not to animate when it opens from the map.
						args.putBoolean("animate", false);
						fragment.setArguments(args);
	
						// Place the fragment within the container
						fragmentManager.beginTransaction().replace(R.id.frame_container, fragment)
								.addToBackStack(null).commit();	
					}
					galleryItemCursor.close();
					break;
				}
			}
				
    		

		}
		
	};
}
