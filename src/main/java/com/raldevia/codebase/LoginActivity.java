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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldevia.helpers.RequestApps;
import com.raldevia.helpers.RequestToken;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.OfflineUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

/**
 * Keeps several GlobalValues fields current (current activity, tablet flag, organisation and
 * scheme), and later screens read them.
 */
public class LoginActivity extends Activity {

	private EditText usernameEditText;
	private EditText passwordEditText;
	private String usernameString;
	private String passwordString;
	/**
	 * Token endpoint built from the wsaddress resource, rebuilt before each online request.
	 */
	private String requestString;
	private ProgressBar loginProgressBar;
	private LinearLayout registerLayout;
	private TextView registerText;
	private Button registerButton;
	private TextView forgotPasswordTextView;
	/**
	 * Static, copied from GlobalValues.urlFromPush in onCreate and passed on to every token or
	 * apps request and to the splash screen.
	 */
	public static String pushUrl;
	/**
	 * Set only after the register page has been shown; onBackPressed uses a non-null value to tell
	 * that the login layout was replaced.
	 */
	private WebView registerWebView;
	/**
	 * Same role as registerWebView for the forgot-password page.
	 */
	private WebView forgotPasswordWebView;
	/**
	 * Web view inside the popup dialog used by both the register link handler and the terms
	 * dialog; each use reassigns it.
	 */
	private WebView mobileWebView;
	private Button submit;
	/**
	 * Default shared preferences, read for stored credentials in onCreate and for the stored token
	 * when login is pressed.
	 */
	private SharedPreferences settings;


	/**
	 * Does all screen setup in one pass, and its last step may start a login without user input.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);

		//finish instead of launching again when started from the launcher while not being the task root.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				Log.w("LoginActivity", "Main Activity is not the root. Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}

		// These globals are set before any early exit below, so the rest of the app sees this
		// activity as current.
		GlobalValues.didAppHitLoginOnCreate = true;

		GlobalValues.isTablet = Utils.checkIsTablet(LoginActivity.this);

		GlobalValues.currentActivity = this;

		GlobalValues.closingApp = false;

		pushUrl = GlobalValues.urlFromPush;

		// When the app is not a chooser build, the splash screen opens right away with pushUrl
		// attached; finish only schedules closing, so the setup below still runs in this call.
		if (!getResources().getBoolean(R.bool.isAppChooser)) {
			Intent i = new Intent(LoginActivity.this, SplashScreen.class);
			i.putExtra("IsUpdate", false);
			i.putExtra("pushUrl", pushUrl);
			startActivity(i);
			finish();
		}

		/**
		 * Needed controls references
		 */
		registerLayout = (LinearLayout) findViewById(R.id.registerLayout);
		registerText = (TextView) findViewById(R.id.registerText);
		registerButton = (Button) findViewById(R.id.registerButton);

