/*
 * Runs an authorized POST for the user's app list in the background and routes the UI on the
 * result. doInBackground sends the stored bearer token, unwraps a 200 body into jsonResponse and
 * clears wrongCreds only when that body carries no error text; 403, 500 and other status codes are
 * handled on the spot for login screens. onPostExecute then reads jsonResponse on the UI thread:
 * an empty appInfos list shows a notice, otherwise a pending push deep-link GUID from
 * GlobalValues.urlFromPush is matched against the decrypted app GUIDs to choose between a
 * switch-app dialog, the chooser screen or a denial toast. The progress bar and submit button are
 * handed in so failure paths can hide the one and show the other again. The nested
 * ResendEmailConfirmation task reuses the outer username and views to ask for a new confirmation
 * email.
 */
package com.raldevia.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.raldevia.codebase.AppChooserActivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.LoginActivity;
import com.raldevia.codebase.MainActivity;
import com.raldevia.codebase.SplashScreen;
import com.raldevia.databasemodel.LoginModel;
import com.raldevia.utilities.EncryptionUtils;
import com.jaldatro.NewsApp.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Execute arguments are never read; all inputs come through the constructor, and results travel
 * from the background thread to onPostExecute in the jsonResponse and wrongCreds fields rather
 * than the return value.
 */
public class RequestApps extends AsyncTask<String, Void, Void> {
	
	/**
	 * address is the endpoint posted to; username and password are only forwarded to RequestToken
	 * and the resend request; jsonResponse holds the unwrapped 200 body; pushUrl is passed on to
	 * AppChooserActivity.
	 */
	private String address, username, password, jsonResponse, pushUrl;
	private Activity activity;
	private Button submit;
	private ProgressBar loginProgressBar;
	/**
	 * Starts true and is cleared only on a 200 whose body lacks the error markers, so every other
	 * outcome makes onPostExecute do nothing.
	 */
	private Boolean wrongCreds = true;

