/*
 * Shows one article from a news list: it builds a tablet layout or a phone layout (parallax or
 * classic) from a ListItemModel passed in the arguments, loads the article's HTML body into a
 * WebView, and lists attached PDF and video media, read from the local SQLite database, as
 * tappable bubbles that open or download them. When the enableComments resource is set, it also
 * shows stored comments, starts a background check for newer ones, and lets the user post a
 * comment with an optional picked or captured image that is scaled and encrypted before sending.
 * onCreateView picks a setup path, and both paths call getMediaItems before setUpButtons, because
 * the download button depends on mediaList being filled. Broadcast receivers tie the screen to
 * outside work: one activity receiver for the edit-image picker lives between onStart and onStop,
 * and per-media local receivers for download progress are dropped in onDestroyView.
 */
package com.raldevia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.artifex.mupdf.MuPDFActivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.CommentModel;
import com.raldevia.databasemodel.ListItemModel;
import com.raldevia.databasemodel.MediaModel;
import com.raldevia.enums.MediaType;
import com.raldevia.helpers.CommentsHelper;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.helpers.ParallaxScrollView;
import com.raldevia.imageloader.FileCache;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.raldevia.youtubeplugin.MediaStream;
import com.jaldatro.NewsApp.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds view references found during setup, plus comment-entry state shared by the picker result,
 * save and restore, and submit paths. Most view fields stay null until setupView or
 * setupParallaxView runs, and the comment fields stay null unless comments are enabled.
 */
public class PageFragment extends SherlockFragment {

	private ImageView imgNews;
	private TextView txtName;
	private LinearLayout linearMedia;
	private WebView webNewsDetail;
	private TextView txtDate;
	private TextView txtMedia;
	private LinearLayout mainLayout;
	private RelativeLayout enterCommentsLayout;
	private EditText commentField;
	private LinearLayout whereCommentsGoLayout;
	private ImageView commentAttachedImage;
	private String commentString;
	/**
	 * Encrypted form of the scaled preview bitmap from onActivityResult; it is passed to
	 * PostComment on submit and set to an empty string after posting or when the user removes the
	 * image.
	 */
	private String commentImageString;
	private TextView addToCalendar;
	private ImageView commentPreviewImage;
	private Button  submit;
	private View commentsContainer;
	private CommentsHelper.CheckForComments cfc;
	public int orientation;
	private String justDate;
	private String imageId;
	public int origHeight;
	public int origWidth;
	private LayoutInflater layoutInflater;
	private MediaModel mediaModel;
	private ListItemModel listItemModel;
	private ArrayList<MediaModel> mediaList = new ArrayList<MediaModel>();
	/**
	 * Every local receiver registered by getMedia is added here, so onDestroyView can unregister
	 * those that have not already removed themselves.
	 */
	private ArrayList<BroadcastReceiver> mediaReceivers = new ArrayList<BroadcastReceiver>();
	private TextView noCommentText;
	/**
	 * Written on the LoadVideo background thread and read by playVideo from onPostExecute.
	 */
	private File videoFile;
	private View fragmentView;
	private Button addImage;
	/**
	 * These request codes tell onActivityResult which image is meant: the new-comment preview
	 * under the entry field, or the comment being edited, whose image view and string are static
	 * fields in CommentsHelper.
	 */
	protected static final int REQUEST_PICK_IMAGE_POST = 1;
	protected static final int REQUEST_PICK_IMAGE_EDIT = 2;
	private Uri photoUri;
	/**
	 * Camera output file. It is read as a fallback when the returned intent cannot be turned into
	 * a bitmap, and it is saved across recreation by its path.
	 */
	private File finalPhoto;
	private ImageView editModalImageView;
	private String commentEditedImageString;
	private boolean videoLoading;
	private SQLiteDatabase db;
	private String pdfNameString;
	private SherlockFragmentActivity fragmentActivity;
	public boolean isAppWentToBg = false;
	public boolean isWindowFocused = false;

	private View downloadLineArticle;

	private View commentLineArticle;

	private TextView featuredText;

	private ParallaxScrollView pScrollView;
	
	/**
	 * Taken from tab_id in startComments and used as the comment key for the database queries, the
	 * comment check and posting.
	 */
	private long itemID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflater is kept because setupParallaxView inflates the title bar layout with it.
		layoutInflater = inflater;
		
