/*
 * Shows geolocated items from the local SQLite database as markers on a Google Map beside a
 * scrollable list, and opens the matching contact, gallery or news screen when a marker's info
 * window is tapped. onCreateView builds the layout: a fixed half-and-half split on tablets, or a
 * list on phones that slides up and down. onStart loads the rows into itemList once, and doOnStart
 * then pins one marker per item in the same order, so index i in itemList, markerArray and the
 * list refers to the same item. GlobalValues.currentMarkerTitle holds the selected title, so it
 * can be shown again when the fragment restarts. On phones, a topLevelMap argument of false shows
 * only a single marker taken from float arguments.
 */
package com.raldevia.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raldevia.adapters.MapListAdapter;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.GalleryItemModel;
import com.raldevia.databasemodel.GeolocationItemModel;
import com.raldevia.databasemodel.ListItemModel;
import com.raldevia.enums.SectionType;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MapFragment extends SherlockFragment {

	private GoogleMap mMap;
	private LayoutInflater inflater;
	/**
	 * Marker from the previous tap in single-marker mode; a second tap on the same marker hides
	 * its info window and clears this back to null.
	 */
	private Marker lastClicked;

	/**
	 * Holds the markers in itemList order, so a marker's index here is also its index in itemList
	 * and in the list adapter. The broadcast receiver, goToItem, the map click handler and the
	 * list scrolling all depend on this.
	 */
	private ArrayList<Marker> markerArray;

	private ListView listGeolocation;
	private View fragmentView;
	private SupportMapFragment mMapFragment;

	private FragmentManager fragmentManager;
	private SherlockFragmentActivity fragmentActivity;
	private MapListAdapter geoLocationListAdapter;
	/**
	 * On tablets this stays true, because setupView never reads the argument; only setupNewView
	 * can switch the fragment to single-marker mode.
	 */
	private boolean topLevelMap = true;
	/**
	 * Used only in single-marker mode, where they are read from the "latFloat" and "longFloat"
	 * arguments in setupNewView.
	 */
	private Float latFloat, longFloat;
	private String linkedTitle;
	private Button mapEnlargeButtonMap;

	private View invisibleViewMapTop;
	/**
	 * Phone-only sizes in pixels, set in setupNewView: the list holder's height and the distance
	 * it slides when collapsed or expanded.
	 */
	private int fullListHeight, movement;
	/**
	 * Tracks whether the phone list is expanded. Each call to enlargeOrHideList flips it and picks
	 * the slide direction from it.
	 */
	private boolean listFullSize = false;
	private RelativeLayout listAndButtonHolder;

	/**
	 * Registered only on phones, in onStart. The extra "itemClicked" is used as an index into
	 * markerArray, so it must be in range and follow itemList order.
	 */
	private BroadcastReceiver mapListItemClicked = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int itemClicked = intent.getExtras().getInt("itemClicked");
			Marker m = markerArray.get(itemClicked);
			m.showInfoWindow();
			// Storing the title lets onStart and doOnStart find and show this marker again after
			// the fragment restarts.
			GlobalValues.currentMarkerTitle = m.getTitle();

		}
	};

	/**
	 * Filled once by populateItemList and reused on later starts, because onStart skips the
	 * database when the list is already non-empty.
	 */
	private ArrayList<GeolocationItemModel> itemList = new ArrayList<GeolocationItemModel>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.map_fragment, container,
				false);
		// When the app GUID is missing, empty or the text "null", nothing is set up and the bare
		// inflated layout is returned.
		if (GlobalValues.appGuid == null || GlobalValues.appGuid.equals("null") || GlobalValues.appGuid.equals("")) {

		} else {

			// Kept for the info window adapter in doOnStart, which inflates a custom marker layout
			// long after this call returns.
			this.inflater = inflater;
			getActivity().getActionBar().show();
			if(GlobalValues.isTablet){
				setupView();
			}else{
				setupNewView();
			}
		}
		return fragmentView;
	}	
	
	/**
	 * Phone layout. The available height is the screen minus the action bar and status bar.
	 * Example with height 1000 and width 800: the list is (1000/5)*3 = 600 tall, the button is
	 * 800/8 = 100 square, the map is 1000 - 50 = 950 tall, the slide distance is 600 - 100 = 500,
	 * the fragment's bottom margin becomes -500, and the top spacer is (1000/5)*2 = 400.
	 */
	private void setupNewView(){
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    	((MainActivity) getActivity()).setActionBarTitle(getArguments().getString("title"));
    	((MainActivity) getActivity()).setSubTitle(null);

    	fragmentManager = getFragmentManager();
		fragmentActivity = (SherlockFragmentActivity) getActivity();
		markerArray = new ArrayList<Marker>();
		
		topLevelMap = getArguments().getBoolean("topLevelMap", true);
		
		// Only the top-level map gets the list, the toggle button and the spacers; single-marker
		// mode just reads its coordinates and title.
		if(topLevelMap){
			listGeolocation = (ListView) fragmentView.findViewById(R.id.mapFragmentList);	
			
			CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(getActivity());
			int height = screenDimensions.getHeight() - Utils.getActionBarHeight(getActivity()) - Utils.getStatusBarHeight(getActivity());
			int width = screenDimensions.getWidth();
			fullListHeight = (height/5)*3;
	
			int mapHeight = height - (width/8/2); 
			movement = fullListHeight-(width/8);
			
			ViewGroup.MarginLayoutParams mlp = (MarginLayoutParams) fragmentView.getLayoutParams();
			// The negative margin equals movement, so the fragment view extends past the bottom of
			// its parent by the same distance the list slides.
			mlp.bottomMargin = -(fullListHeight-(width/8));
			fragmentView.setLayoutParams(mlp);
			
			LinearLayout mapHolder = (LinearLayout) fragmentView.findViewById(R.id.mapHolder);
			listAndButtonHolder= (RelativeLayout) fragmentView.findViewById(R.id.listAndButtonHolder);
			listAndButtonHolder.setVisibility(View.VISIBLE);
			
			View invisibleViewMap = fragmentView.findViewById(R.id.invisibleViewMap);
			invisibleViewMapTop = fragmentView.findViewById(R.id.invisibleViewMapTop);
			mapEnlargeButtonMap = (Button) fragmentView.findViewById(R.id.mapEnlargeButtonMap);
			
			RelativeLayout.LayoutParams mapParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mapHeight);
			mapParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mapHolder.setLayoutParams(mapParams);
			
			RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, fullListHeight);
			listParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			listAndButtonHolder.setLayoutParams(listParams);
			
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(width/8, width/8);
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mapEnlargeButtonMap.setLayoutParams(buttonParams);
			mapEnlargeButtonMap.setVisibility(View.VISIBLE);
	
			RelativeLayout.LayoutParams invisibleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (width/8)/2);
			invisibleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			invisibleViewMap.setLayoutParams(invisibleParams);
			invisibleViewMap.setVisibility(View.VISIBLE);
			
			// This spacer fills the space above the list. Because the holder is placed BELOW it,
			// showing or hiding the spacer is what moves the list between its expanded and
			// collapsed positions.
			RelativeLayout.LayoutParams invisibleTopParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (height/5)*2);
			invisibleTopParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			invisibleViewMapTop.setLayoutParams(invisibleTopParams);
			invisibleViewMapTop.setVisibility(View.VISIBLE);
				
			RelativeLayout.LayoutParams listHolderParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, fullListHeight);
			listHolderParams.addRule(RelativeLayout.BELOW, R.id.invisibleViewMapTop);
			// This replaces the ALIGN_PARENT_BOTTOM params set a few steps earlier, so the list
			// starts out expanded, directly under the top spacer.
			listAndButtonHolder.setLayoutParams(listHolderParams);
			
			mapEnlargeButtonMap.setBackgroundDrawable( getActivity().getResources().getDrawable(R.drawable.contact_arrow_down));
			
			// Matches the down arrow set just above; the first tap on the button therefore
			// collapses the list.
			listFullSize = true;
			mapEnlargeButtonMap.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					enlargeOrHideList();
				}
			});
	
		}else{
			latFloat = getArguments().getFloat("latFloat");
			longFloat = getArguments().getFloat("longFloat");
			linkedTitle = getArguments().getString("linkedTitle");
		}
		

		// The map fragment is created only once per instance. executePendingTransactions runs the
		// replace right away, so mMapFragment is attached before onStart asks it for the map.
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.replace(R.id.mapHolder, mMapFragment);
			fragmentTransaction.commit();
			fm.executePendingTransactions();
			
		}
	}
	
	
	/**
	 * Slides the list holder by movement over 1000 ms, then commits the new position through
	 * layout params: down with the spacer hidden and the holder aligned to the bottom, or up with
	 * the spacer shown and the holder placed below it. The button is rotated 180 degrees and its
	 * arrow image swapped, and the flag is flipped straight away rather than when the animation
	 * ends.
	 */
	private void enlargeOrHideList(){
		
		if(listFullSize){//list is full size so now it will shrink
			  TranslateAnimation anim = new TranslateAnimation(0, 0, 0, movement);
			    anim.setDuration(1000);
			    anim.setAnimationListener(new AnimationListener(){

					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Once the slide finishes, the layout is changed to match where the
						// animation left the view, and a 1 ms zero-distance translation replaces
						// the finished one.
						invisibleViewMapTop.setVisibility(View.GONE);
						
						RelativeLayout.LayoutParams listHolderParams = new LayoutParams(LayoutParams.MATCH_PARENT, fullListHeight);
						listHolderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						
						listAndButtonHolder.setLayoutParams(listHolderParams);
						Animation animation1 = new TranslateAnimation(0, 0, 0, 0);               
						animation1.setDuration(1);
						listAndButtonHolder.startAnimation(animation1);
					}
				});
			    listAndButtonHolder.startAnimation(anim);

			    Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_180);
			    mapEnlargeButtonMap.startAnimation(rotate);
			    
			    mapEnlargeButtonMap.setBackgroundDrawable( getActivity().getResources().getDrawable(R.drawable.contact_arrow_up));
			    listFullSize = false;

		} else {
			  TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -movement);
			    anim.setDuration(1000);
			    anim.setAnimationListener(new AnimationListener(){

					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						invisibleViewMapTop.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams listHolderParams = new LayoutParams(LayoutParams.MATCH_PARENT, fullListHeight);
						listHolderParams.addRule(RelativeLayout.BELOW, R.id.invisibleViewMapTop);
						listAndButtonHolder.setLayoutParams(listHolderParams);
						Animation animation1 = new TranslateAnimation(0, 0, 0, 0);               
						animation1.setDuration(1);
						listAndButtonHolder.startAnimation(animation1);
					}
				});
			    listAndButtonHolder.startAnimation(anim);
			    Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_180);
			    mapEnlargeButtonMap.startAnimation(rotate);
			    
			    mapEnlargeButtonMap.setBackgroundDrawable( getActivity().getResources().getDrawable(R.drawable.contact_arrow_down));
			    listFullSize = true;
		}
		
	}
	
	/**
	 * Tablet layout: the map and the list each take half the available height, with the list
	 * placed below the map. No slide button or spacers are used.
	 */
	private void setupView() {
		
		((MainActivity) getActivity()).setActionBarTitle(getArguments().getString("title"));
    	((MainActivity) getActivity()).setSubTitle(null);
    	
		fragmentManager = getFragmentManager();
		fragmentActivity = (SherlockFragmentActivity) getActivity();
		markerArray = new ArrayList<Marker>();
		listGeolocation = (ListView) fragmentView
				.findViewById(R.id.mapFragmentList);	
		
		CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(getActivity());
		int height = screenDimensions.getHeight() - Utils.getActionBarHeight(getActivity()) - Utils.getStatusBarHeight(getActivity());
		
		LinearLayout mapHolder = (LinearLayout) fragmentView.findViewById(R.id.mapHolder);
		RelativeLayout listAndButtonHolder= (RelativeLayout) fragmentView.findViewById(R.id.listAndButtonHolder);
		
		RelativeLayout.LayoutParams mapParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height/2);
		mapParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mapHolder.setLayoutParams(mapParams);
		
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height/2);
		listParams.addRule(RelativeLayout.BELOW, R.id.mapHolder);
		listAndButtonHolder.setLayoutParams(listParams);
		
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.replace(R.id.mapHolder, mMapFragment);
			fragmentTransaction.commit();
			fm.executePendingTransactions();
			
		}
	}

	@Override
	public void onStop() {
		// Paired with the registration in onStart. On tablets the receiver was never registered.
		LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(
				mapListItemClicked);
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!GlobalValues.isTablet) {
			LocalBroadcastManager.getInstance(fragmentActivity)
					.registerReceiver(mapListItemClicked,
							new IntentFilter("mapListItemClicked"));
		}

		// Returning from the back stack reuses the items already loaded. doOnStart runs only if
		// loading succeeded.
		if (topLevelMap) {
			if (itemList.size() > 0) {
				doOnStart();
			} else if (populateItemList()) {
				doOnStart();
			}
		} else {
			// Single-marker mode: one marker at the argument coordinates, with the camera animated
			// to it at zoom 13.
			mMap = mMapFragment.getMap();
			LatLng destination = new LatLng(latFloat, longFloat);
			mMap.addMarker(new MarkerOptions().position(destination)
					.title(linkedTitle));

			CameraUpdate cUpdate = CameraUpdateFactory.newLatLngZoom(
					destination, 13);
			mMap.animateCamera(cUpdate);

			// Returning true on a second tap of the same marker consumes the event after hiding
			// its window. The first tap returns false, so the map's default handling runs.
			mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(final Marker marker) {
					// manage double clicks
					if (lastClicked != null && lastClicked.equals(marker)) {
						lastClicked = null;
						marker.hideInfoWindow();
						return true;
					} else {
						lastClicked = marker;
					}
					return false;

				}
			});

		}

		// Scrolls the list back to the previously selected marker. In single-marker mode
		// markerArray is empty, so nothing happens.
		if (GlobalValues.currentMarkerTitle != null) {
			for (int i = 0; i < markerArray.size(); i++) {
				if (markerArray.get(i).getTitle().equals(GlobalValues.currentMarkerTitle)) {
					listGeolocation.smoothScrollToPosition(i);		
				}
			}
		}
	}
	
	/**
	 * The order matters: the map is fetched before setListAdapter passes it to the adapter, and
	 * markers are pinned before the listeners and the title lookup below read markerArray.
	 */
	private void doOnStart() {
		mMap = mMapFragment.getMap();
		setListAdapter();
		setMarkersOnMap();

		mMap.setInfoWindowAdapter(new InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null here makes the map keep its default window frame and call
				// getInfoContents for the contents.
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				View v = inflater.inflate(R.layout.custom_map_marker, null);
				TextView markerTitle = (TextView) v.findViewById(R.id.mapMarkerTitle);
				markerTitle.setText(marker.getTitle().trim());

				//set the width to a quarter of the screen width
				CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(getActivity());
				// The title is a quarter of the screen width, for example 200 pixels on a screen
				// 800 wide, so long titles wrap instead of widening the window.
				int width = screenDimensions.getWidth()/4;
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
				markerTitle.setLayoutParams(textParams);
				return v;
			}
		});


		mMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				// With two or more items, the camera fits the bounds of all markers with 40 pixels
				// of padding. A single item is shown at zoom 10, centred 0.1 degrees south of it.
				if (itemList.size() > 1) {
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					for (Marker m : markerArray) {
						builder.include(m.getPosition());
					}
					LatLngBounds bounds = builder.build();
					int padding = 40;
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
							bounds, padding);
					mMap.animateCamera(cu);
				} else if (itemList.size() == 1) {
					GeolocationItemModel model = itemList.get(0);
					CameraUpdate cUpdate = CameraUpdateFactory
							.newLatLngZoom(new LatLng(model.latitude - 0.1,
									model.longitude), 10);
					mMap.animateCamera(cUpdate);
				} else {
					Log.i("MapFragment", "There are no items to pin to the map");
				}
			}
		});

		mMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {
				// Matches a tapped point against the item coordinates by exact LatLng equality,
				// then shows the info window of the marker at the same index.
				for (int i = 0; i < itemList.size(); i++) {
					GeolocationItemModel model = itemList.get(i);
					LatLng markerPlace = new LatLng(model.latitude,
							model.longitude);
					if (markerPlace.equals(latLng)) {
						Marker marker = markerArray.get(i);
						marker.showInfoWindow();
					}
				}

			}
		});

		mMap.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker clickedMarker) {
				// Saving the title lets the selection survive a restart; see the restore loop at
				// the end of doOnStart.
				GlobalValues.currentMarkerTitle = clickedMarker.getTitle();
				Log.i("listTitle", "current = " + GlobalValues.currentMarkerTitle  + " and arg0 = " + clickedMarker.getTitle());
				// On phones the list is expanded first so the scrolled-to row is visible.
				if(!GlobalValues.isTablet && !listFullSize){
					enlargeOrHideList();
				}
				clickedMarker.showInfoWindow();
				// Relies on markerArray and the list sharing itemList order. Returning true below
				// stops the map's default marker handling, since the camera is moved here instead.
				listGeolocation.smoothScrollToPosition(markerArray.indexOf(clickedMarker));

				// centre the camera slightly south of the marker
				LatLng markerPlaceOrig = clickedMarker.getPosition();
				CameraUpdate cUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
						markerPlaceOrig.latitude - 0.002, markerPlaceOrig.longitude), 15);
				// Zoom 15, centred 0.002 degrees of latitude south of the marker.
				mMap.animateCamera(cUpdate);

				return true;
			}
		});

		mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				goToItem(marker);
			}
		});

		//if the map has no pins then hide the list and let the map fill the screen
		if (!GlobalValues.isTablet && markerArray.size() < 1) {
			// On phones with no markers, the list is hidden and the map view is given MATCH_PARENT
			// in both directions.
			listAndButtonHolder.setVisibility(View.GONE);
			LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mMapFragment.getView().setLayoutParams(mapParams);
		}
		
		// Shows the info window again for any marker whose title equals the saved one.
		if (GlobalValues.currentMarkerTitle != null) {
			for (Marker m : markerArray) {
				Log.i("listTest", "m = " + m.getTitle() + " and Globalvalues.currentMarkerTitle = " + GlobalValues.currentMarkerTitle);
				if (m.getTitle().equals(GlobalValues.currentMarkerTitle)) {
					LatLng position = m.getPosition();
					LatLng newLatLng = new LatLng(position.latitude - 1.5,
							position.longitude);
					m.showInfoWindow();
				}
			}
		}
	}

	/**
	 * The adapter is built once and reused on later starts; each call attaches it to the list
	 * again.
	 */
	private void setListAdapter() {
		if (geoLocationListAdapter == null) {
			geoLocationListAdapter = new MapListAdapter(getActivity()
					.getApplicationContext(), listGeolocation, itemList,
					(SherlockFragmentActivity) getActivity(), mMap);
		}
		listGeolocation.setAdapter(geoLocationListAdapter);
	}

	/**
	 * Finds the first Geolocation row for the "sectionId" argument, uses its rowid as parentId and
	 * appends one model per GeolocationItem row. The list is then sorted by title after decoding
	 * with decryptBase64String. The method returns true even when no rows exist, and false only
	 * when an exception is thrown. It appends rather than clearing, so onStart calls it only when
	 * itemList is empty.
	 */
	private boolean populateItemList() {
		try {
			SQLiteDatabase db = GlobalValues.getDatabaseHelper()
					.getSQLDatabase();

			Cursor geolocationCursor = db
					.rawQuery(
							"SELECT rowid FROM Geolocation WHERE SectionContainerID = "
									+ getArguments().getInt("sectionId"), null);
			// Only the first matching Geolocation row is used; any further rows for the same
			// section are ignored.
			if (geolocationCursor.moveToFirst()) {
				Cursor geolocationItemCursor = db
						.rawQuery(
								"SELECT * FROM GeolocationItem WHERE parentId = "
										+ geolocationCursor
												.getInt(geolocationCursor
														.getColumnIndex("rowid")),
								null);
				if (geolocationItemCursor.moveToFirst()) {
					do {
						GeolocationItemModel geolocationItemModel = new GeolocationItemModel();
						geolocationItemModel.latitude = geolocationItemCursor
								.getFloat(geolocationItemCursor
										.getColumnIndex("latitude"));
						geolocationItemModel.longitude = geolocationItemCursor
								.getFloat(geolocationItemCursor
										.getColumnIndex("longitude"));
						geolocationItemModel.title = geolocationItemCursor
								.getString(geolocationItemCursor
										.getColumnIndex("title"));
						geolocationItemModel.imageId = geolocationItemCursor
								.getInt(geolocationItemCursor
										.getColumnIndex("imageId"));
						geolocationItemModel.sectionContainerId = geolocationItemCursor
								.getInt(geolocationItemCursor
										.getColumnIndex("SectionContainerId"));
						// SectionType.valueOf here takes the stored integer column; goToItem later
						// switches on the result.
						geolocationItemModel.sectionType = SectionType.valueOf(geolocationItemCursor
								.getInt(geolocationItemCursor
										.getColumnIndex("sectionType")));
						geolocationItemModel.tab_id = geolocationItemCursor.getInt(geolocationItemCursor.getColumnIndex("tab_id"));

						itemList.add(geolocationItemModel);
					} while (geolocationItemCursor.moveToNext());
				}
				geolocationItemCursor.close();
			}
			geolocationCursor.close();

			// Markers, list rows and indexes all follow this order, so the sort must happen before
			// doOnStart pins anything.
			Collections.sort(itemList, new Comparator<GeolocationItemModel>() {
				@Override
				public int compare(GeolocationItemModel s1, GeolocationItemModel s2) {
					String s1D = "";
					String s2D = "";
					try {
						s1D = EncryptionUtils.decryptBase64String(s1.title);
						s2D = EncryptionUtils.decryptBase64String(s2.title);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return s1D.compareTo(s2D);
				}
			});
			Log.i("MAPLIST", "itemList = " + itemList.size());

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Haversine great-circle distance using a radius of 6371, returning 0.0 if either point is
	 * null. Example: (0,0) to (1,0) gives dLat = 0.017453 rad, a = 7.615e-5, c = 0.017453, and a
	 * result of about 111.19.
	 */
	private double CalculationByDistance(LatLng StartP, LatLng EndP) {
		int Radius = 6371;// radius of earth in Km
		if (StartP != null && EndP != null) {
			double lat1 = StartP.latitude;
			double lat2 = EndP.latitude;
			double lon1 = StartP.longitude;
			double lon2 = EndP.longitude;
			double dLat = Math.toRadians(lat2 - lat1);
			double dLon = Math.toRadians(lon2 - lon1);
			double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
					+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
					* Math.sin(dLon / 2) * Math.sin(dLon / 2);
			double c = 2 * Math.asin(Math.sqrt(a));
			return Radius * c;
		} else {
			return 0.0;
		}
	}

	/**
	 * Clearing the map first stops markers from an earlier start being pinned twice; pinMarkers
	 * empties markerArray for the same reason.
	 */
	private void setMarkersOnMap() {
		mMap.clear();
		pinMarkers(null);
	}

	/**
	 * Adds one marker per item with the decoded title and the snippet "More Info", keeping
	 * itemList order. When lastKnownLatLng is null, as setMarkersOnMap passes it, the distance
	 * step is skipped.
	 */
	private void pinMarkers(LatLng lastKnownLatLng) {
		Marker marker;
		markerArray.clear();
		if (itemList.size() > 0) {
			for (int count = 0; count < itemList.size(); count++) {
				GeolocationItemModel model = itemList.get(count);
				String title = "";
				try {
					title = EncryptionUtils.decryptBase64String(model.title);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				LatLng destination = new LatLng(model.latitude, model.longitude);
				if (lastKnownLatLng != null) {
					double distance = CalculationByDistance(lastKnownLatLng,
							destination);
					if (distance != 0) {
						String distanceText = String.format("%.2f", distance) + " miles";
					}
				}
				marker = mMap.addMarker(new MarkerOptions().position(destination)
						.title(title).snippet("More Info"));
				markerArray.add(marker);
			}
		}
	}

	//when a marker is clicked go to the item that it represents. 
	private void goToItem(Marker marker) {
		// The marker's index in markerArray gives its item, since both lists share itemList order.
		GeolocationItemModel item = itemList.get(markerArray.indexOf(marker));
		SQLiteDatabase sqldb = GlobalValues.getDatabaseHelper()
				.getSQLDatabase();
		switch (item.sectionType) {
		// Each case swaps the fragment in frame_container and adds the change to the back stack,
		// so Back returns to this map.
		case CONTACT:
			SherlockFragment fragment = new ContactFragment();
			Bundle args = new Bundle();
			args.putInt("sectionId", item.sectionContainerId);
			fragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).addToBackStack(null).commit();
			break;
		case GALLERYITEM:
			// Loads only the first gallery row with the item's tab_id and opens it as a
			// one-element gallery. If no row matches, nothing happens, but the cursor is still
			// closed.
			Cursor galleryItemCursor = sqldb.rawQuery(
					"SELECT rowid, * FROM GalleryItems WHERE tab_id = '" + item.tab_id
							+ "'", null);
			if (galleryItemCursor.moveToFirst()) {
				ArrayList<GalleryItemModel> galleryItemArray = new ArrayList<GalleryItemModel>();
				GalleryItemModel galleryItemModel = new GalleryItemModel();
				galleryItemModel.galleryTitle = galleryItemCursor.getString(galleryItemCursor.getColumnIndex("galleryTitle"));
				galleryItemModel.galleryText = galleryItemCursor.getString(galleryItemCursor.getColumnIndex("galleryText"));
				galleryItemModel.galleryTextHTML = galleryItemCursor	.getString(galleryItemCursor.getColumnIndex("galleryTextHTML"));
				galleryItemModel.sortPosition = galleryItemCursor
						.getInt(galleryItemCursor.getColumnIndex("sortPosition"));
				galleryItemModel.imageId = galleryItemCursor.getInt(galleryItemCursor
						.getColumnIndex("imageId"));
				
				galleryItemModel.latitude = galleryItemCursor.getFloat(galleryItemCursor.getColumnIndex("latitude"));
				galleryItemModel.longitude = galleryItemCursor.getFloat(galleryItemCursor.getColumnIndex("longitude"));
				
				galleryItemArray.add(galleryItemModel);
				fragment = new GalleryItemFragment();
				args = new Bundle();
				args.putParcelableArrayList("GalleryItems", galleryItemArray);
				args.putBoolean("animate", false);
				args.putBoolean("fromGallery", true);
				fragment.setArguments(args);
				fragmentManager.beginTransaction()
						.replace(R.id.frame_container, fragment).addToBackStack(null).commit();
			}
			galleryItemCursor.close();
			break;
		case NEWSITEM:
			// Loads the first ListItem row with the item's tab_id into a model for the page
			// screen. If no row matches, nothing opens.
			Cursor listItemCursor = sqldb.rawQuery("SELECT rowid, * FROM ListItem WHERE tab_id = '"
					+ item.tab_id + "'", null);
			if (listItemCursor.moveToFirst()) {
				ListItemModel listItemModel = new ListItemModel();
				listItemModel.itemID = listItemCursor.getInt(listItemCursor
						.getColumnIndex("rowid"));
				listItemModel.headline = listItemCursor
						.getString(listItemCursor.getColumnIndex("headline"));
				listItemModel.descriptionHTML = listItemCursor
						.getString(listItemCursor.getColumnIndex("descriptionHTML"));
				listItemModel.eventFlag = listItemCursor
						.getInt(listItemCursor.getColumnIndex("eventFlag")) == 1 ? true
						: false;
				listItemModel.eventDate = listItemCursor
						.getString(listItemCursor.getColumnIndex("eventDate"));
				listItemModel.sortPosition = listItemCursor
						.getInt(listItemCursor.getColumnIndex("sortPosition"));
				listItemModel.imageId = listItemCursor.getInt(listItemCursor
						.getColumnIndex("imageId"));
				listItemModel.tab_id = listItemCursor.getLong(listItemCursor
						.getColumnIndex("tab_id"));
				
				listItemModel.latitude = listItemCursor.getFloat(listItemCursor
						.getColumnIndex("latitude"));
				listItemModel.longitude = listItemCursor.getFloat(listItemCursor
						.getColumnIndex("longitude"));
				// If reading featuredText fails, the error is ignored and the field keeps its
				// default value.
				try{
					listItemModel.featuredText = listItemCursor.getString(listItemCursor.getColumnIndex("featuredText"));
				} catch(Exception e){
					
				}
				
				fragment = new PageFragment();
				args = new Bundle();
				args.putParcelable("ListItemModel", listItemModel);
				fragment.setArguments(args);
				fragmentManager.beginTransaction()
						.replace(R.id.frame_container, fragment).addToBackStack(null).commit();
			}
			listItemCursor.close();
			break;
		// Section types other than contact, gallery item and news item do nothing when their info
		// window is tapped.
		default:
			// do nothing
			break;
		}
	}
}
