/*
 * Shows one gallery as a swipeable pager of images with a fading title and description panel.
 * Items come from fragment arguments, from the local SQLite GalleryItems table, or from the Flickr
 * REST API. onCreateView picks the source: passed items go straight to setupView, database items
 * are read by getGallerySection and then populateData, and Flickr photos are fetched by
 * GetFlickrPhotos, whose onPostExecute calls setupView. setupView must run only after
 * galleryItemArray or flickrItemArray is filled, because it sizes controls and builds the pager
 * adapter from those lists. The static isImage flag records whether the description is shown and
 * is shared by every instance; toggleInfo flips it, and two activity broadcasts drive a tablet
 * thumbnail scrubber that can show, hide and move the main pager.
 */
package com.raldevia.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.JazzyViewPager.TransitionEffect;
import com.raldevia.adapters.GalleryItemImageAdapter;
import com.raldevia.adapters.GalleryScrubberPagerAdapter;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.FlickrModel;
import com.raldevia.databasemodel.GalleryItemModel;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryItemFragment extends SherlockFragment {
	private View fragmentView;
	/**
	 * True while only the image shows and false while the description panel is open; because it is
	 * static, the mode carries over to the next instance, and setupView reads it when deciding
	 * whether to show the description.
	 */
	public static boolean isImage = true;
	private FragmentManager fragmentManager;
	private JazzyViewPager mJazzy;
	private TextView titleGallery, textGallery;
	/**
	 * Row id of this section's Gallery record, set by getGallerySection and used by populateData
	 * as the parentId filter; it stays 0 until a row is found.
	 */
	private int gallerySectionId = 0;
	private ArrayList<GalleryItemModel> galleryItemArray;
	private ArrayList<FlickrModel> flickrItemArray;
	/**
	 * Flickr account details read from the Gallery row and passed through
	 * EncryptionUtils.decryptBase64String before GetFlickrPhotos receives them.
	 */
	private String flickrUserName, flickrAPIKey, flickrAPISecret;
	private LinearLayout textGalleryDetail;
	private FrameLayout frameImage;
	private ScrollView scrollDesc;
	/**
	 * Index of the page shown in the main pager; it comes from the StartPosition argument, is
	 * forced to 0 for database loads, and is updated in onPageSelected.
	 */
	private int currentPosition;
	private Button moreInfo, closeItem, galleryMap;
	private int newWidth, orientation, width, height, newHeight;
	private RelativeLayout leftArrowContainer, rightArrowContainer;
	private ImageView leftArrow, rightArrow;
	int ik = 0;
	private ViewPager scrubber;
	private FrameLayout scrubberFrame;
	private GalleryItemImageAdapter galleryItemImageAdapter;
	/**
	 * Chooses which list supplies titles and texts; it is true when the argument says so or when
	 * the section's Gallery row names a Flickr user.
	 */
	private boolean isFlickrGallery;
	private Bitmap bitmap;
	/**
	 * Tablet carousel mode: it hides the action bar, uses the RotateDown transition, builds the
	 * scrubber and suppresses the options menu.
	 */
	private boolean carouselAnimation;
	private int mJazzyHeight, mJazzyWidth;
	/**
	 * Whether the tablet scrubber strip is visible; toggleScrubberReceiver flips it on each
	 * broadcast.
	 */
	private boolean scrubberShowing;
	/**
	 * When the caller sets this, the right arrow is hidden at the end of setup.
	 */
	private boolean fromGallery = false;
	                            
	/**
	 * Work happens only when GlobalValues.appGuid is non-null and is neither "null" nor empty;
	 * otherwise the bare inflated layout is returned and no receivers are registered.
	 */
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		fragmentView = inflater.inflate(R.layout.gallery_item_fragment,
				container, false);
		fragmentManager = getFragmentManager();

		// Only tablets get an options menu, and onOptionsItemSelected acts on items only on
		// tablets too.
		if (GlobalValues.isTablet) {
			this.setHasOptionsMenu(true);
		}

		if (GlobalValues.appGuid != null && !GlobalValues.appGuid.equals("null")
				&& !GlobalValues.appGuid.equals("")) {
			isFlickrGallery = getArguments().getBoolean("isFlickrGallery");
			if (!isFlickrGallery) {
				galleryItemArray = getArguments().getParcelableArrayList(
						"GalleryItems");
			} else {
				flickrItemArray = getArguments().getParcelableArrayList(
						"GalleryItems");
			}
			// A non-Flickr argument can still be a Flickr section if its Gallery row names a
			// Flickr user; in that case flickrItemArray is null here and the photos are fetched
			// below.
			if (!isFlickrGallery) {
				isFlickrGallery = checkIfFlickrGallery();
			}

			currentPosition = getArguments().getInt("StartPosition");
			carouselAnimation = getArguments().getBoolean("animate");
			fromGallery = getArguments().getBoolean("fromGallery");

			// Three paths lead to setupView: passed items go at once, database items go after both
			// queries succeed, and Flickr photos go only after the background task finishes. If a
			// query returns false, setupView never runs and the views stay unconfigured.
			if (!isFlickrGallery) {
				// No items were passed, so the gallery is rebuilt from the database, starting at
				// the first page with the carousel animation on.
				if (galleryItemArray == null) {
					galleryItemArray = new ArrayList<GalleryItemModel>();
					currentPosition = 0;
					carouselAnimation = true;
					((MainActivity) getActivity())
							.setActionBarTitle(getArguments()
									.getString("title"));
					if (getGallerySection()) {
						if (populateData()) {
							setupView();
						}
					}
				} else {
					setupView();
				}
			} else {
				if (flickrItemArray == null) {
					if (getGallerySection()) {
						flickrItemArray = new ArrayList<FlickrModel>();
						new GetFlickrPhotos(flickrUserName, flickrAPIKey,
								flickrAPISecret, flickrItemArray).execute();
					}
				} else {
					setupView();
				}
			}

			// The receivers are registered with the activity, so they hear broadcasts with these
			// actions sent through the activity context; onDestroy unregisters them.
			try {
				this.getActivity().registerReceiver(scrubberSelectedReceiver,
						new IntentFilter("Scrubber_Selected"));
				this.getActivity().registerReceiver(toggleScrubberReceiver,
						new IntentFilter("Scrubber_Display_Activated"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return fragmentView;
	}

	/**
	 * Binds the views, sizes the controls from the screen dimensions and attaches the pager
	 * adapter; it reads galleryItemArray sizes and latitudes, so the list must be filled first.
	 */
	private void setupView() {
		// A Flickr gallery reads its items from flickrItemArray; the item checks below get one
		// unlocated entry per photo.
		if (isFlickrGallery) {
			galleryItemArray = new ArrayList<GalleryItemModel>();
			for (int i = 0; i < flickrItemArray.size(); i++)
				galleryItemArray.add(new GalleryItemModel());
		}
		// Lets the device rotate freely while the gallery is open.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		mJazzy = (JazzyViewPager) fragmentView.findViewById(R.id.jazzy_pager);
		mJazzy.setBackgroundColor(Color.TRANSPARENT);
        mJazzy.setBackgroundResource(R.color.transparent);
        // Tablets in carousel mode, and phones opened from any menu position other than 0, hide
        // the action bar; onDestroy shows it again.
        if (GlobalValues.isTablet && carouselAnimation) {
        	((SherlockFragmentActivity) getActivity()).getSupportActionBar().hide();
        	mJazzy.setTransitionEffect(TransitionEffect.RotateDown);
        } else if(!GlobalValues.isTablet && GlobalValues.currentMenuPosition != 0) {
        	((SherlockFragmentActivity) getActivity()).getSupportActionBar().hide();
        }

		textGalleryDetail = (LinearLayout) fragmentView
				.findViewById(R.id.textGalleryDetail);
		titleGallery = (TextView) fragmentView.findViewById(R.id.titleGallery);
		textGallery = (TextView) fragmentView.findViewById(R.id.textGallery);
		frameImage = (FrameLayout) fragmentView.findViewById(R.id.frame1);
		scrollDesc = (ScrollView) fragmentView.findViewById(R.id.scrollDesc);
		scrubberFrame = (FrameLayout) fragmentView
				.findViewById(R.id.scrubberFrame);
		scrubber = (ViewPager) fragmentView.findViewById(R.id.scrubberPager);
		moreInfo = (Button) fragmentView.findViewById(R.id.moreInfo);
		closeItem = (Button) fragmentView.findViewById(R.id.closeItem);
		galleryMap = (Button) fragmentView.findViewById(R.id.galleryMap);
		leftArrowContainer = (RelativeLayout) fragmentView
				.findViewById(R.id.leftArrowContainer);
		rightArrowContainer = (RelativeLayout) fragmentView
				.findViewById(R.id.rightArrowContainer);
		leftArrow = (ImageView) fragmentView.findViewById(R.id.leftArrowImage);
		rightArrow = (ImageView) fragmentView
				.findViewById(R.id.rightArrowImage);

		CustomScreenDimensions dims = Utils.getScreenDimensions(getActivity());
		orientation = dims.getOrientation();
		width = dims.getWidth();
		height = dims.getHeight();
		// A 4:3 image height computed from the width with integer division first: width 1080 gives
		// 270 * 3 = 810, and width 1083 also gives 810.
		newHeight = (width / 4) * 3;
		if (GlobalValues.isTablet) {
			moreInfo.setVisibility(View.GONE);
			closeItem.setVisibility(View.GONE);
			leftArrowContainer.setVisibility(View.GONE);
			rightArrowContainer.setVisibility(View.GONE);
		} else {
			int size = 0;
			int buttonSize = 0;
			// Phone controls are a tenth of the width in portrait and a fourteenth in landscape: a
			// width of 1080 gives 108 pixels and a width of 1920 gives 137.
			if (dims.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				size = width / 10;
				buttonSize = width / 10;
			} else {
				size = width / 14;
				buttonSize = width / 14;
			}

			LayoutParams moreInfoParams = new RelativeLayout.LayoutParams(
					buttonSize, buttonSize);
			moreInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			moreInfoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			final float scale = getResources().getDisplayMetrics().density;
			// Converts 20dp to pixels, with the 0.5 rounding to the nearest pixel: density 2.0
			// gives 40 and density 1.5 gives 30.
			int pixelMargin = (int) (20 * scale + 0.5f);
			moreInfoParams.setMargins(pixelMargin, pixelMargin, pixelMargin,
					pixelMargin);
			moreInfo.setLayoutParams(moreInfoParams);

			LayoutParams closeItemParams = new RelativeLayout.LayoutParams(
					buttonSize, buttonSize);
			closeItemParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeItemParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeItemParams.setMargins(pixelMargin, pixelMargin, pixelMargin,
					pixelMargin);
			closeItem.setLayoutParams(closeItemParams);
			
			// At menu position 0, a gallery with fewer than two items has no close button.
			if (GlobalValues.currentMenuPosition == 0) {
				if (galleryItemArray.size() < 2) {
					closeItem.setVisibility(View.GONE);
				}
			}

			LayoutParams galleryMapParams = new RelativeLayout.LayoutParams(
					buttonSize, buttonSize);
			galleryMapParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			galleryMapParams.addRule(RelativeLayout.RIGHT_OF, R.id.moreInfo);
			galleryMapParams.setMargins(pixelMargin, pixelMargin, pixelMargin,
					pixelMargin);
			galleryMap.setLayoutParams(galleryMapParams);

			moreInfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleInfo();
				}

			});

			closeItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Fetches the manager again at click time instead of using the value stored
					// during onCreateView.
					fragmentManager = getFragmentManager();
					try {
						if (fragmentManager.getBackStackEntryCount() > 0) {
							// Resets the shared mode so the next gallery opens image-only.
							isImage = true;
							Log.i("listTest",
									"backStack = "
											+ fragmentManager
													.getBackStackEntryCount());
							fragmentManager.popBackStack();
						} else {
							Log.i("listTest", "No backstack");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			galleryMap.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Opens a map for the current page's coordinates and title, replacing
					// frame_container and adding the change to the back stack so Back returns
					// here.
					SherlockFragment fragment = new MapFragment();
					Bundle args = new Bundle();
					args.putBoolean("topLevelMap", false);
					args.putFloat("latFloat", galleryItemArray.get(mJazzy.getCurrentItem()).latitude);
					args.putFloat("longFloat", galleryItemArray.get(mJazzy.getCurrentItem()).longitude);
					args.putString("linkedTitle", galleryItemArray.get(mJazzy.getCurrentItem()).getTitle());
					fragment.setArguments(args);
					
					//This is the transaction to do the fragment switch
					FragmentTransaction ft = getFragmentManager().beginTransaction();

					ft.replace(R.id.frame_container, fragment).addToBackStack(null).commit();
				}
			});

			// One params object serves both arrows, since each arrow sits in its own container.
			LayoutParams arrowParams = new RelativeLayout.LayoutParams(
					size, size);
			arrowParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			leftArrow.setLayoutParams(arrowParams);
			rightArrow.setLayoutParams(arrowParams);
		}

		// Tablets center a 4:3 image frame; phones give the description panel the bottom third of
		// the screen height, for example 640 of 1920 pixels.
		if (GlobalValues.isTablet) {
			LayoutParams frameImageParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, newHeight);
			frameImageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			frameImage.setLayoutParams(frameImageParams);
		} else {
			LayoutParams scrollDescParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, height / 3);
			scrollDescParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			scrollDesc.setLayoutParams(scrollDescParams);
		}

		// An empty list makes the lookup throw; the error is logged so the rest of the setup still
		// runs.
		try {
			setTextViewText(titleGallery, textGallery, currentPosition);
		} catch (Exception e) {
			Log.e("GalleryItemFragment",
					"Error loading gallery HTML - " + e.toString());
			e.printStackTrace();
		}

		mJazzy.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			// positionOffset is how far the drag has gone from position toward position + 1. The
			// text crossfades through zero at the midpoint, showing the old item's text before it
			// and the next item's text after it.
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				float number;
				// Settled on a page: the text is fully opaque, and the map button is too if that
				// page has a latitude.
				if (positionOffset == 0) {
					textGalleryDetail.setAlpha(1);
					if (!galleryItemArray.isEmpty() && galleryItemArray.get(position).latitude != 0.0F) {
						galleryMap.setAlpha(1);
					}
				} else if (positionOffset == 0.5) {
					textGalleryDetail.setAlpha(0);
				} else if (positionOffset < 0.5) {
					setTextViewText(titleGallery, textGallery, position);
					number = 1 - (positionOffset * 2);
					textGalleryDetail.setAlpha(number);
					// Fades the right arrow when the page being approached is the last one.
					if (position + 1 == galleryItemArray.size() - 1) {
						rightArrowContainer.setAlpha(number);
					}
					// position + 1 exists here because a nonzero offset means a following page is
					// in view; a latitude of 0 counts as no location throughout this class.
					if (galleryItemArray.get(position+1).latitude == 0.0F) {
						galleryMap.setAlpha(number);
					}
				} else {
					setTextViewText(titleGallery, textGallery, position + 1);
					// Second half of the drag: number rises from 0 to 1, for example offset 0.75
					// gives 0.25 * 2 = 0.5, while the next item's text is shown.
					number = (float) ((positionOffset - 0.5) * 2);
					textGalleryDetail.setAlpha(number);
					// Leaving the first page fades the left arrow in step with the text.
					if (position == 0) {
						leftArrowContainer.setAlpha(number);
					}
					if (galleryItemArray.get(position).latitude == 0.0F) {
						galleryMap.setAlpha(number);
					}
				}
			}

			// Each newly selected page resets the description scroll and refreshes the text. On
			// phones it also shows each arrow except at its own end of the list, and shows the map
			// button only for a located item.
			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				scrollDesc.scrollTo(0, 0);
				setTextViewText(titleGallery, textGallery, currentPosition);
				if(!GlobalValues.isTablet) {
					if (position != 0) {
						leftArrowContainer.setVisibility(View.VISIBLE);
						leftArrowContainer.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mJazzy.setCurrentItem(mJazzy.getCurrentItem() - 1, true);
							}
						});
					} else {
						leftArrowContainer.setVisibility(View.GONE);
					}
					if (position != galleryItemArray.size() - 1) {
						rightArrowContainer.setVisibility(View.VISIBLE);
						rightArrowContainer.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mJazzy.setCurrentItem(mJazzy.getCurrentItem() + 1, true);
							}
						});
					} else {
						rightArrowContainer.setVisibility(View.GONE);
					}
					if (galleryItemArray.get(mJazzy.getCurrentItem()).latitude != 0.0F) {
						galleryMap.setVisibility(View.VISIBLE);
					} else {
						galleryMap.setVisibility(View.GONE);
					}
				}
			}
		});

		// The adapter receives the flag and both lists, so it can draw either Flickr photos or
		// database items against the same pager.
		galleryItemImageAdapter = new GalleryItemImageAdapter(this.getSherlockActivity(),
				isFlickrGallery, galleryItemArray, flickrItemArray, mJazzy);
		mJazzy.setAdapter(galleryItemImageAdapter);
		mJazzy.setCurrentItem(currentPosition);

		if (!GlobalValues.isTablet) {
			// The starting page gets the same end-of-list arrow rule that onPageSelected applies
			// after a swipe.
			if (currentPosition == 0) {
				leftArrowContainer.setVisibility(View.GONE);
			}
			
			if (currentPosition == galleryItemArray.size() - 1) {
				rightArrowContainer.setVisibility(View.GONE);
			}
		}

		// Default arrow listeners; on phones, onPageSelected replaces them with listeners that do
		// the same thing.
		leftArrowContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mJazzy.setCurrentItem(mJazzy.getCurrentItem() - 1, true);
			}
		});

		rightArrowContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mJazzy.setCurrentItem(mJazzy.getCurrentItem() + 1, true);
			}
		});
		
		// Tablet carousel scrubber: a thumbnail pager that shares galleryItemArray and the main
		// pager. Its page margin comes from a dimension resource chosen by orientation, and its
		// frame is a third of mJazzyHeight tall along the bottom.
		if (GlobalValues.isTablet && carouselAnimation) {
			GalleryScrubberPagerAdapter scrubberAdapter = new GalleryScrubberPagerAdapter(
					((SherlockFragmentActivity) getActivity()), mJazzy,
					mJazzyHeight, mJazzyWidth, galleryItemArray);

			scrubber.setCurrentItem(currentPosition);
			scrubber.setAdapter(scrubberAdapter);
			// Keeps every thumbnail page built by setting the offscreen limit to the item count.
			scrubber.setOffscreenPageLimit(galleryItemImageAdapter.getCount());
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				scrubber.setPageMargin(getResources()
						.getDimensionPixelOffset(
								R.dimen.viewpager_margin_huge));
			} else {
				scrubber.setPageMargin(getResources()
						.getDimensionPixelOffset(
								R.dimen.viewpager_margin_huge_landscape));
			}

			RelativeLayout.LayoutParams scrubberFrameParams = new RelativeLayout.LayoutParams(
					mJazzyWidth, mJazzyHeight / 3);
			scrubberFrameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			scrubberFrame.setLayoutParams(scrubberFrameParams);

			// The scrubber starts hidden; toggleScrubberReceiver shows it on the first broadcast.
			scrubberShowing = false;
		}
		if (fromGallery) {
			rightArrowContainer.setVisibility(View.GONE);
		}
		
		// The isEmpty check guards the lookup when the list has no items.
		if (!GlobalValues.isTablet && !galleryItemArray.isEmpty() && galleryItemArray.get(mJazzy.getCurrentItem()).latitude != 0.0F) {
			galleryMap.setVisibility(View.VISIBLE);
		}
		
		// Reopens the description if an earlier gallery left the shared mode open.
		if (!isImage) {
			scrollDesc.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the title and text for position from flickrItemArray or galleryItemArray, chosen by
	 * isFlickrGallery. An empty title hides the title view and shows the text alone; otherwise the
	 * text is pushed one line below the title with the system line separator. A position outside
	 * the list throws from the lookup.
	 */
	public void setTextViewText(TextView titleGallery, TextView textGallery,
			int position) {
		String title, text;

		if (isFlickrGallery) {
			title = flickrItemArray.get(position).title;
			text = flickrItemArray.get(position).description;
		} else {
			title = galleryItemArray.get(position).getTitle();
			text = galleryItemArray.get(position).getText();
		}
		if (title.equals("")) {
			titleGallery.setVisibility(View.GONE);
			textGallery.setText(text);
		} else {
			titleGallery.setVisibility(View.VISIBLE);
			text = System.getProperty("line.separator") + text;
			titleGallery.setText(title);
			textGallery.setText(text);
		}
	}

	/**
	 * Flips isImage and lays out the image and description for the current device and orientation.
	 * It re-reads the screen dimensions on each call, so a rotation since setup is taken into
	 * account.
	 */
	public void toggleInfo() {
		CustomScreenDimensions dims = Utils.getScreenDimensions(getActivity());
		orientation = dims.getOrientation();
		if (GlobalValues.isTablet && orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (isImage) {
				LayoutParams frameImageParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, newHeight);
				// A rule value of 0 turns CENTER_IN_PARENT off, so the image frame moves up to
				// make room for the visible description.
				frameImageParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);

				frameImage.setLayoutParams(frameImageParams);
				scrollDesc.setVisibility(View.VISIBLE);
				isImage = false;
			} else {
				// Recomputes the 4:3 height from the current width before recentering the image on
				// its own.
				int width = dims.getWidth();
				height = dims.getHeight();
				newHeight = (width / 4) * 3;

				LayoutParams frameImageParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, newHeight);
				frameImageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				frameImage.setLayoutParams(frameImageParams);
				scrollDesc.setVisibility(View.GONE);
				isImage = true;
			}
		} else if (GlobalValues.isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (isImage) {
				height = dims.getHeight();
				// Tablet landscape: the image takes a 4:3 width from the height left after the
				// options bar. For example, height 1200 with a 100 pixel bar gives (1100 / 3) * 4
				// = 366 * 4 = 1464, and on a 1920 wide screen the description gets the remaining
				// 456.
				newWidth = ((height - getResources().getDimensionPixelSize(
						R.dimen.extra_options_bar_height)) / 3) * 4;
				int width = dims.getWidth();
				int newScrollWidth = width - newWidth;

				LayoutParams photoParams = new RelativeLayout.LayoutParams(
						newWidth, RelativeLayout.LayoutParams.MATCH_PARENT);

				frameImage.setLayoutParams(photoParams);

				LayoutParams scrollDescParams = new RelativeLayout.LayoutParams(
						newScrollWidth, RelativeLayout.LayoutParams.MATCH_PARENT);

				// The description sits below the header and to the right of the image frame.
				scrollDescParams.addRule(RelativeLayout.BELOW, R.id.header);
				scrollDescParams.addRule(RelativeLayout.RIGHT_OF, R.id.frame1);
				scrollDesc.setLayoutParams(scrollDescParams);
				scrollDesc.setVisibility(View.VISIBLE);
				isImage = false;
			} else {
				// Closing the description gives the image the full screen width.
				newWidth = dims.getWidth();

				LayoutParams frameImageParams = new RelativeLayout.LayoutParams(
						newWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
				frameImage.setLayoutParams(frameImageParams);
				scrollDesc.setVisibility(View.GONE);
				isImage = true;
			}
		} else if (!GlobalValues.isTablet) {
			if (isImage) {
				scrollDesc.setVisibility(View.VISIBLE);
				isImage = false;
			} else {
				scrollDesc.setVisibility(View.GONE);
				isImage = true;
			}
		}
	}

	/**
	 * Stores the shared image/description mode under the isImage key in the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isImage", isImage);
	}

	/**
	 * Carousel mode shows no gallery menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu items for use in the action bar
		if (!carouselAnimation) {
			inflater.inflate(R.menu.gallery_menu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (GlobalValues.isTablet) {
			// Handle presses on the action bar items
			switch (item.getItemId()) {
			case R.id.galleryInformation:
				toggleInfo();
				// Announces the toggle through LocalBroadcastManager, which delivers only to
				// receivers registered with it, not to the activity-level receivers of this class.
				Intent i = new Intent("imageToggle");
				LocalBroadcastManager.getInstance(getActivity())
						.sendBroadcast(i);
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Restores the action bar that setupView or the scrubber hid, then unregisters both receivers.
	 * Each unregister has its own try, so if one fails, for example with an
	 * IllegalArgumentException because onCreateView skipped registration, the other still runs.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		((SherlockFragmentActivity) getActivity()).getSupportActionBar().show();

		try {
			// The bitmap is recycled and the field is cleared, so a later pass finds null and
			// skips it.
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		} catch (Exception e) {
		}

		try {
			this.getActivity().unregisterReceiver(toggleScrubberReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			this.getActivity().unregisterReceiver(scrubberSelectedReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the first Gallery row for the sectionId argument. It returns true only when that row's
	 * stored, not yet decoded, flickrUserName is non-null and non-empty; it returns false when no
	 * row exists or any step throws.
	 */
	private boolean checkIfFlickrGallery() {
		boolean isFlickrGallery = false;
		try {
			SQLiteDatabase db = GlobalValues.getDatabaseHelper()
					.getSQLDatabase();

			String sectionId = String.valueOf(getArguments().getInt("sectionId"));
			String query = "SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + sectionId;
			Cursor c = db.rawQuery(query, null);

			if (c.moveToFirst()) {
				String flickrUserName = c.getString(c.getColumnIndex("flickrUserName"));
				if (flickrUserName != null && !flickrUserName.equals("")) {
					isFlickrGallery = true;
				} else {
					isFlickrGallery = false;
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			isFlickrGallery = false;
		}
		return isFlickrGallery;
	}

	/**
	 * Loads the first Gallery row for the section: its rowid becomes gallerySectionId for
	 * populateData, and its three Flickr columns are decoded into the fields that GetFlickrPhotos
	 * needs. It returns true only when a row was found; with no row the fields are left unchanged
	 * and the result is false.
	 */
	private boolean getGallerySection() {
		boolean result = false;
		try {
			SQLiteDatabase db = GlobalValues.getDatabaseHelper()
					.getSQLDatabase();

			String sectionId = String.valueOf(getArguments().getInt("sectionId"));
			String query = "SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + sectionId;
			Cursor c = db.rawQuery(query, null);

			if (c.moveToFirst()) {
				gallerySectionId = c.getInt(c.getColumnIndex("rowid"));

				flickrUserName = c.getString(c.getColumnIndex("flickrUserName"));
				flickrAPIKey = c.getString(c.getColumnIndex("flickrAPIKey"));
				flickrAPISecret = c
						.getString(c.getColumnIndex("flickrAPISecret"));
				flickrUserName = EncryptionUtils.decryptBase64String(flickrUserName);
				flickrAPIKey = EncryptionUtils.decryptBase64String(flickrAPIKey);
				flickrAPISecret = EncryptionUtils.decryptBase64String(flickrAPISecret);

				result = true;
			}
			c.close();
		} catch (Exception e) {
			Log.e("GalleryItemFragment", "Error Getting Gallery - "
					+ e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Appends every GalleryItems row whose parentId is gallerySectionId to galleryItemArray in
	 * ascending sortPosition, so the list must already exist. No rows still returns true, which
	 * gives setupView an empty list; any exception returns false, and setupView is then skipped.
	 */
	private boolean populateData() {
		boolean result = false;
		try {
			SQLiteDatabase db = GlobalValues.getDatabaseHelper()
					.getSQLDatabase();
			Cursor c = db.rawQuery("SELECT * from GalleryItems WHERE parentId = " + gallerySectionId + " ORDER BY sortPosition ASC",
					null);
			if (c.moveToFirst()) {
				do {
					GalleryItemModel galleryItemModel = new GalleryItemModel();
					galleryItemModel.galleryTitle = c.getString(c
							.getColumnIndex("galleryTitle"));
					galleryItemModel.galleryText = c.getString(c
							.getColumnIndex("galleryText"));
					galleryItemModel.galleryTextHTML = c.getString(c
							.getColumnIndex("galleryTextHTML"));
					galleryItemModel.sortPosition = c.getInt(c
							.getColumnIndex("sortPosition"));
					galleryItemModel.imageId = c.getInt(c
							.getColumnIndex("imageId"));
					galleryItemArray.add(galleryItemModel);
				} while (c.moveToNext());
			}

			c.close();
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Tablet-only scrubber toggle: showing it first moves it to the current page and also shows
	 * the action bar, while hiding it hides both.
	 */
	private BroadcastReceiver toggleScrubberReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (GlobalValues.isTablet) {
				if (!scrubberShowing) {
					scrubber.setCurrentItem(currentPosition);
					scrubberFrame.setVisibility(View.VISIBLE);
					((SherlockFragmentActivity) getActivity()).getSupportActionBar().show();
				} else {
					scrubberFrame.setVisibility(View.GONE);
					((SherlockFragmentActivity) getActivity()).getSupportActionBar().hide();
				}
				scrubberShowing = !scrubberShowing;
			}
		}
	};

	/**
	 * Jumps the main pager, without animation, to the position extra sent by the scrubber. It sets
	 * the adapter again first and restores the RotateDown effect; the intent must carry extras
	 * with a position.
	 */
	private BroadcastReceiver scrubberSelectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mJazzy.setAdapter(galleryItemImageAdapter);
			mJazzy.setCurrentItem(intent.getExtras().getInt("position"), false);
			mJazzy.setTransitionEffect(JazzyViewPager.TransitionEffect.RotateDown);
		}
	};

	/**
	 * Resolves the user name to a Flickr user id, then fetches that user's public photos with
	 * descriptions. It appends one FlickrModel per photo to the list it was given, which is the
	 * fragment's flickrItemArray, so setupView in onPostExecute sees the filled list.
	 */
	private class GetFlickrPhotos extends AsyncTask<Void, Void, Void> {
		private String flickrBaseUrl = "https://api.flickr.com/services/rest/?method=";
		private String requestUserIdURL;
		private String requestPhotosetURL;
		private String jsonWithUserId;
		private String jsonWithPhotoDetails;
		private String flickrUserId = "";
		private String flickrUserName;
		private String flickrAPIKey;
		private String flickrAPISecret;
		private int numberOfImages = 0;
		private ArrayList<FlickrModel> flickrGalleryItemArray;

		public GetFlickrPhotos(String flickrUserName, String flickrAPIKey,
				String flickrAPISecret,
				ArrayList<FlickrModel> flickrGalleryItemArray) {
			this.flickrUserName = flickrUserName;
			this.flickrAPIKey = flickrAPIKey;
			this.flickrAPISecret = flickrAPISecret;
			this.flickrGalleryItemArray = flickrGalleryItemArray;
			// The user name is URI-encoded because it goes into the query string; nojsoncallback=1
			// requests plain JSON.
			requestUserIdURL = "flickr.people.findByUsername&api_key="
					+ flickrAPIKey + "&username=" + Uri.encode(flickrUserName)
					+ "&format=json&nojsoncallback=1";
		}

		protected Void doInBackground(Void... input) {
			jsonWithUserId = returnJSON(flickrBaseUrl + requestUserIdURL);

			// Uses org.json to pull out the user object and Gson to read its id. A failed request
			// returns an empty string, so new JSONObject throws, and flickrUserId stays empty for
			// the next request.
			try {
				// Create JSON object from the String
				JSONObject json = new JSONObject(jsonWithUserId);

				JsonParser parser = new JsonParser();

				flickrUserId = parser.parse(json.getJSONObject("user").toString())
						.getAsJsonObject().get("id").getAsString();
			} catch (JSONException e) {
				Log.e("GalleryItemFragment",
						"Error parsing id - " + e.toString());
				e.printStackTrace();
			}

			requestPhotosetURL = "flickr.people.getPublicPhotos&api_key="
					+ flickrAPIKey + "&user_id=" + flickrUserId
					+ "&extras=description&format=json&nojsoncallback=1";

			jsonWithPhotoDetails = returnJSON(flickrBaseUrl
					+ requestPhotosetURL);

			try {
				// Create JSON object from the String
				JSONObject json = new JSONObject(jsonWithPhotoDetails);

				JsonParser parser = new JsonParser();

				JsonObject jsonObject = parser.parse(json.getJSONObject("photos").toString())
						.getAsJsonObject();

				// numberOfImages takes the reported total, but the list grows by the length of the
				// photo array, whatever total says.
				numberOfImages = jsonObject.get("total").getAsInt();

				JsonArray jsonArray = jsonObject.get("photo").getAsJsonArray();

				for (JsonElement element : jsonArray) {
					JsonObject jsonObj = element.getAsJsonObject();
					FlickrModel flickrModel = new FlickrModel();
					flickrModel.id = jsonObj.get("id").getAsString();
					flickrModel.secret = jsonObj.get("secret").getAsString();
					flickrModel.server = jsonObj.get("server").getAsString();
					flickrModel.farm = jsonObj.get("farm").getAsInt();
					
					// The entry is added before its title and description are set; the list holds
					// this same object, so those fields still appear on the stored entry.
					flickrGalleryItemArray.add(flickrModel);
					flickrModel.title = jsonObj.get("title") .getAsString();
					flickrModel.description = jsonObj.get("description").getAsJsonObject().get("_content").getAsString();
				}

			} catch (JSONException e) {
				Log.e("GalleryItemFragment",
						"Error parsing photoset - " + e.toString());
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(Void input) {
			super.onPostExecute(input);
			// onPostExecute runs on the main thread, which is where the views must be set up once
			// the photos are in, while the fragment is still attached.
			if (isAdded())
				setupView();
		}

		/**
		 * Makes a blocking GET and joins the response lines without separators. A non-200 status
		 * returns an empty string, and an I/O failure returns whatever was read before it; the
		 * call runs off the main thread here because doInBackground invokes it.
		 */
		private String returnJSON(String jsonURL) {
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(jsonURL);
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
				} else {
					Log.e("GalleryItemFragment", "Failed to get JSON object");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return builder.toString();
		}
	}
}