		forgotPasswordTextView = (TextView) findViewById(R.id.forgotPasswordTextView);
		forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forgotPassword();
			}
		});

		/**
		 * Set resource value for Organization
		 */

		String organisationGuid = getResources().getString(R.id.organisationGuid);
		String scheme = getResources().getString(R.string.appScheme);

		//set globals up to build the url for forgot password or register
		GlobalValues.organisationGuid = organisationGuid;
		GlobalValues.appScheme = scheme;


		// No organisation: either hide the whole register area, or turn it into a full-width text
		// block that opens the terms dialog, depending on needLoginBox.
		if (organisationGuid.equals("") || organisationGuid == null) {

			forgotPasswordTextView.setVisibility(View.GONE);

			if (!getResources().getBoolean(R.bool.needLoginBox)) {
				registerLayout.setVisibility(View.GONE);
			} else {

				registerButton.setVisibility(View.GONE);

				// The register button is gone here, so the text takes the full row instead of half
				// of it.
				LinearLayout.LayoutParams registerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				registerText.setLayoutParams(registerParams);

				// loginText is a resource holding HTML, so it is parsed into styled text before
				// display.
				Spanned registrationText = Html.fromHtml(getResources().getString(R.string.loginText));
				registerText.setText(registrationText);

				registerLayout.setOnClickListener(new TAndCClickListener());

			}

		} else {
			//the "register" text box takes half of the screen width
			int width = Utils.getScreenDimensions(LoginActivity.this).getWidth() / 2;
			LinearLayout.LayoutParams registerParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
			registerText.setLayoutParams(registerParams);
			registerButton.setOnClickListener(new RegisterOnClickListener());

		}

		usernameEditText = (EditText) findViewById(R.id.username_field);
		passwordEditText = (EditText) findViewById(R.id.password_field);
		submit = (Button) findViewById(R.id.submit_button);
		loginProgressBar = (ProgressBar) findViewById(R.id.loginProgress);

		// MULTIPLY keeps the button background's shading while tinting it with the customer
		// colour.
		PorterDuffColorFilter loginButtonFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_customer), PorterDuff.Mode.MULTIPLY);
		submit.getBackground().setColorFilter(loginButtonFilter);

		submit.setOnClickListener(new MyOnClickListenerForLogin());


		settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
		// Keys match those written with Utils.savePreferences when login is pressed; missing keys
		// give an empty string.
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");


		if (username != "") {
			usernameString = "";
			try {
				// If decryption throws, the field is still set, but to the empty string assigned
				// just above.
				usernameString = EncryptionUtils.decryptChooserString(username);
			} catch (Exception e) {
				e.printStackTrace();
			}
			usernameEditText.setText(usernameString);
		}

		if (password != "") {
			passwordString = "";

			try {

				passwordString = EncryptionUtils.decryptChooserString(password);

			} catch (Exception e) {
				e.printStackTrace();
			}

			passwordEditText.setText(passwordString);

		}


		Animation animation = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.bottom_up);
		// The register area slides in from the bottom when the layout is first drawn.
		registerLayout.setAnimation(animation);

		//log in automatically when stored credentials were restored
		autoLogin();
	}

	/**
	 * Shows the login-needed toast whenever a "MustLoginMessage" broadcast arrives; it is
	 * registered only between onResume and onPause.
	 */
	BroadcastReceiver showLoginMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.need_login_for_push), Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Unregistering a receiver that is not registered throws, so the exception is caught
			// and logged.
			unregisterReceiver(showLoginMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			registerReceiver(showLoginMessage, new IntentFilter("MustLoginMessage"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			//if just received a push and not logged in yet - tell the user to log in
			if (!pushUrl.equals("")) {
				if (usernameEditText.getText().toString().length() < 1 && passwordEditText.getText().toString().length() < 1) {
					Toast.makeText(this, getResources().getString(R.string.need_login_for_push), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Starts a login without a button press when the username field holds at least two characters;
	 * a single-character name such as "a" is skipped. The password is not checked here.
	 */
	private void autoLogin() {
		if (usernameEditText.getText().toString().length() > 1) {
			// The button is swapped for the spinner first, so a second submit cannot start while a
			// request is running.
			submit.setVisibility(View.GONE);
			loginProgressBar.setVisibility(View.VISIBLE);

			try {
				requestString = getResources().getString(R.string.wsaddress) + "/token";

				if (Utils.checkNetworkConnection(LoginActivity.this)) {
					RequestToken requestToken = new RequestToken(requestString, usernameEditText.getText().toString().trim(), passwordEditText.getText().toString().trim(),
							loginProgressBar, submit, LoginActivity.this, pushUrl);
					requestToken.execute();
				} else {
					// Without a network the same offline path as the login button is used.
					doOfflineLogin();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}


	/**
	 * Once a web view has replaced the layout, back restarts this activity with its original
	 * intent. This rebuilds the login form instead of leaving the app.
	 */
	@Override
	public void onBackPressed() {
		if (registerWebView == null && forgotPasswordWebView == null) {
			super.onBackPressed();
		} else {
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}

	/**
	 * OfflineUtils.doTimeOutCheck decides whether offline access is still allowed; if it is not,
	 * the user gets the offline-unavailable dialog.
	 */
	private void doOfflineLogin() {

		//if not flag to allow login, then alert no connection
		boolean allowLogin = OfflineUtils.doTimeOutCheck(this, false);

		if (allowLogin) {
			//if db is on the device and there are apps listed, login to it.
			loginToApp();
		} else {
			showAlertDialog(getResources().getString(R.string.no_apps_offline));
		}

	}

	/**
	 * Chooses an app from the local database without contacting the server. Single-app builds need
	 * their own guid in AppDetails. Chooser builds need at least one row in Apps.
	 */
	public void loginToApp() {

		//load local db and get apps.
		SQLiteDatabase sqldb = GlobalValues.getDatabaseHelper().getSQLDatabase();

		if (!(getResources().getBoolean(R.bool.isAppChooser))) {

			// The app guid resource is concatenated into the query text, so it must be a plain
			// guid with no quotes.
			String sql = "SELECT * FROM AppDetails WHERE appguid = '" + getResources().getString(R.id.guid) + "'";
			Cursor ifAppExists = sqldb.rawQuery(sql, null);
			if (ifAppExists.getCount() > 0) {

				GlobalValues.appGuid = getResources().getString(R.id.guid);

				// Marks the session as single-app before the splash screen starts.
				GlobalValues.justOneApp = true;

				Intent i = new Intent(LoginActivity.this, SplashScreen.class);
				i.putExtra("IsUpdate", false);
				startActivity(i);
				finish();

			} else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);

				//this is where the warning will be shown.
				String warningMessage = getResources().getString(R.string.app_not_saved_offline);
				alertDialogBuilder.setMessage(warningMessage);
				alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});

				AlertDialog alert = alertDialogBuilder.create();

				alert.show();

				// The button is restored as soon as the dialog is shown, so the user can try again
				// after dismissing it.
				submit.setVisibility(View.VISIBLE);
				loginProgressBar.setVisibility(View.GONE);
			}
		} else {

			//get the apps from local db
			String getAppsSQL = "SELECT * FROM Apps";
			Cursor c = sqldb.rawQuery(getAppsSQL, null);
			if (c.getCount() > 0) {

				// getCount is already above zero here, so moveToFirst succeeds and the chooser
				// opens.
				if (c.moveToFirst()) {

					//open appchooser activity
					Intent i = new Intent(GlobalValues.getContext(), AppChooserActivity.class);
					startActivity(i);
					finish();
				}

			} else {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);

				//this is where the warning will be shown.
				String warningMessage = getResources().getString(R.string.no_apps_offline);

				alertDialogBuilder.setMessage(warningMessage);
				alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						loginProgressBar.setVisibility(View.GONE);
						submit.setVisibility(View.VISIBLE);
					}
				});

				AlertDialog alert = alertDialogBuilder.create();

				alert.show();

				submit.setVisibility(View.VISIBLE);
				loginProgressBar.setVisibility(View.GONE);


			}

		}

	}

	/**
	 * Used for offline failures. Its OK button also hides the spinner and shows the login button
	 * again, undoing the state set before a request.
	 */
	private void showAlertDialog(String textToShow) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);

		alertDialogBuilder.setMessage(textToShow);
		alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				loginProgressBar.setVisibility(View.GONE);
				submit.setVisibility(View.VISIBLE);
			}
		});

		AlertDialog alert = alertDialogBuilder.create();

		alert.show();

	}


	/**
	 * Checks connectivity first, so offline presses go to doOfflineLogin before any field
	 * validation runs.
	 */
	private class MyOnClickListenerForLogin implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			if (!Utils.checkNetworkConnection(LoginActivity.this)) {
				doOfflineLogin();
			} else {

				// The keyboard is hidden through whichever field holds focus, so the progress
				// spinner is not covered.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (usernameEditText.isFocused()) {
					imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
				}
				if (passwordEditText.isFocused()) {
					imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
				}

				if (usernameEditText.getText().length() > 0 && passwordEditText.getText().length() > 0) {

					submit.setVisibility(View.GONE);
					loginProgressBar.setVisibility(View.VISIBLE);

					// The stored copies are passed through encryptChooserString and trimmed. The
					// requests below are sent the trimmed plain text read again from the fields.
					usernameString = usernameEditText.getText().toString();

					usernameString = EncryptionUtils.encryptChooserString(usernameString).trim();


					passwordString = passwordEditText.getText().toString();
					passwordString = EncryptionUtils.encryptChooserString(passwordString).trim();

					requestString = getResources().getString(R.string.wsaddress) + "/token";

					// Credentials are saved before the request is made, so autoLogin on the next
					// launch reuses them even if this login fails.
					Utils.savePreferences("username", usernameString);
					Utils.savePreferences("password", passwordString);

					// Connectivity is checked a second time, since it may have changed while the
					// fields were read.
					if (Utils.checkNetworkConnection(LoginActivity.this)) {
						//use the stored token for the apps request - if there is none, request a token first.

						String tokenString = settings.getString("token", "");

						// An empty stored token means the token endpoint must be called first.
						// Otherwise the apps endpoint is called directly with the same
						// credentials.
						if (tokenString.equals("")) {
							//if no token was stored then let's request it programatically
							RequestToken requestToken = new RequestToken(requestString, usernameEditText.getText()
									.toString().trim(), passwordEditText.getText().toString().trim(), loginProgressBar, submit, LoginActivity.this, pushUrl);
							requestToken.execute();
						} else {
							//we have a token - request the apps directly
							String getAppRequestString = getResources().getString(R.string.wsaddress)
									+ "/api/v1.1/access/master";

							RequestApps requestApps = new RequestApps(getAppRequestString, usernameEditText.getText()
									.toString().trim(), passwordEditText.getText().toString().trim(), loginProgressBar, submit, LoginActivity.this, pushUrl);
							requestApps.execute();
						}
					} else {
						submit.setVisibility(View.VISIBLE);
						loginProgressBar.setVisibility(View.GONE);
						Toast.makeText(LoginActivity.this, "No internet connection", Toast.LENGTH_LONG).show();
					}

				} else {
					// Exactly one message is shown, picked by which field is empty; both empty
					// gives the combined message.
					if (usernameEditText.getText().length() == 0 && passwordEditText.getText().length() == 0) {
						Toast.makeText(LoginActivity.this, "Please enter a valid username and password to login",
								Toast.LENGTH_LONG).show();
					} else if (usernameEditText.getText().length() == 0) {
						Toast.makeText(LoginActivity.this, "Please enter a valid username", Toast.LENGTH_LONG)
								.show();
					} else if (passwordEditText.getText().length() == 0) {
						Toast.makeText(LoginActivity.this, "Please enter a valid password", Toast.LENGTH_LONG)
								.show();
					}

				}
			}
		}

	}

	/**
	 * First login screen method that implements WebView to allow new users to
	 * register.
	 */

	private class RegisterOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Replaces the whole login layout with a web view showing the registration page, or
			// shows a toast when offline.
			if (Utils.checkNetworkConnection(LoginActivity.this)) {
				setContentView(R.layout.register_web_view);

				String baseAddress;

				// The first matching environment substring in wsaddress picks the subdomain
				// prefix. If none matches, the last prefix is used.
				if (getResources().getString(R.string.wsaddress).contains("webservices.enterprise.raldevia")) {
					baseAddress = "toolkit";
				} else if (getResources().getString(R.string.wsaddress).contains("api-eu.raldevia")) {
					baseAddress = "toolkit-eu";
				} else if (getResources().getString(R.string.wsaddress).contains("qa-api.raldevia")) {
					baseAddress = "qa-toolkit";
				} else {
					baseAddress = "dev-toolkit";
				}


				// The organisation guid and app scheme come from globals set in onCreate, so this
				// page needs onCreate to have run.
				String url = "https://" + baseAddress +
						".raldevia.com/client/account/register?organizationguid=" + GlobalValues.organisationGuid +
						"&appscheme=" + GlobalValues.appScheme;

				final ProgressBar webProgress = (ProgressBar) findViewById(R.id.webProgress);

				registerWebView = (WebView) findViewById(R.id.registerWebView);
				registerWebView.getSettings().setJavaScriptEnabled(true);

				// Every link is handled here and true is always returned, so the registration web
				// view never navigates on its own.
				registerWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView wv, String url) {
						//add return true; at the end **CRITICAL

						if (url.startsWith("native://")) {


							final Intent intent = getIntent();

							if (!url.contains("home")) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
										String registerThanks = getResources().getString(R.string.register_thanks_dialog);
										alertDialogBuilder.setMessage(registerThanks);
										alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												finish();
												startActivity(intent);

											}
										});

										AlertDialog alert = alertDialogBuilder.create();
										alert.show();
										submit.setVisibility(View.VISIBLE);
										loginProgressBar.setVisibility(View.GONE);
									}

								});
							} else {
								finish();
								startActivity(intent);
							}

						} else {

							// Non-native links open in a popup dialog with its own web view
							// instead of replacing the registration page.
							AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
							final Dialog mobileLinkDialog = builder.setView(getLayoutInflater().inflate(R.layout.register_web_view, null))
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).create();

							mobileLinkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							mobileLinkDialog.setCancelable(true);
							mobileLinkDialog.show();

							mobileWebView = (WebView) mobileLinkDialog.findViewById(R.id.registerWebView);
							mobileWebView.getSettings().setJavaScriptEnabled(true);
							mobileWebView.getSettings().setAppCacheEnabled(true);
							mobileWebView.getSettings().setDomStorageEnabled(true);

							final ProgressBar miniProgress = (ProgressBar) mobileLinkDialog.findViewById(R.id.webProgress);

							mobileWebView.setWebChromeClient(new WebChromeClient());
							mobileWebView.setWebViewClient(new WebViewClient() {

								@Override
								public void onPageFinished(WebView view, String url) {
									miniProgress.setVisibility(View.GONE);
								}

								@Override
								public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
									super.onReceivedError(view, errorCode, description, failingUrl);
								}

							});

							// The script defines a function that returns the href of the first
							// element with class client-frame-link matching the clicked URL, or an
							// empty string.
							String javaScriptForElement =
									"function a() {" +
											"var  classLinks  = document.getElementsByClassName('client-frame-link'); " +
											"for (var  i=0;  i<classLinks.length; i++)  { " +
											"if (classLinks[i].href  === '" + url + "') { " +
											"  return classLinks[i].href;" +
											"}; " +
											"} " +
											"return \"\"; " +
											"} a();";

							mobileWebView.loadUrl(url);
							mobileWebView.loadUrl("javascript:" + javaScriptForElement);
							// getUrl is read right after both loadUrl calls. A null or empty
							// result closes the popup and opens the link in an external browser
							// instead.
							String webUrl = mobileWebView.getUrl();

							if (webUrl == "" || webUrl == null) {
								mobileLinkDialog.dismiss();
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(browserIntent);
							}

						}

						return true;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						// Hides the spinner when any page in the registration view finishes
						// loading.
						webProgress.setVisibility(View.GONE);
					}
				});
				registerWebView.loadUrl(url);

			} else {
				Toast.makeText(LoginActivity.this, "There is no internet connection", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void forgotPassword() {
		if (Utils.checkNetworkConnection(LoginActivity.this)) {
			setContentView(R.layout.register_web_view);

			String baseAddress;

			if (getResources().getString(R.string.wsaddress).contains("webservices.enterprise.raldevia")) {
				baseAddress = "toolkit";
			} else if (getResources().getString(R.string.wsaddress).contains("api-eu.raldevia")) {
				baseAddress = "toolkit-eu";
			} else if (getResources().getString(R.string.wsaddress).contains("qa-api.raldevia")) {
				baseAddress = "qa-toolkit";
			} else {
				baseAddress = "dev-toolkit";
			}

			String url = "https://" + baseAddress +
					".raldevia.com/client/account/forgotpassword?organizationguid=" + GlobalValues.organisationGuid +
					"&appscheme=" + GlobalValues.appScheme;

			forgotPasswordWebView = (WebView) findViewById(R.id.registerWebView);
			final ProgressBar webProgress = (ProgressBar) findViewById(R.id.webProgress);

			forgotPasswordWebView.getSettings().setJavaScriptEnabled(true);

			forgotPasswordWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView wv, String url) {
					//add return true; at the end **CRITICAL

					if (url.startsWith("native://")) {

						final Intent intent = getIntent();

						if (!url.contains("home")) {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
									String forgotPassword = getResources().getString(R.string.forgot_password_dialog);
									alertDialogBuilder.setMessage(forgotPassword);
									alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
											startActivity(intent);
										}
									});

									AlertDialog alert = alertDialogBuilder.create();
									alert.show();
									submit.setVisibility(View.VISIBLE);
									loginProgressBar.setVisibility(View.GONE);

								}
							});

						} else {
							finish();
							startActivity(intent);
						}

						return true;
					}

					// Unlike the register view, non-native links return false, so the reset page
					// navigates inside its own web view.
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					webProgress.setVisibility(View.GONE);
				}
			});

			forgotPasswordWebView.loadUrl(url);

		} else {
			showAlertDialog(getResources().getString(R.string.forgot_password_offline));
		}

	}

	/**
	 * Terms and Conditions on click listener
	 */
	private class TAndCClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			String url = getResources().getString(R.string.termsAndConditionsUrl);

			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			final Dialog mobileLinkDialog = builder.setView(getLayoutInflater().inflate(R.layout.register_web_view, null))
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create();

			mobileLinkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mobileLinkDialog.setCancelable(true);
			mobileLinkDialog.show();

			mobileWebView = (WebView) mobileLinkDialog.findViewById(R.id.registerWebView);
			final ProgressBar miniProgress = (ProgressBar) mobileLinkDialog.findViewById(R.id.webProgress);

			mobileWebView.setWebChromeClient(new WebChromeClient());
			mobileWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					miniProgress.setVisibility(View.GONE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView wv, String url) {
					// The scheme prefix is stripped and the rest becomes the single recipient in
					// EXTRA_EMAIL, sent through a chooser.
					if (url.startsWith("mailto:")) {
						String mail = url.replaceFirst("mailto:", "");
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
						startActivity(Intent.createChooser(intent, "Send Email"));
					} else if (url.startsWith("tel:")) {
						// Phone links open the dialer with the number filled in but do not place
						// the call.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
					}

					// Always true, so no link navigates the terms view away from the terms page;
					// links other than mail and phone do nothing.
					return true;
				}

			});

			mobileWebView.loadUrl(url);
		}

	}

}
