/*
 * Chooses which app the signed-in user opens. Offline, it reads apps cached in the Apps table;
 * online, it parses the "jsonResponse" intent extra and rewrites that table. With more than one
 * app it shows a list; otherwise it decrypts the single GUID and starts SplashScreen. The
 * decrypted GUIDs kept in guidsInAppChooser let onResume and the "DeepLinkAppChooser" receiver
 * open the app named in GlobalValues.urlFromPush. Signing out clears stored credentials, the media
 * cache and the database before returning to LoginActivity.
 */
package com.raldevia.codebase;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.raldevia.adapters.AppChooserListAdapter;
import com.raldevia.databasemodel.LoginModel;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.urbanairship.UAirship;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/* Lists the apps the user is in if there are multiple apps. With only one app it goes straight to the splash screen. */

public class AppChooserActivity extends SherlockActivity
{

	private ListView listApps;
	private AppChooserListAdapter mAdapter;
	private boolean isSingleApp = false;
	
	/**
	 * Static, so it outlives this activity; parseJSONResponse refills it from each response.
	 */
	public static ArrayList<String> guidsInAppChooser = new ArrayList<String>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Cleared so that only a branch below that picks an app sets it.
        GlobalValues.appGuid = null;
        GlobalValues.currentActivity = this;
        GlobalValues.closingApp = false;
        
