/*
 * Shows one contact record for a section, read from a local SQLite table, and offers call, mail,
 * web, map and save-to-contacts actions. onCreateView picks one of two layouts by
 * GlobalValues.isTablet and runs setupView or setupNewContact. Both bind the views, attach tap
 * handlers through setUpClickListeners, load the row with setContactModel and fill the views with
 * setData only when an app guid is set. The phone path also sizes its panels from the screen,
 * embeds a child map fragment, and slides the map panel between two positions, tracked by
 * mapFullSize. onStart puts a marker at lat/longi, which setData fills, and addToContact writes
 * the model to the device address book in one batch.
 */
package com.raldevia.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.ContactModel;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;
import java.util.Locale;

public class ContactFragment extends SherlockFragment
{
	private View fragmentView;
	private TextView houseNumber;
	private TextView street;
	private TextView city;
	private TextView country;
	private TextView postcode;
	private TextView phoneMobile;
	private TextView phoneLandline;
	private TextView email;
	private TextView url;
	private TextView companyName;
	private Button addButton;
	private ImageView addButtonImage;
	/**
	 * linearAddress is bound only by the tablet setup, and the four row layouts only by the phone
	 * setup, so each stays null in the other layout.
	 */
	private LinearLayout linearAddress, telLinear, mobLinear, emailLinear, urlLinear;
	private ScrollView mainScrollContact;
	private TextView textPhone, textMob, textEmail, textUrl;
	/**
	 * Null until setContactModel finds a row; setData, onStart and addToContact all read it.
	 */
	private ContactModel contactModel;
	private GoogleMap mMap;
	 /**
	  * Created only on the phone path, and only when Play Services report SUCCESS; otherwise it
	  * stays null and onStart's map lookup fails inside its catch.
	  */
	 private SupportMapFragment mMapFragment;
	 /**
	  * Boxed and null until setData decrypts and parses the coordinates; while null, unboxing them
	  * in onStart throws and the marker step is skipped.
	  */
	 private Float longi; 
	 private Float lat;
	 private ImageView contactFeaturedImage;
	 private RelativeLayout mapAndButtonContact;
	 private View invisibleViewContact;
	 private View invisibleViewContactTop;
	 /**
	  * False while the map panel sits below the scroll view, true once it has been moved up under
	  * invisibleViewContactTop; each tap on the enlarge button flips it.
	  */
	 private boolean mapFullSize = false;

	public ContactFragment()
	{
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The same flag is tested again in setUpClickListeners and setData, so the inflated layout
		// and those branches stay in step.
		if (GlobalValues.isTablet){
			fragmentView = inflater.inflate(R.layout.contact_fragment, container, false);
			
			setupView();
		}
		else{
			fragmentView = inflater.inflate(R.layout.contact_fragment_new, container, false);
			setupNewContact();
		}
		return fragmentView;
	}

	private void setupNewContact() {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((MainActivity) getActivity()).setActionBarTitle(getArguments().getString("title"));
		
		contactFeaturedImage = (ImageView) fragmentView.findViewById(R.id.contactFeaturedImage);
		RelativeLayout imageAndTextContact = (RelativeLayout)fragmentView.findViewById(R.id.imageAndTextContact);
		mapAndButtonContact = (RelativeLayout)fragmentView.findViewById(R.id.mapAndButtonContact);
		
		mainScrollContact = (ScrollView) fragmentView.findViewById(R.id.mainScrollContact);
		
		LinearLayout mainLinearContact = (LinearLayout)fragmentView.findViewById(R.id.mainLinearContact);
		
		invisibleViewContact = fragmentView.findViewById(R.id.invisibleViewContact);
		
		invisibleViewContactTop = fragmentView.findViewById(R.id.invisibleViewContactTop);
		
		LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.mapHolderContact);
		
		Button mapEnlargeButton = (Button)fragmentView.findViewById(R.id.mapEnlargeButton);

		companyName = (TextView) fragmentView.findViewById(R.id.companyName);
		phoneLandline = (TextView) fragmentView.findViewById(R.id.telString);
		phoneMobile = (TextView) fragmentView.findViewById(R.id.mobString);
		email = (TextView) fragmentView.findViewById(R.id.emailString);
		url = (TextView) fragmentView.findViewById(R.id.webString);
		street = (TextView) fragmentView.findViewById(R.id.street);
		city = (TextView) fragmentView.findViewById(R.id.city);
		country = (TextView) fragmentView.findViewById(R.id.country);
		postcode = (TextView) fragmentView.findViewById(R.id.postcode);
		
