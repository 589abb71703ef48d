package com.raldevia.codebase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.raldevia.database.DatabaseHelper;
import com.raldevia.imageloader.MediaLoader;
import com.raldevia.utilities.Utils;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.jaldatro.NewsApp.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application subclass holding process-wide static state. The helpers are only set in onCreate, so
 * getters return null before it runs, and the database helper is null again after onTerminate.
 */
public class GlobalValues extends Application
{
	/* URBAN AIRSHIP DATA AND REFERNCES FOR AUTHENTICATION */
	public static final String PREFERENCE = "UrbanAirship";
	public static SharedPreferences PREFS_TOKEN;
	public static String tokenKey = null;

	/* GLOBAL DATA AND REFERANCES */
	private static Context context;
	private static DatabaseHelper databaseHelper;
	private static MediaLoader mediaLoader;

	/* GLOBAL HANDLER FOR APPLICATION VERSION NUMBER */
	public static int serverVersionNumber;
	public static int currentVersionNumber;
	public static int lastUpdateMessageVersion = -1;

	/* GLOBAL NUMBER FOR GETTING CURRENT VERSION OF ENCRYPTION */
	public static int currentEncryptionVersionNumber;

	/* GLOBAL VALUES AND REFERANCES */
	public static boolean isTablet = false;
	public static String iv;
	public static String key;
	public static String organisationGuid;
	public static String appGuid;
	public static String appScheme;
	public static String googleAnalyticsString;
	public static int homeSectionLayout = 0;
	public static boolean justOneApp;
	
	/* GLOBAL REFERENCES FOR CONCURRENT DOWNLOADING TASKS */
	public static ExecutorService imageExecutorService, mediaExecutorService;
	
	public static Intent versionCheckService;
	
	/* GLOBAL BITMAP VALUE */
	public static Bitmap actionBarIcon;
	
	public static Activity currentActivity = null;
	
	/* DOES APPLICATION HAVE PARALLAX EFFECT ENABLED */
	public static boolean isParallaxEnabled = true;

	/* GLOBAL INT FOR THE CURRENT MENU SECTION */
	public static int currentMenuPosition;
	
	/* FORCE ALL APPS TO SHOW THIS GALLERY ONLY */
	public static boolean singleGallery = false;

	/* DISPLAYED AND CURRENT MARKER VALUES */
	public static String currentMarkerTitle = null;
	
	/* GLOBAL BOOLEAN TO SIGNAL WHETHER THE VERSION CHECK SERVICE IS RUNNING */
	public static boolean versionCheckServiceRunning = false;
	
	public static boolean isComingFromBackground = false;
	public static boolean updateDisplayed = false;
	
	public static boolean didAppHitLoginOnCreate = false;
	
	//used to hold guid of app from push notification. if this is not null, then it is launched from push
	public static String pushGUID = null;
	
	public static boolean requestingToken = false;
	
	//when set, shared prefs, cache and database are cleared on start
	public static boolean didHitDatabaseOnUpgrade = false;

	//whether large bandwidth media downloads are allowed
	public static boolean isDownloadAllowed = true;
	
	public static String urlFromPush = "";
	public static boolean closingApp = false;
	
	//used to make sure the push change dialog cannot be displayed twice
	public static boolean isDialogForPushChangeShowing = false;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		context = getApplicationContext();

		// Chooser builds start with justOneApp false; AppChooserActivity sets it again once it has
		// counted the apps.
		justOneApp = !getResources().getBoolean(R.bool.isAppChooser);
		
		Utils.setDefaultFont(context, "MONOSPACE", "Montserrat-Regular.otf");
		Utils.overrideFont("monospace", Typeface.createFromAsset(getContext().getAssets(), "Montserrat-Regular.otf"));
		
		databaseHelper = new DatabaseHelper(context);
		mediaLoader = new MediaLoader(context);
		
		// Must come after databaseHelper and mediaLoader are created, since the wipe uses both.
		if(didHitDatabaseOnUpgrade)
		{
			Utils.deleteAllSharedPrefs();
			getMediaLoader().clearCache();
			resetDatabase();
		}
			
		/* IMAGE THREADS SCALE WITH THE NUMBER OF PROCESSORS, MEDIA DOWNLOADS USE A SINGLE THREAD */
		int processors = Runtime.getRuntime().availableProcessors();
		// Integer division: 4 cores give 3 image threads, 1 core gives 1.
		imageExecutorService = Executors.newFixedThreadPool(processors/2 + 1);
		// One thread, so media downloads run one at a time in submission order.
		mediaExecutorService = Executors.newFixedThreadPool(1);
		
		if(versionCheckService == null)	
			versionCheckService = new Intent(context, VersionCheckService.class);

		if(getResources().getBoolean(R.bool.enablePush))
			setUpUrbanAirship();
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		
		databaseHelper.close();
		databaseHelper = null;
		
		stopService(versionCheckService); versionCheckService = null;
		
		imageExecutorService.shutdown();
		mediaExecutorService.shutdown();
	}
	
	/* GETS DATABASE HELPER INSTANCE */
	public static DatabaseHelper getDatabaseHelper()
	{
		return databaseHelper;
	}

	/* GETS MEDIA LOADER INSTANCE */
	public static MediaLoader getMediaLoader() 
	{
		return mediaLoader;
	}
	
	/* CALLS DATABASE HELPER TO DELETE ITS SELF - USED WHEN PROCESSING NEW USERS */
	public static void resetDatabase()
	{
		// The helper is replaced only when deletion succeeds. Callers must fetch
		// getDatabaseHelper() again afterwards, because an earlier reference is closed.
		if(databaseHelper.deleteDatabase())
		{
			databaseHelper.close();
			databaseHelper = null;
			databaseHelper = new DatabaseHelper(context);
		}
	}
	
	/* GETS THE APPLICATION CONTEXT */
    public static Context getContext()
    {
        return context;
    }
    
	public void setUpUrbanAirship()
	{
		// Load the default config from assets
		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(getApplicationContext());
		
		//read in the gcm sender number
        options.gcmSender = getResources().getString(R.string.gcmSender);
        // The same key and secret resources fill either the production or the development slot,
        // chosen by pushIsProduction.
        options.inProduction = getResources().getBoolean(R.bool.pushIsProduction);
		
        //if in production then get those values else use development ones
        if(options.inProduction)
        {
        	options.productionAppKey = getResources().getString(R.string.pushAppKey);
        	options.productionAppSecret = getResources().getString(R.string.pushAppSecret);
        }
        else
        {
        	options.developmentAppKey = getResources().getString(R.string.pushAppKey);
        	options.developmentAppSecret = getResources().getString(R.string.pushAppSecret);
        }

        // Take off with app
		UAirship.takeOff(this, options);
		
		// Runs after takeOff, which must come before any UAirship.shared() call.
		DefaultNotificationFactory defaultNotificationFactory = new DefaultNotificationFactory(getApplicationContext());
    	defaultNotificationFactory.setSmallIconId(R.drawable.app_icon);
    	
    	UAirship.shared().getPushManager().setNotificationFactory(defaultNotificationFactory);
		
		UAirship.shared().getPushManager().setPushEnabled(true);
		UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
	}
}
