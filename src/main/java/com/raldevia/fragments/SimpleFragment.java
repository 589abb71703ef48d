/*
 * Shows one "Simple" content item, read from the local SQLite database by the section id in the
 * fragment arguments. onCreateView picks a tablet layout, handled by setupView and setData, or a
 * phone layout, parallax or classic, handled by setUpParallaxView. Each path first fills
 * simpleModel through setSimpleItemModel and only logs an error if no row loads. Both paths render
 * the item's HTML through loadWebViewData, which wraps it in a styled page and sends link taps to
 * email, the dialer or a WebFragment. When GlobalValues.appGuid is null, "null" or empty, no
 * layout is inflated and fragmentView is returned as it stands.
 */
package com.raldevia.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.SimpleModel;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.helpers.ParallaxScrollView;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

public class SimpleFragment extends SherlockFragment{
	/**
	 * Root view set in onCreateView; every findViewById in the setup methods depends on it being
	 * inflated first.
	 */
	private View fragmentView;
	/**
	 * Screen width in pixels from Utils.getScreenDimensions; setData sizes the tablet image from
	 * it.
	 */
	private int origWidth;
	private LayoutInflater layoutInflater;
	private ParallaxScrollView pScrollView;
	private WebView webNewsDetail;
	/**
	 * Filled by setSimpleItemModel and only meaningful after it has returned true.
	 */
	private SimpleModel simpleModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup _container, Bundle savedInstanceState) {
		// Layout mapping
		layoutInflater = inflater;
		
		// The string "null" is rejected along with a real null and an empty string.
		if(GlobalValues.appGuid!=null && !"null".equals(GlobalValues.appGuid) && !"".equals(GlobalValues.appGuid)) {
			if(GlobalValues.isTablet){
				fragmentView = inflater.inflate(R.layout.simple_fragment, _container, false);
				setupView();
			}else{
				if(GlobalValues.isParallaxEnabled)
					fragmentView = inflater.inflate(R.layout.article_fragment, _container, false);
				else
					fragmentView = inflater.inflate(R.layout.article_fragment_classic, _container, false);
				// Handles both phone layouts and branches on isParallaxEnabled internally, so both
				// layouts must provide the view ids it looks up.
				setUpParallaxView();
			}
		}
		return fragmentView;
	}
	
	private void setUpParallaxView() {
		// The phone view is locked to portrait.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((MainActivity)getActivity()).setActionBarTitle(getArguments().getString("title"));

		// Setup model
		if(setSimpleItemModel()) {
			CustomScreenDimensions dimensions = Utils.getScreenDimensions(getActivity());

			origWidth = dimensions.getWidth();
			int origHeight = dimensions.getHeight();

			RelativeLayout imageArticleLayout = (RelativeLayout) fragmentView.findViewById(R.id.imageArticleLayout);
			LinearLayout title_date_button_layout = null;
			LinearLayout title_date_button_container = (LinearLayout) fragmentView.findViewById(R.id.titleDateButtonContainer);

			// With parallax the title bar overlays the image, pinned to its bottom edge; the
			// classic layout places it in its own container instead.
			if(GlobalValues.isParallaxEnabled){
				// Inflated without a parent, so its layout params are built and set by hand after
				// it is added.
				title_date_button_layout = (LinearLayout)layoutInflater.inflate(R.layout.title_date_button_layout, null);

				imageArticleLayout.addView(title_date_button_layout);
				RelativeLayout.LayoutParams titleDateButtonParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				titleDateButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				title_date_button_layout.setLayoutParams(titleDateButtonParams);
			}
			else{
				title_date_button_layout = (LinearLayout) layoutInflater.inflate(R.layout.title_date_button_layout_noparallax, null);
				title_date_button_container.addView(title_date_button_layout);
			}

			pScrollView = (ParallaxScrollView) fragmentView.findViewById(R.id.mainScroll);

			// Get UI Elements
			TextView txtName = (TextView) fragmentView.findViewById(R.id.page_title);
			LinearLayout imageVideoLayout = (LinearLayout)fragmentView.findViewById(R.id.page_media_linearLayout);
			// The media strip is always hidden in this view.
			imageVideoLayout.setVisibility(View.GONE);
			ImageView imgNews = (ImageView) fragmentView.findViewById(R.id.page_main_image);
			TextView featuredText = (TextView)fragmentView.findViewById(R.id.page_featuredText);
			webNewsDetail = (WebView) fragmentView.findViewById(R.id.page_webView);

			if(GlobalValues.isParallaxEnabled)
			{
				txtName.setPadding(40, 20, 40, 20);
				txtName.setMaxLines(3);
			}
			else
			{
				txtName.setPadding(40, 20, 40, 20);
				// The classic title shows the whole headline on as many lines as it needs and is
				// never cut off.
				txtName.setMaxLines(Integer.MAX_VALUE);
				txtName.setEllipsize(null);
			}

			// Image height is half the screen height: a 1920-pixel-high screen gives a 960-pixel
			// image.
			RelativeLayout.LayoutParams imagePortraitLP = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					origHeight/2
					);
			imgNews.setLayoutParams(imagePortraitLP);
			imgNews.setFocusable(true);
			
			if(GlobalValues.isParallaxEnabled)
			{
				// Make parallax work...
				View invisibleView = fragmentView.findViewById(R.id.invisibleView);
				// The spacer matches the image height, so the scrolling content starts below the
				// image while the image sits behind it as the background view.
				LinearLayout.LayoutParams invisibleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, origHeight/2);
				invisibleView.setLayoutParams(invisibleParams);
			}

			// Web View set up
			webNewsDetail.setBackgroundColor(Color.TRANSPARENT);
			webNewsDetail.setWebChromeClient(new WebChromeClient());
			webNewsDetail.setWebViewClient(new WebViewClient());
			webNewsDetail.getSettings().setJavaScriptEnabled(true);
			webNewsDetail.getSettings().setPluginState(WebSettings.PluginState.ON);
			webNewsDetail.getSettings().setDomStorageEnabled(true);
			webNewsDetail.setVerticalScrollBarEnabled(false);

			//Set Text
			String headlineString = Utils.sanatiseString(getArguments().getString("title"));
			txtName.setText(headlineString);
			
			// Featured text is shown at 20sp only when it is non-null and non-empty; otherwise its
			// view is removed from the layout.
			if(simpleModel.featuredText!=null && !simpleModel.featuredText.equals(""))
			{
				featuredText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				featuredText.setText(simpleModel.getFeaturedText());
			}
			else
			{
				featuredText.setVisibility(View.GONE);
			}
			

			if(GlobalValues.isParallaxEnabled)
			{
				// Registers the image block as the view the scroll view moves behind the content.
				pScrollView.setBackgroundView(imageArticleLayout);
				pScrollView.scrollTo(0, 0);
			}
			else
			{
				pScrollView.scrollTo(0, 0);
				txtName.setTextColor(Color.BLACK);
				// Without the overlay, the title sits on white with black text.
				title_date_button_layout.setBackgroundColor(Color.WHITE);

				//change size of image
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				// Replaces the half-screen height set earlier: the image now wraps its content,
				// and adjustViewBounds keeps its aspect ratio.
				params.setMargins(0, 0, 0, 0);
				imgNews.setLayoutParams(params);

				imgNews.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imgNews.setAdjustViewBounds(true);
			}

			// Load media
			loadWebViewData(webNewsDetail, simpleModel.getTextHTML().replaceAll("#ffffff", "#00000000"));
			GlobalValues.getMediaLoader().displayImageWithId(simpleModel.imageId, imgNews, 600, pScrollView);
			
			imgNews.requestFocus();
		}else{
			Log.e("SimpleFragment", "Failed to set up Simple Model");
		}
	}

	/**
	 * Tablet path: it sets the title and loads the model without locking the orientation, then
	 * hands off to setData.
	 */
	private void setupView() {
		((MainActivity)getActivity()).setActionBarTitle(getArguments().getString("title"));

		// Setup model
		if(setSimpleItemModel()) {
			setData();
		}
		else {
			Log.e("SimpleFragment", "Failed to set up Simple Model");
		}
	}
	
	/**
	 * Wraps the fragment of HTML in a full page that uses the bundled Montserrat font, loads it,
	 * and then takes over link handling.
	 */
	private void loadWebViewData(WebView _web, String _text) {
		// Need to trim string before loading data in...
		String textFormatted = "<html><head>"
				+ "<style type=\"text/css\">@font-face {font-family: \"MyFont\"; src: url('file:///android_asset/Montserrat-Regular.otf');}body { font-family:\"MyFont\"}</style>"
				+ "</head><body>"
				+ "<p align=\"left\">"
				+ _text.trim()
				+ "</p>"
				+ "</body></html>";
		
		// Trimming the outer string has no effect, because it already starts with "<html>" and
		// ends with "</html>".
		textFormatted = textFormatted.trim();

		String mime = "text/html";
		String encoding = "utf-8";
		
		// The test runs on the whole wrapped document, so any "youtube" in the body picks this
		// branch. Only this branch keeps "&amp;" sequences.
		if(textFormatted.contains("youtube")){
			// YouTube embeds are loaded with a youtube.com base URL
			_web.loadDataWithBaseURL("http://www.youtube.com", textFormatted, mime, encoding, null);	
		}
		else if(textFormatted.contains("vimeo")){
			// Vimeo embeds are loaded without a base URL
			textFormatted = textFormatted.replace("&amp;", "&");

			_web.loadDataWithBaseURL(null, textFormatted, mime, encoding, null);
		}
		else {
			// Every "&amp;" becomes "&" in links and text alike.
			textFormatted = textFormatted.replace("&amp;", "&");
			
			_web.loadDataWithBaseURL(null, textFormatted, mime, encoding, null);
		}

		// Replaces the plain WebViewClient set earlier. Because it always returns true, the
		// WebView itself never navigates; every tapped URL is handled here.
		_web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("mailto:")) {
					// Only the "mailto:" prefix is removed, so any query part after the address is
					// kept in the recipient string.
					String mail = url.replaceFirst("mailto:", "");
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
					getActivity().startActivity(Intent.createChooser(i, "Send Email"));
				}
				else if(url.startsWith("tel:")) {
					// ACTION_CALL dials straight away instead of showing the dialer, which
					// requires the CALL_PHONE permission.
					Intent i = new Intent(Intent.ACTION_CALL);
					i.setData(Uri.parse(url));
					getActivity().startActivity(i);
				}
				else {
					// Any other URL opens in a WebFragment under the "URL" key, added to the back
					// stack so Back returns to this item.
					SherlockFragment hf = new WebFragment();

					Bundle args = new Bundle();
					args.putString("URL", url);
					hf.setArguments(args);

					getFragmentManager().beginTransaction().replace(R.id.frame_container, hf)
					.addToBackStack(null).commit();
				}

				return true;
			}
		});
	}

	/**
	 * Lays out the tablet view: the title is fixed at 40sp and two lines, and the image is sized
	 * from the screen width.
	 */
	private void setData() {
		CustomScreenDimensions dimensions = Utils.getScreenDimensions(getActivity());

		origWidth = dimensions.getWidth();

		ImageView simpleImage = (ImageView)fragmentView.findViewById(R.id.simpleImage);
		TextView simpleTitle = (TextView)fragmentView.findViewById(R.id.simpleTitle);
		WebView simpleWeb = (WebView)fragmentView.findViewById(R.id.simpleWebDesc);

		simpleTitle.setText(simpleModel.getTitle());
		simpleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		simpleTitle.setMaxLines(2);
		simpleTitle.setPadding(20, 10, 10, 20);

		// In portrait the image spans the width at a 4:3 ratio (1200 wide gives 900 high). In
		// landscape the image and title each take half the width: 1920 gives 960 by 720. Integer
		// division rounds down at each step, so 1919 gives 959 by 717.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Set up title + image to use width of screen
			LinearLayout.LayoutParams imagePortraitLP = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					(origWidth / 4 * 3)
					);
			simpleImage.setLayoutParams(imagePortraitLP);
		}
		else {
			// Set up title + image to use half of screen width
			LinearLayout.LayoutParams imageLandscapeLP = new LinearLayout.LayoutParams(
					(origWidth / 2),
					(origWidth / 2 / 4 * 3)
					);
			simpleImage.setLayoutParams(imageLandscapeLP);

			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
					origWidth / 2, LayoutParams.WRAP_CONTENT);
			simpleTitle.setLayoutParams(textParams);
		}

		simpleWeb.setBackgroundColor(Color.TRANSPARENT);
		// This resource background replaces the transparent color set on the previous line.
		simpleWeb.setBackgroundResource(R.color.main_bg_color);
		
		loadWebViewData(simpleWeb, simpleModel.getTextHTML().replaceAll("#ffffff", "#00000000"));

		// An imageId of 0 is treated as "no image", and the image view is removed from the layout.
		if(simpleModel.imageId!=0) {
			GlobalValues.getMediaLoader().displayImageWithId(simpleModel.imageId, simpleImage, 600, null);
		}
		else {
			simpleImage.setVisibility(View.GONE);
		}

	}

	// Model Setup
	private boolean setSimpleItemModel() {
		// Returns true only when a matching row was read. A missing row, or any exception during
		// the query, leaves the result false and the exception is logged.
		boolean loaded = false;

		try {
			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();

			// A missing "sectionId" argument reads as 0. Only the first matching row is used.
			String query = "SELECT * FROM Simple WHERE SectionContainerID = " + getArguments().getInt("sectionId");
			Cursor c = db.rawQuery(query, null);

			// Check to make sure the cursor actually contains data
			if(c.moveToFirst()) {
				simpleModel = new SimpleModel();
				simpleModel.includeImageInLayout = c.getString(c.getColumnIndex("includeImageInLayout"));
				simpleModel.includeTitleInLayout = c.getString(c.getColumnIndex("includeTitleInLayout"));
				simpleModel.includeTextInLayout = c.getString(c.getColumnIndex("includeTextInLayout"));
				
				simpleModel.imagePosition = c.getString(c.getColumnIndex("imagePosition"));
				simpleModel.titlePosition = c.getString(c.getColumnIndex("titlePosition"));
				simpleModel.textPosition = c.getString(c.getColumnIndex("textPosition"));
				
				simpleModel.title = c.getString(c.getColumnIndex("title"));
				simpleModel.text = c.getString(c.getColumnIndex("text"));
				simpleModel.textHTML = c.getString(c.getColumnIndex("textHTML"));
				simpleModel.imageId = c.getInt(c.getColumnIndex("imageId"));
				simpleModel.featuredText = c.getString(c.getColumnIndex("featuredText"));

				c.close();

				loaded = true;
			}
			else {
				c.close();
			}
		} catch(Exception e) {
			Log.e("SimpleFragment", "Error setting simple item model - " + e.toString());
			e.printStackTrace();
		}

		return loaded;
	}
}
