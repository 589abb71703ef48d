/*
 * Shows a web page in a video-capable WebView and picks its address from saved state, the "URL"
 * argument, or a Web table row whose value is decoded and given an http prefix when it has no
 * scheme. Setup runs only when GlobalValues.appGuid is a non-empty string other than "null", and
 * otherwise the inflated layout is returned empty. The chrome client drives the progress bar and
 * invalidates the options menu on each progress step, so onCreateOptionsMenu can re-pick the back
 * and forward icons from the WebView history. File chooser requests park their callback in
 * mUploadMessage, which onActivityResult answers once and then clears.
 */
package com.raldevia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.helpers.VideoEnabledWebChromeClient;
import com.raldevia.helpers.VideoEnabledWebView;
import com.raldevia.utilities.EncryptionUtils;
import com.jaldatro.NewsApp.R;

import java.io.UnsupportedEncodingException;

public class WebFragment extends SherlockFragment {
	/**
	 * loadURL comes from the "URL" argument, while webViewURL is read from the Web table and then
	 * overwritten in place by its decoded form.
	 */
	private String loadURL, webViewURL;
	private VideoEnabledWebView mWebView;
	private ViewGroup videoLayout;
	private View nonVideoLayout, fragmentView, loadingView;
	private Button cancelButton;
	private VideoEnabledWebChromeClient webChromeClient;
	private ProgressBar progressBar;
	/**
	 * This is the page's pending file-input callback. Any openFileChooser overload sets it, and
	 * onActivityResult answers and nulls it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * This is the request code that links the chooser's result back to mUploadMessage.
	 */
	private final static int FILECHOOSER_RESULTCODE = 1;
	private MenuItem backButton;
	private MenuItem forwardButton;
	private Menu menu;
	/**
	 * It is kept so setupView can restore the WebView history instead of loading the address
	 * again.
	 */
	private Bundle savedInstanceState;
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView =  inflater.inflate(R.layout.web_fragment, container, false);
		this.savedInstanceState = savedInstanceState;
		if(GlobalValues.appGuid != null && !GlobalValues.appGuid.equals("null") && !GlobalValues.appGuid.equals("")){
			setupView();
			setHasOptionsMenu(true);
		}
		return fragmentView;
	}

	private void setupView(){
		// This releases any orientation lock, so the page can rotate freely.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		((MainActivity) getActivity()).setActionBarTitle(getArguments().getString("title"));
		loadURL = getArguments().getString("URL");
		mWebView = (VideoEnabledWebView) fragmentView.findViewById(R.id.webView);

		nonVideoLayout = fragmentView.findViewById(R.id.nonVideoLayout);
		videoLayout = (ViewGroup) fragmentView.findViewById(R.id.videoLayout);
		// The view is inflated without a parent because the chrome client decides where it is
		// shown during video loading.
		loadingView = GlobalValues.currentActivity.getLayoutInflater().inflate(R.layout.video_loading_progress, null);
		cancelButton = (Button) fragmentView.findViewById(R.id.cancel_video_button);
		// MULTIPLY with black darkens the button's existing background instead of replacing it.
		PorterDuffColorFilter cancelButtonFilter = new PorterDuffColorFilter(GlobalValues.getContext().getResources().getColor(R.color.color_black), PorterDuff.Mode.MULTIPLY);   
		cancelButton.getBackground().setColorFilter(cancelButtonFilter);
		progressBar = (ProgressBar) fragmentView.findViewById(R.id.webProgress);
		progressBar.setVisibility(View.VISIBLE);
		setUpWebChromeClient();
		mWebView.setWebChromeClient(webChromeClient);
		mWebView.setWebViewClient(new WebViewClient(){
			@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On a load error the view switches to a blank page and clears the back/forward
				// list at that point.
				mWebView.loadUrl("about:blank");
				view.clearHistory();
			}
		});
		mWebView.getSettings().setAllowFileAccess(true);
		
		// The address source is chosen in priority order: saved state, then the argument URL, then
		// the database row, and a toast is shown when none applies.
		if(savedInstanceState != null){
			mWebView.restoreState(savedInstanceState);
		}else if(loadURL != null){
			mWebView.loadUrl(loadURL);		
		}else if(getURL()){
			try {
				// If decoding throws, the assignment is skipped and webViewURL keeps its undecoded
				// value.
				webViewURL = EncryptionUtils.decryptBase64String(webViewURL);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if(webViewURL != null && !webViewURL.isEmpty()){
				if (!webViewURL.contains("http://") && !webViewURL.contains("https://")) {
					webViewURL = "http://".concat(webViewURL);
				}
				mWebView.loadUrl(webViewURL);
			}else{
				Toast.makeText(getActivity(), "Failed to load web page.", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(getActivity(), "Failed to load web page.", Toast.LENGTH_LONG).show();
		}

		MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(GlobalValues.getContext());
		// Page scripts reach the interface object through the global name AndroidFunction, for
		// example AndroidFunction.showToast("hi").
		mWebView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");
	}

	private void setUpWebChromeClient(){
		// The client receives both layouts, the cancel button, the loading view and the WebView so
		// it can swap them when a video goes full screen.
		webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, cancelButton, loadingView, mWebView) {
			@Override public void onProgressChanged(WebView view, int progress) {

				try{
					// The catch below absorbs failures such as getActivity() returning null after
					// the fragment is detached while a page is still loading.
					getActivity().invalidateOptionsMenu();
					if(progress >=0){
						// The bar hides above 70 percent, so at progress 50 it stays visible and
						// at 71 it is hidden.
						if(progress > 70){
							progressBar.setVisibility(View.GONE);
						}else{
							progressBar.setVisibility(View.VISIBLE);
						}
					}
				}catch(Exception e){

				}
			}
			//The undocumented magic method override Eclipse will swear at you if you try to put @Override here
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {

				// The overloads cover the different chooser calls WebView makes. The one-argument
				// and three-argument versions ask for images, and the two-argument version accepts
				// any type.
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				// Calling startActivityForResult on the fragment routes the result to this
				// fragment's onActivityResult.
				startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);

			}
			public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(
						Intent.createChooser( i, "File Browser" ),
						FILECHOOSER_RESULTCODE );
			}
			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
			{
				mUploadMessage = uploadMsg;  
				Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");  
				startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );
			}

		};
		
		// The callback runs when video enters or leaves full screen and adjusts the host
		// activity's window.
		webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
		{
			@Override 
			public void toggledFullscreen(boolean fullscreen)
			{
				// Hide the status bar and keep the screen on while a video plays full screen
				if (fullscreen){
					WindowManager.LayoutParams attrs = GlobalValues.currentActivity.getWindow().getAttributes();
					// OR-ing sets only these flags and AND-ing with the complement clears only
					// them, so the window's other flags are kept.
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					GlobalValues.currentActivity.getWindow().setAttributes(attrs);
					// setSystemUiVisibility with these flags needs API level 14, so older devices
					// get only the window flags.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						GlobalValues.currentActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}
				else{
					WindowManager.LayoutParams attrs = GlobalValues.currentActivity.getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					GlobalValues.currentActivity.getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						 GlobalValues.currentActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			Uri result = null;
			// A cancelled chooser or a missing intent still delivers null, which releases the
			// page's pending input. Nulling the field afterwards stops a second delivery.
			if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
				if (intent != null) {
					if (resultCode == Activity.RESULT_OK) {
						result = intent.getData();
					}

				}
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}  

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try{
			// The catch covers mWebView being null when setup was skipped by the appGuid check.
			mWebView.saveState(outState);
		}catch(Exception e){

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState != null){
			try{
				// The catch guards restoreState when setup never created the WebView.
				mWebView.restoreState(savedInstanceState);
			}catch(Exception e){

			}
		}
	}

	public class MyJavaScriptInterface
	{
		Context mContext;

		MyJavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showToast(String toast) {
			// The toast uses the application-wide context passed in at construction, not the
			// fragment's activity.
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}
		@JavascriptInterface
		public void openAndroidDialog(){
			AlertDialog.Builder myDialog = new AlertDialog.Builder(GlobalValues.currentActivity);
			myDialog.setTitle("DANGER!");
			myDialog.setMessage("You can do what you want!");
			myDialog.setPositiveButton("ON", null);
			myDialog.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {        
		super.onPrepareOptionsMenu(menu);
	} 

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		inflater.inflate(R.menu.web_menu, menu);
		this.menu = menu;
		backButton = menu.findItem(R.id.backArrow);
		forwardButton = menu.findItem(R.id.forwardArrow);
		// The black icon signals that a step is possible, and the plain icon is shown when the
		// history has no page in that direction.
		if(mWebView.canGoBack()){
			backButton.setIcon(getResources().getDrawable(R.drawable.ic_action_back_black));

		}else{
			backButton.setIcon(getResources().getDrawable(R.drawable.ic_action_back));
		}
		if(mWebView.canGoForward()){
			forwardButton.setIcon(getResources().getDrawable(R.drawable.ic_action_forward_black));			
		}else{
			forwardButton.setIcon(getResources().getDrawable(R.drawable.ic_action_forward));

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both arrows report the click as handled even when there is nowhere to go, and other
		// items are passed to the superclass.
		boolean result = true;
		switch(item.getItemId()){
		case R.id.backArrow:
			if(mWebView.canGoBack()){
				mWebView.goBack();
			}
			break;
		case R.id.forwardArrow:
			if(mWebView.canGoForward()){
				mWebView.goForward();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Reads the first Web row for the "sectionId" argument into webViewURL and returns true when a
	 * row exists. It returns false when there is no row or an error occurs. A row with a null URL
	 * still returns true, and the empty check in setupView catches that case.
	 */
	private boolean getURL(){
		boolean result = false;
		Cursor c = null;
		try{
			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
			c = db.rawQuery("SELECT * FROM Web WHERE SectionContainerID = " + getArguments().getInt("sectionId") , null);
			if(c.moveToFirst()){
				webViewURL = c.getString(c.getColumnIndex("webViewURL"));
				result = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(c != null){
				// The cursor is closed in finally, so it is released on success, no match and
				// exception alike.
				c.close();
			}
		}

		return result;
	}
}