		// Nothing is built unless an app id is set. A null, empty or literal "null" id leaves
		// fragmentView as it was, which is null on a first creation, so the fragment shows no
		// view.
		if(GlobalValues.appGuid != null && !"null".equals(GlobalValues.appGuid) && !"".equals(GlobalValues.appGuid)){
			if(GlobalValues.isTablet)
			{
				fragmentView = inflater.inflate(R.layout.new_page_fragment, container, false);
				setupView();
			}
			else
			{				
				if(GlobalValues.isParallaxEnabled)
				{
					fragmentView = inflater.inflate(R.layout.article_fragment, container, false);
				}
				else
				{
					fragmentView = inflater.inflate(R.layout.article_fragment_classic, container, false);
				}
				setupParallaxView();
				
			}
			
			// Restoring needs commentField and commentPreviewImage, which startComments assigns
			// only when comments are enabled; hence the same resource check here as in
			// onSaveInstanceState.
			if(savedInstanceState != null && getResources().getBoolean(R.bool.enableComments)) {
				commentField.setText(savedInstanceState.getString("comment"));
				
				try {
					// new File throws NullPointerException when no path was saved; the empty catch
					// then leaves finalPhoto unset.
					finalPhoto = new File(savedInstanceState.getString("finalPhoto"));
				} catch (Exception ex) {
				}
				
				try{
					// The saved preview bitmap and its encrypted string are restored together, so
					// a later submit sends the image the user still sees.
					Bitmap imageAvailableBitmap = savedInstanceState.getParcelable("image");
					if(imageAvailableBitmap != null) {
						commentPreviewImage.setVisibility(View.VISIBLE);
						commentPreviewImage.setImageBitmap(imageAvailableBitmap);
						commentImageString = savedInstanceState.getString("imageString");
					}
				} catch (Exception ex) {
				}
			}
		}
		
		
		return fragmentView;

	}
	
	/**
	 * Builds the phone article view. Parallax mode lays the title bar over the header image and
	 * scrolls it as the scroll view's background; classic mode puts the bar below the image in its
	 * own container. The lookups assume the ids exist in whichever article layout onCreateView
	 * inflated.
	 */
	private void setupParallaxView() {
		
		db = GlobalValues.getDatabaseHelper().getSQLDatabase();
		
		listItemModel = getArguments().getParcelable("ListItemModel");
		
		// Phone articles are locked to portrait, so the half-height header computed below stays
		// valid.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 
		((MainActivity)getActivity()).setActionBarTitle(listItemModel.getHeadline());
		
		fragmentActivity = (SherlockFragmentActivity) this.getActivity();
		
		CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(getActivity());
	    origWidth = screenDimensions.getWidth();
	    // This local height sizes the header image and the parallax spacer below.
	    int origHeight = screenDimensions.getHeight();
		
		RelativeLayout imageArticleLayout = (RelativeLayout) fragmentView.findViewById(R.id.imageArticleLayout);
		LinearLayout otherArticleLinear = (LinearLayout) fragmentView.findViewById(R.id.otherArticleLinear);
		LinearLayout title_date_button_layout;
		//This adds the title date and buttons layout.
		LinearLayout titleDateButtonContainer = (LinearLayout) fragmentView.findViewById(R.id.titleDateButtonContainer);
		
		if(GlobalValues.isParallaxEnabled)
		{
			title_date_button_layout = (LinearLayout) layoutInflater.inflate(R.layout.title_date_button_layout, null);
			imageArticleLayout.addView(title_date_button_layout);
			RelativeLayout.LayoutParams titleDateButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			titleDateButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			title_date_button_layout.setLayoutParams(titleDateButtonParams);
		}
		else
		{
			title_date_button_layout = (LinearLayout) layoutInflater.inflate(R.layout.title_date_button_layout_noparallax, null);
			titleDateButtonContainer.addView(title_date_button_layout);
		}
		
		pScrollView = (ParallaxScrollView) fragmentView.findViewById(R.id.mainScroll);
		
		
		txtName = (TextView) fragmentView.findViewById(R.id.page_title);
		linearMedia = (LinearLayout) fragmentView.findViewById(R.id.page_media_linearLayout);
		downloadLineArticle = fragmentView.findViewById(R.id.downloadLineArticle);
		commentLineArticle = fragmentView.findViewById(R.id.commentLineArticle);
		imgNews = (ImageView) fragmentView.findViewById(R.id.page_main_image);
		featuredText = (TextView) fragmentView.findViewById(R.id.page_featuredText);
		webNewsDetail = (WebView) fragmentView.findViewById(R.id.page_webView);
		
		linearMedia.setFocusable(false);
		txtName.setFocusable(false);
		featuredText.setFocusable(false);
		downloadLineArticle.setFocusable(false);
		commentLineArticle.setFocusable(false);
		webNewsDetail.setFocusable(false);
		
		
		if(GlobalValues.isParallaxEnabled)
		{
			txtName.setPadding(40, 20, 40, 20);
			txtName.setMaxLines(3);
		}
		else
		{
			txtName.setPadding(40, 20, 40, 20);
			title_date_button_layout.setPadding(40, 20, 40, 0);
			// Classic mode lets the title wrap to any number of lines with no ellipsis, while
			// parallax caps it at three lines so the bar stays on the image.
			txtName.setMaxLines(Integer.MAX_VALUE);
			txtName.setEllipsize(null);
		}
		
		txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		// The header image takes half the screen height, for example 960 pixels on a screen 1920
		// pixels high.
		RelativeLayout.LayoutParams imagePortraitLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, origHeight/2);
		imgNews.setLayoutParams(imagePortraitLP);
		imgNews.setFocusable(true);
		
		if(GlobalValues.isParallaxEnabled)
		{	
			// In parallax mode this spacer reserves the same half-screen height at the top of the
			// scrolling content, so the text starts below the image that scrolls behind it.
			View invisibleView = fragmentView.findViewById(R.id.invisibleView);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							android.widget.LinearLayout.LayoutParams.MATCH_PARENT, origHeight/2);
			invisibleView.setLayoutParams(params);
			
		}
		
		
		// A transparent WebView background lets the layout behind show through; the body HTML
		// likewise has #ffffff swapped for the transparent #00000000 below.
		webNewsDetail.setBackgroundColor(0x00000000);
		webNewsDetail.setWebChromeClient(new WebChromeClient());
		webNewsDetail.setWebViewClient(new WebViewClient());
		webNewsDetail.getSettings().setJavaScriptEnabled(true);
		webNewsDetail.getSettings().setPluginState(WebSettings.PluginState.ON);
		webNewsDetail.setVerticalScrollBarEnabled(false);
		
		
		String headlineString = Utils.sanatiseString(listItemModel.getHeadline());
		txtName.setText(headlineString);
		
		if(listItemModel.featuredText != null && !listItemModel.featuredText.equals("")){
			featuredText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			try {
				// Round-trips the text through UTF-8 bytes before display; an encoding exception
				// leaves the label empty but still visible.
				byte[] byteArray = listItemModel.getFeaturedText().getBytes("UTF-8");
				String featuredTextPostEncode = new String(byteArray, "UTF-8");
				featuredText.setText(featuredTextPostEncode);
			} catch (Exception ex) {
			}
		} else {
			featuredText.setVisibility(View.GONE);
		}
		
		loadWebViewData(webNewsDetail, listItemModel.getDescriptionHtml().replaceAll("#ffffff", "#00000000"));
		
		// The scroll view is handed to the loader here, while the tablet path passes null.
		GlobalValues.getMediaLoader().displayImageWithId(listItemModel.imageId, imgNews, 600, pScrollView);
		
		//Load the media attached to this article from the database and show it.
		getMediaItems();
		
		//If the articles have comments enabled.
		if(getResources().getBoolean(R.bool.enableComments)){
			
			commentLineArticle.setVisibility(View.VISIBLE);
					
			//Used as the scroll target of the comments button.
			enterCommentsLayout = (RelativeLayout) fragmentView.findViewById(R.id.enterComment);
			enterCommentsLayout.setVisibility(View.VISIBLE);
			// inflate with a root attaches comment_container to otherArticleLinear and returns
			// that root, so commentsContainer is the parent layout and later lookups search inside
			// it.
			commentsContainer = getActivity().getLayoutInflater().inflate(R.layout.comment_container, otherArticleLinear);
			
			enterCommentsLayout.setFocusable(false);
			commentsContainer.setFocusable(false);
			
			startComments();

		}
		
		// Runs after getMediaItems, so mediaList is already filled when setUpButtons decides
		// whether to show the download button.
		setUpButtons(listItemModel);
		
		if(GlobalValues.isParallaxEnabled)
		{
			
			// Parallax scrolling moves imageArticleLayout as the background behind the content.
			pScrollView.setBackgroundView(imageArticleLayout);
			
			pScrollView.scrollTo(0, 0);

		}
		else
		{
			
			pScrollView.scrollTo(0, 0);
			
			txtName.setTextColor(Color.BLACK);
			title_date_button_layout.setBackgroundColor(Color.WHITE);
			// Classic mode replaces the half-height params with wrap-content ones, so the image
			// keeps its own aspect ratio through adjustViewBounds and FIT_CENTER.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.setMargins(0,0,0,0);
			imgNews.setLayoutParams(params);
			imgNews.setScaleType(ScaleType.FIT_CENTER);
			imgNews.setAdjustViewBounds(true);
			
		}
		
		// Focus goes to the header image, which is the only view above made focusable.
		imgNews.requestFocus();
		
	}

	@SuppressLint("NewApi") 
	private void setupView() {

		db = GlobalValues.getDatabaseHelper().getSQLDatabase();
		
		listItemModel = getArguments().getParcelable("ListItemModel");

		((MainActivity)getActivity()).setActionBarTitle(listItemModel.getHeadline());
		
		CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(getActivity());
	    origWidth = screenDimensions.getWidth();
		
		txtName = (TextView) fragmentView.findViewById(R.id.page_title);
		txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		txtName.setMaxLines(2);
		txtName.setPadding(20, 10, 10, 20);
		
		linearMedia = (LinearLayout) fragmentView.findViewById(R.id.page_media_linearLayout);
				
		imgNews = (ImageView) fragmentView.findViewById(R.id.page_main_image);
		imgNews.setFocusable(true);
		
		if(screenDimensions.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
		{

			// Portrait image height is three quarters of the width, with the division done first:
			// a width of 800 gives 800 / 4 * 3 = 600 pixels.
			android.widget.LinearLayout.LayoutParams imagePortraitLP = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, origWidth/4*3);
			imgNews.setLayoutParams(imagePortraitLP);

		}
		else					
		{

			// Landscape puts the image in the right half at a 4:3 ratio, and the title and button
			// row both take the left half. A width of 1280 gives a 640 by 480 image (640 / 4 * 3).
			RelativeLayout.LayoutParams imageLandscapeLP = new RelativeLayout.LayoutParams(origWidth/2, origWidth/2/4*3);
			imageLandscapeLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			imgNews.setLayoutParams(imageLandscapeLP);
			
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(origWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			txtName.setLayoutParams(textParams);
			
			LinearLayout buttonLayout = (LinearLayout) fragmentView.findViewById(R.id.extras_buttons_layout);
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(origWidth/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			buttonLayout.setLayoutParams(buttonParams);

			
		}
		
		
		txtDate = (TextView) fragmentView.findViewById(R.id.txtDate);
		String dateTime = listItemModel.eventDate;
		// The date shows only for events with a usable value. Replacing 00:00:00 leaves a trailing
		// space, and cutting at the last space drops it, so the value needs at least one space.
		if(listItemModel.eventFlag){
	
			if(dateTime != null && !dateTime.trim().equals("") && !dateTime.equals("null")){
				dateTime = dateTime.replaceAll("00:00:00", "");
				dateTime = "" + dateTime.subSequence( 0 , dateTime.lastIndexOf(" "));
				txtDate.setText(dateTime);
			} else {
				txtDate.setVisibility(View.GONE);
			}
			
		} else {
			txtDate.setVisibility(View.GONE);
		}

		webNewsDetail = (WebView) fragmentView.findViewById(R.id.page_webView);
		webNewsDetail.setBackgroundColor(0x00000000);
		// This resource background replaces the transparent colour set just before.
		webNewsDetail.setBackgroundResource(R.color.main_bg_color);
		webNewsDetail.setWebChromeClient(new WebChromeClient());
		webNewsDetail.setWebViewClient(new WebViewClient());
		webNewsDetail.getSettings().setJavaScriptEnabled(true);
		webNewsDetail.getSettings().setPluginState(WebSettings.PluginState.ON);

		String headlineString = listItemModel.getHeadline();
		headlineString = Utils.sanatiseString(headlineString);
     
		txtName.setText(headlineString);
		
		loadWebViewData(webNewsDetail,  listItemModel.getDescriptionHtml().replaceAll("#ffffff", "#00000000").trim());
		
		// This client is set after loadWebViewData and replaces the mailto, tel and WebFragment
		// client installed there. Tablet links therefore open in an external viewer, or show an
		// offline dialog when there is no network.
		webNewsDetail.setWebViewClient(new WebViewClient() {
		    @Override
		   public boolean shouldOverrideUrlLoading(WebView wv, String url) {
		    	
		    		if(!Utils.checkNetworkConnection(PageFragment.this.getActivity())){
		    			
		    			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PageFragment.this.getActivity());
		 				alertDialogBuilder.setMessage(PageFragment.this.getResources().getString(R.string.article_link_offline));
		 				alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
		 		            public void onClick(DialogInterface dialog, int which) {
		 		               dialog.dismiss();
		 		            }
		 		         });
		 				AlertDialog alert = alertDialogBuilder.create();
		 				alert.show();
		    			
		    		} else {
		    			PageFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));	    			
		    		}
		    	
		    // Returning true stops the WebView from loading the link itself in both cases.
		    return true;
		   }

		});
		
		

		GlobalValues.getMediaLoader().displayImageWithId(listItemModel.imageId, imgNews, 600, null);
		
		//Load the media attached to this article from the database and show it.
		getMediaItems();
		
		//If the articles have comments enabled.
		if(getResources().getBoolean(R.bool.enableComments)){
					
			// On tablets the comment container is attached to mainLayout rather than
			// otherArticleLinear.
			mainLayout = (LinearLayout) fragmentView.findViewById(R.id.mainLayout);
			
			//Used as the scroll target of the comments button.
			enterCommentsLayout = (RelativeLayout) fragmentView.findViewById(R.id.enterComment);
			enterCommentsLayout.setVisibility(View.VISIBLE);
			commentsContainer = getActivity().getLayoutInflater().inflate(R.layout.comment_container, mainLayout);
						
			startComments();
			
		}
		
		setUpButtons(listItemModel);
		

	}
	
	/**
	 * Styles and wires the date label and the four action buttons; each button is made visible
	 * only when it has something to do. One try block covers all the wiring, so an exception while
	 * parsing the event date is printed and the map, download and comment buttons are then left
	 * unset.
	 */
	private void setUpButtons(ListItemModel listItemModel){
		
		TextView pageDate = (TextView) fragmentView.findViewById(R.id.page_date);
		Button calendarButton = (Button) fragmentView.findViewById(R.id.calendarButton);
		Button mapButton = (Button) fragmentView.findViewById(R.id.mapButton);
		Button downloadButton = (Button) fragmentView.findViewById(R.id.downloadButton);
		Button commentsButton = (Button) fragmentView.findViewById(R.id.commentsButton);
		
		if(!GlobalValues.isParallaxEnabled)
		{
			
			// In classic mode the date takes a third of the width, and each square button is half
			// of that third less 60 pixels. A width of 1080 gives 360, then (360 * 2 / 4) - 60 =
			// 120.
			int thirdWidth = origWidth/3;
			RelativeLayout.LayoutParams dateLayoutParams = new RelativeLayout.LayoutParams(thirdWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			dateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			dateLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			pageDate.setLayoutParams(dateLayoutParams);
			
			int buttonWidth = (thirdWidth * 2 / 4) - 60;			
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonWidth);
			buttonParams.setMargins(0, 0, 15, 0);
			
			calendarButton.setLayoutParams(buttonParams);
			mapButton.setLayoutParams(buttonParams);
			downloadButton.setLayoutParams(buttonParams);
			commentsButton.setLayoutParams(buttonParams);
			
			pageDate.setTextColor(Color.BLACK);
			// MULTIPLY with black darkens the button backgrounds for the white classic bar, and
			// the phone parallax branch uses white so they show over the image. Tablets with
			// parallax enabled match neither branch and keep their drawable colours.
			PorterDuffColorFilter blackColorFilter = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
			
			calendarButton.getBackground().setColorFilter(blackColorFilter);
			mapButton.getBackground().setColorFilter(blackColorFilter);
			downloadButton.getBackground().setColorFilter(blackColorFilter);
			commentsButton.getBackground().setColorFilter(blackColorFilter);
			
			
		}
		else if(!GlobalValues.isTablet)
		{
			pageDate.setTextColor(Color.WHITE);
			PorterDuffColorFilter whiteColorFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
			
			calendarButton.getBackground().setColorFilter(whiteColorFilter);
			mapButton.getBackground().setColorFilter(whiteColorFilter);
			downloadButton.getBackground().setColorFilter(whiteColorFilter);
			commentsButton.getBackground().setColorFilter(whiteColorFilter);
		}
	
		
		
		try {

			
			if(listItemModel.eventFlag){
				
				
				// The time is stripped as in setupView. The rest is parsed by Date.parse and
				// reformatted as day, short month and year, both for the label and for the
				// calendar buttons.
				String date = listItemModel.eventDate;
				date = date.replaceAll("00:00:00", "");
				date = "" + date.subSequence( 0 , date.lastIndexOf(" "));
				
				SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
				Date dt = new Date(Date.parse(date));
				String dateString = formatter.format(dt.getTime());
				
				pageDate.setText(dateString);
				pageDate.setVisibility(View.VISIBLE);

				pageDate.setPadding(40, 0, 0, 0);
				
				calendarButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// From Ice Cream Sandwich on, the calendar insert intent is used with
						// beginTime; older versions get an edit intent with startTime. Reparsing
						// the formatted date drops any time, so the event starts at local
						// midnight, or at 0 if parsing fails.
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							
							long startTime		= 0;
							try {
								java.util.Date date = new SimpleDateFormat("dd MMM yyyy").parse(dateString);
								dateToCalendar(date);
								
								Calendar beginTime = new GregorianCalendar();
								beginTime.setTime(date);
								startTime = beginTime.getTimeInMillis();
								
							} catch (Exception ex) {
								Log.e("PageFragment", "On Click Date Error - " + ex.toString());
								ex.printStackTrace();
								
							}

							Intent intent = new Intent(Intent.ACTION_INSERT)
									.setType("vnd.android.cursor.item/event")
									.putExtra("beginTime", startTime)
									.putExtra("endTime", startTime + 600000L)
									.putExtra("allDay", 1)
									.putExtra("title", listItemModel.getHeadline());
							startActivity(intent);
						} else {

							long startTime		= 0;
							long endTime		= 0;
							
					        try {
					        	
								// Any parse failure here is ignored and leaves startTime and
								// endTime at 0. The event ends 10 minutes after its start.
								Date date = new SimpleDateFormat("dd MMM yyyy").parse(dateString);
								startTime = date.getTime();
								endTime = startTime + 600000L;

							} catch (Exception ex) {
								
							}

							// Any failure to start the editor, such as no app handling the intent,
							// is swallowed.
							try {
								Intent i = new Intent(Intent.ACTION_EDIT);
								i.setType("vnd.android.cursor.item/event");
								i.putExtra("startTime", startTime);
								i.putExtra("endTime", endTime);
								i.putExtra("allDay", 1);
								i.putExtra("title", txtName.getText());
								startActivity(i);
								
							}
							catch(Exception ex) {
							    
							}
							
						}
					}
				});
				
				calendarButton.setVisibility(View.VISIBLE);
				
			}
			
			// A latitude of exactly 0.0 counts as no location, so no map button is shown.
			if(listItemModel.latitude != 0.0){
				mapButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {

						SherlockFragment fragment = new MapFragment();
						Bundle args = new Bundle();
						
						args.putBoolean("topLevelMap", false);
						args.putFloat("latFloat", listItemModel.latitude);
						args.putFloat("longFloat", listItemModel.longitude);
						args.putString("linkedTitle", listItemModel.getHeadline());
						fragment.setArguments(args);
						// The map replaces the current content in frame_container and goes on the
						// back stack, so Back returns to this article.
						getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
						
					}
				});
				
				mapButton.setVisibility(View.VISIBLE);
			}
			
			final ParallaxScrollView scrollview = (ParallaxScrollView) fragmentView.findViewById(R.id.mainScroll);
			
			// The download button only scrolls to the media list: to its top in parallax mode, to
			// its bottom in classic mode.
			if (mediaList.size() > 0){
				downloadButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {

						if(GlobalValues.isParallaxEnabled)
						{
							scrollview.smoothScrollTo(0, linearMedia.getTop());
						}
						else
						{
							scrollview.smoothScrollTo(0, linearMedia.getBottom());
						}
						
					}
				});
				
				downloadButton.setVisibility(View.VISIBLE);
			}
			
			if(getResources().getBoolean(R.bool.enableComments)){
				commentsButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						scrollview.smoothScrollTo(0, enterCommentsLayout.getTop());					
					}
				});
				
				commentsButton.setVisibility(View.VISIBLE);
			}
			
			
		} catch (Exception ex) { 
			ex.printStackTrace();
		}
	}
	
	/**
	 * Finds the comment entry views, wires the touch, image and submit handlers, shows the
	 * comments already stored for this item and starts a CheckForComments task. It needs db and
	 * listItemModel from the setup methods, and commentsContainer inflated just before the call.
	 */
	private void startComments() {
		
		whereCommentsGoLayout = (LinearLayout) commentsContainer.findViewById(R.id.whereCommentsGoLayout);
		commentAttachedImage = (ImageView) commentsContainer.findViewById(R.id.commentImage);
		commentPreviewImage = (ImageView) commentsContainer.findViewById(R.id.commentPreviewImage);
		commentField = (EditText) fragmentView.findViewById(R.id.editText1);
		submit = (Button) fragmentView.findViewById(R.id.submitButton);
		addImage = (Button) fragmentView.findViewById(R.id.addImageButton);
		
		commentField.setMaxLines(2);
		commentField.setVerticalScrollBarEnabled(true);
		commentField.setMovementMethod(new ScrollingMovementMethod());
		
		webNewsDetail.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the article body gives scroll interception back to the parent, undoing
				// the request made when the comment field is touched.
				commentField.getParent().requestDisallowInterceptTouchEvent(false);

				return false;
			}
		});
		
		commentField.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // Disallow the touch request for parent scroll on touch of child view
	            v.getParent().requestDisallowInterceptTouchEvent(true);
	            // Returning false lets the EditText still handle the touch itself for cursor
	            // placement and scrolling.
	            return false;
	        }
	    });
		
		commentPreviewImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// 1 selects the new-comment preview in openRemoveImage.
				openRemoveImage(1);
			}
		});
		
		addImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent galleryIntent = new Intent();
	            galleryIntent.setType("image/*");
	            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

	            //Add the initial intents
	            Intent pictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE); 
	            File photo;
				// The camera writes to temp_image on external storage when it is mounted,
				// otherwise in the app cache; finalPhoto points at that file for the fallback in
				// onActivityResult.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					photo = new File(Environment.getExternalStorageDirectory(),  "temp_image");
				} else {
					photo = new File(GlobalValues.getContext().getCacheDir(),  "temp_image");
				}
				
				if(photo != null) {
					pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
			        		Uri.fromFile(photo));
					photoUri = Uri.fromFile(photo);
					finalPhoto = new File(photoUri.getPath());
				}			       

	            //Create a chooser
	            String pickTitle = "Select or take a new Picture";
	            // The chooser offers gallery pickers and, through EXTRA_INITIAL_INTENTS, the
	            // camera as well.
	            Intent chooserIntent = Intent.createChooser(galleryIntent, pickTitle);

	            chooserIntent = chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
	                    new Intent[]{pictureIntent});

	            startActivityForResult(chooserIntent, REQUEST_PICK_IMAGE_POST);
				
			}
		});
	
		
		itemID = listItemModel.tab_id;
		
		
		// Counts the stored comments for this app and item. With some, it shows them and then
		// checks for newer ones; with none, it checks with an empty date.
		Cursor c = db.rawQuery("SELECT count(*) FROM Comments WHERE AppID = ? AND itemID = ?", new String[]{GlobalValues.appGuid, String.valueOf(itemID)});
		
		if(c.moveToFirst()){
			if(c.getInt(0) > 0){
				//Show the comments stored for this item, then check only for comments newer than
				//the date of the last stored one.
				
				ArrayList<CommentModel> cModelArrayList = new ArrayList<CommentModel>();
				
				try {
					
					// Rows are read in the order the query returns them, and the date of the last
					// one read is passed on as the newest.
					Cursor cursor = db.rawQuery("SELECT * FROM Comments WHERE itemID = '" + itemID + "'", null);
					
					if (cursor.moveToFirst()){
						do {
							
							CommentModel commentMod = new CommentModel();
		
							commentMod.comment = cursor.getString(cursor.getColumnIndex("comment"));
							commentMod.username = cursor.getString(cursor.getColumnIndex("username"));
							commentMod.dateCreated = cursor.getString(cursor.getColumnIndex("date"));
							commentMod.dateUpdated = cursor.getString(cursor.getColumnIndex("dateUpdated"));
							commentMod.image = cursor.getString(cursor.getColumnIndex("image"));
							commentMod.commentId = cursor.getInt(cursor.getColumnIndex("commentId"));
							commentMod.itemID = cursor.getInt(cursor.getColumnIndex("itemID"));
							
							cModelArrayList.add(commentMod);							
							
						}while(cursor.moveToNext());
						
						
					}
					
					cursor.close();
					
				}catch(Exception e){
					Log.e("PageFragment", "Comments check database error - " + e.toString());
					e.printStackTrace();
					
				}

				for(CommentModel cModel : cModelArrayList){
					// CommentsHelper adds each stored comment to whereCommentsGoLayout and is also
					// given the comment field.
					CommentsHelper.setUpComment(cModel, commentField, whereCommentsGoLayout, itemID, getActivity());
				}
				
				CommentModel lastComment = cModelArrayList.get(cModelArrayList.size() - 1);
				
				String latestDate = lastComment.dateCreated;
				
				// The task is kept in cfc so onStop can cancel it while it runs.
				cfc = new CommentsHelper.CheckForComments(latestDate, itemID, whereCommentsGoLayout, getActivity());
				cfc.execute();
				
				
			} else {
				//This is the case where there are no loaded comments on this phone yet, so we want to make sure
				//that it checks up on whether there are any.
				
				cfc = new CommentsHelper.CheckForComments("", itemID, whereCommentsGoLayout, getActivity());
				cfc.execute();
				
			}
		}
		
		c.close();
		
		submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				InputMethodManager imm = (InputMethodManager)GlobalValues.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentField.getWindowToken(), 0);
				
				if(!Utils.checkNetworkConnection(GlobalValues.getContext())){
					
					// When offline, a dialogReceived broadcast carries the message on the global
					// context rather than through LocalBroadcastManager; nothing is posted and the
					// typed fields are kept.
					Intent intent = new Intent("dialogReceived");
					intent.putExtra("dialogMessage", GlobalValues.getContext().getResources().getString(R.string.post_comment_offline));
					GlobalValues.getContext().sendBroadcast(intent);
					
					
				} else {
				
					commentPreviewImage.setImageResource(0);
					
					commentString = commentField.getText().toString();
					try {
						commentString = EncryptionUtils.encryptString(commentString);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					// PostComment receives the current strings before resetCommentEntryFields
					// clears the fields, so the reset does not change what is posted.
					CommentsHelper.PostComment pc = new CommentsHelper.PostComment(commentString, commentImageString, itemID, PageFragment.this.getActivity(), whereCommentsGoLayout);			
					pc.execute();
					
					//They have posted their comment so we now need to clear the fields.
					resetCommentEntryFields();
				}
			}	
		});
	
	}
	/**
	 * The receiver for the edit-image request is registered on the activity here and unregistered
	 * in onStop, keeping the two calls paired across each start and stop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		getActivity().registerReceiver(imageReceiver, new IntentFilter("StartActivityForResult"));
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if(commentField != null){
			// Hide keyboard 
			InputMethodManager imm =   (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentField.getWindowToken(), 0); 
		}
		
		if (cfc != null && cfc.getStatus() == AsyncTask.Status.RUNNING){
			// Stop checking for comments while the fragment is not visible.
			cfc.cancel(true); 
		}
		
		getActivity().unregisterReceiver(imageReceiver);
		
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// The media bubbles' receivers hold this view; getMedia registers new ones with the next view.
		for (BroadcastReceiver receiver : mediaReceivers) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		}
		mediaReceivers.clear();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(commentField != null){
			// Hide keyboard
			InputMethodManager imm =   (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentField.getWindowToken(), 0);
		}
	}	
	
	
	
	/**
	 * Decrypts a media item off the main thread, then plays it in the given VideoView. The result
	 * passes through the shared videoFile field rather than the task result, so if decryption
	 * throws, playVideo uses whatever file the field already held.
	 */
	private class LoadVideo extends AsyncTask<Void, Void, Void> {

		private VideoView videoView;
		private MediaModel mediaModel;
		private MediaController mc;
		
		public LoadVideo(MediaModel mediaModel, VideoView videoView, MediaController mc){
			super();
			
			this.mediaModel = mediaModel;
			this.videoView = videoView;
			this.mc = mc;
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				
				videoFile = GlobalValues.getMediaLoader().decryptMediaItem(mediaModel);
				
			} catch (Exception e){
				e.printStackTrace();
			} 
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			PageFragment.this.playVideo(videoView);
			
		}

		
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode,data);

        if (requestCode == REQUEST_PICK_IMAGE_POST && resultCode == getActivity().RESULT_OK) {
        	
            commentPreviewImage.setVisibility(View.VISIBLE);
            
            try {
            	
            	Bitmap bitmap = null;
    			try {
    				
    				// A camera result with no content URI carries only a thumbnail bitmap in the
    				// data extra, while a gallery pick gives a URI that is loaded in full.
    				if(data.getData() == null) {

    					bitmap = (Bitmap) data.getExtras().get("data");
    				} else {
    					bitmap = MediaStore.Images.Media.getBitmap(GlobalValues.getContext().getContentResolver(), data.getData());
    				}
    				
    				
    			} catch (Exception ex1) {
    				
    				// Fall back to the photo taken with the camera.
    				if(!finalPhoto.equals(null) && finalPhoto.exists()){
    					// The temporary camera file is deleted after decoding, so a later fallback
    					// for the same capture finds no file.
    					bitmap = BitmapFactory.decodeFile(finalPhoto.getAbsolutePath()); // load the origin Bitmap from the file by its path    					
    		    		FileCache.deleteRecursive(finalPhoto);
    				}
    			}
                
                int bitHeight = 300;
                int bitWidth = 400;
     			
    			// The size is fixed at 400 by 300 whatever the shape of the source image.
    			bitmap = Bitmap.createScaledBitmap(bitmap, bitWidth, bitHeight, false);
    			if(bitmap == null) {
    				
    				Toast.makeText(GlobalValues.getContext(), "the image data could not be decoded", Toast.LENGTH_LONG).show();	
    				return;
    				
    			}
    			
                commentPreviewImage.setImageBitmap(bitmap);

     			// The bytes from encryptBitmap are wrapped in a String, which is the form
     			// PostComment receives on submit.
     			commentImageString = new String(EncryptionUtils.encryptBitmap(bitmap));
            	
            } catch (Exception ex) {
            	Log.e("PageFragment", "Error in activity result - " + ex.toString());
            	ex.printStackTrace();
            	// Any failure while decoding or encrypting hides the preview again.
            	commentPreviewImage.setVisibility(View.GONE);
            }
            
            
        } else if (requestCode == REQUEST_PICK_IMAGE_EDIT && resultCode == getActivity().RESULT_OK) {
            
            try {
            	
            	Bitmap bitmap = null;
    			
    			try {
    				if(data.getData() == null) {

    					bitmap = (Bitmap) data.getExtras().get("data");
    				} else {
    					bitmap = MediaStore.Images.Media.getBitmap(GlobalValues.getContext().getContentResolver(), data.getData());
    				}
    				
    				// For edits the image view is shown whether or not the first load succeeded.
    				CommentsHelper.editModalImageView.setVisibility(View.VISIBLE);

    			} catch (Exception ex1) {
    				
    				CommentsHelper.editModalImageView.setVisibility(View.VISIBLE);					
    				
    				// Fall back to the photo taken with the camera.
    				if(!finalPhoto.equals(null) && finalPhoto.exists()){
    					bitmap = BitmapFactory.decodeFile(finalPhoto.getAbsolutePath()); // load the origin Bitmap from the file by its path    					
    		    		FileCache.deleteRecursive(finalPhoto);
    				}
    			}
                
                int bitHeight = 300;
                int bitWidth = 400;
     			
 				bitmap = Bitmap.createScaledBitmap(bitmap, bitWidth, bitHeight, false);
    			if(bitmap == null) {
    				Toast.makeText(GlobalValues.getContext(), "the image data could not be decoded", Toast.LENGTH_LONG).show();	
    				return;
    			}
     			
     			CommentsHelper.editModalImageView.setImageBitmap(bitmap);
     			CommentsHelper.commentEditedImageString = new String(EncryptionUtils.encryptBitmap(bitmap));
            	
            } catch (Exception ex) {
            	Log.e("PageFragment", "Error in activity result - " + ex.toString());
            	ex.printStackTrace();
            	CommentsHelper.editModalImageView.setVisibility(View.GONE);
            }
            
            
        }
    }
	
	
	/**
	 * Looks up the file path stored in the DATA column for a content URI, reading the first row;
	 * the finally block closes the cursor even when the lookup throws.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
	  Cursor cursor = null;
	  try { 
	    String[] proj = { MediaStore.Images.Media.DATA };
	    cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	  } finally {
	    if (cursor != null) {
	      cursor.close();
	    }
	  }
	}
	
	
	
	/**
	 * Handles the StartActivityForResult broadcast by opening the same gallery-or-camera chooser
	 * as addImage, but with REQUEST_PICK_IMAGE_EDIT, so the result goes to the comment being
	 * edited.
	 */
	BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		
		
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 
			 Intent galleryIntent = new Intent();
	         galleryIntent.setType("image/*");
	         galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

	         //Add the initial intents
	         Intent pictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	         File photo;
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					photo = new File(Environment.getExternalStorageDirectory(),  "temp_image");
				} else {
					photo = new File(GlobalValues.getContext().getCacheDir(),  "temp_image");
				}
				
				if(photo != null) {
			        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
			        		Uri.fromFile(photo));
			        photoUri = Uri.fromFile(photo);
			        finalPhoto = new File(photoUri.getPath());
				}			       

	         //Create a chooser
	         String pickTitle = "Select or take a new Picture";
	         Intent chooserIntent = Intent.createChooser(galleryIntent, pickTitle);

	         chooserIntent = chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
	                 new Intent[]{pictureIntent});

	         startActivityForResult(chooserIntent, REQUEST_PICK_IMAGE_EDIT);
			 
		 }
		
	};
	
	/**
	 * Saves the comment draft only when comments are enabled. Each value sits in its own try
	 * block, so an absent camera file, or a preview that does not hold a BitmapDrawable, skips
	 * that value without losing the others.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        
		super.onSaveInstanceState(savedInstanceState);
        try {
        	
        	if(!getResources().getBoolean(R.bool.enableComments)){
        		return;
        	}
        	savedInstanceState.putString("comment", commentField.getText().toString());
        	
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return;
        }
        
        try {        	
        	savedInstanceState.putString("finalPhoto", finalPhoto.getAbsolutePath());
        } catch (Exception ex) {
        }
        
        try {
        	Bitmap bitmap = ((BitmapDrawable)commentPreviewImage.getDrawable()).getBitmap();
    		savedInstanceState.putParcelable("image", bitmap);
    		savedInstanceState.putString("imageString", commentImageString);
        } catch (Exception ex) {
        }
        
        
    }
	
	/**
	 * Decodes an image at reduced size in two passes: the first reads only the dimensions, the
	 * second decodes with the factor from calculateInSampleSize. The stream is opened again for
	 * the second pass because the first pass has consumed it. Any failure is shown in a toast and
	 * null is returned.
	 */
	public Bitmap decodeSampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight) {

		Bitmap bm = null;

	    try {
	    	// First decode with inJustDecodeBounds=true to check dimensions
	    	final BitmapFactory.Options options = new BitmapFactory.Options();
	    	options.inJustDecodeBounds = true;
			
	    	BitmapFactory.decodeStream(getActivity().getContentResolver()
	    			.openInputStream(uri), null, options);
	    	// Calculate inSampleSize
	    	options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    	// Decode bitmap with inSampleSize set
	    	options.inJustDecodeBounds = false;
	    	
	    	bm = BitmapFactory.decodeStream(getActivity().getContentResolver()
	    			.openInputStream(uri), null, options);
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	Toast.makeText(GlobalValues.getContext(), e.toString(), Toast.LENGTH_LONG).show();	
	    }
	    
	    

	    return bm;
	    
	}
	
	/**
	 * Chooses the sample factor by rounding the ratio of one side: the height ratio when the image
	 * is wider than tall, otherwise the width ratio. For example, 4000 by 3000 with a 400 by 300
	 * target gives round(3000 / 300) = 10, and an image within the target on both sides keeps 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    int inSampleSize = 1;
	    final int height = options.outHeight;
	    final int width = options.outWidth;

	    if (height > reqHeight || width > reqWidth) {

	        if (width > height) {
	            inSampleSize = Math.round((float) height / (float) reqHeight);
	        } else {
	            inSampleSize = Math.round((float) width / (float) reqWidth);
	        }
	    }

	    return inSampleSize;
	    
	    
	}
	
	/**
	 * Asks before removing an image. 1 clears the new-comment preview and its string; any other
	 * value clears this fragment's edit image string and view. No does nothing.
	 */
	public void openRemoveImage(final int commentOrEdit){
		
		AlertDialog.Builder removeImageAlertDialog = new AlertDialog.Builder(this.getActivity());
		removeImageAlertDialog.setTitle("Remove Image?");	
			
		removeImageAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				
				if(commentOrEdit == 1) {					
					commentImageString = "";
					commentPreviewImage.setImageBitmap(null);  
					commentPreviewImage.setVisibility(View.GONE);
				} else { 
					commentEditedImageString = "";
					editModalImageView.setImageBitmap(null);
				}								
			}});
		removeImageAlertDialog.setNegativeButton("No", null);
		removeImageAlertDialog.show();
	}
	
	/**
	 * Click handler for one media bubble; position indexes mediaList, so it must match the order
	 * getMedia built the bubbles in. A local copy opens in the PDF viewer or the video stream
	 * activity with an analytics event. Otherwise a download starts and the listener is replaced
	 * by one that only shows a toast, until mediaImageReceiver restores this listener.
	 */
	private class ViewClickListener implements OnClickListener {
		
		private int position;
		private ProgressBar mediaProgress;

		
		
		public ViewClickListener(int number, ProgressBar spinner) {
			this.position = number;
			this.mediaProgress = spinner;
		}

		@Override
		public void onClick(View v) {
			
			MediaModel mediaModel = mediaList.get(position);
									
			File localFile = GlobalValues.getMediaLoader().checkMediaExistsLocally(mediaModel);
			
			if(localFile != null) {
				
				// Types other than PDF and VIDEO do nothing when found locally.
				if(MediaType.valueOf(mediaModel.type) == MediaType.PDF) { // Display PDF Item!
					
					//Open PDF item
					Intent intent = new Intent(PageFragment.this.getActivity(), MuPDFActivity.class);
	                intent.setAction(Intent.ACTION_VIEW);
	                
	                intent.putExtra("MediaModel", mediaModel);
	                
	                startActivity(intent);
	                
	                String mediaName = "";
	                try{
	                	// A name that fails to decrypt is sent to analytics as an empty string.
	                	mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
	                } catch (Exception ex) {
	                	
	                }
	                
	                
	               	((MainActivity)(PageFragment.this.getActivity())).sendAnalyticsForMedia("PDF Viewing " + mediaName);
					
					
	                
				} else if(MediaType.valueOf(mediaModel.type) == MediaType.VIDEO) { //Display video!
					
					Intent intent = new Intent(PageFragment.this.getActivity(), MediaStream.class);
					intent.putExtra("isYoutube", false);
					intent.putExtra("MediaModel", mediaModel);
					startActivity(intent);
					
					String mediaName = "";
	                try{
	                	mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
	                } catch (Exception ex) {
	                	
	                }
	                
	                
	               	((MainActivity)(PageFragment.this.getActivity())).sendAnalyticsForMedia("Video Viewing " + mediaName);
					
					
				}
				
				
			} else { //Download item!
				
				//Call download
				doBleedingDownload(mediaModel);
				
				//Need to also display message to user:
				v.setOnClickListener(null);
				// Repeat taps now only show the toast instead of calling doBleedingDownload again.
				v.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Toast.makeText(getActivity(), "This item is already in your download queue", Toast.LENGTH_SHORT).show();
					}
				});
				
			}
			
		}
		
	}
	
	
	 /**
	  * Wraps a Date in a Calendar for the default time zone and locale.
	  */
	 public static Calendar dateToCalendar(Date date){ 
		  Calendar cal = Calendar.getInstance();
		  cal.setTime(date);
		  return cal;
	 }
	
	/**
	 * Wraps the article HTML in a page that loads a Montserrat font from the app assets, loads it
	 * with a base URL picked from its content, and installs a link handler. That handler sends
	 * mailto links to an email chooser, tel links to a call intent and all other links to a
	 * WebFragment on the back stack.
	 */
	@SuppressLint("NewApi") 
	private void loadWebViewData(WebView web, String text) {
		
		String textFormatted = "<html><head><style type=\"text/css\">@font-face {font-family: \"MyFont\"; src: url('file:///android_asset/Montserrat-Regular.otf');}body { font-family:\"MyFont\"}</style></head><body><p align=\"left\">" + text.trim() + "</p> </body></html>";
		textFormatted = textFormatted.trim();
        // This is a plain substring test on the whole page: a body mentioning youtube or vimeo
        // gets that site's base URL as its origin, and other bodies load with no base URL.
        if(textFormatted.contains("youtube"))
        {
            web.loadDataWithBaseURL("http://www.youtube.com", textFormatted, "text/html", "utf-8", null);
        }
        else if(textFormatted.contains("vimeo"))
        {
            web.loadDataWithBaseURL("http://vimeo.com", textFormatted, "text/html", "utf-8", null);
            Log.i("PageFragment", "" + textFormatted);
        }
        else
        {
            web.loadDataWithBaseURL(null, textFormatted, "text/html", "utf-8", null);
        }
        
        web.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
	        	
	                if (url.startsWith("mailto:")) {                
	                    // Everything after the scheme, including any query part, becomes the
	                    // single recipient address.
	                    String mail = url.replaceFirst("mailto:", "");

	                    Intent intent = new Intent(Intent.ACTION_SEND);
	                    intent.setType("text/plain");
	                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
	                    getActivity().startActivity(Intent.createChooser(intent, "Send Email"));          
	                        
	                } else if(url.startsWith("tel:")){
	                	// ACTION_CALL places the call directly rather than opening the dialer, and
	                	// it needs the call permission.
	                	Intent callIntent = new Intent(Intent.ACTION_CALL);
                	    callIntent.setData(Uri.parse(url));
                	    getActivity().startActivity(callIntent);
	                } else {
	                	
	                	SherlockFragment fragment = new WebFragment();       
		                Bundle args = new Bundle();
		                args.putString("URL", url);
		                fragment.setArguments(args);
		                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
	                	
	                }
	                
	            return true;
	        }

		});
		
		
	}
	
	/**
	 * Reloads mediaList from the Media rows whose parent is this list item, then builds the
	 * bubbles with getMedia. Clearing first keeps repeated calls from duplicating entries. Each
	 * model gets only the name, base URL, original name, type and parent type.
	 */
	private void getMediaItems() {
		
		mediaList.clear();
		
		Cursor c = db.rawQuery("SELECT * FROM Media WHERE parentId = " + listItemModel.itemID + " AND parentType = \'ListItem\'", null);
		
		if(c.moveToFirst()) {			

			do {
		    		    	
				MediaModel mediaModel = new MediaModel();
			    		
				mediaModel.name = c.getString(c.getColumnIndex("name"));
				     
				mediaModel.baseURL = c.getString(c.getColumnIndex("baseURL"));
				mediaModel.originalName = c.getString(c.getColumnIndex("originalName"));
				
				mediaModel.type = c.getInt(c.getColumnIndex("type"));
			    
				mediaModel.parentType = c.getString(c.getColumnIndex("parentType")); 	
						    
				mediaList.add(mediaModel);  
		    	        
			} while(c.moveToNext());
		}

		c.close();
		getMedia();
		
	}
	
	private void getMedia() {
		
	
		// Adds one bubble and one 20-pixel spacer per media item, or hides the media area when
		// there are none. Each bubble gets a click listener and two local receivers keyed by the
		// media name: download progress grows a fill bar, and completion fills it and resets the
		// click listener.
		if(mediaList.size() > 0){
			
			try {
				downloadLineArticle.setVisibility(View.VISIBLE);
			} catch (Exception ex){
				ex.printStackTrace();
			}

			
			for(int i = 0; i < mediaList.size(); i++) {
				
				
				//We need position to be declared as final so we can reference it for when we are 
				//determining which media item to open when clicked.
				final int position = i;

				
				LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = layoutInflater.inflate(R.layout.media_bubble, null);
				
				
				final View mediaDownloadIndicator = v.findViewById(R.id.downloadIndicatorMediaBubble);
				
				ImageView mediaImage = (ImageView) v.findViewById(R.id.mediaImageMediaBubble);
				TextView mediaText = (TextView) v.findViewById(R.id.mediaTextMediaBubble);
				
				RelativeLayout mediaBubbleContentRelative = (RelativeLayout) v.findViewById(R.id.mediaBubbleContentRelative);
				final ProgressBar mediaProgress = (ProgressBar) v.findViewById(R.id.mediaProgress);
				
				final MediaModel mediaModel = mediaList.get(position); 
				
				if(MediaType.valueOf(mediaModel.type) == MediaType.PDF){
					mediaImage.setBackgroundDrawable(GlobalValues.getContext().getResources().getDrawable(R.drawable.download_pdf_white));
				} else {
                    mediaImage.setBackgroundDrawable(GlobalValues.getContext().getResources().getDrawable(R.drawable.download_video_white));
				
				}
				
				mediaImage.bringToFront();
				
				CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(getActivity());
			    int displayWidth = screenDimensions.getWidth();
			    
				// Bubble sizes come from the display width in integer steps. A width of 1080 gives
				// height 1080 / 6 = 180, width 108 * 9 = 972, content (972 / 6) * 5 = 810, icon
				// 972 / 8 = 121 and text padding 972 / 6 / 4 = 40.
				int viewHeight = displayWidth/6;
				int viewWidth = (displayWidth/10)*9;
				int contentWidth = (viewWidth/6)*5;
				int imageSize = viewWidth/8;
				
				LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(viewWidth, viewHeight);
				viewParams.gravity = Gravity.CENTER_HORIZONTAL;
				v.setLayoutParams(viewParams);
				
				RelativeLayout.LayoutParams  contentParams = new RelativeLayout.LayoutParams(contentWidth, viewHeight);
				contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				mediaBubbleContentRelative.setLayoutParams(contentParams);
				
				RelativeLayout.LayoutParams mediaImageParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
				mediaImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				mediaImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
				
				mediaImage.setLayoutParams(mediaImageParams);
				mediaImage.setScaleType(ScaleType.FIT_CENTER);
				mediaImage.setAdjustViewBounds(true);
				
				
				RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
				progressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
				
				mediaProgress.setLayoutParams(progressParams);
				
				mediaText.setText(mediaModel.originalName);
				mediaText.setPadding(viewWidth/6/4, 0, 0, 0);
			
				File localFile = GlobalValues.getMediaLoader().checkMediaExistsLocally(mediaModel);		
				
				// With a local copy the indicator is shown at full height; without one it starts
				// at zero height, ready to grow with progress.
				if(localFile != null){
					RelativeLayout.LayoutParams  downloadIndicatorParams = new RelativeLayout.LayoutParams(viewWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
					mediaDownloadIndicator.setLayoutParams(downloadIndicatorParams);
				} else {
					RelativeLayout.LayoutParams  downloadIndicatorParams = new RelativeLayout.LayoutParams(viewWidth, 0);
					mediaDownloadIndicator.setLayoutParams(downloadIndicatorParams);			
				}
				
				ViewClickListener listener = new ViewClickListener(position, mediaProgress);

				v.setOnClickListener(listener);
				
				BroadcastReceiver downloadReciever = new BroadcastReceiver() {
			        @Override
			        public void onReceive(Context context, Intent intent) {
			            
			        	// Sizes are read as longs and held as floats so the ratio is not
			        	// truncated; 40 downloaded of 80 gives (40 / 80) * 100 = 50 percent.
			        	float totalSize = intent.getLongExtra("totalSize", 0);
			        	float totalDownloaded = intent.getLongExtra("totalDownloaded", 0);
			        	
			        	int percentageComplete = (int) ((totalDownloaded/totalSize)*100);

			        	// A zero total gives a non-number ratio that casts to 0, and this check
			        	// then shows an error toast instead.
			        	if(totalSize != 0){
			        		
			        		// Above 85 percent this receiver removes itself and stops resizing;
			        		// the mediaImage broadcast then sets the final state.
			        		if(percentageComplete > 85)
			        		{
			        			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);			        			
			        		}
			        		else
			        		{
			        			try{
							        	mediaProgress.setVisibility(View.VISIBLE);
							        	// The fill height is viewHeight / 100 in whole steps,
							        	// times 2, times the percentage. A 180-pixel bubble at 50
							        	// percent gives 1 * 2 * 50 = 100 pixels.
							        	int newHeight = (viewHeight/100*2)*percentageComplete;
							        	RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(viewWidth, newHeight);
										mediaDownloadIndicator.setLayoutParams(params);
			        			} catch (Exception ex){
								}
			        		} 
			        		
			        		
			        	} else {
			        		Toast.makeText(getActivity(), "There was an error getting percent complete", Toast.LENGTH_LONG).show();
			        	}
				    	

			        }
				};
				
				BroadcastReceiver mediaImageReceiver = new BroadcastReceiver() {
			        @Override
			        public void onReceive(Context context, Intent intent) {
			            
			        	try{
			        		
			        		RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(viewWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
			        		mediaDownloadIndicator.setLayoutParams(params);
				        	mediaProgress.setVisibility(View.GONE);
				        	ViewClickListener listener = new ViewClickListener(position, mediaProgress);
				        	// This replaces the toast-only listener set by ViewClickListener, so a
				        	// tap now opens the file.
				        	v.setOnClickListener(null);
				        	v.setOnClickListener(listener);
			        	} catch (Exception ex) {
			        	}
			
			        	// The completion receiver removes itself after one broadcast; its
			        	// reference stays in mediaReceivers until onDestroyView.
			        	LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(this);
			        	
			        }
				};
				
				// The action strings are the media name behind a fixed prefix, so the downloader
				// must broadcast with the same prefix and name.
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mediaImageReceiver, new IntentFilter("mediaImage " + mediaModel.name));
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReciever, new IntentFilter("download " + mediaModel.name));
				mediaReceivers.add(mediaImageReceiver);
				mediaReceivers.add(downloadReciever);
				
				linearMedia.invalidate();
				linearMedia.addView(v);
				
				View emptyView = new View(GlobalValues.getContext());
				LinearLayout.LayoutParams emptyViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,20);
				emptyView.setLayoutParams(emptyViewParams);
				linearMedia.addView(emptyView);
				
			}
	
		} else {
			linearMedia.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Points the VideoView at the decrypted file path and starts it on the UI thread; it needs
	 * videoFile set, which LoadVideo does before calling it.
	 */
	private void playVideo(VideoView videoView) {
    	
    	videoFile.getAbsolutePath();
		videoView.setVideoURI(Uri.parse(videoFile.getAbsolutePath()));
		
		Activity activity = getActivity();
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				videoView.start();
			}
		});
		
	}
	
	/**
	 * Queues the download with the media loader and sends an analytics event for PDFs and videos;
	 * the name appended to the event is an empty string in both branches.
	 */
	private void doBleedingDownload(MediaModel mediaModel){
		
		GlobalValues.getMediaLoader().downloadMediaItem(mediaModel, getActivity());

        if(MediaType.valueOf(mediaModel.type) == MediaType.PDF) {
        	
        	String mediaName = "";       	
        	
           	((MainActivity)(this.getActivity())).sendAnalyticsForMedia("PDF Downloading " + mediaName);

        } else if(MediaType.valueOf(mediaModel.type) == MediaType.VIDEO){
        	String mediaName = "";
        	

           	((MainActivity)(this.getActivity())).sendAnalyticsForMedia("Video Downloading " + mediaName); 
        	
        }
		
	}
	
	/**
	 * Clears the draft text, the image string and the preview after a post, then hides the
	 * keyboard. The image string becomes empty, not null.
	 */
	private void resetCommentEntryFields(){
		
		commentImageString = "";
		commentPreviewImage.setImageBitmap(null);
		commentPreviewImage.setVisibility(View.GONE);
		commentField.setText("");
		
		//Make sure keyboard is hidden when they post a comment.				
		InputMethodManager imm =   (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentField.getWindowToken(), 0); 
		

	}
	
}
