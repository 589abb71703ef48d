/*
 * Builds list rows for a mixed feed of news items, downloadable media files and app sections, and
 * opens the matching screen when a row is tapped. The layout number given at construction picks
 * the mode: 4 shows one item per row, with a large hero image on the first portrait row, while 5
 * shows a full-width first tile and then pairs of tiles side by side. getView builds each row, and
 * in mode 5 it hands each tile to setUpView to fill. Both tag every clickable view with its index
 * in listItems, so the shared listItemClicked listener can look the item up again. The listener
 * then replaces the fragment in frame_container, starts a PDF or video activity, or starts a media
 * download, and sends analytics through MainActivity for the item, section, PDF and video cases.
 */
package com.raldevia.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.artifex.mupdf.MuPDFActivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.ListChildModel;
import com.raldevia.databasemodel.ListItemModel;
import com.raldevia.databasemodel.MediaModel;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.enums.MediaType;
import com.raldevia.enums.SectionType;
import com.raldevia.fragments.ContactFragment;
import com.raldevia.fragments.FeedbackFragment;
import com.raldevia.fragments.GalleryFragment;
import com.raldevia.fragments.GalleryItemFragment;
import com.raldevia.fragments.ItemsListFragment;
import com.raldevia.fragments.ItemsPageFragment;
import com.raldevia.fragments.MapFragment;
import com.raldevia.fragments.PageFragment;
import com.raldevia.fragments.RssFragment;
import com.raldevia.fragments.SimpleFragment;
import com.raldevia.fragments.WebFragment;
import com.raldevia.fragments.YoutubeFragment;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.raldevia.youtubeplugin.MediaStream;
import com.jaldatro.NewsApp.R;

import java.io.File;
import java.util.ArrayList;

/**
 * As a BaseAdapter its rows come from getCount and getView; the models in listItems are only read
 * here, never changed.
 */
public class HeroItemListAdapter extends BaseAdapter
{
	/**
	 * Used for the layout inflater, resources, network checks and the window service in
	 * getScreenOrientation.
	 */
	private Context ctx;

	/**
	 * Must be a MainActivity, since click handling casts it to send analytics; it also supplies
	 * the fragment manager and the screen size.
	 */
	private SherlockFragmentActivity fragmentActivity;

	/**
	 * Display mode: 4 gives single rows with a hero first row, 5 gives a full-width first tile
	 * followed by two tiles per row; for any other value getView builds nothing and returns the
	 * view it was given.
	 */
	private int layout;

	/**
	 * Read once in the constructor and used for every image size, so it does not follow later size
	 * changes unless the adapter is rebuilt.
	 */
	private int displayWidth;

	/**
	 * Held by reference as passed in; each element is handled as exactly a ListItemModel, exactly
	 * a MediaModel, or otherwise cast to SectionContainer.
	 */
	private ArrayList<ListChildModel> listItems;

	/**
	 * Cached from fragmentActivity; every tap that opens a page replaces R.id.frame_container
	 * through it.
	 */
	private FragmentManager fragmentManager;

	public HeroItemListAdapter(Context ctx, ArrayList<ListChildModel> newsListItems, int layout,
			SherlockFragmentActivity fragmentActivity)
	{
		this.ctx = ctx;
		this.listItems = newsListItems;
		this.fragmentActivity = fragmentActivity;
		this.layout = layout;
		this.fragmentManager = this.fragmentActivity.getSupportFragmentManager();

		CustomScreenDimensions cs = Utils.getScreenDimensions(fragmentActivity);
		displayWidth = cs.getWidth();
	}