	public RequestApps(String thisAddress, String thisUsername, String thisPassword, ProgressBar progress,
			Button submitButton, Activity currentActivity, String thisPushUrl)
	{
		this.address = thisAddress;
		this.username = thisUsername;
		this.password = thisPassword;
		this.loginProgressBar = progress;
		this.submit = submitButton;
		activity = currentActivity;
		this.pushUrl = thisPushUrl;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		
		try
		{
			// The token saved under "token" in default preferences authorizes the request; the 403
			// branch removes it again.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
			String token = settings.getString("token", "");
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(address);
			Header[] headers = new Header[] {
					new BasicHeader("Authorization", "bearer " + token),
					new BasicHeader("Accept", "application/json"),
					new BasicHeader("Content-type", "application/json")
					};
			post.setHeaders(headers);
			// The request body is an empty JSON object, so only the headers identify the caller.
			post.setEntity(new StringEntity("{}"));
			HttpResponse responsePost = client.execute(post);
			final int mainStatusCode = responsePost.getStatusLine().getStatusCode();
			if (mainStatusCode == 200)
			{
				try
				{
					HttpEntity responsePostEntity = responsePost.getEntity();
					// The body arrives as a quoted, escaped JSON string; unwrap and unescape it
					jsonResponse = EntityUtils.toString(responsePostEntity).trim();
					// Example: a raw body "{\"appInfos\":[]}" loses its outer quotes and then its
					// backslash escapes, leaving {"appInfos":[]} for the JSON parsers below.
					jsonResponse = (jsonResponse.startsWith("\"")) ? jsonResponse.substring(1) : jsonResponse;
					jsonResponse = (jsonResponse.endsWith("\"")) ? jsonResponse.substring(0, jsonResponse.length() - 1) : jsonResponse;
					jsonResponse = jsonResponse.replace("\\\\", "\\");
					jsonResponse = jsonResponse.replace("\\\"", "\"");
					if (responsePostEntity != null)
					{
						try
						{
							// A 200 whose text contains "Error" or "No HTTP resource" is treated
							// as a failed request: the controls are restored and wrongCreds stays
							// true, so onPostExecute skips all routing.
							if(jsonResponse.contains("Error")
									|  jsonResponse.contains("No HTTP resource")) 
							{
								activity.runOnUiThread(new Runnable() {
									public void run() {
										if(loginProgressBar != null) {
											loginProgressBar.setVisibility(View.GONE);
											submit.setVisibility(View.VISIBLE);
										}
									}
								});
							}
							else
							{
								// The only place success is recorded, letting onPostExecute
								// inspect jsonResponse.
								wrongCreds = false;
							}
						}
						catch(Exception e1) {
							e1.printStackTrace();
						}
					}
					else 
					{
						Log.w("LoginActivity", "responsepost is null");
						if(loginProgressBar != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									loginProgressBar.setVisibility(View.GONE);
									submit.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				}
				catch(Exception e1) {
					e1.printStackTrace();
					if(loginProgressBar != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								loginProgressBar.setVisibility(View.GONE);
								submit.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			} 
			else if(mainStatusCode == 403)
			{
				// A 403 is handled only for LoginActivity; from any other activity nothing happens
				// here, and with wrongCreds still true onPostExecute does nothing either.
				if (activity instanceof LoginActivity)
				{
					// The rejected token is removed before anything else so later requests stop
					// sending it; commit writes synchronously, which this background thread can
					// afford.
					SharedPreferences.Editor editor = settings.edit();
					editor.remove("token");
					editor.commit();
						
				    try
				    {
				    	BufferedReader reader = new BufferedReader(new InputStreamReader(
								responsePost.getEntity().getContent(), "UTF-8"));
				    	
						StringBuilder builder = new StringBuilder();
						// The whole error body is read line by line before being parsed as a JSON
						// object with StatusCode and Message fields.
						for (String line = null; (line = reader.readLine()) != null;) 
						{
							builder.append(line).append("\n");
						}
						JSONTokener tokener = new JSONTokener(builder.toString());
						JSONObject finalResult = new JSONObject(tokener);

						int subStatusCode = finalResult.optInt("StatusCode");
						final String message = finalResult.optString("Message");
						// StatusCode 1 shows the server's Message with a Resend button that starts
						// ResendEmailConfirmation, while OK restores the login controls; any other
						// code, including a missing one for which optInt gives 0, shows the
						// invalid-credentials toast.
						if(subStatusCode == 1)
						{
							activity.runOnUiThread(new Runnable() {
								public void run() {
									new AlertDialog.Builder(activity)
									.setTitle("Login Error")
									.setMessage(message)
									.setPositiveButton("Resend",
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which)
										{
											ResendEmailConfirmation resend = new ResendEmailConfirmation();
											resend.execute();
										}
									}).setNegativeButton(android.R.string.ok,
											new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.cancel();
											loginProgressBar.setVisibility(View.GONE);
											submit.setVisibility(View.VISIBLE);
										}
									}).setIcon(android.R.drawable.ic_dialog_alert).show();
									
								}
							});
						}
						else
						{
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast tst = Toast.makeText(activity, 
											"Invalid username/password. Please try again.", Toast.LENGTH_LONG);
									tst.show();
									loginProgressBar.setVisibility(View.GONE);
									submit.setVisibility(View.VISIBLE);
								}
							});
						}
						return null;
				    }
				    catch(Exception e)
				    {
				    	e.printStackTrace();
				    	activity.runOnUiThread(new Runnable() {
				    		public void run() {
				    			loginProgressBar.setVisibility(View.GONE);
				    			submit.setVisibility(View.VISIBLE);
				    		}
				    	});
				    	return null;
				    }
				}
			}
			else if(mainStatusCode == 500)
			{
				// A 500 from a LoginActivity shows a generic server toast; the body must still
				// parse as JSON, otherwise the catch below only restores the controls without a
				// message.
				if (activity instanceof LoginActivity)
				{
				    try
				    {
				    	BufferedReader reader = new BufferedReader(new InputStreamReader(
								responsePost.getEntity().getContent(), "UTF-8"));
				    	
						StringBuilder builder = new StringBuilder();
						for (String line = null; (line = reader.readLine()) != null;) 
						{
							builder.append(line).append("\n");
						}
						JSONTokener tokener = new JSONTokener(builder.toString());
						JSONObject finalResult = new JSONObject(tokener);

						finalResult.optString("Message");
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast tst = Toast.makeText(activity,
										"There was a problem with our server. Please try again", Toast.LENGTH_LONG);
								tst.show();
								loginProgressBar.setVisibility(View.GONE);
								submit.setVisibility(View.VISIBLE);
							}
						});
						return null;
				    }
				    catch(Exception e)
				    {
				    	e.printStackTrace();
				    	activity.runOnUiThread(new Runnable() {
				    		public void run() {
				    			loginProgressBar.setVisibility(View.GONE);
				    			submit.setVisibility(View.VISIBLE);
				    		}
				    	});
				    	return null;
				    }
				}
			} 
			else
			{
				if (activity instanceof LoginActivity)
				{
					// Any other status code, for LoginActivity only, hands the credentials, views
					// and pushUrl to RequestToken aimed at the /token path of the configured
					// service address.
					RequestToken requestToken = new RequestToken(activity.getResources().getString(R.string.wsaddress) + "/token", username, password, loginProgressBar, 
							submit, activity, pushUrl);
					requestToken.execute();
					// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute after
					// doInBackground returns, so this task does no routing of its own.
					cancel(true);
				}
			}
		}
		catch(Exception e) 
		{
			// Network and parsing failures outside the inner handlers land here; the controls are
			// restored only when a progress bar was supplied.
			e.printStackTrace();
			if(loginProgressBar != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						loginProgressBar.setVisibility(View.GONE);
						submit.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		
		return null;
	}
	
	/**
	 * Acts only after a clean 200, routing on whether the app list is empty, the activity type and
	 * whether a deep link is pending in GlobalValues.urlFromPush.
	 */
	@Override
	protected void onPostExecute(Void result) {
		
		if (!wrongCreds)
		{
			if(checkIfApps(jsonResponse)) {
				// In MainActivity nothing happens without a pending deep link; with one, the user
				// is offered a switch to the linked app or told access is denied.
				if(activity instanceof MainActivity) {
					Log.i("RequestApps", "jsonResponse = " + jsonResponse);
					Log.i("RequestApps", "deep link url = " + GlobalValues.urlFromPush);
					if(!GlobalValues.urlFromPush.equals(""))
					{
						final String[] brokenUpUrl = GlobalValues.urlFromPush.split("/");
						if(isAppInResponse(jsonResponse, brokenUpUrl[4])) {
							// The static flag stops a second dialog when this task completes again
							// while one is open; the dialog is not cancelable, so one of its two
							// buttons always clears the flag.
							if(!GlobalValues.isDialogForPushChangeShowing) {
								GlobalValues.isDialogForPushChangeShowing = true;
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
								alertDialogBuilder.setCancelable(false);
								String message = GlobalValues.getContext().getResources()
											.getString(R.string.app_needs_changed_for_push);
								alertDialogBuilder.setMessage(message);

								alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										GlobalValues.isDialogForPushChangeShowing = false;
										// The linked GUID becomes the global app id and
										// SplashScreen starts with IsUpdate false, replacing the
										// current activity.
										GlobalValues.appGuid = brokenUpUrl[4];
										dialog.dismiss();
										Intent i = new Intent(activity, SplashScreen.class);
										i.putExtra("IsUpdate", false);
										activity.startActivity(i);
										activity.finish();
									}
								});

								alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Declining drops the pending link so later runs do not
										// ask again.
										GlobalValues.urlFromPush = "";
										GlobalValues.isDialogForPushChangeShowing = false;
										dialog.dismiss();
									}
								});

								AlertDialog alert = alertDialogBuilder.create();
								alert.show();
							}
							else {
								Log.i("RequestApps", "Dialog already showing. No need to show two");
							}
						} else {
							// A link to an app missing from the list is cleared after the toast so
							// it is not reported again.
							Toast tst = Toast.makeText(GlobalValues.currentActivity, 
									"Sorry - you do not have access to this content", Toast.LENGTH_SHORT);
							tst.show();
							GlobalValues.urlFromPush = "";
						}
					}
				}
				else {
					
					// Outside MainActivity every branch ends in AppChooserActivity with the full
					// response and pushUrl, finishing the current activity; the deep link only
					// decides whether a denial toast comes first.
					if(!GlobalValues.urlFromPush.equals(""))
					{
						final String[] brokenUpUrl = GlobalValues.urlFromPush.split("/");
						if(isAppInResponse(jsonResponse, brokenUpUrl[4])) {
							try
							{
								Intent intent = new Intent(GlobalValues.getContext(), AppChooserActivity.class);
								intent.putExtra("jsonResponse",jsonResponse);
								intent.putExtra("pushUrl", pushUrl);
								activity.startActivity(intent);
								activity.finish();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						} else {
							try {
								Toast tst = Toast.makeText(GlobalValues.currentActivity, 
										"Sorry - you do not have access to this content", Toast.LENGTH_SHORT);
								tst.show();
								GlobalValues.urlFromPush = "";
								Intent intent = new Intent(GlobalValues.getContext(), AppChooserActivity.class);
								intent.putExtra("jsonResponse",jsonResponse);
								intent.putExtra("pushUrl", pushUrl);
								activity.startActivity(intent);
								activity.finish();
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
					else {
						try
						{
							Intent intent = new Intent(GlobalValues.getContext(), AppChooserActivity.class);
							intent.putExtra("jsonResponse",jsonResponse);
							intent.putExtra("pushUrl", pushUrl);
							activity.startActivity(intent);
							activity.finish();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			else {
				// Reached when appInfos is empty; OK restores the login controls so the user can
				// try another account.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				String message = activity.getResources()
						.getString(R.string.no_apps);
				alertDialogBuilder.setMessage(message);

				alertDialogBuilder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						loginProgressBar.setVisibility(View.GONE);
						submit.setVisibility(View.VISIBLE);
					}
				});

				final AlertDialog alert = alertDialogBuilder.create();

				// onPostExecute already runs on the UI thread, so runOnUiThread shows the dialog
				// immediately.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						alert.show();
					}
				});
			}
		}
	}
	
	private boolean checkIfApps(String jsonResponse) 
	{
		boolean hasApps = true;
		try
		{
			JSONObject jobj = new JSONObject(jsonResponse);
			JsonParser parser = new JsonParser();  
			// The array is read with org.json, turned back into text and re-parsed with Gson so
			// each element can be deserialized into LoginModel.
			JsonArray appInfosArray = parser.parse(jobj.getJSONArray("appInfos").toString()).getAsJsonArray();
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			
			ArrayList<LoginModel> loginModelsArray = new ArrayList<LoginModel>();
		    for(JsonElement jsonElement : appInfosArray){
		    	LoginModel loginModel = gson.fromJson(jsonElement, LoginModel.class);
		        loginModelsArray.add(loginModel);
		    }
		    
		    if(loginModelsArray.size() < 1) {
		    	hasApps = false;
		    }
		}
		catch(Exception e)
		{
			return hasApps;
		}

		return hasApps;
	}
	
	/**
	 * True when any entry's appGUID, after EncryptionUtils.decryptChooserString, equals guid
	 * exactly; entries that fail to decrypt are skipped, and any failure parsing the response
	 * gives false.
	 */
	private boolean isAppInResponse(String jsonResponse, String guid) {
		try
		{
			JSONObject jobj = new JSONObject(jsonResponse);
			JsonParser parser = new JsonParser();  
			JsonArray appInfosArray = parser.parse(jobj.getJSONArray("appInfos").toString()).getAsJsonArray();
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			
			ArrayList<LoginModel> loginModelsArray = new ArrayList<LoginModel>();
			boolean isItThere = false;
		    for(JsonElement jsonElement : appInfosArray){
		    	LoginModel loginModel = gson.fromJson(jsonElement, LoginModel.class);
		        loginModelsArray.add(loginModel);
		    }
		
		    
		    // The loop does not stop at the first match; later matches only set the same flag
		    // again.
		    for (LoginModel login : loginModelsArray) {
		    	try
		    	{
		    		String currentToCheck = EncryptionUtils.decryptChooserString(login.appGUID);
		    		if (guid.equals(currentToCheck)) {
		    			isItThere = true;
		    		}
		    	}
		    	catch(Exception e) {
		    		e.printStackTrace();
		    	}
		    }
		   
			
			return isItThere;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				return false;
			} 
			catch(Exception e1) 
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Inner, non-static task, so it reads the outer activity, username and views; started from the
	 * Resend button of the 403 dialog.
	 */
	public class ResendEmailConfirmation extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try
			{
				HttpClient resendClient = new DefaultHttpClient();
				HttpPost post;
				// Unlike the app list request, this post carries no Authorization header.
				post = new HttpPost(activity.getResources().getString(R.string.wsaddress) 
						+ "/api/v1.1/access/resendregistrationconfirmationemail");
		
				Header[] headers = new Header[] {
						new BasicHeader("Content-type", "application/json"),
						new BasicHeader("Accept", "application/json")
						};
				post.setHeaders(headers);
				// The body is built by concatenation with unquoted keys: email comes from username
				// and appscheme from the appScheme string resource.
				String entityString = "{email:\"" + username + "\", " +
						"appscheme:\"" + activity.getResources().getString(R.string.appScheme) + "\"}";
				
				post.setEntity(new StringEntity(entityString));
				HttpResponse responsePost = resendClient.execute(post);
				
				int statusCode = responsePost.getStatusLine().getStatusCode();
				// Only 200 counts as success; every outcome, exceptions included, shows a toast
				// and restores the submit button and progress bar.
				if(statusCode == 200) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast tst = Toast.makeText(activity, 
									"Resend successful. Please check your email for the confirmation.", Toast.LENGTH_LONG);
							tst.show();
							submit.setVisibility(View.VISIBLE);
							loginProgressBar.setVisibility(View.GONE);
						}
					});
				}
				else
				{
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast tst = Toast.makeText(activity,
									"There was a problem resending the email confirmation. Please try again", Toast.LENGTH_LONG);
							tst.show();
							submit.setVisibility(View.VISIBLE);
							loginProgressBar.setVisibility(View.GONE);
						}
					});
				}
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast tst = Toast.makeText(activity,
								"There was a problem resending the email confirmation. Please try again", Toast.LENGTH_LONG);
						tst.show();
						submit.setVisibility(View.VISIBLE);
						loginProgressBar.setVisibility(View.GONE);
					}
				});
			}
			
			return null;
		}
	}

}
