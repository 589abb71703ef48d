package com.raldevia.codebase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.raldevia.databasemodel.EncryptionModel;
import com.raldevia.helpers.CheckVersionForAutoUpdate;
import com.raldevia.helpers.RequestToken;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class SplashScreen extends Activity {
	private boolean appCacheExists = false; 
	private ProgressDialog progressBar;
	private ProgressDialog tempServerResponseProgressBar;
	public static boolean isUpdate = false;
	/*
	 * Starts MainActivity when told to do so by broadcast
	 */
	private BroadcastReceiver goToMainActivity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadMainActivity();
		}
	};
	
	/*
	 * Performs an update of the app content when told to do so by broadcast
	 */
	private BroadcastReceiver performUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			performUpdate();
		}
	};
	
	/*
	 * If a user is found to have no valid token, they are sent back to the LoginActivity
	 */
	private BroadcastReceiver noValidToken = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get shared preferences
			try {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
				
				// get an editor
				SharedPreferences.Editor editor = settings.edit();
				
				//clear login details
				editor.remove("key" + GlobalValues.appGuid);
					
				editor.remove("iv" + GlobalValues.appGuid);
					
				editor.remove("token");
				
				editor.remove("username");
				
				editor.remove("password");
				
				// commit changes to preferences
				editor.commit();
				
				// start the LoginActivity
				Intent i = new Intent(SplashScreen.this, LoginActivity.class);
				startActivity(i);
				
				// finish this Activity
				finish();
			} catch (Exception e) {
				Log.e("SplashScreen", "Exception in noValidToken - " + e.toString());
				e.printStackTrace();
			}
		}
	};
	
	/*
	 * Updates the download progress bar with the received progress
	 */
	private BroadcastReceiver splashProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int currentProgress = intent.getExtras().getInt("progress");
			progressBar.setProgress(currentProgress);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(!getResources().getBoolean(R.bool.isAppChooser)){
			if(GlobalValues.urlFromPush != null){
				if(! GlobalValues.urlFromPush.equals("")){
					Log.i("SplashScreen", "There is already a push url");
				}else{
					try{
						GlobalValues.urlFromPush = getIntent().getExtras().getString("pushUrl", "");
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}else{
				try{
					GlobalValues.urlFromPush = getIntent().getExtras().getString("pushUrl", "");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		if(!GlobalValues.closingApp){
			try{
				// check if this is an update
				isUpdate = getIntent().getBooleanExtra("IsUpdate", false);
				
				// remove title bar
		        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		        
		        // set our content view
		        setContentView(R.layout.splashscreen);
		        
		        GlobalValues.currentActivity = this;
		        
		        // get the app's guid
		        if (! getResources().getBoolean(R.bool.isAppChooser)) {
		        	GlobalValues.appGuid = getResources().getString(R.id.guid);
				}
		        if(isUpdate){
		        	// perform update
		        	performUpdate();
		        }else{
		        	try {
		        		// Get reference to database
				        SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
				        
				        Cursor c = db.rawQuery("SELECT * FROM AppDetails WHERE appguid = ?", new String[] { String.valueOf(GlobalValues.appGuid) });
				        
				        if(c.getCount() > 0){
				        	// there's already some content in the cache
				        	appCacheExists = true;
				        	
				        	c.moveToFirst();
				        	
				        	// set GlobalValues.currentVersionNumber to currentVersionNumber from database
				        	GlobalValues.currentVersionNumber = c.getInt(c.getColumnIndex("versionNumber"));	
				        	
				        	//set GlobalValues.currentEncryptionVersionNumber to encryptVersion from database
				        	GlobalValues.currentEncryptionVersionNumber = c.getInt(c.getColumnIndex("encryptVersion"));
				        }
				        
				        // close the cursor
				        c.close();
					} catch (Exception e) {
						// something went wrong
						Log.e("SplashScreen", "Exception Getting AppDetails - " + e.toString());
						e.printStackTrace();
					}
					
					if(appCacheExists){
						// there's content in the cache
						
						if(!Utils.checkNetworkConnection(this)){
							// not connected to the internet - simply load cache
							// go to MainActivity
							loadMainActivity();
							
							// close this Activity
							finish();
						}else{
							// internet available
							// check version of cached content & check encryption
							
							// execute CheckVersionForAutoUpdate to check content
							CheckVersionForAutoUpdate cvfau = new CheckVersionForAutoUpdate(null, this, false);
							cvfau.execute();
						}
					}else{
						Log.i("SplashScreen", "GlobalValues.closingApp is true. Closing app");
						// download the app content
						getAppContent();
					}
		        }
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(this, "A problem was encountered. Please try again", Toast.LENGTH_LONG).show();
				finish();
			}
		}else{
			finish();
		}
	}
	
	/*
	 * Backup database and perform update by getting latest content & ensuring all previous content is deleted
	 */
	private void performUpdate(){
		// backup the database
		if(GlobalValues.getDatabaseHelper().createDatabaseBackup()){
			if(GlobalValues.getDatabaseHelper().setTableRowsInactive()){
				getAppContent();
			}else{
				GlobalValues.getDatabaseHelper().restoreDatabaseToBackup();
				Toast.makeText(SplashScreen.this, "Failed To Back Up Database & Perform Update", Toast.LENGTH_LONG).show();
				loadMainActivity();
			}
		}else{
			Toast.makeText(this, "Failed To Back Up Database & Perform Update", Toast.LENGTH_LONG).show();
			loadMainActivity();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		registerReceiver(goToMainActivity, new IntentFilter("goToMainActivity"));
		registerReceiver(noValidToken, new IntentFilter("noValidToken"));
		registerReceiver(performUpdateReceiver, new IntentFilter("performUpdate"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(goToMainActivity);
		unregisterReceiver(noValidToken);
		unregisterReceiver(performUpdateReceiver);
	}
	
	/*
	 * Load the content if none in the cache
	 */
	@SuppressLint("NewApi")
	private void getAppContent(){
		// set-up the progressBar
		progressBar = new ProgressDialog(this);
		progressBar.setTitle("Securely downloading content");
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setCancelable(false);
		progressBar.setCanceledOnTouchOutside(false);
		
		// show a "connecting" progress bar to let the user know we are contacting the server
    	tempServerResponseProgressBar = new ProgressDialog(SplashScreen.this);
		tempServerResponseProgressBar.setTitle("Connecting");
		tempServerResponseProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		tempServerResponseProgressBar.setIndeterminate(true);
		tempServerResponseProgressBar.setCancelable(false);
    	tempServerResponseProgressBar.setCanceledOnTouchOutside(false);
    	tempServerResponseProgressBar.show();
    	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			progressBar.setProgressNumberFormat(null);
		}
		
		// register to receive messages about progress
		try{
			registerReceiver(splashProgressReceiver, new IntentFilter("Update_Download_Progress"));
	    }catch(Exception e){
	    	// do nothing
	    }
		
		// get the encryption details
		GetEncryptionDetails ged = new GetEncryptionDetails(this);
		ged.execute();
	}

			
	// load MainActivity
	public void loadMainActivity(){
		// load MainActivity
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		
		// finish this Activity
		finish();
	}
	
	
	// AsyncTask to download and store the app content
	private class FetchJsonWithProgress extends AsyncTask<Void, Integer, String> {
		// context used to get the power service
		private Context context;
		private boolean didSucceed;
		
		 private PowerManager.WakeLock mWakeLock;
		private boolean isUpdate;
		
		public FetchJsonWithProgress(Context context, boolean isUpdate) {
			this.context = context;
			this.isUpdate = isUpdate;
		}
	
		@Override
	    protected void onPreExecute() {
			// call super
	        super.onPreExecute();
	        
	        // take CPU lock to prevent CPU from going off if the user 
	         // presses the power button during download
	         PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	         mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
	              getClass().getName());
	         mWakeLock.acquire();
	         
			// dismiss the "connecting" progress bar
	        tempServerResponseProgressBar.dismiss();
	        
	        // show the progress bar
	        progressBar.show();
	    }
		
		@Override
	    protected String doInBackground(Void... params) {
			try{
				// check for internet connectivity
				if(Utils.checkNetworkConnection(SplashScreen.this)){
					// connected to internet
					
					// create a new HTTP client
					HttpClient client = new DefaultHttpClient();
					
					// create the get url for the requested app
					String getURL = getResources().getString(R.string.wsaddress) + "/api/v1.2/tabu/app/" + GlobalValues.appGuid;
					
					// Get shared preferences
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
					
					// get the token
					String token = settings.getString("token", "");
					
					// create a new get object
					HttpGet get = new HttpGet(getURL);
					
					// add token to headers
					get.setHeaders(new Header[] { new BasicHeader("Authorization", "bearer " + token), new BasicHeader("Content-type", "application/json"), new BasicHeader("Accept", "application/json")});
					
					// execute the get request
					HttpResponse responseGet = client.execute(get);
					
					// get HTTP response status code
					int mainStatusCode = responseGet.getStatusLine().getStatusCode();
					
					if(mainStatusCode == 401) {
						if(!GlobalValues.requestingToken){
							String requestString = GlobalValues.getContext().getResources().getString(R.string.wsaddress) + "/token";
							
							// get username & password and use them to login
							String username = EncryptionUtils.decryptChooserString(settings.getString("username", "")).trim();
							String password = EncryptionUtils.decryptChooserString(settings.getString("password", "")).trim();
							
							RequestToken requestToken = new RequestToken(requestString, username, password, null, null, SplashScreen.this, GlobalValues.urlFromPush){
								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);
									
									// retry once the new token is stored - a failed request leaves requestingToken set
									if(!GlobalValues.requestingToken){
										FetchJsonWithProgress downloadTask = new FetchJsonWithProgress(SplashScreen.this, isUpdate);
										downloadTask.execute();
									}
								}
							};
							requestToken.execute();
							
							this.cancel(true);
							return null;
						}else if(!token.equals(settings.getString("token", ""))){
							// the token request already running has stored a new token - try again with it
							final FetchJsonWithProgress downloadTask = new FetchJsonWithProgress(SplashScreen.this, isUpdate);
							runOnUiThread(new Runnable(){
								public void run(){
									downloadTask.execute();
								}
							});
							
							this.cancel(true);
							return null;
						}
						// no new token to try again with - the download fails, the 401 body is no content
						return null;
					}
					
					// get the response entity
					HttpEntity resEntityGet = responseGet.getEntity();
					
					int jsonSize = (int) resEntityGet.getContentLength();
					
					// to store the data
					ByteArrayOutputStream os = null;
					
					// make sure there is a response entity
					if(resEntityGet != null) {
						// to read in the data
						InputStream stream = resEntityGet.getContent();
						
						// set up to read the data - fall back to a fixed buffer when the length is unknown or tiny
						os = new ByteArrayOutputStream();
						byte[] buff = new byte[jsonSize >= 10 ? jsonSize / 10 : 1024];
						int count;
						long total = 0;
						while((count = stream.read(buff)) != -1) {
							total += count;
							if (jsonSize > 0){
								// download counts for up to 50% of the progress
								publishProgress((int) ((total * 50) / jsonSize));
							}
							os.write(buff, 0, count);
						}
					}
					
					String jsonDataString = new String(os.toByteArray(),"UTF-8");
					
					if(jsonDataString != null && jsonDataString.length() > 0){
						// parse the returned content
						GetJsonParser jsonParser = new GetJsonParser(SplashScreen.this, jsonDataString);
						
						// store the JSON in the database and return true if succeeded
						didSucceed = jsonParser.dataParsing();
					}else{
						Log.e("SplashScreen", "fetchJSON - JSON Response empty or null");
						didSucceed = false;
					}
				} else {
					// not connected to the internet
					Log.e("SplashScreen", "fetchJSON - Not connected to the internet");
					didSucceed = false;
				}
			}catch(Exception e){
				Log.e("SplashScreen", "Problem fetching json - " + e.toString());
				e.printStackTrace();
				didSucceed = false;
			}
				
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// update the progressBar
			progressBar.setProgress(progress[0]);
		}
		
		@Override
		protected void onCancelled() {
			// a cancelled task gets no onPostExecute - release the wake lock here
			mWakeLock.release();
		}
		
		@Override
		protected void onPostExecute(String result) {
	    	// release the wake lock
	    	 mWakeLock.release();
			
			// dismiss the progress bar
			progressBar.dismiss();
			
			try{
				// unregister the progress receiver
				unregisterReceiver(splashProgressReceiver);
		    }catch(Exception e){
		    	// do nothing
		    }
			
			if(didSucceed){
				// successfully downloaded and stored content
				
				if(isUpdate){
					// clean the database
					GlobalValues.getDatabaseHelper().cleanDatabase();
				}
				
				// user can now enter app - dismiss the progress bar
				progressBar.dismiss();
			
				// load MainActivity
				loadMainActivity();
				
			}else{
				if(isUpdate){
					GlobalValues.getDatabaseHelper().restoreDatabaseToBackup();
					
					// alert the user
					Toast.makeText(SplashScreen.this, "Update Failed", Toast.LENGTH_LONG).show();
					
					// load MainActivity
					loadMainActivity();
				}else{
					// check if this is an app Chooser
					if(!getResources().getBoolean(R.bool.isAppChooser)){
						// this is not an app Chooser
						
						// There was an error fetching the data first time - alert user and exit
						Toast.makeText(SplashScreen.this, "There was a problem downloading the app. Please try again", Toast.LENGTH_LONG).show();
				
						// finish this activity
						finish();
					}else{
						// this is an app Chooser
						
						// alert the user
						Toast.makeText(SplashScreen.this, "There was a problem downloading the app. Please try again", Toast.LENGTH_LONG).show();
						
						if(GlobalValues.justOneApp){
							// logged in as a single app user & the app has not been cached.
							
							// start the LoginActivity
							Intent i = new Intent(SplashScreen.this, LoginActivity.class);
							startActivity(i);
							
							// finish this Activity
							finish();
						}else{
							// logged in as a multiple app user
							
							// finish this Activity
							finish();
						}
					}
				}
			}
		}
	}
	
	// AsyncTask to get the encryption details
	public class GetEncryptionDetails extends AsyncTask<Void, Void, Void> {
		private boolean getResponse = false;
		private boolean appChooser = true;
		private Context context;

		// store responses
		private String jsonFinal;
		
		// to store token & appGuid
		private String token;
		private String appGuid;
		
		private StringEntity se;
		
		// store request string
		private String requestString;
		
		public GetEncryptionDetails(Context ctx){
			context = ctx;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// build the request string
			requestString = getResources().getString(R.string.wsaddress) + "/api/encryption";
			
			// set appGuid
			appGuid = GlobalValues.appGuid;
		}


		@Override
		protected Void doInBackground(Void... params) {
			// make a HTTP request to get the encryption token/iv, but only if this is an app Chooser
			if (getResources().getBoolean(R.bool.isAppChooser)) {
				// Get shared preferences
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
				
				// get the token
				token = settings.getString("token", "");
				
				// create a new HTTP client
				DefaultHttpClient httpclient = new DefaultHttpClient();
				
				// create the post request
				HttpPost httpost = new HttpPost(requestString);

				// Set headers
				httpost.setHeader("Authorization", "bearer " + token);
				httpost.setHeader("Accept", "application/json");
				httpost.setHeader("Content-type", "application/json");
				
				// build the post JSON
				String jsonEncryptionString = "{appGuid:\"" + appGuid + "\"}";
				try {
					se = new StringEntity(jsonEncryptionString);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// set the post JSON
				httpost.setEntity(se);
				
				jsonFinal = "";
				
				try {
					HttpResponse resp = httpclient.execute(httpost);
					if(resp.getStatusLine().getStatusCode() == 200) {
						HttpEntity ent = resp.getEntity();
						
						jsonFinal = EntityUtils.toString(ent).trim();
						getResponse = true;
					}else if(resp.getStatusLine().getStatusCode() == 500) {
						// server error - nothing to do
					}else if(resp.getStatusLine().getStatusCode() == 401) {
						// get a token 
						String requestString = getResources().getString(R.string.wsaddress) + "/token";
						
						// get username & password and use them to login
						String username = EncryptionUtils.decryptChooserString(settings.getString("username", "")).trim();
						String password = EncryptionUtils.decryptChooserString(settings.getString("password", "")).trim();
						
						RequestToken requestToken = new RequestToken(requestString, username, password, null, null, SplashScreen.this, GlobalValues.urlFromPush){
							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								
								// ask again once the new token is stored - a failed request leaves requestingToken set
								if(!GlobalValues.requestingToken){
									GetEncryptionDetails ged = new GetEncryptionDetails(SplashScreen.this);
									ged.execute();
								}
							}
						};
						requestToken.execute();
						
						this.cancel(true);
					}else if(resp.getStatusLine().getStatusCode() == 403) {
						// access forbidden - send the user back to login
						Intent i = new Intent(SplashScreen.this, LoginActivity.class);
						startActivity(i);
						
						// finish this Activity
						finish();
						
						this.cancel(true);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else {
				appChooser = false;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(getResponse == false && appChooser) {
				// it is possible to not get a response if the device has no internet connection or the server is down
				Toast toast = Toast.makeText(context, "There was an error. Please try again later", Toast.LENGTH_LONG);
				toast.show();
				
				// nothing to download - close the "connecting" progress bar and leave the splash screen
				tempServerResponseProgressBar.dismiss();
				finish();
			}else if(getResponse == false && !appChooser) {
				// this app does not have any encryption therefore we must set the key and iv shared preferences to "" and move forward
				try {
					// get shared preferences
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());

					// get an editor
					SharedPreferences.Editor editor = settings.edit();

					editor.remove("key" + GlobalValues.appGuid);

					editor.remove("iv" + GlobalValues.appGuid);

					// set the key and iv to "" - no encryption
					editor.putString("key" + GlobalValues.appGuid, "");

					editor.putString("iv" + GlobalValues.appGuid, "");

					// commit changes to preferences
					editor.commit();
				} catch (Exception e) {
					Log.e("SplashScreen", "Problem Saving Key and IV - " + e.toString());
					e.printStackTrace();
				}

				// download the app content
				FetchJsonWithProgress downloadTask = new FetchJsonWithProgress(SplashScreen.this, isUpdate);
				downloadTask.execute();
			}else {
				// parse retrieved JSON
				JsonParser parser = new JsonParser();

				// build the JSON
				JsonElement encryptionElement = parser.parse(jsonFinal);

				// get the encryption model
				Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
				EncryptionModel encryptionModel = gson.fromJson(encryptionElement, EncryptionModel.class);

				try {
					// get shared preferences
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());

					// get an editor
					SharedPreferences.Editor editor = settings.edit();

					// remove older key and iv if there was one
					editor.remove("key");

					editor.remove("iv");

					// decrypt and store the key and iv
					editor.putString("key" + GlobalValues.appGuid, EncryptionUtils.decryptChooserString(encryptionModel.key));

					editor.putString("iv" + GlobalValues.appGuid, EncryptionUtils.decryptChooserString(encryptionModel.iv));

					// commit changes to preferences
					editor.commit();
				} catch (UnsupportedEncodingException e) {
					Log.e("SplashScreen", "problem saving key and iv into sharedprefs");
					e.printStackTrace();
				}
				// download the app content
				FetchJsonWithProgress downloadTask = new FetchJsonWithProgress(SplashScreen.this, isUpdate);
				downloadTask.execute();
			}
		}
	}
}