	@Override
	public int getCount()
	{
		// In mode 5 row 0 holds item 0 and row n holds items 2n-1 and 2n, so rows = size/2 + 1;
		// e.g. 5 items give 3 rows (0 | 1,2 | 3,4), and 4 items also give 3 rows, the last with
		// its second tile hidden by setUpView.
		if (layout == 5)
			return listItems.size() / 2 + 1;
		return listItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Indexes listItems by position directly; in mode 5 position is a row number, so this is
		// not necessarily an item shown in that row.
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is replaced in both modes, so every row is built from scratch; this is also
		// why the separator in mode 4 is never added to a row twice.
		View mainContainer = convertView;
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (layout == 4)
		{
			try
			{
				// Only the first row in portrait gets the hero layout; in landscape the first row
				// uses the normal row layout but still gets the enlarged image below.
				if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT && position == 0)
				{
					mainContainer = inflater.inflate(R.layout.hero_list_item, null);
				}
				else
				{
					mainContainer = inflater.inflate(R.layout.row_newsmain, null);
				}

				LinearLayout mainRowLinear = (LinearLayout) mainContainer
						.findViewById(R.id.mainRowLinear);

				// Apply formatting to view
				TextView txtTitle = (TextView) mainContainer.findViewById(R.id.txtTitle);
				txtTitle.setMaxLines(2);

				TextView txtDetail = (TextView) mainContainer.findViewById(R.id.txtDesc);
				txtDetail.setMaxLines(3);
				txtDetail
						.setTypeface(Typeface.createFromAsset(GlobalValues.getContext().getAssets(),
								"Montserrat-Regular.otf"));

				// Setup ImageView
				ImageView imgNews = (ImageView) mainContainer.findViewById(R.id.imgNewsRow);
				imgNews.setScaleType(ScaleType.CENTER_CROP);

				// The hero image keeps a 4:3 ratio at full width; the division runs before the
				// multiply, e.g. a width of 1080 gives 1080 x 810, and 1081 also gives a height of
				// 810.
				if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT && position == 0)
				{
					int width = (displayWidth);
					int height = (displayWidth) / 4 * 3;

					imgNews.getLayoutParams().width = width;
					imgNews.getLayoutParams().height = height;
				}
				else if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE
						&& position == 0)
				{
					// In landscape the first image takes half the width at the same 4:3 ratio,
					// e.g. 1920 gives 960 x 720.
					int width = (displayWidth) / 2;
					int height = (displayWidth / 2) / 4 * 3;

					imgNews.getLayoutParams().width = width;
					imgNews.getLayoutParams().height = height;
				}

				String rowTitleString = "";
				String rowDescriptionString = "";

				ListChildModel item = listItems.get(position);
				// Dispatch is on the exact class, so any object that is neither exactly
				// ListItemModel nor MediaModel falls through and is cast to SectionContainer.
				if (item.getClass() == ListItemModel.class)
				{
					ListItemModel listItemModel = (ListItemModel) item;

					// Set Title Text
					try
					{
						// A failure reading or cleaning the headline is only printed, which leaves
						// the title empty while the image still loads.
						String headlineString = listItemModel.getHeadline();
						rowTitleString = Utils.sanatiseString(headlineString);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					GlobalValues.getMediaLoader().displayImageWithId(listItemModel.imageId,
							imgNews, 300, null);

				}
				else if (item.getClass() == MediaModel.class)
				{
					MediaModel mediaItemModel = (MediaModel) item;
					rowTitleString = mediaItemModel.originalName;

					// Load image thumbnail
					File mediaFile = GlobalValues.getMediaLoader()
							.checkMediaExistsLocally(mediaItemModel);
					// A non-null file means the media is already on the device, so its preview is
					// drawn; otherwise an icon shows whether it can be downloaded now.
					if (mediaFile != null)
					{
						Bitmap bm = GlobalValues.getMediaLoader().displayMediaPreview(mediaItemModel);
						imgNews.setImageBitmap(bm);
					}
					else
					{
						// Display download icon based on connectivity
						if (!Utils.checkNetworkConnection(ctx))
						{
							imgNews.setImageDrawable(ctx.getResources().getDrawable(
									R.drawable.no_internet_icon));
							imgNews.setBackgroundColor(ctx.getResources().getColor(
									R.color.color_white));
							imgNews.setScaleType(ScaleType.FIT_CENTER);
						}
						else
						{
							imgNews.setImageResource(R.drawable.media_download);
						}
					}

					// Media rows get their own background and title colours, which set them apart
					// from news and section rows.
					mainRowLinear.setBackgroundResource(R.color.media_title_bg_color);
					txtTitle.setTextColor(GlobalValues.getContext().getResources()
							.getColor(R.color.media_title_text_color));
				}
				else
				{
					SectionContainer sectionContainer = (SectionContainer) item;
					rowTitleString = sectionContainer.getTabText();
					GlobalValues.getMediaLoader().displayImageWithId(
							sectionContainer.featuredImageId, imgNews, 300, null);
				}

				// Set Strings
				txtTitle.setText(rowTitleString);
				if (rowDescriptionString != "")
				{
					txtDetail.setText(rowDescriptionString);
				}
				// The description view is hidden on every row, so only the title is visible.
				txtDetail.setVisibility(View.GONE);
			}
			catch (Exception e)
			{
				// An error after inflation is logged, and the row still gets its listener, tag and
				// separator below.
				Log.e("HeroItemListAdapter", "Exception Thrown Getting View - " + e.toString());
				e.printStackTrace();
			}

