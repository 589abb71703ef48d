/*
 * Runs the app's main screen: a navigation drawer built from the SectionContainer and Home tables
 * for the current appGuid, and a frame_container whose fragment displayView picks by each entry's
 * section type. onCreate reads AppSettings, fills menuList and wires the drawer. onResume
 * registers broadcast receivers that open fragments, show dialogs, force a new login or close the
 * activity, and onPause unregisters them. Many fields are static, so static callers such as
 * displayView, sendAnalytics and changeActionBarTitle act on the views and manager stored by the
 * latest setEverythingUp. A version-check service runs between onStart and onStop, and a reported
 * version change reveals an update row and a drop-down.
 */
package com.raldevia.codebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.raldevia.adapters.MenuListAdapter;
import com.raldevia.databasemodel.GalleryItemModel;
import com.raldevia.databasemodel.ListItemModel;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.enums.HomeType;
import com.raldevia.enums.SectionType;
import com.raldevia.fragments.ContactFragment;
import com.raldevia.fragments.FeedbackFragment;
import com.raldevia.fragments.FlickrGalleryFragment;
import com.raldevia.fragments.GalleryFragment;
import com.raldevia.fragments.GalleryItemFragment;
import com.raldevia.fragments.HeroHomeFragmentVersion2;
import com.raldevia.fragments.ItemsListFragment;
import com.raldevia.fragments.ItemsPageFragment;
import com.raldevia.fragments.MapFragment;
import com.raldevia.fragments.PageFragment;
import com.raldevia.fragments.RssFragment;
import com.raldevia.fragments.SimpleFragment;
import com.raldevia.fragments.SlidingHomeFragment;
import com.raldevia.fragments.WebFragment;
import com.raldevia.fragments.YoutubeFragment;
import com.raldevia.helpers.CheckVersionForAutoUpdate;
import com.raldevia.helpers.PushNotificationHelper;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.OfflineUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends SherlockFragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
{
	// View Objects
	private static ListView mDrawerList;
	/**
	 * Created in setEverythingUp only after the menu loads. Its drawer indicator is hidden while
	 * the back stack holds entries, so the home button then acts as up.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Drawer container. mDrawerLinear below is the panel it opens and closes, and that panel also
	 * holds the app library, logout and update rows.
	 */
	private static DrawerLayout mDrawerLayout;
	private static LinearLayout mDrawerLinear;
	
	// Data Objects
	private static ArrayList<SectionContainer> menuList = new ArrayList<SectionContainer>();
	/**
	 * Section that displayView shows when fromPush is true, in place of a menuList entry, so it
	 * must be set before such a call.
	 */
	public static SectionContainer sectionContainerFromPush;
	
	// Adapters
	private static MenuListAdapter menuAdapter;
	
	// Activities, contexts, fragments etc.
	private static Activity activity;
	/**
	 * Static so that the static displayView and changeFragmentReceiver can commit transactions
	 * into frame_container.
	 */
	private static FragmentManager fragmentManager;
	/**
	 * Fragment last built by displayView; each call resets it to null before choosing a new one.
	 */
	private static SherlockFragment fragment = null;
	private static TextView actionBarTitleTextView;
	
	// Google Analytics
	private static Tracker googleTracker;
	private static Tracker tabGoogleTracker;
	
	// Location client
	private static LocationClient locationClient;
	/**
	 * Set to false when the Play services check fails. locationClient is then never created, so
	 * onStart and onStop skip it.
	 */
	private boolean isGooglePlayServicesInstalled = true;
	
	// Auto update
	private boolean checkedForAutoUpdate;
	/**
	 * Set by versionChangedReceiver and kept across recreation with checkedForAutoUpdate. When it
	 * is true, onStart rebuilds the update row and drop-down on the new views.
	 */
	private boolean isUpdateAvailable;
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The check runs once per instance, or again after the app came back from background.
		// checkedForAutoUpdate is saved in onSaveInstanceState, so a rotation does not repeat it.
		if (!checkedForAutoUpdate || GlobalValues.isComingFromBackground)
		{
			if (Utils.checkNetworkConnection(this))
			{
			    // The update check runs only on a fast connection. Its result is delivered to
			    // versionChangedReceiver.
			    if (Connectivity.isConnectedFast(this))
			    {
			    	CheckVersionForAutoUpdate cv = new CheckVersionForAutoUpdate(versionChangedReceiver, this, false);
			    	cv.execute();
			    }
			}
			else
			{
			    // Offline, doTimeOutCheck decides whether the session may go on. When it returns
			    // false, the user is sent to LoginActivity and this activity finishes.
			    boolean allowLogin = OfflineUtils.doTimeOutCheck(this, true);
			    if (!allowLogin)
			    {
			        Intent i = new Intent(MainActivity.this, LoginActivity.class);
					startActivity(i);
					MainActivity.this.finish();
			    }   
			}
			
			// Cleared so that a later onStart without a trip to background does not repeat the
			// check.
			GlobalValues.isComingFromBackground = false;

			checkedForAutoUpdate = true;
		}
		
		// Guarded by GlobalValues.versionCheckServiceRunning, so repeated onStart calls never
		// start the service or register its receiver twice.
		startVersionCheckService();
		
		// onStop disconnects the location client
		if (locationClient != null)
			locationClient.connect();
		
		// A recreated activity has fresh views, so an update found earlier has to be shown again.
		if(isUpdateAvailable)
			addUpdateMenuAndDialog();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// These registrations are paired with the unregister calls in onPause, so the receivers
		// only act while the activity is in the foreground.
		registerReceiver(noValidToken, new IntentFilter("noValidToken"));
		
		registerReceiver(dialogReceiver, new IntentFilter("dialogReceived"));
		
		registerReceiver(changeFragmentReceiver, new IntentFilter("OpenFragment"));
	    
		registerReceiver(notificationClickedReceiver, new IntentFilter("DeepLink"));
		
		// onPause unregisters the close receiver too
		registerReceiver(receiver, new IntentFilter("CloseMainActivity"));
		
		// On a fast connection every resume runs an update check. Otherwise a pending urlFromPush
		// is sent at once as a DeepLink broadcast. This works only because
		// notificationClickedReceiver was registered above.
		if(Connectivity.isConnectedFast(this))
		{
			CheckVersionForAutoUpdate cv = new CheckVersionForAutoUpdate(versionChangedReceiver, this, false);
	    	cv.execute();
		}
		else
		{
			if(!GlobalValues.urlFromPush.equals(""))
			{
				Intent openFragment = new Intent("DeepLink");
			    GlobalValues.getContext().sendBroadcast(openFragment);
			}
		}
	    try
	    {
	    	// Registration failures are logged rather than thrown, so the resume still completes.
	    	registerReceiver(autoUpdateReceiver, new IntentFilter("Auto_Update_Required"));
	    }
	    catch(Exception e)
	    {
	    	Log.e("MainActivity", "Error thrown registering receiver - " + e.toString());
	    	e.printStackTrace();
	    }
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// A screen that is off is treated like going to background, so the next onStart reruns the
		// version and offline checks.
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = powerManager.isScreenOn();
		
		if (Utils.isApplicationSentToBackground(this) || !isScreenOn)
			GlobalValues.isComingFromBackground = true;
		
		try
		{
			// Releases the receivers registered in onResume. Any exception is swallowed.
			unregisterReceiver(changeFragmentReceiver);
			unregisterReceiver(notificationClickedReceiver);
			unregisterReceiver(dialogReceiver);
			unregisterReceiver(noValidToken);
			unregisterReceiver(autoUpdateReceiver);
			unregisterReceiver(receiver);
		}
		catch(Exception e){}
	}
	
	@Override
	protected void onStop()
	{
		// The client is disconnected before super.onStop and reconnected in onStart, so it only
		// holds a connection while the activity is visible.
		if (locationClient != null)
			locationClient.disconnect();
		
		super.onStop();
		
		stopVersionCheckService();
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setEverythingUp(savedInstanceState);
	}

	private void setEverythingUp(final Bundle savedInstanceState)
	{
		// No appGuid means no app is chosen. When populateMenu returns true, the user is sent to
		// LoginActivity and the return skips the Play services check at the end.
		if (GlobalValues.appGuid == null || "null".equals(GlobalValues.appGuid) || "".equals(GlobalValues.appGuid))
		{
			if (populateMenu())
			{
				Intent i = new Intent(MainActivity.this, LoginActivity.class);
				startActivity(i);
				MainActivity.this.finish();
				return;
			}
		}
		else
		{
			// Read by displayView and changeFragmentReceiver to reach the action bar.
			GlobalValues.currentActivity = this;
			
			if (savedInstanceState != null)
			{
				// Restores the update flags written by onSaveInstanceState. A fresh start clears
				// them, so the first onStart runs a check.
				checkedForAutoUpdate = savedInstanceState.getBoolean("checkedForAutoUpdate");
				isUpdateAvailable = savedInstanceState.getBoolean("isUpdateAvailable");
			}
			else
			{
				checkedForAutoUpdate = false;
				isUpdateAvailable = false;
			}
			
			// Must precede every findViewById below.
			setContentView(R.layout.main_activity);
			
			// Backs getActivity, which displayView and the Play services check below depend on.
			activity = this;
			
			// isTablet decides between the tablet and phone fragments in displayView's NEWS and
			// GALLERY cases.
			GlobalValues.isTablet = Utils.checkIsTablet(this);
			
			setUpPageType();
			
			setupGoogleAnalytics();
			
			IntentFilter filter = new IntentFilter();
			
			filter.addAction("CloseMainActivity");
			
			registerReceiver(receiver, filter);
			
			// The drawer, toggle and buttons are built only when the menu loaded, because the
			// adapter and displayView(0) read menuList.
			if (populateMenu())
			{
				fragmentManager = getSupportFragmentManager();
				
				// Keeps the drawer indicator in step with the back stack. With entries it is
				// hidden, and onOptionsItemSelected pops a level. With none, the drawer icon
				// returns.
				fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
				{
					@Override
					public void onBackStackChanged()
					{
						if (fragmentManager.getBackStackEntryCount() > 0)
							mDrawerToggle.setDrawerIndicatorEnabled(false);
						else
							mDrawerToggle.setDrawerIndicatorEnabled(true);
					}
				});
				
				mDrawerLinear = (LinearLayout) findViewById(R.id.list_sliderlinear);
				mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
				
				menuAdapter = new MenuListAdapter(this, menuList);
				mDrawerList.setAdapter(menuAdapter);
				
				mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
				
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
				
				// Opening or closing the drawer invalidates the options menu, so the action bar
				// items are rebuilt for the new state.
				mDrawerToggle = new ActionBarDrawerToggle(MainActivity.this, mDrawerLayout, R.drawable.ic_drawer, R.string.open_menu, R.string.close_menu)
				{
					public void onDrawerClosed(View view)
					{
						supportInvalidateOptionsMenu();
					}

					public void onDrawerOpened(View drawerView)
					{
						supportInvalidateOptionsMenu();
					}
				};
				
				mDrawerLayout.setDrawerListener(mDrawerToggle);
				
				// A first creation opens entry 0, which is Home when a Home row was inserted. On
				// recreation the fragment manager restores the fragments itself, so only the
				// indicator is synced to the restored back stack.
				if (savedInstanceState == null)
					displayView(0, false);
				else
				{
					if (fragmentManager.getBackStackEntryCount() > 0)
						mDrawerToggle.setDrawerIndicatorEnabled(false);
					else
						mDrawerToggle.setDrawerIndicatorEnabled(true);
				}
				
				setupButtons();
			}
			else
				Log.e("MainActivity", "Failed To Populate Menu");
		}

		// If Play services are unavailable, the library's own error dialog is shown with request
		// code 10 and no location client is made. Otherwise a client is created with this activity
		// as both callback targets and connected at once.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
		if (status != ConnectionResult.SUCCESS)
		{ 
		    int requestCode = 10;
		    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status,
		                getActivity(), requestCode);
		    dialog.show();
		    isGooglePlayServicesInstalled = false;
		}
		else
		{
			locationClient = new LocationClient(getActivity(), this, this);
			locationClient.connect();
		}
	}
	
	/**
	 * Static entry for fragments. It casts the stored activity, so it works only after
	 * setEverythingUp has stored a MainActivity.
	 */
	public static void changeActionBarTitle(String title) 
	{
		((MainActivity) activity).setActionBarTitle(title);
	}
	
	@Override
	protected void onPostCreate(final Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Read back in setEverythingUp when the activity is recreated.
		outState.putBoolean("checkedForAutoUpdate", checkedForAutoUpdate);
		outState.putBoolean("isUpdateAvailable", isUpdateAvailable);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{   
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case android.R.id.home:
				
				// With a back stack the home button pops one level; with none it toggles the
				// drawer. This case then returns false after acting.
				if(fragmentManager.getBackStackEntryCount() > 0)
					fragmentManager.popBackStack();
				else
				{
					// toggle nav drawer on selecting action bar app icon/title
					if (mDrawerLayout.isDrawerOpen(mDrawerLinear))
						mDrawerLayout.closeDrawer(mDrawerLinear);
					else
						mDrawerLayout.openDrawer(mDrawerLinear);
				}
				
				handled = false;
				
				break;
				
			default: handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * The app library row is hidden unless the isAppChooser resource is true. With justOneApp it
	 * is always hidden, and the single-app logout row shows only in app-chooser builds. The
	 * library row clears appGuid and finishes without starting another activity, while logout also
	 * wipes stored data.
	 */
	private void setupButtons()
	{
		final LinearLayout appLibrary = (LinearLayout)mDrawerLinear.findViewById(R.id.appLibraryLinear);
		LinearLayout singleAppLogout = (LinearLayout)mDrawerLayout.findViewById(R.id.singleAppLogoutLinear);
		if(!getResources().getBoolean(R.bool.isAppChooser))
			appLibrary.setVisibility(View.GONE);
		if(GlobalValues.justOneApp)
		{
			appLibrary.setVisibility(View.GONE);
			if(getResources().getBoolean(R.bool.isAppChooser))
				singleAppLogout.setVisibility(View.VISIBLE);
			else
				singleAppLogout.setVisibility(View.GONE);
		}
		appLibrary.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				GlobalValues.appGuid = null;
				GlobalValues.closingApp = true;
				GlobalValues.isDownloadAllowed = false;
				MainActivity.this.finish();
			}
		});
		
		singleAppLogout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				GlobalValues.appGuid = null;
				GlobalValues.closingApp = true;
				GlobalValues.isDownloadAllowed = false;
				returnToLoginScreen();
			}
		});
	}
	
	/**
	 * Clears all default SharedPreferences, the media cache and the database before opening
	 * LoginActivity, so the login screen starts with nothing stored.
	 */
	public void returnToLoginScreen()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		GlobalValues.getMediaLoader().clearCache();
		GlobalValues.resetDatabase();
		Intent i = new Intent(MainActivity.this, LoginActivity.class);
		startActivity(i);
		MainActivity.this.finish();
	}
	
	/**
	 * A pageArticleLayout of 1 turns parallax off and any other value turns it on. With no
	 * AppSettings row the flag keeps its earlier value.
	 */
	private void setUpPageType() 
	{
		try
		{
			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
			Cursor c = db.rawQuery("SELECT * FROM AppSettings WHERE AppID = ?", new String[] { String.valueOf(GlobalValues.appGuid) });
			if(c.moveToFirst())
			{
				int pageArticleLayout = c.getInt(c.getColumnIndex("pageArticleLayout"));
				if (pageArticleLayout == 1) {
					GlobalValues.isParallaxEnabled = false;
				}
				else {
					GlobalValues.isParallaxEnabled = true;
				}
			}
			c.close();
		}
		catch(Exception e)
		{
			Log.e("MainActivity", "Error setting pageArticleLayout - " + e.toString());
			e.printStackTrace();
		}
	}

	private void setupGoogleAnalytics()
	{
		// Both are reset first, so a missing row, a query error or an empty value leaves no
		// tracker and sendAnalytics does nothing.
		GlobalValues.googleAnalyticsString = null;
		googleTracker = null;
		
		try
		{
			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
			Cursor c = db.rawQuery("SELECT * FROM AppSettings WHERE AppID = ?", new String[] { String.valueOf(GlobalValues.appGuid) });
			if(c.moveToFirst())
				GlobalValues.googleAnalyticsString = c.getString(c.getColumnIndex("googleAnalytics"));
			c.close();
		}
		catch(Exception e)
		{
			Log.e("MainActivity", "Error Getting Google Analytics String - " + e.toString());
			e.printStackTrace();
		}
		
		if (GlobalValues.googleAnalyticsString != null && GlobalValues.googleAnalyticsString.length() > 0)
		{
			try
			{
				// The stored column holds a Base64-encrypted value that is decrypted into the
				// tracking id. On an encoding error the tracker stays null.
				String decryptedGoogleAnalyticString = EncryptionUtils.decryptBase64String(GlobalValues.googleAnalyticsString);
				googleTracker = GoogleAnalytics.getInstance(this).getTracker(decryptedGoogleAnalyticString);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads the top-level sections (parentId IS NULL) of the current app into menuList, sorts them
	 * by tabPosition and may put a Home entry first. Returns false only when an exception is
	 * thrown, and the caller then skips building the drawer.
	 */
	private Boolean populateMenu()
	{
		Boolean populated;
		
		try
		{
			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
			
			Cursor c = db.rawQuery("SELECT rowid, * FROM SectionContainer WHERE AppID = ? AND parentId IS NULL", new String[] { String.valueOf(GlobalValues.appGuid) });
			
			if(c.moveToFirst())
			{
				menuList.clear();
				
				do
				{
					SectionContainer sectionContainer = new SectionContainer();
					
					sectionContainer.rowId				= c.getInt(c.getColumnIndex("rowid"));
					sectionContainer.tab_id				= c.getInt(c.getColumnIndex("tab_id"));
					sectionContainer.type				= c.getInt(c.getColumnIndex("type"));
					sectionContainer.tabPosition		= c.getInt(c.getColumnIndex("tabPosition"));
					sectionContainer.tabText			= c.getString(c.getColumnIndex("tabText"));
					sectionContainer.featuredImageId   	= c.getLong(c.getColumnIndex("featuredImageId"));
					
					menuList.add(sectionContainer);
					
					Log.i("MainActivity", "name = " + sectionContainer.getTabText());
				}
				while (c.moveToNext());
			}
			
			c.close();
			
			// Sorts ascending by tabPosition. For example, positions 3, 1 and 2 come out as 1, 2
			// and 3.
			Collections.sort(menuList, new Comparator<SectionContainer>()
			{
			    public int compare(SectionContainer p1, SectionContainer p2)
			    {
			        return p1.tabPosition < p2.tabPosition ? -1 : 1;
			    }
			});
			
			boolean showHomePage = false;
			
			Cursor appSettingsCursor = db.rawQuery("SELECT * FROM AppSettings WHERE AppID = ?", new String[] { String.valueOf(GlobalValues.appGuid) });
			
			if(appSettingsCursor.moveToFirst())
			{
				if (appSettingsCursor.getInt(appSettingsCursor.getColumnIndex("showHomePage")) == 1)
					showHomePage = true;
				else
					showHomePage = false;
			}
			
			appSettingsCursor.close();
			
			// When showHomePage is 1 and a Home row exists, its layout goes to homeSectionLayout
			// for displayView's HOME case. Its title becomes an entry at index 0, so position 0,
			// which displayView(0) and the Back key treat as the start, is Home.
			if(showHomePage)
			{
				Cursor homeCursor = db.rawQuery("SELECT rowid, * FROM Home WHERE AppID = ?", new String[] { String.valueOf(GlobalValues.appGuid) });
				
				if(homeCursor.moveToFirst())
				{
					GlobalValues.homeSectionLayout = homeCursor.getInt(homeCursor.getColumnIndex("layout"));
					
					SectionContainer homeSection = new SectionContainer();
					
					// Stores the HOME constant back as its integer code, because the type field
					// holds codes that displayView converts again.
					homeSection.type = SectionType.valueOf(SectionType.HOME);
					homeSection.tabText = homeCursor.getString(homeCursor.getColumnIndex("title"));
					
					menuList.add(0, homeSection);
				}
				
				homeCursor.close();
			}
			
			populated = true;
		}
		catch(Exception e)
		{
			Log.e("MainActivity", "Error thrown populating menu - " + e.toString());
			e.printStackTrace();
			populated = false;
		}
		
		return populated;
	}
	
	/**
	 * Builds the fragment for a menu position, or for sectionContainerFromPush when fromPush is
	 * true, and passes it sectionId, featuredImageId, title and fromPush. A drawer pick resets the
	 * back stack and becomes the current section. A push opening is stacked on top, so Back
	 * returns to the section below.
	 */
	public static void displayView(int position, boolean fromPush)
	{
		SectionContainer menuItem;
		
		// types that have no screen leave it null
		fragment = null;
		
		if(fromPush)
			menuItem = sectionContainerFromPush;
		else
			menuItem = menuList.get(position);
		
		// valueOf gives null for a type code with no constant, which opens nothing
		if(SectionType.valueOf(menuItem.type) != null)
		switch(SectionType.valueOf(menuItem.type))
		{
			case HOME:
				// A layout code of HERO or CAROUSEL picks the home fragment. Any other code leaves
				// fragment null, so nothing is shown.
				if(HomeType.valueOf(GlobalValues.homeSectionLayout) != null)
				switch(HomeType.valueOf(GlobalValues.homeSectionLayout))
				{
					case HERO:
						fragment = new HeroHomeFragmentVersion2();
						break;
						
					case CAROUSEL:
						fragment = new SlidingHomeFragment();
						break;
						
					default:
						Log.w("MainActivity", "Trying to load home section with unrecognised type");
						break;
				}
				Log.w("MainActivity", "Trying to load page with unrecognised type");
				break;
				
			case NEWS:
				// Tablets get the paged view of the section's items and phones get the list.
				if(GlobalValues.isTablet)
					fragment = new ItemsPageFragment();
				else
					fragment = new ItemsListFragment();
				break;
				
			// A gallery counts as Flickr when its Gallery row has a non-empty flickrUserName. A
			// non-zero galleryOption opens the single-item view for Flickr and on tablets. On
			// phones, only a push opening of a gallery with exactly one item gets the item view.
			// For example, a drawer pick on a phone always gives GalleryFragment.
			case GALLERY:
				boolean isFlickrGallery = false;
				int galleryOption = 0;
				try
				{
					SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
					
					Cursor flickr = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + menuItem.rowId, null);
					
					if(flickr.moveToFirst())
					{
						if(!flickr.getString(flickr.getColumnIndex("flickrUserName")).equals(""))
							isFlickrGallery = true;
					}
					flickr.close();
					
					Cursor c = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + menuItem.rowId, null);
					
					if(c.moveToFirst())
						galleryOption = c.getInt(c.getColumnIndex("galleryOption"));
					
					c.close();
				}
				catch(Exception e)
				{
					Log.e("MainActivity", "Error Getting Gallery Option - " + e.toString());
					e.printStackTrace();
				}
				
				if(isFlickrGallery)
				{
					if(galleryOption != 0)
						fragment = new GalleryItemFragment();
					else
						fragment = new FlickrGalleryFragment();
				}
				else
				{
					if(GlobalValues.isTablet)
					{
						if(galleryOption != 0)
							fragment = new GalleryItemFragment();
						else
							fragment = new GalleryFragment();
					}
					else
					{
						if (fromPush)
						{
							if(isSingleGallery(menuItem.rowId))
								fragment = new GalleryItemFragment();
							else
								fragment = new GalleryFragment();
						}
						else
							fragment = new GalleryFragment();
					}
				}
				break;
			
			case MAP:
				fragment = new MapFragment();
				break;
				
			case CONTACT:
				fragment = new ContactFragment();
				break;
				
			case FEEDBACK:
				fragment = new FeedbackFragment();
				break;
				
			case SIMPLE:
				fragment = new SimpleFragment();
				break;
				
			case WEB:
				fragment = new WebFragment();
				break;
				
			case RSS:
				fragment = new RssFragment();
				break;
				
			case TWITTER:
				// Only logs, leaving fragment null, so no screen opens and the error below is
				// logged.
				Log.i("MainActivity", "Twitter Selected");
				break;
				
			case YOUTUBE:
				fragment = new YoutubeFragment();
				break;
		
		    default:
		    	Log.w("MainActivity", "Trying to load page with unrecognised type");
		    	break;
		}
		
		if (fragment != null)
		{
			Bundle args = new Bundle();
			
			args.putInt("sectionId", menuItem.rowId);
			args.putLong("featuredImageId", menuItem.featuredImageId);
			
			// Titles containing "Home" are passed exactly as stored in tabText, and all others go
			// through getTabText.
			if (menuItem.tabText.contains("Home"))
				args.putString("title", menuItem.tabText);
			else
				args.putString("title", menuItem.getTabText());
			
			args.putBoolean("fromPush", fromPush);

			fragment.setArguments(args);
			
			// Before the swap a stop_image_async broadcast goes out, any remembered map marker
			// title is cleared, and the action bar is shown again in case the previous screen hid
			// it.
			Intent i = new Intent("stop_image_async");
			getActivity().sendBroadcast(i);
			
			if(GlobalValues.currentMarkerTitle != null)
				GlobalValues.currentMarkerTitle = null;
			
			((SherlockFragmentActivity) GlobalValues.currentActivity).getSupportActionBar().show();
			
			if(!fromPush)
			{
				// Pops every back-stack entry inclusively before replacing, so a drawer pick
				// always starts from an empty stack. currentMenuPosition, used by the click
				// listener, analytics and the Back key, changes only on this path.
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
				mDrawerList.setSelection(position);
				GlobalValues.currentMenuPosition = position;
				// With both arguments null, the tracked screen name is just the section's tab
				// text.
				sendAnalytics(null, null);
				mDrawerLayout.closeDrawer(mDrawerLinear);
			}
			else
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
		}
		else
			Log.e("MainActivity", "Error in creating fragment");
	}
	
	/**
	 * Finds the section's Gallery row, loads its GalleryItems in sortPosition order and returns
	 * true only when there is exactly one. A missing gallery, zero items, several items or any
	 * exception gives false.
	 */
	private static boolean isSingleGallery(int sectionId)
	{
		boolean isSingle = false;
		
		try
		{
			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
			
			Cursor c = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + sectionId, null);
			
			if (c.moveToFirst())
			{
				int gallerySectionId = c.getInt(c.getColumnIndex("rowid")); 
				ArrayList<GalleryItemModel> galleryItemArray = new ArrayList<GalleryItemModel>();
				
				Cursor d = db.rawQuery("SELECT * from GalleryItems WHERE parentId = " + gallerySectionId + " ORDER BY sortPosition ASC", null);
				
				if (d.moveToFirst())
				{
					do
					{
						GalleryItemModel galleryItemModel = new GalleryItemModel();
						galleryItemModel.galleryTitle		= d.getString(d.getColumnIndex("galleryTitle"));
						galleryItemModel.galleryText 		= d.getString(d.getColumnIndex("galleryText"));
						galleryItemModel.galleryTextHTML	= d.getString(d.getColumnIndex("galleryTextHTML"));
						galleryItemModel.sortPosition		= d.getInt(d.getColumnIndex("sortPosition"));
						galleryItemModel.imageId			= d.getInt(d.getColumnIndex("imageId"));
						galleryItemModel.latitude 			= d.getFloat(d.getColumnIndex("latitude"));
						galleryItemModel.longitude			= d.getFloat(d.getColumnIndex("longitude"));
						
						galleryItemArray.add(galleryItemModel);
					}
					while (d.moveToNext());
					
					if(galleryItemArray.size() == 1)
						isSingle = true;
					else
					{
						c.close();
						c.close();
					}
				}
			}
		}

		catch(Exception e)
		{
			Log.e("GalleryFragment", "Error Getting Gallery - " + e.toString());
			e.printStackTrace();
		}
		
		return isSingle;
	}
	
	public void setActionBarTitle(String title)
	{
		getSupportActionBar().setTitle(title);
	}
	
	public void setSubTitle(String subtitle)
	{
		getSupportActionBar().setSubtitle(subtitle);
	}
	
	public boolean isNavTrayOpen()
	{
		return mDrawerLayout.isDrawerOpen(mDrawerLinear);
	}
	
	/**
	 * Linear search for the first entry with this tab_id. When no entry matches, index 0 is shown.
	 * For example, with tab_ids 12, 7 and 30, tabId 7 opens index 1, while 99 opens index 0.
	 */
	public void navigateToSectionWithID(long tabId)
	{
		int menuIndex = 0;
		
		int count = 0;
		for(SectionContainer sectionContainer : menuList)
		{
			if(sectionContainer.tab_id == tabId)
			{
				menuIndex = count;
				break;
			}
			
			count++;
		}
		
		displayView(menuIndex, false);
	}
	
	/**
	 * GoogleAnalytics related functions
	 */
	public static void sendAnalytics(String subsectionTitle, String headline) 
	{
		// Builds the screen name from the current section's tab text, adding " ... " and the
		// subsection when it differs, then " | " and the headline. For example, "News", "Sport"
		// and "Final" give "News ... Sport | Final", while subsection "News" gives "News | Final".
		// Nothing is sent without a tracker.
		if(googleTracker != null)
		{
			String trackingString = menuList.get(GlobalValues.currentMenuPosition).getTabText();
			if(subsectionTitle != null)
			{
				if(!subsectionTitle.equals(trackingString))
					trackingString += " ... " + subsectionTitle;
			}
			
			if(headline != null)
				trackingString += " | " +headline;
			
			// "&cd" is the screen-name parameter of this analytics library, and the app-view hit
			// that follows is recorded under that name.
			googleTracker.set("&cd", trackingString);
			googleTracker.send(MapBuilder.createAppView().build());
		}
	}
	
	public void sendAnalyticsForMedia(String mediaName)
	{
		if(googleTracker != null)
		{
			// The media name is always appended, for example "Videos ... Intro".
			String trackingString = menuList.get(GlobalValues.currentMenuPosition).getTabText() + " ... " + mediaName;

			googleTracker.set("&cd", trackingString);
			googleTracker.send(MapBuilder.createAppView().build());
		}
	}
	
	/**
	 * Closes this activity when a CloseMainActivity broadcast arrives. It is registered both in
	 * setEverythingUp and in onResume.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
        	finish();
        }
    };
    
    /**
     * Removes only this app's stored key and iv entries and the token, username and password, then
     * sends the user to LoginActivity. returnToLoginScreen, by contrast, clears every preference.
     */
    private BroadcastReceiver noValidToken = new BroadcastReceiver()
    {   
    	@Override
        public void onReceive(Context context, Intent intent)
        {
    		try
    		{
    			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("key" + GlobalValues.appGuid);
				editor.remove("iv" + GlobalValues.appGuid);
				editor.remove("token");
				editor.remove("username");
				editor.remove("password");
				editor.commit();
				
				Intent i = new Intent(MainActivity.this, LoginActivity.class);
				startActivity(i);
				MainActivity.this.finish();
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
        }
    };
    
    /**
     * Static, so it works through the static drawer fields. Tapping the entry already shown only
     * closes the drawer instead of rebuilding its fragment.
     */
    private static class SlideMenuClickListener implements ListView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        	if(GlobalValues.currentMenuPosition != position)
        		displayView(position, false);
        	else
        		mDrawerLayout.closeDrawer(mDrawerLinear);
        }
    }
	
    /**
     * Handles the DeepLink broadcast, including the one onResume sends for a pending urlFromPush.
     */
    BroadcastReceiver notificationClickedReceiver = new BroadcastReceiver()
    {	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			PushNotificationHelper.notificationClicked();
		}
    };
	
    /**
     * An OpenFragment broadcast with openFragmentType "ListItem" opens PageFragment with the model
     * as ListItemModel. "GalleryItem" opens GalleryItemFragment with a one-item list, animate off
     * and fromGallery on. The fragment is stacked so Back returns to the current screen.
     */
    BroadcastReceiver changeFragmentReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			SherlockFragment fragment = null;
			Bundle args = new Bundle();
			
			Bundle bundle = intent.getExtras();
			
			String type = bundle.getString("openFragmentType", "");
			
			if(!type.equals(""))
			{
				if(type.equals("ListItem"))
				{
					fragment = new PageFragment();
					ListItemModel lim = bundle.getParcelable("model");
					args.putParcelable("ListItemModel", lim);
				}
				else if(type.equals("GalleryItem"))
				{
					fragment = new GalleryItemFragment();
					ArrayList<GalleryItemModel> galleryItemArray =  new ArrayList<GalleryItemModel>();
					GalleryItemModel gim = bundle.getParcelable("model");
					galleryItemArray.add(gim);
					args.putParcelableArrayList("GalleryItems", galleryItemArray);
					args.putBoolean("animate", false);
					args.putBoolean("fromGallery", true);
				}
				
				fragment.setArguments(args);
				
				((SherlockFragmentActivity) GlobalValues.currentActivity).getSupportActionBar().show();
				
				MainActivity.fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
			}
			
			// Cleared in every case, so onResume does not send the same DeepLink again.
			GlobalValues.urlFromPush = "";
		}
    };
    
    BroadcastReceiver dialogReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Shows the dialogMessage extra in a dialog whose single OK button only dismisses it.
			String message = intent.getExtras().getString("dialogMessage");
			
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener()
			{
				 public void onClick(DialogInterface dialog, int which)
				 {
					 dialog.dismiss();
				 }
			});

			// Create the AlertDialog object and show it
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}
    };
    
    /**
     * Acts only while the flag is set. It unregisters the receiver with errors ignored, stops the
     * service and clears the flag. It runs in onStop and after an update is offered, so no further
     * version broadcasts arrive once the user has seen the update.
     */
    private void stopVersionCheckService()
	{
		if (GlobalValues.versionCheckServiceRunning)
		{
			try
			{
				unregisterReceiver(versionChangedReceiver);
			}
			catch(Exception e){}
			
			stopService(GlobalValues.versionCheckService);
			GlobalValues.versionCheckServiceRunning = false;
		}
	}
    
    /**
     * The running flag lets onStart call this on every start while registering and starting only
     * once. versionChangedReceiver is also handed to CheckVersionForAutoUpdate.
     */
    public void startVersionCheckService()
	{
		if(!GlobalValues.versionCheckServiceRunning)
		{
			try
			{
				registerReceiver(versionChangedReceiver, new IntentFilter("Version_Changed"));
			}
			catch(Exception e){}
			
			startService(GlobalValues.versionCheckService);
		    GlobalValues.versionCheckServiceRunning = true;
		}
	}

	private BroadcastReceiver versionChangedReceiver = new BroadcastReceiver()
    {	
		@Override
		public void onReceive(Context context, Intent intent)
		{
    		try
    		{
    			// The flag is set before the UI is added, so a recreation in between still shows
    			// the update in onStart.
    			isUpdateAvailable = true;
	    		addUpdateMenuAndDialog();
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
		}
    };
    
    private BroadcastReceiver autoUpdateReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A required update finishes this screen and restarts at SplashScreen with IsUpdate
			// true.
			Intent updateIntent = new Intent(MainActivity.this, SplashScreen.class);
			updateIntent.putExtra("IsUpdate", true);
			startActivity(updateIntent);
			MainActivity.this.finish();
		}
    };
    
    /**
     * Reveals the drawer's update row and slides a drop-down into main_activity_relative. Both
     * "update now" and the row open SplashScreen with IsUpdate and finish. "Later" hides only the
     * drop-down and leaves the row visible. The version service is stopped afterwards, because the
     * update is already known.
     */
    private void addUpdateMenuAndDialog()
    {
		final LinearLayout updateLinear = (LinearLayout)mDrawerLinear.findViewById(R.id.updateLinear);
		updateLinear.setVisibility(View.VISIBLE);
		
		updateLinear.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{				
				GlobalValues.isDownloadAllowed = false;
				Intent i = new Intent(MainActivity.this, SplashScreen.class);
				i.putExtra("IsUpdate", true);
				startActivity(i);
				updateLinear.setVisibility(View.GONE);
				MainActivity.this.finish();
				isUpdateAvailable = false;
			}
		});
		
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	
    	RelativeLayout root = (RelativeLayout) mDrawerLayout.findViewById(R.id.main_activity_relative);
    	
    	// Inflated with the root but not attached, so the view gets RelativeLayout parameters.
    	// These are replaced with the dimen-based size, centred horizontally, before addView.
    	final View updateDropdown = inflater.inflate(R.layout.update_drop_down, root, false);
    	
    	RelativeLayout.LayoutParams updateParams = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.update_dropdown_width), (int)getResources().getDimension(R.dimen.update_dropdown_height));
    	updateParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	
    	updateDropdown.setLayoutParams(updateParams);
    	
    	root.addView(updateDropdown);
    	
    	Animation animation = AnimationUtils.loadAnimation(this, R.anim.pump_top);
    	updateDropdown.startAnimation(animation);
    	
    	TextView updateNowTextView = (TextView)updateDropdown.findViewById(R.id.updateNow);
    	TextView updateLaterTextView = (TextView)updateDropdown.findViewById(R.id.updateLater);
    	
    	updateNowTextView.setOnClickListener(new View.OnClickListener()
    	{
			
			@Override
			public void onClick(View v)
			{
				GlobalValues.isDownloadAllowed = false;
				Intent i = new Intent(MainActivity.this, SplashScreen.class);
				i.putExtra("IsUpdate", true);
				startActivity(i);
				updateLinear.setVisibility(View.GONE);
				MainActivity.this.finish();
				isUpdateAvailable = false;
			}
		});
    	
    	updateLaterTextView.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				updateDropdown.setVisibility(View.GONE);
			}
		});
    	
    	stopVersionCheckService();
    }

	/**
	 * Returns the last instance that ran setEverythingUp with an appGuid, and null before any such
	 * instance.
	 */
	public static Activity getActivity()
	{
		return activity;
	}
	
	/**
	 * Null when the Play services check failed.
	 */
	public static LocationClient getLocationClient()
	{
		return locationClient;
	}
	
	/**
	 * The connection callbacks do nothing. The client is only connected in setEverythingUp and
	 * onStart and disconnected in onStop.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
	}

	@Override
	public void onDisconnected()
	{
	}
	
	/**
	 * Only the first Back event of a press is handled and consumed. With an empty back stack it
	 * goes to position 0, or at position 0 clears appGuid and finishes. With a stacked screen it
	 * sets GalleryItemFragment.isImage and pops at once. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	  // Check if the key event was the Back button
	  if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
	  {
		int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
		
		if (backStackEntryCount == 0)
		{
			if (GlobalValues.currentMenuPosition != 0)
				displayView(0, false);
			else
			{
				GlobalValues.appGuid = null;
				GlobalValues.isDownloadAllowed = false;
				finish();
				GlobalValues.closingApp = true;
			}
		}
		else
		{
			GalleryItemFragment.isImage = true;
			fragmentManager.popBackStackImmediate();
		}
	    return true;
	  }
	    return super.onKeyDown(keyCode, event);
	}
}
