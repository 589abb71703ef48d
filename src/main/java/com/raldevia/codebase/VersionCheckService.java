package com.raldevia.codebase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.raldevia.databasemodel.AppEncryptVersionModel;
import com.raldevia.utilities.HTTPUtils;
import com.jaldatro.NewsApp.R;

import java.util.Timer;
import java.util.TimerTask;

public class VersionCheckService extends Service {

	private Timer versionCheckTimer;
	private int refreshTime;

	@Override
	public void onCreate(){
		super.onCreate();

	}

	@Override
	public void onStart(Intent intent, int startId){

		// read in the timer interval from the resources
		refreshTime = Integer.parseInt(getResources().getString(R.string.versionCheckInterval));

		// cancel the timer of an earlier start, then instantiate the timer
		if(versionCheckTimer != null){
			versionCheckTimer.cancel();
		}
		versionCheckTimer = new Timer();

		// schedule the timer to run with the defined refresh time
		versionCheckTimer.scheduleAtFixedRate(
				new TimerTask(){

					@Override
					public void run() {
						// call this method
						checkVersion();
					}

				}, refreshTime , refreshTime);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void checkVersion(){
		// check the version on a new background thread
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// make sure appGuid is set
					if(GlobalValues.appGuid != null){
						// get the app version from the server
			    		String newJSON = HTTPUtils.doHTTPGetRequest(getResources().getString(R.string.wsaddress) + "/api/tabu/AppVersion/" + GlobalValues.appGuid);
			    		String temp;

			    		// alter the received response to remove surrounding quotes
			    		if(newJSON.startsWith("\"")){
			    			temp = newJSON.substring(1);
			    		}else{
			    			temp = newJSON;
			    		}
			    		if(temp.endsWith("\"")){
			    			newJSON = temp.substring(0, temp.length() - 1);
			    		}else{
			    			newJSON = temp;
			    		}
			    		AppEncryptVersionModel versionModel = null;
			    		
						try{
							// parse the JSON
							JsonParser versionParser = new JsonParser();
							JsonElement versionElement = versionParser.parse(newJSON);

							// get the version from the element
							Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
							versionModel = gson.fromJson(versionElement, AppEncryptVersionModel.class);
							
							GlobalValues.serverVersionNumber = versionModel.appVersion;
						}catch(Exception e){
							GlobalValues.serverVersionNumber = GlobalValues.currentVersionNumber;
						}

						// check if there has been an update to the encryption
						if(versionModel != null && GlobalValues.currentEncryptionVersionNumber != versionModel.encryptVersion){
						    // delete all files to ensure none are encrypted
						    GlobalValues.getMediaLoader().deleteAllAppData(GlobalValues.appGuid);
							// broadcast that an update is required
							Intent intent = new Intent("Auto_Update_Required");
							sendBroadcast(intent);
						}else if(GlobalValues.serverVersionNumber != GlobalValues.currentVersionNumber && !GlobalValues.updateDisplayed){
							if(GlobalValues.lastUpdateMessageVersion != GlobalValues.serverVersionNumber){
								// broadcast that the version has changed
								Intent intent = new Intent("Version_Changed");
								// store the new version number
								intent.putExtra("serverVersionNumber", GlobalValues.serverVersionNumber);
								sendBroadcast(intent);
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		t.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// kill the timer
		try{
			if(versionCheckTimer != null){
				versionCheckTimer.cancel();
				versionCheckTimer.purge();
				versionCheckTimer = null;
			}
		}catch(Exception e){
			Log.e("VersionCheckService", "Error cancelling version check timer - " + e.toString());
			e.printStackTrace();
		}
	}
}
