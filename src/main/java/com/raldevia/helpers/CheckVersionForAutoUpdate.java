/*
 * Asks the web service for this app's current app and encryption versions in the background, then
 * decides on the main thread what the rest of the app should do with the answer. doInBackground
 * stores the server's app version in GlobalValues. It returns true only when either the encryption
 * version or the app version differs from the local one. onPostExecute then signals an update,
 * starts the version check service, or continues into the app. Passing a receiver selects the
 * startup branch. Passing null selects the branch that either prompts the user to update for a
 * pushed link or moves on to the main screen.
 */
package com.raldevia.helpers;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.SplashScreen;
import com.raldevia.databasemodel.AppEncryptVersionModel;
import com.raldevia.utilities.HTTPUtils;
import com.jaldatro.NewsApp.R;

public class CheckVersionForAutoUpdate extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	private AppEncryptVersionModel versionModel = null;
	private boolean checkForPush = false;
	private BroadcastReceiver versionChangedReceiver;
	
	/**
	 * versionChanged may be null, and a null receiver is what selects the second branch of
	 * onPostExecute; afterPush only matters on that branch.
	 */
	public CheckVersionForAutoUpdate(BroadcastReceiver versionChanged, Context context, boolean afterPush){
		this.context = context;
		checkForPush = afterPush;
		if (versionChanged != null) {
			versionChangedReceiver = versionChanged;
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
	   	try {
			// Without an app guid no request is made and the result is false.
			if (GlobalValues.appGuid != null) {
		    	String getAppVersion = HTTPUtils.doHTTPGetRequest(GlobalValues.getContext().getResources().getString(R.string.wsaddress) + "/api/tabu/AppVersion/" + GlobalValues.appGuid);		    	

		        // The response may arrive as a quoted JSON string, so one leading and one trailing
		        // quote are stripped: "{...}" becomes {...} before parsing.
		        if(getAppVersion.startsWith("\"")){
		        	getAppVersion =  getAppVersion.substring(1); 
		        }
		        if(getAppVersion.endsWith("\"")){
		        	getAppVersion = getAppVersion.substring(0, getAppVersion.length() - 1); 
		        }	    	
		    	
		    	try {
		    		JsonParser parser = new JsonParser();
		    		JsonElement element = parser.parse(getAppVersion);
		    		// Only fields marked with @Expose in AppEncryptVersionModel are filled from
		    		// the JSON.
		    		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		    		versionModel = gson.fromJson(element, AppEncryptVersionModel.class);
		    		GlobalValues.serverVersionNumber = versionModel.appVersion;
		    		}
		    	catch (Exception e) {
		    		// On any parse failure the server version is set equal to the local one, so
		    		// later comparisons see no app version change.
		    		GlobalValues.serverVersionNumber = GlobalValues.currentVersionNumber;
		    		return false;
		    	}
		    	// versionModel is non-null whenever true is returned here, which onPostExecute
		    	// relies on when it reads encryptVersion.
		    	if (GlobalValues.currentEncryptionVersionNumber != versionModel.encryptVersion || GlobalValues.serverVersionNumber != GlobalValues.currentVersionNumber) {
		    		return true;
		    	}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    	return false;
	}
	
    @Override
    protected void onPostExecute(Boolean autoUpdate) {

        super.onPostExecute(autoUpdate);
        if (versionChangedReceiver != null) {
        	if (autoUpdate) {
        		// The new encryption version is recorded before this app's stored data is deleted,
        		// so the data is cleared once per version change.
        		if (GlobalValues.currentEncryptionVersionNumber != versionModel.encryptVersion) {
        			GlobalValues.currentEncryptionVersionNumber = versionModel.encryptVersion;
        			GlobalValues.getMediaLoader().deleteAllAppData(GlobalValues.appGuid);
        		}
        		// While the push update dialog is showing, no second update broadcast is sent.
        		if (!GlobalValues.isDialogForPushChangeShowing) {
	        		Intent performUpdateIntent = new Intent("Auto_Update_Required");
	        		context.sendBroadcast(performUpdateIntent);
        		}
        		else {
        			Log.i("CheckVersionForAutoUpdate", "CurrentVersion same as new serverVersion. Nothing done");
        		}
        	}
        	else {
        		// The receiver is registered and the service started only while this shared flag
        		// is false; the flag is set even if registering the receiver threw.
        		if (!GlobalValues.versionCheckServiceRunning) {
        			try {
        				context.registerReceiver(versionChangedReceiver, new IntentFilter("Version_Changed"));
        			} catch (Exception e) {
        				Log.e("CheckVersionForAutoUpdate", "Exception registering receiver - " + e.toString());
        				e.printStackTrace();
        			}
        			context.startService(GlobalValues.versionCheckService);
        			GlobalValues.versionCheckServiceRunning = true;
        		}
        		// A non-empty pending push link is handed on as a DeepLink broadcast, while an
        		// empty string means the link was already used or cleared.
        		if (GlobalValues.urlFromPush != null) {
        			if (!GlobalValues.urlFromPush.equals("")) {
		        		Intent openFragment = new Intent("DeepLink");
		        		GlobalValues.getContext().sendBroadcast(openFragment);
        			}
        		}
        		else {
            		Log.i("CheckVersion", "No push");
        		}
        	}
        }
        else {
        	if (autoUpdate) {
            	if (checkForPush) {
    		        // In the push branch only an app version change prompts the user, and a change
    		        // of only the encryption version does nothing here.
    		        if (GlobalValues.serverVersionNumber != GlobalValues.currentVersionNumber) {
    		        	if (!GlobalValues.isDialogForPushChangeShowing) {
    		        		GlobalValues.isDialogForPushChangeShowing = true;
    			        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GlobalValues.currentActivity);
    			 
    			        	// set dialog message
    			        	alertDialogBuilder
    			        		.setCancelable(false)
    			        		.setMessage(GlobalValues.getContext().getResources().getString(R.string.app_needs_updated_for_push))
    			        		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
    			        			public void onClick(DialogInterface dialog,int which) {
    			        				// Yes restarts through SplashScreen in update mode and
    			        				// passes the push link along, so it can be opened after
    			        				// the update.
    			        				Intent i = new Intent(GlobalValues.currentActivity,SplashScreen.class);
				    		        	i.putExtra("IsUpdate", true);
				    		        	i.putExtra("pushUrl", GlobalValues.urlFromPush);
				    		        	GlobalValues.isDialogForPushChangeShowing = false;
    			        				GlobalValues.currentActivity.startActivity(i);
    			        				GlobalValues.currentActivity.finish();
    			        	            }
    			        		  })
    			        		.setNegativeButton("No",new DialogInterface.OnClickListener() {
    						        public void onClick(DialogInterface dialog,int which) {
    						        	// No drops the pending link so it is not acted on again.
    						        	GlobalValues.urlFromPush = "";
    						                dialog.dismiss();
    						                GlobalValues.isDialogForPushChangeShowing = false;
    						                }
    						        });
    			        	AlertDialog alert = alertDialogBuilder.create(); 
    			        	alert.show();
    		        	}
    		        	else {
    		        		Log.i("CheckVersion", "Alert already showing or app is already doing a version check");
    		        	}
    		        }
            	}
            	else {
					// Outside the push branch the update is flagged on SplashScreen and requested
					// by broadcast.
					SplashScreen.isUpdate = true;
					Intent performUpdateIntent = new Intent();
			        performUpdateIntent.setAction("performUpdate");
			        context.sendBroadcast(performUpdateIntent);
            	}
        	}
        	else {
        		if (checkForPush) {
        			// No update being available means the linked content cannot be reached, so the
        			// user is told and the link is dropped; the main screen is requested in every
        			// case.
        			Toast.makeText(GlobalValues.currentActivity, "Sorry - you do not have access to this content", Toast.LENGTH_SHORT).show();
        			GlobalValues.urlFromPush = "";
        		} 
        		Intent goToMainActivity = new Intent("goToMainActivity");
        		context.sendBroadcast(goToMainActivity);
        	}
        }
    }
}