		textPhone = (TextView)fragmentView.findViewById(R.id.tel);
		textMob = (TextView)fragmentView.findViewById(R.id.mob);
		textEmail = (TextView)fragmentView.findViewById(R.id.email);
		textUrl = (TextView)fragmentView.findViewById(R.id.web);
		
		telLinear = (LinearLayout)fragmentView.findViewById(R.id.telLinear);
		mobLinear = (LinearLayout)fragmentView.findViewById(R.id.mobLinear);
		emailLinear = (LinearLayout)fragmentView.findViewById(R.id.emailLinear);
		urlLinear = (LinearLayout)fragmentView.findViewById(R.id.webLinear);
		
		
		addButtonImage = (ImageView) fragmentView.findViewById(R.id.addToContactsImage);
		addButtonImage.setScaleType(ScaleType.FIT_CENTER);
		addButtonImage.setAdjustViewBounds(true);
		
		// Plays the same role as the tablet layout's add button; both end in addToContact.
		addButtonImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addToContact();
			}
		});
		
		// Must run after the text views above are bound, because it registers listeners on those
		// fields.
		setUpClickListeners();
		
		 CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(this.getActivity());
		 final int screenWidth = screenDimensions.getWidth();

	     // Usable height below the bars. Example: a 1080x1920 screen with a 168px action bar and
	     // 72px status bar gives 1680, so mapHeight is 840 and imageAndTextHeight is 280.
	     final int screenHeight = screenDimensions.getHeight() - Utils.getActionBarHeight(getActivity()) - Utils.getStatusBarHeight(getActivity());
	     
	     final int mapHeight = screenHeight/2;
	     
	     final int imageAndTextHeight = mapHeight/3;
	     
	     // Half the side of the square enlarge button (screenWidth/8), truncated by integer
	     // division: 1080/8 = 135, then 67.
	     final int invisibleTopViewHeight = screenWidth/8/2;
	     
	     // Panel height covers the map, one extra third and half a button: 840 + 280 + 67 = 1187
	     // in the example.
	     final int mapAndButtonHeight = mapHeight + imageAndTextHeight + invisibleTopViewHeight;
	     
	     // Distance the panel slides on each toggle, 840 + 67 = 907 in the example.
	     final int mapMovement = mapHeight + invisibleTopViewHeight;
	     
	     // Matches the content width left by the tenth-of-screen side margins set below: 1080/5*4
	     // = 864.
	     final int mainScrollContactWidth = (screenWidth/5) * 4;
	    
		
		
		RelativeLayout.MarginLayoutParams params = (MarginLayoutParams) fragmentView.getLayoutParams();
		
		// Example values give -(560 + 840 + 1187) - 1680 = -4267. The cast needs the inflater to
		// have given the root margin-type layout params.
		params.bottomMargin = -(imageAndTextHeight*2 + mapHeight + mapAndButtonHeight) - screenHeight;
		
		fragmentView.setLayoutParams(params);
		
		// The header takes two thirds of mapHeight, 560px in the example.
		RelativeLayout.LayoutParams imageAndTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageAndTextHeight*2);
		
		imageAndTextContact.setLayoutParams(imageAndTextParams);
		
		
		// Shorter than the header by half a button, 493px in the example; the expanded map panel
		// is anchored below this view.
		RelativeLayout.LayoutParams invisibleTopViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageAndTextHeight*2 - invisibleTopViewHeight);
		
		invisibleViewContactTop.setLayoutParams(invisibleTopViewParams);
		
		// Scroll area sits under the header at mapHeight; setData replaces these params with
		// MATCH_PARENT when no coordinates are stored.
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mapHeight);
		
		scrollParams.addRule(RelativeLayout.BELOW, R.id.imageAndTextContact);
		
		mainScrollContact.setLayoutParams(scrollParams);
		
		FrameLayout.LayoutParams mainLinearParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		mainLinearParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		mainLinearParams.leftMargin = screenWidth/10;
		
		mainLinearParams.rightMargin = screenWidth/10;
		
		mainLinearContact.setLayoutParams(mainLinearParams);
		
		mainLinearContact.setPadding(0, 5, 0, 5);
		
		RelativeLayout.LayoutParams mapEnlargeButtonParams = new RelativeLayout.LayoutParams(screenWidth/8, screenWidth/8);
		
		mapEnlargeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		mapEnlargeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		mapEnlargeButton.setLayoutParams(mapEnlargeButtonParams);
		
		LinearLayout.LayoutParams invisViewParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screenWidth/8/2);
		
		invisibleViewContact.setLayoutParams(invisViewParams);

		// Collapsed position: the map panel under the scroll view. The animation end handler
		// rebuilds exactly these params when collapsing.
		RelativeLayout.LayoutParams mapHolderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mapAndButtonHeight);

		mapHolderParams.addRule(RelativeLayout.BELOW, R.id.mainScrollContact);

		mapAndButtonContact.setLayoutParams(mapHolderParams);
		
		// Label column is a fifth of the content width (864/5 = 172) and values take seven tenths,
		// divided first: 864/10 = 86, times 7 = 602.
		LinearLayout.LayoutParams textTelLinearParams = new LinearLayout.LayoutParams(mainScrollContactWidth/5, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		textTelLinearParams.gravity = Gravity.LEFT;
		
		LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(mainScrollContactWidth/10*7, LinearLayout.LayoutParams.WRAP_CONTENT);
				
    	// One params object is shared by all four labels, so changing it later changes all of
    	// them.
    	textPhone.setLayoutParams(textTelLinearParams);
    	
    	textMob.setLayoutParams(textTelLinearParams);
    	
    	textEmail.setLayoutParams(textTelLinearParams);
    	
    	textUrl.setLayoutParams(textTelLinearParams);

    	phoneLandline.setLayoutParams(phoneParams);
    	phoneMobile.setLayoutParams(phoneParams);
	    email.setLayoutParams(phoneParams);
	    url.setLayoutParams(phoneParams);

		// Get and set Contact
		if (setContactModel())
		{
			// Views are filled only when appGuid is neither null, "null" nor empty; otherwise
			// setData never runs and lat/longi stay null, so no marker appears.
			if (GlobalValues.appGuid != null && !GlobalValues.appGuid.equals("null") && !GlobalValues.appGuid.equals(""))
			{
				setData(true);
			}
		}
		else
		{
			Log.e("ContactFragment", "Failed to set up Contact Model");
		}

		// Load the map where googlePlayServices isn't out of date
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getActivity().getApplicationContext());

		// Any status but SUCCESS shows the Play Services error dialog with request code 10 and
		// creates no map fragment.
		if (status != ConnectionResult.SUCCESS)
		{ // Google Play Services are
			// out of date
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this.getActivity(), requestCode);
			dialog.show();

		}
		else
		{ // Google Play Services are available
			// Keeps a second map fragment from being added when this instance already holds one.
			if (mMapFragment == null)
			{
				mMapFragment = SupportMapFragment.newInstance();
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.replace(R.id.mapHolderContact, mMapFragment);
				fragmentTransaction.commit();
				// Runs the commit now rather than later, so the child map fragment is attached
				// before onStart asks it for the map.
				fm.executePendingTransactions();
			}
		}
		
		mapEnlargeButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
				
				// Collapse branch: slide the panel down by mapMovement over 1000ms. The
				// translation moves only the drawing, so the end handler moves the real layout by
				// re-anchoring below the scroll view.
				if(mapFullSize)
				{
					
					TranslateAnimation translate = new TranslateAnimation(0f,
							 0f, 0f,mapMovement);
					translate.setDuration(1000);
					translate.setAnimationListener(new AnimationListener()
					{
						
						@Override
						public void onAnimationStart(Animation animation)
						{
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation)
						{
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation)
						{
							RelativeLayout.LayoutParams mapHolderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mapAndButtonHeight);

							mapHolderParams.addRule(RelativeLayout.BELOW, R.id.mainScrollContact);
							
							mapAndButtonContact.setLayoutParams(mapHolderParams);
							
							// Replaces the finished slide with a one-millisecond zero-distance
							// animation once the panel sits at its new layout position.
							Animation a = new TranslateAnimation(0, 0, 0, 0);
							a.setDuration(1);
							mapAndButtonContact.startAnimation(a);
						}
					});
					
					mapAndButtonContact.startAnimation(translate);
					Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_180);
					mapEnlargeButton.startAnimation(rotate);
					
					// After collapsing the button shows the up arrow; the expand branch sets the
					// down arrow, each combined with a half-turn rotation.
					mapEnlargeButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.contact_arrow_up));
					
					// Flipped when the slide starts, not when it ends, so a tap during the 1000ms
					// animation takes the other branch.
					mapFullSize = false;
					
				}
				else
				{
					// Expand branch: slide the panel up by mapMovement, then anchor it below
					// invisibleViewContactTop when the slide ends.
					TranslateAnimation translate = new TranslateAnimation(0f,
							 0f, 0f,-mapMovement);
					translate.setDuration(1000);
					translate.setAnimationListener(new AnimationListener()
					{
						
						@Override
						public void onAnimationStart(Animation animation)
						{
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation)
						{
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation)
						{
							RelativeLayout.LayoutParams mapHolderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mapAndButtonHeight);

							mapHolderParams.addRule(RelativeLayout.BELOW, R.id.invisibleViewContactTop);
							
							mapAndButtonContact.setLayoutParams(mapHolderParams);
							
							Animation a = new TranslateAnimation(0, 0, 0, 0);
							a.setDuration(1);
							
							mapAndButtonContact.startAnimation(a);
						}
					});
					
					mapAndButtonContact.startAnimation(translate);
					Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_180);
					mapEnlargeButton.startAnimation(rotate);
					mapEnlargeButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.contact_arrow_down));
					mapFullSize = true;
					
				}
				
			}
		});
		
	}

	
	@Override
	public void onStart()
	{
		super.onStart();
		// Set up the map
		if (mMap == null)
		{
			// Retried on each start until mMap is set; on the tablet path mMapFragment is null, so
			// the call throws, the catch prints it and mMap stays null.
			try
			{
				mMap = mMapFragment.getMap();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Set the marker on the map
		try
		{
			// Unboxing null lat/longi or calling a null mMap throws here, and the empty catch
			// leaves the map without a marker. The camera zooms to level 5 on the contact.
			LatLng destination = new LatLng(lat, longi);
			mMap.addMarker(new MarkerOptions().position(destination)
					.title(contactModel.getCompanyName()));
			CameraUpdate cUpdate = CameraUpdateFactory.newLatLngZoom(
					destination, 5);
			mMap.animateCamera(cUpdate);
		} catch (Exception e)
		{
		}
	}	

	private void setupView()
	{

		// Set the action bar title
		((MainActivity) this.getActivity()).setActionBarTitle(getArguments().getString("title"));

		houseNumber = (TextView) fragmentView.findViewById(R.id.houseNumber);
		street = (TextView) fragmentView.findViewById(R.id.street);
		city = (TextView) fragmentView.findViewById(R.id.city);
		country = (TextView) fragmentView.findViewById(R.id.country);
		postcode = (TextView) fragmentView.findViewById(R.id.postcode);
		phoneMobile = (TextView) fragmentView.findViewById(R.id.phoneMobile);
		phoneLandline = (TextView) fragmentView.findViewById(R.id.phoneLandline);
		email = (TextView) fragmentView.findViewById(R.id.email);
		url = (TextView) fragmentView.findViewById(R.id.url);
		companyName = (TextView) fragmentView.findViewById(R.id.companyName);
		linearAddress = (LinearLayout) fragmentView.findViewById(R.id.linearAddress);

		// Tablet counterpart of the phone layout's add image; it also saves through addToContact.
		addButton = (Button) fragmentView.findViewById(R.id.addBtn);

		// Set Buttons Listeners
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addToContact();
			}
		});

		// Clickable TextViews
		setUpClickListeners();
		// Get and set Contact

		if (setContactModel())
		{
			if (GlobalValues.appGuid != null && !GlobalValues.appGuid.equals("null") && !GlobalValues.appGuid.equals(""))
			{
				setData(false);
			}
		}
		else
		{
			Log.e("ContactFragment", "Failed to set up Contact Model");
		}

	}

	private void setUpClickListeners()
	{

		// on Phone number click Action
		phoneLandline.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ACTION_CALL dials at once, which the platform allows only with the CALL_PHONE
				// permission. The number is the displayed text, formatted by setData.
				Intent callIntent = new Intent(Intent.ACTION_CALL);

				callIntent.setData(Uri.parse("tel:" + phoneLandline.getText().toString()));
				startActivity(callIntent);
			}
		});

		// on Phone number click Action
		phoneMobile.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent callIntent = new Intent(Intent.ACTION_CALL);

				callIntent.setData(Uri.parse("tel:" + phoneMobile.getText().toString()));
				startActivity(callIntent);
			}
		});

		// on Mail click Action
		email.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The message/rfc822 type steers the chooser toward mail apps; subject and body
				// start empty, and when no app can handle it a toast is shown.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { "" + email.getText().toString() });
				i.putExtra(Intent.EXTRA_SUBJECT, "");
				i.putExtra(Intent.EXTRA_TEXT, "");
				try
				{
					startActivity(Intent.createChooser(i, "Send mail..."));
				} catch (ActivityNotFoundException ex)
				{
					Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// on Address click Action
		if (GlobalValues.isTablet)
		{
			linearAddress.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Joins the five shown address fields with commas into a geo query centred at
					// 0,0, e.g. "geo:0,0?q=12,High St,Leeds,UK,LS1"; the text goes in as shown.
					String uri = String.format(Locale.ENGLISH, "geo:0,0?q=" + houseNumber.getText().toString() + "," + street.getText().toString() + ","
							+ city.getText().toString() + "," + country.getText().toString() + "," + postcode.getText().toString());
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(intent);
				}
			});
		}

		// on WebAddress click Action
		url.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Check if URL starts with http or https
				String webUrl = url.getText().toString();
				if (!webUrl.startsWith("http://") && !webUrl.startsWith("https://"))
					webUrl = "http://" + webUrl;

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + webUrl));
				startActivity(browserIntent);
			}
		});

	}

	// Reads contact section from database, returns false in case of failure
	private boolean setContactModel()
	{
		boolean didSucceed = false;

		try
		{
			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();

			// Bundle.getInt returns 0 when "sectionId" is absent; only the first matching row is
			// read.
			Cursor c = db.rawQuery("SELECT * FROM Contact WHERE SectionContainerID = " + getArguments().getInt("sectionId"), null);

			// No row leaves contactModel null and returns false; an exception is logged and also
			// returns false.
			if (c.moveToFirst())
			{
				// Found the contact, only one, create and fill the model with
				// data
				contactModel = new ContactModel();

				contactModel.city = c.getString(c.getColumnIndex("city"));

				contactModel.companyName = c.getString(c.getColumnIndex("companyName"));

				contactModel.country = c.getString(c.getColumnIndex("country"));

				contactModel.countyState = c.getString(c.getColumnIndex("countyState"));

				contactModel.email = c.getString(c.getColumnIndex("email"));

				contactModel.houseNumber = c.getString(c.getColumnIndex("houseNumber"));

				contactModel.latitude = c.getString(c.getColumnIndex("latitude"));

				contactModel.longitude = c.getString(c.getColumnIndex("longitude"));

				contactModel.phoneLandline = c.getString(c.getColumnIndex("phoneLandline"));

				contactModel.phoneMobile = c.getString(c.getColumnIndex("phoneMobile"));

				contactModel.postcode = c.getString(c.getColumnIndex("postcode"));

				contactModel.street = c.getString(c.getColumnIndex("street"));

				contactModel.url = c.getString(c.getColumnIndex("url"));

				contactModel.featuredImageId = c.getLong(c.getColumnIndex("featuredImageId"));

				c.close();
				didSucceed = true;
			}
			else
			{
				c.close();
			}
		} catch (Exception e)
		{
			Log.e("ContactFragment", "Error setting contact model - " + e.toString());
			e.printStackTrace();
		}

		return didSucceed;
	}

	private void setData(boolean isNewLayout)
	{
		// An exception in any step is caught at the end and logged, and the steps after it are
		// skipped.
		try
		{
			// Set the data to the TextViews
			if (GlobalValues.isTablet)
			{
				houseNumber.setText(contactModel.getHouseNumber());
				street.setText(contactModel.getStreet());
			}
			else
			{
				// Phone layout only: loads the featured image by id into the header image view.
				GlobalValues.getMediaLoader().displayImageWithId(contactModel.featuredImageId, contactFeaturedImage, 800, null);
				// House number and street share one line; a null part shows as the text "null", so
				// the street line is not hidden by the empty check below.
				String mStreet = contactModel.getHouseNumber() + " " + contactModel.getStreet();
				street.setText(mStreet);
				email.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
				url.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			}
			city.setText(contactModel.getCity());
			country.setText(contactModel.getCountry());
			postcode.setText(contactModel.getPostcode());
			email.setText(contactModel.getEmail());
			url.setText(contactModel.getUrl());
			companyName.setText(contactModel.getCompanyName());

			// Numbers are formatted only when present; an empty or null number leaves the view's
			// existing text, which decides whether its row is hidden below.
			if (contactModel.phoneMobile != null && !contactModel.phoneMobile.equals(""))
			{
				String formattedMobile = PhoneNumberUtils.formatNumber(contactModel.getPhoneMobile());
				phoneMobile.setText(formattedMobile);
			}
			if (contactModel.phoneLandline != null && !contactModel.phoneLandline.equals(""))
			{
				String formattedLandline = PhoneNumberUtils.formatNumber(contactModel.getPhoneLandline());
				phoneLandline.setText(formattedLandline);
			}
			// Each row or field whose shown text is empty is hidden, so later layouts close up
			// around it.
			if (phoneLandline.getText().toString().equals("") || phoneLandline.getText().toString() == null)
			{
				telLinear.setVisibility(View.GONE);
			}
			if (phoneMobile.getText().toString().equals("") || phoneMobile.getText().toString() == null)
			{
				mobLinear.setVisibility(View.GONE);
			}
			
			if (email.getText().toString().equals("") || email.getText().toString() == null)
			{
				emailLinear.setVisibility(View.GONE);
			}
			
			if (url.getText().toString().equals("") || url.getText().toString() == null)
			{
				urlLinear.setVisibility(View.GONE);
			}
			if (street.getText().toString().equals("") || street.getText().toString() == null)
			{
				street.setVisibility(View.GONE);
			}
			if (city.getText().toString().equals("") || city.getText().toString() == null)
			{
				city.setVisibility(View.GONE);
			}
			if (country.getText().toString().equals("") || country.getText().toString() == null)
			{
				country.setVisibility(View.GONE);
			}
			if (postcode.getText().toString().equals("") || postcode.getText().toString() == null)
			{
				postcode.setVisibility(View.GONE);
			}

			
			// Checks the stored strings before decryption. Without coordinates the map panel is
			// hidden and the scroll view fills the space below the header.
			if (!Utils.isLatLngAvailable(contactModel.latitude, contactModel.longitude)){
				mapAndButtonContact.setVisibility(View.GONE);
				RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				scrollParams.addRule(RelativeLayout.BELOW, R.id.imageAndTextContact);
				mainScrollContact.setLayoutParams(scrollParams);
			}else{
				try
				{
					// Decrypt lat-long
					String latString = EncryptionUtils.decryptBase64String(contactModel.latitude);
					// Both values are stored encrypted as Base64; a decrypt or parse failure is
					// printed and leaves lat/longi as they were.
					String longString = EncryptionUtils.decryptBase64String(contactModel.longitude);
					// Sets the variables for GPS Maps.
					lat = Float.parseFloat(latString);
					longi = Float.parseFloat(longString);
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}}
			
			
		} catch (Exception e)
		{
			Log.e("ContactFragment", "Error setting data - " + e.toString());
			e.printStackTrace();
		}

	}

	public void addToContact()
	{

		// Adds the contact to the device's contacts.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// Operation 0 inserts a raw contact with no account; each later insert takes its
		// RAW_CONTACT_ID from operation 0's result through the back reference.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

		// Each field is added only when not null, so an empty string is still written as an entry.
		if (contactModel.companyName != null)
		{
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, contactModel.getCompanyName()).build());
		}

		if (contactModel.phoneLandline != null)
		{
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactModel.getPhoneLandline())
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN).build());
		}
		
		if (contactModel.phoneMobile != null)
		{
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactModel.getPhoneMobile())
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
		}
		
		if (contactModel.email != null)
		{
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contactModel.getEmail()).build());
		}

		// Builds the address as a single comma-separated line
		String mWriteAddr = "";
		// Example: "12", "High St", "Leeds", null country, "LS1" gives "12, High St, Leeds, LS1";
		// with a null postcode the text keeps a trailing ", ".
		if (contactModel.houseNumber != null)
		{
			mWriteAddr += contactModel.getHouseNumber() + ", ";
		}
		if (contactModel.street != null)
		{
			mWriteAddr += contactModel.getStreet() + ", ";
		}
		if (contactModel.city != null)
		{
			mWriteAddr += contactModel.getCity() + ", ";
		}
		if (contactModel.country != null)
		{
			mWriteAddr += contactModel.getCountry() + ", ";
		}
		if (contactModel.postcode != null)
		{
			mWriteAddr += contactModel.getPostcode() + "";
		}

		// Empty only when all five address parts are null; then no postal entry is written.
		if (!mWriteAddr.equalsIgnoreCase(""))
		{
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, mWriteAddr).build());
		}

		try
		{
			// All operations go to the contacts provider in one batch; any exception is printed
			// and reported with a failure toast.
			getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			Toast.makeText(this.getActivity(), "Contact Saved", Toast.LENGTH_SHORT).show();
		} catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this.getActivity(), "Failed to Save Contact", Toast.LENGTH_SHORT).show();
		}
	}
}
