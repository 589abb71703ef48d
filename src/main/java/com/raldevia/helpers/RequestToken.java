/*
 * Signs a user in by posting their username and password as a password grant to the given address
 * on a background thread, then acts on the HTTP status. A 200 stores the returned access token and
 * issue date in shared preferences; onPostExecute then chains a RequestApps task when the caller
 * is LoginActivity. A 403 reads a JSON body whose StatusCode picks between a resend-confirmation
 * dialog, which runs the inner ResendEmailConfirmation task, and a toast. Other statuses broadcast
 * "noValidToken" or clear stored preferences, depending on the calling activity.
 * GlobalValues.requestingToken is set when the request starts and cleared only in onPostExecute's
 * success branch.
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

import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.LoginActivity;
import com.raldevia.codebase.MainActivity;
import com.raldevia.codebase.SplashScreen;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RequestToken extends AsyncTask<Void, Void, Void> {

	private SharedPreferences settings;
	private String address, username, password, pushUrl;
	/**
	 * Set only on a 200 and read in onPostExecute to choose between chaining RequestApps and
	 * showing errorString.
	 */
	private boolean getTokenSuccessful = false;
	/**
	 * Shown by onPostExecute on failure; only the 500 and fallback branches change it, so a 403 or
	 * an exception shows this initial text.
	 */
	private String errorString = "There was an internal server error. Please try again";

	private Activity activity;
	private ProgressBar loginProgressBar;
	private Button submit;

	/**
	 * Constructer for the RequstToken AsyncTask.
	 * @param thisAddress String URL to get the user's token.
	 * @param thisUsername String Username.
	 * @param thisPassword String Password.
	 * @param progress ProgressBar that should display while the token request is executed.
	 * @param submitButton Button that logs the user in.
	 * @param currentActivity Activity that the user is come from.
	 */
	public RequestToken(String thisAddress, String thisUsername, String thisPassword, ProgressBar progress, Button submitButton, Activity currentActivity, String thisPushUrl) {
		address = thisAddress;
		username = thisUsername;
		password = thisPassword;
		activity = currentActivity;
		loginProgressBar = progress;
		submit = submitButton;
		pushUrl = thisPushUrl;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... params) {
		try {
			GlobalValues.requestingToken = true;
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(address);

			Header[] headers = new Header[2];
			headers[0] = new BasicHeader("Content-type", "application/x-www-form-urlencoded");
			headers[1] = new BasicHeader("Accept", "application/x-www-form-urlencoded");
			post.setHeaders(headers);

			StringBuilder body = new StringBuilder();

			// URL-encodes the credentials so reserved characters stay inside their field, e.g. "a
			// b&c" becomes "a+b%26c", giving "username=a+b%26c&password=...&grant_type=password".
			String urlUsername = URLEncoder.encode(username);
			String urlPassword = URLEncoder.encode(password);
			body.append("username=" + urlUsername + "&");
			body.append("password=" + urlPassword + "&");
			body.append("grant_type=password");

			post.setEntity(new StringEntity(body.toString()));

			HttpResponse responsePost = client.execute(post);
			int mainStatusCode = responsePost.getStatusLine().getStatusCode();

			String tokenString = "";

			if (mainStatusCode == 200) {
				// Set before the body is parsed, so an exception while parsing or saving still
				// leaves the flag true for onPostExecute.
				getTokenSuccessful = true;
				tokenString = EntityUtils.toString(responsePost.getEntity()).trim();
				JSONObject tokenJson = new JSONObject(tokenString);

				tokenString = tokenJson.optString("access_token");
				// Commas are stripped from the issue date before it is saved.
				String dateString = tokenJson.optString(".issued").replace(",", "");

				settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
				settings.edit().remove("token");
				settings.edit().remove("date");
				// These two calls are what store the new token and date for later requests.
				Utils.savePreferences("token", tokenString);
				Utils.savePreferences("date", dateString);
			}else if(mainStatusCode == 403){
				// The stored token is removed and committed before the error body is read, so a
				// later request does not reuse it.
				settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("token");
				editor.commit();
				
				try {
		            BufferedReader reader = null;

		            reader = new BufferedReader( new InputStreamReader(
		                    responsePost.getEntity().getContent(), "UTF-8"));      

		            StringBuilder builder = new StringBuilder();
		            // Joins every line of the body with "\n" so the tokener sees the whole JSON
		            // text.
		            for (String line = null; (line = reader.readLine()) != null;) {
		                builder.append(line).append("\n");
		            }
		            
		            JSONTokener tokener = new JSONTokener(builder.toString());
		            final JSONObject finalResult = new JSONObject(tokener);
		            // optInt returns 0 when StatusCode is missing or not a number, so such a body
		            // falls through to the invalid-credentials toast.
		            int subStatusCode = finalResult.optInt("StatusCode");
		            final String message = finalResult.optString("Message");
		            
		            if(subStatusCode == 1){
			            // Dialogs and views must be touched on the UI thread, because
			            // doInBackground runs on a worker thread.
			            activity.runOnUiThread(new Runnable(){
		                	public void run(){
					            AlertDialog.Builder confirm = new AlertDialog.Builder(activity);
					            confirm.setTitle("Login Error")
					            .setMessage(message)
					            .setPositiveButton("Resend", new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Starts the inner task, which reuses this task's
										// username, activity, button and progress bar.
										new ResendEmailConfirmation().execute();
									}
					            	
					            }).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										loginProgressBar.setVisibility(View.GONE);
										submit.setVisibility(View.VISIBLE);
									}
					            	
					            })
					            .setIcon(android.R.drawable.ic_dialog_alert).show();
					            
			                }
			            });
		            }else{
		                activity.runOnUiThread(new Runnable(){
		                	public void run(){
			            		Toast.makeText(activity, "Invalid username/password. Please try again.", Toast.LENGTH_LONG).show();
			            		if(loginProgressBar != null) {
			                		loginProgressBar.setVisibility(View.GONE);
			                		submit.setVisibility(View.VISIBLE);
			            		}
			                }
			            });
		            }

		        } catch (Exception e) {
		            e.printStackTrace();
		            activity.runOnUiThread(new Runnable(){
		            	public void run(){
		            		if(loginProgressBar != null) {
		            			loginProgressBar.setVisibility(View.GONE);
		            			submit.setVisibility(View.VISIBLE);
		            		}
		            	}
		            });
		        }
			}else if(mainStatusCode == 500){
				// Inside MainActivity a broadcast lets that screen react. Elsewhere all stored
				// preferences are wiped, and login is started from the application context, which
				// needs FLAG_ACTIVITY_NEW_TASK.
				if(activity instanceof MainActivity){
					Intent intent = new Intent("noValidToken");
					activity.getApplicationContext().sendBroadcast(intent);
				}else{
					Utils.deleteAllSharedPrefs();
					Intent i = new Intent(GlobalValues.getContext(), LoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.getApplicationContext().startActivity(i);
				}
				errorString = "There was an internal server error. Please try again";
			}else{
				
				// Any other status: MainActivity and SplashScreen are notified by broadcast, while
				// other callers only lose their stored preferences.
				if((activity instanceof MainActivity) || (activity instanceof SplashScreen)){
					Intent intent = new Intent("noValidToken");
					activity.getApplicationContext().sendBroadcast(intent);
				}else{
					Utils.deleteAllSharedPrefs();
				}
				errorString = "You have entered an invalid username/password. Please try again";
			}
		} catch (Exception e) {
			// Network or I/O failures land here. The flag stays false unless a 200 was already
			// received, so onPostExecute shows errorString.
			Log.e("RequestToken", "Failed to get token");
			e.printStackTrace();
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Result)
	 */
	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground returns, so the fields it reads are already
		// final.
		if(getTokenSuccessful){
			GlobalValues.requestingToken = false;
			if(activity instanceof LoginActivity){
				// Builds the master access URL from the wsaddress resource. Credentials, views and
				// push URL are handed on so RequestApps can continue the login flow.
				String getAppRequestString = GlobalValues.getContext().getResources().getString(R.string.wsaddress) + "/api/v1.1/access/master";
				RequestApps requestApps = new RequestApps(getAppRequestString, username, password, loginProgressBar, submit, activity, pushUrl);
				requestApps.execute();
			}
		}else{
            activity.runOnUiThread(new Runnable(){
            	public void run(){
            		Toast.makeText(activity, errorString, Toast.LENGTH_LONG).show();
            		if(loginProgressBar != null) {
            			loginProgressBar.setVisibility(View.GONE);
            			submit.setVisibility(View.VISIBLE);
            		}
                }
            });
		}
	}
	
	/**
	 * Non-static inner task, so it reads the enclosing task's username, activity, submit button
	 * and progress bar directly.
	 */
	public class ResendEmailConfirmation extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String resendUrl = activity.getResources().getString(R.string.wsaddress) + "/api/v1.1/access/resendregistrationconfirmationemail";
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(resendUrl);

				Header[] headers = new Header[2];
				headers[0] = new BasicHeader("Content-type", "application/json");
				headers[1] = new BasicHeader("Accept", "application/json");
				post.setHeaders(headers);

				// JSONObject.quote wraps and escapes each value, so a username such as a"b is sent
				// as "a\"b".
				String body = "{email:" + JSONObject.quote(username) + ", appscheme:" + JSONObject.quote(activity.getResources().getString(R.string.appScheme)) + "}";

				post.setEntity(new StringEntity(body));
				HttpResponse responsePost = client.execute(post);
				
				// Any status other than 200 counts as failure. Both outcomes restore the submit
				// button and hide the progress bar.
				if(responsePost.getStatusLine().getStatusCode() == 200){
					activity.runOnUiThread(new Runnable(){

						@Override
						public void run() {
		            		Toast.makeText(activity, "Resend successful. Please check your email for the confirmation.", Toast.LENGTH_LONG).show();
		                	submit.setVisibility(View.VISIBLE);
		                	loginProgressBar.setVisibility(View.GONE);
						}
		                
		            });
				}else{
					activity.runOnUiThread(new Runnable(){

						@Override
						public void run() {
		            		Toast.makeText(activity, "There was a problem resending the email confirmation. Please try again", Toast.LENGTH_LONG).show();
		                	submit.setVisibility(View.VISIBLE);
		                	loginProgressBar.setVisibility(View.GONE);
						}
		                
		            });
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
	            		Toast.makeText(activity, "There was a problem resending the email confirmation. Please try again", Toast.LENGTH_LONG).show();
	                	submit.setVisibility(View.VISIBLE);
	                	loginProgressBar.setVisibility(View.GONE);
					}
	                
	            });
			}
			return null;
		}
		
	}

}