        try
        {
            // If the intent has no extras, the exception is caught and urlFromPush keeps its
            // previous value, which starts as "".
            GlobalValues.urlFromPush = getIntent().getExtras().getString("pushUrl", "");
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        setContentView(R.layout.app_chooser_activity);
	    
        getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		listApps = (ListView) findViewById(R.id.appChooserList);
		
		// List dividers are removed on phones only.
		if(!GlobalValues.isTablet)
			listApps.setDivider(null);
		
		/* If device is offline, pull apps data from db */
		if(!Utils.checkNetworkConnection(this))
		{
			ArrayList<LoginModel> offlineLoginModels = new ArrayList<LoginModel>();
			
		    SQLiteDatabase sqldb = GlobalValues.getDatabaseHelper().getSQLDatabase();
		    // These rows were written by insertDataIntoAppTable during an earlier online launch.
		    Cursor c = sqldb.rawQuery("SELECT * FROM Apps", null);
		    if (c.moveToFirst())
		    {
		      do
		      {
		    	  LoginModel loginModel = new LoginModel();
		    	  loginModel.appGUID  = c.getString(c.getColumnIndex("Guid"));
		    	  loginModel.name = c.getString(c.getColumnIndex("Name"));
		    	  loginModel.appIcon = c.getString(c.getColumnIndex("Image"));
		    	  
		    	  offlineLoginModels.add(loginModel);
		      
		      } while (c.moveToNext());
		    }
		    
		    // Zero or one cached app falls to the else branch. With zero, get(0) throws, the catch
		    // logs it, and nothing is shown.
		    if (offlineLoginModels.size() > 1)
		    {
				mAdapter = new AppChooserListAdapter(offlineLoginModels, this);
				listApps.setAdapter(mAdapter);
				
				GlobalValues.justOneApp = false;
		    }
		    else
		    {
		    	try
		    	{
		    		// Cached GUIDs are stored encrypted and must be decrypted before the
		    		// AppDetails lookup.
		    		String guid = EncryptionUtils.decryptChooserString(offlineLoginModels.get(0).appGUID);
		    		
		    		Cursor ifAppExists = sqldb.rawQuery("SELECT * FROM AppDetails WHERE appguid = ?", new String[] { guid });
				    // An AppDetails row means the app's content was saved for offline use; without
				    // one, the user gets a dialog and stays here.
				    if (ifAppExists.getCount() > 0)
				    {
		    			GlobalValues.appGuid = guid;
		    			GlobalValues.justOneApp = true;
		    			
		    	        Intent i = new Intent(this, SplashScreen.class);
		    	        i.putExtra("IsUpdate", false);
		    			startActivity(i);
		    			finish();
				    }
				    else
				    {
				    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
						alertDialogBuilder.setMessage(getResources().getString(R.string.app_not_saved_offline));
						alertDialogBuilder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();		
							}
						});
						
						AlertDialog alert = alertDialogBuilder.create();
						alert.show();
				    }

    		    }
    		    catch(Exception e){e.printStackTrace();}
		    }
		}
		else
		{
			String jsonResponse = getIntent().getStringExtra("jsonResponse");
			if(jsonResponse != null && !jsonResponse.isEmpty())
			{
				// A missing or empty extra instead leads to returnToLoginScreen, which also wipes
				// the cache and database.
				parseJSONResponse(jsonResponse);
			}
			else
			{
				Toast.makeText(this, "Unable to parse apps - please try again.", Toast.LENGTH_LONG).show();
				returnToLoginScreen();
			}
		}
    }
	
	private void parseJSONResponse(String jsonResponse)
	{
		JSONObject jobj;
		try 
		{
			jobj = new JSONObject(jsonResponse);
			JsonParser parser = new JsonParser();
			// The "appInfos" array is re-parsed with Gson's parser so that each element can be
			// mapped to a LoginModel.
			JsonArray appInfosArray = parser.parse(jobj.getJSONArray("appInfos").toString()).getAsJsonArray();

			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
			// Emptying Apps first means a later offline launch sees only the apps in this
			// response.
			db.delete("Apps", null, null);

			// Only fields marked @Expose on LoginModel are filled.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			
			ArrayList<LoginModel> loginModelsArray = new ArrayList<LoginModel>(); 
			
			// Row ids run 1, 2, 3… in response order, and insertDataIntoAppTable updates or
			// inserts by that id.
			int rowid = 1;
			for (JsonElement userModelElement : appInfosArray)
			{
				LoginModel loginModel = gson.fromJson(userModelElement, LoginModel.class);
				loginModelsArray.add(loginModel);

				insertDataIntoAppTable(loginModel, rowid);

				rowid++;
			}
			
			// A GUID that fails to decrypt is left out, so this list can be shorter than the
			// response.
			guidsInAppChooser.clear();
			for(LoginModel model : loginModelsArray)
			{
				try
				{
					String guid = EncryptionUtils.decryptChooserString(model.appGUID);
					guidsInAppChooser.add(guid);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
				
			// The list is shown only when the launch is not from a push and there are at least two
			// apps. Otherwise the first app opens directly; an empty array makes get(0) throw,
			// which the outer catch logs.
			if (GlobalValues.pushGUID == null && loginModelsArray.size() > 1)
			{
				mAdapter = new AppChooserListAdapter(loginModelsArray, this);
				listApps.setAdapter(mAdapter);

				GlobalValues.justOneApp = false;
				
				//tag the push registration with the app names
				Set<String> tags = new HashSet<String>();
				// Push tags are the decrypted app names, and the set drops duplicate names.
				for(LoginModel model: loginModelsArray)
				{
					String name = EncryptionUtils.decryptChooserString(model.name);
					tags.add(name);
				}
				UAirship.shared().getPushManager().setTags(tags);
			}
			else
			{
				GlobalValues.appGuid = EncryptionUtils.decryptChooserString(loginModelsArray.get(0).appGUID);
				GlobalValues.justOneApp = true;

				Intent i = new Intent(this, SplashScreen.class);
				i.putExtra("IsUpdate", false);
				startActivity(i);
				finish();
			}
		} 
		catch (Exception e) 
		{
			Log.e("AppChooserActivity", "Error dealing with JSON");
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		GlobalValues.closingApp = false;
		GlobalValues.currentActivity = this;
		// Registered here and unregistered in onPause, so deep-link broadcasts are handled only
		// while this screen is in the foreground.
		registerReceiver(notificationClickedReceiver, new IntentFilter("DeepLinkAppChooser"));
		//only run this when there is a push url
		if(!GlobalValues.urlFromPush.equals(""))
		{
			String[] brokenUpUrl = GlobalValues.urlFromPush.split("/");
			
			Log.i("PUSHTEST", " appchooseractivity - deep link url = " + GlobalValues.urlFromPush);
			
			boolean didHitApp = false;
			
			// Every matching entry starts SplashScreen, and this activity is not finished, so it
			// stays on the back stack.
			for(int i = 0 ; i < guidsInAppChooser.size(); i++)
			{
				String guid = guidsInAppChooser.get(i);
				
				Log.i("PUSHTEST", "deep link url guid = " + brokenUpUrl[4] + " and current guid = " + guid);
				
				// Each GUID is listed once, so at most one entry starts a SplashScreen.
				if(guid.equals(brokenUpUrl[4]))
				{
					//we have access to this app - hit splashscreen with this guid
					GlobalValues.appGuid = guid;
		            Intent intent = new Intent(this, SplashScreen.class);
		            intent.putExtra("IsUpdate", false);
		            startActivity(intent);
		            
		            didHitApp = true;
				}
			}

			// When nothing matches, both branches clear urlFromPush, so the same link is not tried
			// again on the next resume.
			if(!didHitApp)
			{
				Toast.makeText(GlobalValues.currentActivity, "Sorry - you do not have access to this content", Toast.LENGTH_SHORT).show();
				
				if(guidsInAppChooser.size() < 2)
				{
					GlobalValues.urlFromPush = "";
				}
				else
				{
					GlobalValues.urlFromPush = "";
				}
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		unregisterReceiver(notificationClickedReceiver);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.appchooser_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case R.id.signOutBtn:
				setUpLogoutDialog();
				// Returning false after showing the dialog leaves the actual sign-out to the
				// dialog's Yes button.
				return false;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void setUpLogoutDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		alertDialogBuilder.setMessage(getResources().getString(R.string.log_out_dialog));
		alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	
			}
        });
		alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
		        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
				// Yes wipes all default preferences, not just the credentials, before
				// returnToLoginScreen runs.
				settings.edit().clear().commit();
				dialog.dismiss();
				returnToLoginScreen();
			}
        });
		
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
	/**
	 * Writes one app into the Apps table at the given row id: the row is updated if it exists and
	 * inserted otherwise.
	 */
	public void insertDataIntoAppTable(LoginModel loginModel, int rowid)
	{
		SQLiteDatabase sqldb = GlobalValues.getDatabaseHelper().getSQLDatabase();
	    
		ContentValues contentValues = new ContentValues();
		contentValues.put("Name", loginModel.name);
		contentValues.put("Guid", loginModel.appGUID);
		contentValues.put("Image", loginModel.appIcon);
		
		// The integer rowid is concatenated into both the query and the update's where clause.
		Cursor c = sqldb.rawQuery("SELECT rowid FROM Apps WHERE rowid = " + rowid, null);
		if (c.moveToFirst())
		{
			sqldb.update("Apps", contentValues, "rowid =" + rowid, null); 
		}
		else
		{
			sqldb.insert("Apps", null, contentValues);
		}
		
		// Only this lookup cursor is closed here.
		c.close();  
	}
	
	/**
	 * Handles the "DeepLinkAppChooser" broadcast with the same segment-4 GUID match as onResume,
	 * but shows no message and clears nothing when no app matches.
	 */
	BroadcastReceiver notificationClickedReceiver = new BroadcastReceiver()
	{
      @Override
      public void onReceive(Context context, Intent intent)
      {
		String[] brokenUpUrl = GlobalValues.urlFromPush.split("/");
		
		for(String guid : guidsInAppChooser)
		{
			if(guid.equals(brokenUpUrl[4]))
			{
				//we have access to this app - hit splashscreen with this guid
				GlobalValues.appGuid = guid;
	            Intent i = new Intent(AppChooserActivity.this, SplashScreen.class);
	            i.putExtra("IsUpdate", false);
	            startActivity(i);
			}
		}
      }
    };
    
    /**
     * Removes only the username and password preferences, then clears the media cache and resets
     * the database (GlobalValues recreates its helper when deletion succeeds). It then opens
     * LoginActivity and finishes this screen.
     */
    public void returnToLoginScreen()
    {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("username");
		editor.remove("password");
		editor.commit();
		
		//clear the cache and database
		GlobalValues.getMediaLoader().clearCache();
	    // Runs after the cache is cleared and before LoginActivity starts, so the next sign-in
	    // begins with an empty Apps table.
	    GlobalValues.resetDatabase();
		
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		finish();
    }
}