			mainContainer.setOnClickListener(listItemClicked);
			// The tag is the index into listItems that listItemClicked parses back; in mode 4 the
			// row and item index are the same.
			mainContainer.setTag(position);

			// Add pixel padding line
			View seperator = new View(GlobalValues.getContext());
			// The separator height is 1dp converted to pixels for the current screen density.
			seperator.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, GlobalValues
							.getContext().getResources().getDisplayMetrics())));
			seperator.setBackgroundColor(GlobalValues.getContext().getResources()
					.getColor(R.color.list_item_descritpion_color));
			((ViewGroup) mainContainer).addView(seperator);
		}
		else if (layout == 5)
		{
			if (position == 0)
			{
				// Inflate the single full-width item
				mainContainer = inflater.inflate(R.layout.row_news_tab_item, null);

				// The full-width tile is 20px narrower than the screen, matching 10px padding on
				// each side; e.g. 1080 gives a 1060 x 795 image.
				int width = displayWidth - 20;

				// Set the layout params, for the item
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				mainContainer.setLayoutParams(lp);
				mainContainer.setPadding(10, 10, 10, 10);

				// Initialise The Text Box
				TextView txtNewsItem = (TextView) mainContainer.findViewById(R.id.txtNewsItem);
				txtNewsItem.setSingleLine(false);
				txtNewsItem.setLines(2);
				txtNewsItem.setTypeface(Typeface.createFromAsset(GlobalValues.getContext()
						.getAssets(), "Montserrat-Regular.otf"));

				// Initialise/Format The ImageView
				ImageView ivNewsItem = (ImageView) mainContainer.findViewById(R.id.ivNewsItem);
				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(width, width / 4
						* 3);
				ivNewsItem.setLayoutParams(rp);

				// The caption sits below the image at the image's width, so long titles wrap onto
				// the two set lines instead of widening the tile.
				rp = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
				rp.addRule(RelativeLayout.BELOW, ivNewsItem.getId());
				txtNewsItem.setLayoutParams(rp);

				setUpView(position, mainContainer, txtNewsItem, ivNewsItem);
			}
			else
			{
				// Configure the orientation
				int width = (displayWidth / 2) - 40;

				// Row 1 shows items 1 and 2, row n shows items 2n-1 and 2n
				int posOffset = (position > 1) ? position + (position - 1) : 1;

				// A horizontal LinearLayout holds the two tiles side by side; it takes AbsListView
				// params because it is the view the list itself lays out.
				mainContainer = new LinearLayout(fragmentActivity);
				((LinearLayout) mainContainer).setOrientation(LinearLayout.HORIZONTAL);

				// CreateFirst Item
				View singleView = inflater.inflate(R.layout.row_news_tab_item, null);

				// Set the layout params, for the item
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				mainContainer.setLayoutParams(lp);

				singleView.setPadding(10, 10, 10, 10);

				// Initialise The Text Box
				TextView txtNewsItem = (TextView) singleView.findViewById(R.id.txtNewsItem);
				txtNewsItem.setSingleLine(false);
				txtNewsItem.setLines(2);
				txtNewsItem
						.setTypeface(Typeface.createFromAsset(GlobalValues.getContext().getAssets(),
								"Montserrat-Regular.otf"));

				// Initialise/Format The ImageView
				ImageView ivNewsItem = (ImageView) singleView.findViewById(R.id.ivNewsItem);
				RelativeLayout.LayoutParams imageRp = new RelativeLayout.LayoutParams(width, width / 4
						* 3);
				ivNewsItem.setLayoutParams(imageRp);

				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
				rp.addRule(RelativeLayout.BELOW, ivNewsItem.getId());
				txtNewsItem.setLayoutParams(rp);

				// The passwordShadow view is sized to the tile width, like the image and the
				// caption.
				View v = singleView.findViewById(R.id.passwordShadow);
				RelativeLayout.LayoutParams shadowRp = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
				v.setLayoutParams(shadowRp);

				// Set View Up
				setUpView(posOffset, singleView, txtNewsItem, ivNewsItem);

				((ViewGroup) mainContainer).addView(singleView);

				// Create Second Item
				singleView = inflater.inflate(R.layout.row_news_tab_item, null);

				singleView.setPadding(10, 10, 10, 10);

				// Initialise The Text Box
				txtNewsItem = (TextView) singleView.findViewById(R.id.txtNewsItem);
				txtNewsItem.setSingleLine(false);
				txtNewsItem.setLines(2);

				// Initialise/Format The ImageView
				ivNewsItem = (ImageView) singleView.findViewById(R.id.ivNewsItem);
				// The second tile reuses imageRp and shadowRp from the first, so both tiles get
				// the same image and shadow sizes.
				ivNewsItem.setLayoutParams(imageRp);

				rp = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
				rp.addRule(RelativeLayout.BELOW, ivNewsItem.getId());
				txtNewsItem.setLayoutParams(rp);

				v = singleView.findViewById(R.id.passwordShadow);
				v.setLayoutParams(shadowRp);

				// Set View Up
				setUpView(posOffset + 1, singleView, txtNewsItem, ivNewsItem);

				((ViewGroup) mainContainer).addView(singleView);
			}
		}

		return mainContainer;
	}

	private void setUpView(int position, View v, TextView txtNewsItem, ImageView ivNewsItem)
	{
		// position here is an index into listItems, not a row number; indexes past the end go to
		// the else branch.
		if (position < listItems.size())
		{
			ListChildModel item = listItems.get(position);
			if (item.getClass() == ListItemModel.class)
			{
				ListItemModel listItemModel = (ListItemModel) item;

				// Set Text Value
				String headlineString = listItemModel.getHeadline();
				headlineString = Utils.sanatiseString(headlineString);

				txtNewsItem.setText(headlineString);

				// Set Image Value
				GlobalValues.getMediaLoader().displayImageWithId(listItemModel.imageId, ivNewsItem,
						500, null);
			}
			else if (item.getClass() == MediaModel.class)
			{
				MediaModel mediaItemModel = (MediaModel) item;
				CharSequence rowTitleString = mediaItemModel.originalName;

				// Load image thumbnail
				File mediaFile = GlobalValues.getMediaLoader()
						.checkMediaExistsLocally(mediaItemModel);
				if (mediaFile != null)
				{
					Bitmap bm = GlobalValues.getMediaLoader().displayMediaPreview(mediaItemModel);
					ivNewsItem.setImageBitmap(bm);
				}
				else
				{
					// Display download icon based on connectivity
					if (!Utils.checkNetworkConnection(ctx))
					{
						ivNewsItem.setImageDrawable(ctx.getResources().getDrawable(
								R.drawable.no_internet_icon));
						ivNewsItem.setBackgroundColor(ctx.getResources().getColor(
								R.color.color_white));
						ivNewsItem.setScaleType(ScaleType.FIT_CENTER);
					}
					else
					{
						ivNewsItem.setImageResource(R.drawable.media_download);
					}
				}

				txtNewsItem.setBackgroundResource(R.color.media_title_bg_color);
				txtNewsItem.setTextColor(GlobalValues.getContext().getResources()
						.getColor(R.color.media_title_text_color));

				// PDF and video titles get a bold type word in front, e.g. a file named report
				// shows as Document report with Document in bold; other types keep the plain name.
				if (MediaType.valueOf(mediaItemModel.type) == MediaType.PDF)
				{
					String mediaType = "Document";
					SpannableString ss = new SpannableString(mediaType);
					ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);

					rowTitleString = TextUtils.concat(ss, " ", rowTitleString);
				}
				else if (MediaType.valueOf(mediaItemModel.type) == MediaType.VIDEO)
				{
					String mediaType = "Video";
					SpannableString ss = new SpannableString(mediaType);
					ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);

					rowTitleString = TextUtils.concat(ss, " ", rowTitleString);
				}

				txtNewsItem.setText(rowTitleString);
			}
			else
			{
				SectionContainer sectionContainer = (SectionContainer) item;
				txtNewsItem.setText(sectionContainer.getTabText());
				GlobalValues.getMediaLoader().displayImageWithId(sectionContainer.featuredImageId,
						ivNewsItem, 500, null);
			}

			// The tag holds the item index, so the shared click listener resolves the tapped tile
			// rather than its row.
			v.setTag(position);
			v.setOnClickListener(listItemClicked);

		}
		else
		{
			// INVISIBLE rather than GONE keeps the tile's space, so the remaining tile in the row
			// stays at half width; no tag or listener is set, so it cannot be tapped.
			v.setVisibility(View.INVISIBLE);
		}
	}

	private OnClickListener listItemClicked = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// The tag is read back through toString and parsed, so every clickable view must carry
			// an integer item index set by getView or setUpView.
			ListChildModel item = listItems.get(Integer.parseInt(v.getTag().toString()));

			if (item.getClass() == ListItemModel.class)
			{
				ListItemModel listItemModel = (ListItemModel) item;
				// News items open PageFragment with the model passed as a parcelable under
				// ListItemModel; adding the transaction to the back stack lets Back return to this
				// list.
				SherlockFragment fragment = new PageFragment();
				Bundle extras = new Bundle();
				extras.putParcelable("ListItemModel", listItemModel);
				fragment.setArguments(extras);

				// Replace fragment
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment)
						.addToBackStack(null).commit();

				// The cast assumes the host is MainActivity; the analytics event pairs the current
				// action bar title with the headline.
				MainActivity mainActivity = ((MainActivity) fragmentActivity);
				mainActivity.sendAnalytics(fragmentActivity.getSupportActionBar().getTitle()
						.toString(), listItemModel.getHeadline());
			}

			else if (item.getClass() == MediaModel.class)
			{
				MediaModel mediaItemModel = (MediaModel) item;
				java.io.File mediaFile = GlobalValues.getMediaLoader().checkMediaExistsLocally(
						mediaItemModel);
				// A file already on the device opens straight in a viewer; otherwise the tap
				// starts a download instead.
				if (mediaFile != null)
				{
					if (MediaType.valueOf(mediaItemModel.type) == MediaType.PDF)
					{
						Intent pdfIntent = new Intent(fragmentActivity, MuPDFActivity.class);
						pdfIntent.setAction(Intent.ACTION_VIEW);
						pdfIntent.putExtra("MediaModel", mediaItemModel);
						fragmentActivity.startActivity(pdfIntent);

						// If decrypting the stored name fails, the name stays empty and the
						// analytics event is still sent with only its prefix; the same holds in
						// the branches below.
						String mediaName = "";
						try
						{
							mediaName = EncryptionUtils.decryptBase64String(mediaItemModel.name);
						}
						catch (Exception ex)
						{
						}

						MainActivity act = (MainActivity) fragmentActivity;
						act.sendAnalyticsForMedia("PDF Viewing " + mediaName);
					}
					else if (MediaType.valueOf(mediaItemModel.type) == MediaType.VIDEO)
					{
						Intent mediaIntent = new Intent(fragmentActivity, MediaStream.class);
						mediaIntent.putExtra("isYoutube", false);
						mediaIntent.putExtra("MediaModel", mediaItemModel);
						fragmentActivity.startActivity(mediaIntent);

						String videoName = "";
						try
						{
							videoName = EncryptionUtils.decryptBase64String(mediaItemModel.name);
						}
						catch (Exception ex)
						{
						}

						MainActivity act = (MainActivity) fragmentActivity;
						act.sendAnalyticsForMedia("Video Viewing " + videoName);
					}
				}
				else
				{
					// The download starts for any media type, but only PDF and video downloads are
					// reported to analytics.
					GlobalValues.getMediaLoader().downloadMediaItem(mediaItemModel,
							GlobalValues.currentActivity);

					String mediaName = "";
					try
					{
						mediaName = EncryptionUtils.decryptBase64String(mediaItemModel.name);
					}
					catch (Exception ex)
					{
					}

					if (MediaType.valueOf(mediaItemModel.type) == MediaType.PDF)
					{
						MainActivity act = (MainActivity) fragmentActivity;
						act.sendAnalyticsForMedia("PDF Downloading " + mediaName);
					}
					else if (MediaType.valueOf(mediaItemModel.type) == MediaType.VIDEO)
					{
						MainActivity act = (MainActivity) fragmentActivity;
						act.sendAnalyticsForMedia("Video Downloading " + mediaName);
					}
				}
			}
			else
			{
				// Pick the fragment for this section type; unhandled types are
				// logged and nothing is opened

				SherlockFragment fragment = null;

				SectionContainer section = (SectionContainer) item;
				// valueOf gives null for a type code that matches no SectionType constant, which
				// opens nothing.
				if (SectionType.valueOf(section.type) != null)
				switch (SectionType.valueOf(section.type))
				{
					case CONTACT:
						fragment = new ContactFragment();
						break;
					case GALLERY:

						// Stays 0 when no Gallery row exists for this section or the query fails,
						// which selects GalleryFragment.
						int galleryDisplay = 0;
						try
						{
							SQLiteDatabase db = GlobalValues.getDatabaseHelper()
									.getSQLDatabase();

							Cursor c = db
									.rawQuery(
											"SELECT rowid, * FROM Gallery WHERE SectionContainerID = "
													+ section.rowId, null);

							// Only the first matching Gallery row is read.
							if (c.moveToFirst())
							{
								galleryDisplay = c.getInt(c.getColumnIndex("galleryOption"));
							}

							c.close();
						}
						catch (Exception ex)
						{
							Log.e("HeroItemListAdapter", "Error Getting Gallery Option");
							ex.printStackTrace();
						}

						if (galleryDisplay == 0)
							fragment = new GalleryFragment();
						else
							fragment = new GalleryItemFragment();

						break;
					// Tablets get ItemsPageFragment and phones ItemsListFragment, chosen by the
					// GlobalValues.isTablet flag.
					case NEWS:
						// Check to see if we are a tablet
						if (GlobalValues.isTablet)
						{
							fragment = new ItemsPageFragment();
						}
						else
						{
							fragment = new ItemsListFragment();
						}
						break;

					case YOUTUBE:
						fragment = new YoutubeFragment();
						break;
					case TWITTER:
						// Twitter sections create no fragment, so they end in the error log below
						// and nothing opens.
						Log.i("HeroItemListAdapter", "Twitter Selected");
						break;

					case RSS:
						fragment = new RssFragment();
						break;
					case WEB:
						fragment = new WebFragment();
						break;
					case SIMPLE:
						fragment = new SimpleFragment();
						break;
					case FEEDBACK:
						fragment = new FeedbackFragment();
						break;
					case MAP:
						fragment = new MapFragment();
						break;

					default:
						Log.w("HeroItemListAdapter", "Trying to load page with unrecognised type");
						break;
				}

				// Each section fragment receives the section's rowId under sectionId and its tab
				// text under title.
				if (fragment != null)
				{
					// Pass the section id and title to the fragment
					Bundle extras = new Bundle();
					extras.putInt("sectionId", section.rowId);
					extras.putString("title", section.getTabText());
					fragment.setArguments(extras);

					// Replace Fragment
					fragmentManager.beginTransaction().replace(R.id.frame_container, fragment)
							.addToBackStack(null).commit();

					MainActivity act = (MainActivity) fragmentActivity;
					act.sendAnalytics(section.getTabText(), null);
				}
				else
				{
					Log.e("HeroItemListAdapter", "Error in creating fragment");
				}
			}
		}
	};

	/**
	 * Compares the default display's current width and height, so equal sides give
	 * ORIENTATION_SQUARE, and then neither hero branch in getView applies.
	 */
	private int getScreenOrientation()
	{

		Display getOrient = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int orientation = Configuration.ORIENTATION_UNDEFINED;
		if (getOrient.getWidth() == getOrient.getHeight())
		{
			orientation = Configuration.ORIENTATION_SQUARE;
		}
		else
		{
			if (getOrient.getWidth() < getOrient.getHeight())
			{
				orientation = Configuration.ORIENTATION_PORTRAIT;
			}
			else
			{
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}
}
