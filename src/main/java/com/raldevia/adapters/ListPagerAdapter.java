/*
 * Pages through a list of ListChildModel entries, building one full-page view per entry: a news
 * item, a media file (PDF or video) or a section. instantiateItem inflates and styles the view,
 * then setUpView fills in the title and image by exact model class and tags the view with its
 * position. For media not yet on the device, a coloured indicator grows as download progress
 * broadcasts arrive, and a second broadcast swaps in the preview; both receivers are registered
 * only while the page is attached. One shared click listener reads the position tag back and then
 * opens a fragment in frame_container, opens a stored file in its viewer activity, or queues a
 * download. Click handling casts the activity to MainActivity to send analytics.
 */
package com.raldevia.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class ListPagerAdapter extends PagerAdapter {
	
	/**
	 * Host activity; it supplies the inflater, the fragment manager and the broadcast manager, and
	 * is cast to MainActivity when a page is clicked.
	 */
	private SherlockFragmentActivity fragmentActivity;
	/**
	 * Backing list shared with the caller; getCount, setUpView and the click listener all index
	 * into it by page position.
	 */
	private ArrayList<ListChildModel> itemList;
	private LayoutInflater inflater;
	/**
	 * Support fragment manager of the host activity, used to swap the clicked entry's fragment
	 * into frame_container.
	 */
	FragmentManager fragmentManager;
	/**
	 * Application-wide context from GlobalValues, used only to load drawables and create the
	 * download indicator view.
	 */
	private Context ctx;
	/**
	 * Screen size is read once at construction, so the icon and indicator sizes do not follow
	 * later rotation or resizing.
	 */
	private int screenWidth;
	private int screenHeight;

    public ListPagerAdapter(SherlockFragmentActivity fActivity, ArrayList<ListChildModel> items, int layoutNum) {
		this.fragmentActivity = fActivity;
		this.itemList = items;
		this.inflater = LayoutInflater.from(this.fragmentActivity);
		this.fragmentManager = fragmentActivity.getSupportFragmentManager();
		this.ctx = GlobalValues.getContext();
		CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(fragmentActivity);
		this.screenWidth = screenDimensions.getWidth();
		this.screenHeight = screenDimensions.getHeight();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View item = inflater.inflate(R.layout.list_item_small, null);

        ImageView mainImage = (ImageView) item.findViewById(R.id.list_item_image);
        TextView mainText = (TextView) item.findViewById(R.id.list_item_text);

        // Converts 10dp to pixels for the current density, e.g. 20 px at a density of 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, fragmentActivity.getResources().getDisplayMetrics());
        // Bottom padding is a seventh of the screen height, e.g. 1280 / 7 = 182 px, which keeps up
        // to three lines of text clear of the bottom edge.
        mainText.setPadding(padding, padding, padding, screenHeight/7);
        mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
        mainText.setMaxLines(3);

        // The same inflated view is passed as both the page view and the parent, so the download
        // indicator is added into this page's own layout.
        setUpView(position, item, mainText, mainImage, item);

        // The view itself is returned as the page key, which is why isViewFromObject compares by
        // identity and destroyItem casts the key back to a View.
        container.addView(item);
        return item;
    }
	
	/**
	 * Fills one page for the entry at position, and must run before the view is added to the
	 * container so that the attach listener is in place before the first attach.
	 */
	private void setUpView(int position, View view, TextView txtNewsItem, final ImageView ivNewsItem, View parentView) {
		ListChildModel item = itemList.get(position);
		CharSequence rowTitleString;
		// Exact class comparison rather than instanceof, so a subclass would not match here; any
		// entry that is neither ListItemModel nor MediaModel is cast to SectionContainer.
		if(item.getClass() == ListItemModel.class) {
			ListItemModel listItemModel = (ListItemModel) item;
			rowTitleString = listItemModel.getHeadline();
			rowTitleString = Utils.sanatiseString(rowTitleString.toString());
			txtNewsItem.setText(rowTitleString);
			GlobalValues.getMediaLoader().displayImageWithId(listItemModel.imageId, ivNewsItem, 500, null);
		} else if(item.getClass() == MediaModel.class) {
			final MediaModel mediaItemModel = (MediaModel) item;
			rowTitleString = mediaItemModel.originalName;
			final ImageView icon = (ImageView) view.findViewById(R.id.download_icon_list);
			icon.setVisibility(View.VISIBLE);
			// The download icon is a square a third of the screen width, e.g. 240 px on a 720 px
			// wide screen, pinned to the top right.
			int iconSize = screenWidth/3;
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			icon.setLayoutParams(iconParams);
			// Keeps the title drawn above the icon where the two overlap.
			txtNewsItem.bringToFront();

			// A non-null file means the media is already stored, so the preview and the white icon
			// are shown straight away and no receivers are set up.
			File localFile = GlobalValues.getMediaLoader().checkMediaExistsLocally(mediaItemModel);
			if(localFile != null) {
				Bitmap videoPreview = GlobalValues.getMediaLoader().displayMediaPreview(mediaItemModel);
				ivNewsItem.setImageBitmap(videoPreview);
				if(MediaType.valueOf(mediaItemModel.type) == MediaType.PDF) {
					icon.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.download_pdf_white));
				} else {
					icon.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.download_video_white));
				}
			} else {
				ivNewsItem.setBackgroundColor(GlobalValues.getContext().getResources().getColor(R.color.color_gray_light));
				final View downloadIndicator = new View(ctx);
				// The indicator starts at zero height and is grown by the progress receiver below.
				RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(screenWidth, 0);
				downloadIndicator.setLayoutParams(indicatorParams);
				downloadIndicator.setBackgroundColor(Utils.getHeaderColour());
				((ViewGroup) parentView).addView(downloadIndicator);
				if(MediaType.valueOf(mediaItemModel.type) == MediaType.PDF) {
					icon.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.download_pdf_grey));
				} else {
					icon.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.download_video_grey));
				}
				// The indicator was added last and would cover the icon and title, so both are
				// raised above it again.
				icon.bringToFront();
				txtNewsItem.bringToFront();
				// Grows the indicator with each download progress broadcast
				BroadcastReceiver downloadReciever = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Float division by zero does not throw in Java, so computing the
						// percentage before the zero check only yields NaN or infinity, which that
						// check then discards.
						float totalSize = intent.getLongExtra("totalSize", 0);
						float totalDownloaded = intent.getLongExtra("totalDownloaded", 0);
						float percentageComplete = (totalDownloaded/totalSize) * 100;
						if(totalSize != 0) {
							// The exact comparison works because totalDownloaded equal to
							// totalSize gives x/x * 100, which is exactly 100.
							if (percentageComplete == 100) {
								// On completion the indicator fills the whole screen height and
								// this receiver stops listening for progress.
								RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
								downloadIndicator.setLayoutParams(indicatorParams);
								LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(this);
								if (MediaType.valueOf(mediaItemModel.type) == MediaType.PDF) {
									icon.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.download_pdf_white));
								} else {
									icon.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.download_video_white));
								}
							} else {
								// screenHeight / 100 is integer division, e.g. 1280 / 100 = 12, so
								// at 45.5% the height is (int)(12 * 45.5) = 546 px.
								int newHeight = (int) ((screenHeight / 100) * percentageComplete);
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth, newHeight);
								downloadIndicator.setLayoutParams(lp);
							}
						} else {
							Toast.makeText(fragmentActivity, "There was an error getting percent complete", Toast.LENGTH_LONG).show();
						}
					}
				};
				// Fires when the preview image is ready: it shows the preview, hides the progress
				// indicator and unregisters itself.
				BroadcastReceiver mediaImageReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						Bitmap mediaImage = GlobalValues.getMediaLoader().displayMediaPreview(mediaItemModel);
						ivNewsItem.setImageBitmap(mediaImage);
						downloadIndicator.setVisibility(View.GONE);
						LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(this);
					}
				};

				// Both receivers listen on actions built from the media name. The names must match
				// the actions broadcast for this media item. They are registered while the page is
				// on screen, so a destroyed or dropped page no longer listens.
				view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
					@Override
					public void onViewAttachedToWindow(View v) {
						LocalBroadcastManager.getInstance(fragmentActivity).registerReceiver(downloadReciever, new IntentFilter("download " + mediaItemModel.name));
						LocalBroadcastManager.getInstance(fragmentActivity).registerReceiver(mediaImageReceiver, new IntentFilter("mediaImage " + mediaItemModel.name));
					}

					@Override
					public void onViewDetachedFromWindow(View v) {
						LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(downloadReciever);
						LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(mediaImageReceiver);
					}
				});
			}

			if(MediaType.valueOf(mediaItemModel.type) == MediaType.PDF) {
				String mediaType = "Document";
				SpannableString span = new SpannableString(mediaType);
				span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), 0);
				// TextUtils.concat keeps the bold span, giving a bold "Document" followed by a
				// space and the original name.
				rowTitleString = TextUtils.concat(span, " ", rowTitleString);
			} else if(MediaType.valueOf(mediaItemModel.type) == MediaType.VIDEO) {
				String mediaType = "Video";
				SpannableString span = new SpannableString(mediaType);
				span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), 0);
				rowTitleString = TextUtils.concat(span, " ", rowTitleString);
			}
			// Media titles use originalName unchanged, unlike news headlines, which pass through
			// sanatiseString first.
			txtNewsItem.setText(rowTitleString);
		} else {
			SectionContainer sectionContainer = (SectionContainer) item;
			rowTitleString = sectionContainer.getTabText();
			txtNewsItem.setText(rowTitleString);
			GlobalValues.getMediaLoader().displayImageWithId(sectionContainer.featuredImageId, ivNewsItem, 500, null);
		}
		// The position stored here is read back by listItemClicked through toString and parseInt.
		view.setTag(position);
		// Replaces whatever listener the view had, including the "already in your download queue"
		// one set after a download starts.
		view.setOnClickListener(null);
		view.setOnClickListener(listItemClicked);
	}
	
	/**
	 * A single listener shared by every page; it finds its entry from the view's position tag
	 * rather than holding a reference to it.
	 */
	private View.OnClickListener listItemClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ListChildModel item = itemList.get(Integer.parseInt(v.getTag().toString()));
			if(item.getClass() == ListItemModel.class) {
				final ListItemModel listItemModel = (ListItemModel) item;
				SherlockFragment fragment = new PageFragment();
				Bundle args = new Bundle();
				args.putParcelable("ListItemModel", listItemModel);
				fragment.setArguments(args);
				// Replacing the fragment and adding the transaction to the back stack lets the
				// back button return to this pager.
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
				MainActivity activity = (MainActivity) fragmentActivity;
				// Reports the current action bar title together with the headline; the title must
				// be non-null for toString to succeed.
				MainActivity.sendAnalytics(fragmentActivity.getSupportActionBar().getTitle().toString(), listItemModel.getHeadline());
			} else if(item.getClass() == MediaModel.class) {
				final MediaModel mediaModel = (MediaModel) item;
				File localFile = GlobalValues.getMediaLoader().checkMediaExistsLocally(mediaModel);
				if(localFile != null) {
					if(MediaType.valueOf(mediaModel.type) == MediaType.PDF) {
						// Stored PDFs open in MuPDFActivity, which receives the whole MediaModel
						// as an extra.
						Intent intent = new Intent(fragmentActivity, MuPDFActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra("MediaModel", mediaModel);
						fragmentActivity.startActivity(intent);
						String mediaName = "";
						((MainActivity) fragmentActivity).sendAnalyticsForMedia("PDF Viewing "+mediaName);
					} else if(MediaType.valueOf(mediaModel.type) == MediaType.VIDEO) {
						// Stored videos open in MediaStream with isYoutube set to false, marking
						// the model as a local file.
						Intent intent = new Intent(fragmentActivity, MediaStream.class);
						intent.putExtra("isYoutube", false);
						intent.putExtra("MediaModel", mediaModel);
						fragmentActivity.startActivity(intent);
						String mediaName = "";
						try {
							mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
						} catch(Exception e) {}
						((MainActivity) fragmentActivity).sendAnalyticsForMedia("Video Viewing "+mediaName);
					}
				} else {
					// Starts the download; progress and preview broadcasts for this item then
					// reach the receivers registered in setUpView.
					GlobalValues.getMediaLoader().downloadMediaItem(mediaModel, GlobalValues.currentActivity);
					v.setOnClickListener(null);
					// Further taps on this page only show a toast, so the same item is not queued
					// twice, until the page is built again and setUpView restores listItemClicked.
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast.makeText(GlobalValues.currentActivity, "This item is already in your download queue", Toast.LENGTH_SHORT).show();
						}
					});
					String mediaName = "";
					try {
						mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
					} catch(Exception e) {}
					if(MediaType.valueOf(mediaModel.type) == MediaType.PDF) {
						((MainActivity) fragmentActivity).sendAnalyticsForMedia("PDF Downloading "+mediaName);
					} else if(MediaType.valueOf(mediaModel.type) == MediaType.VIDEO) {
						((MainActivity) fragmentActivity).sendAnalyticsForMedia("Video Downloading "+mediaName);
					}
				}
			} else {
				SherlockFragment fragment = null;
				SectionContainer sectionContainer = (SectionContainer) item;
				// valueOf gives null for a type code with no matching constant, which opens
				// nothing. The default branch only covers constants that have no case here.
				if(SectionType.valueOf(sectionContainer.type) != null)
				switch(SectionType.valueOf(sectionContainer.type)) {
				case CONTACT:
					fragment = new ContactFragment();
					break;
				case GALLERY:
					// Stays 0 when the query fails or finds no Gallery row, and a 0 opens the
					// plain GalleryFragment.
					int galleryOption = 0;
					try {
						SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
						// Only the galleryOption column of the first matching row is read, even if
						// several rows share this SectionContainerID.
						Cursor c = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = "+sectionContainer.rowId, null);
						if(c.moveToFirst()) {
							galleryOption = c.getInt(c.getColumnIndex("galleryOption"));
						}
						c.close();
					} catch (Exception e) {
						Log.e("HeroItemListAdapter", "Error Getting Gallery Option");
						e.printStackTrace();
					}
					if(galleryOption != 0) {
						fragment = new GalleryItemFragment();
					} else {
						fragment = new GalleryFragment();
					}
					break;
				case NEWS:
					// Tablets get the paged news layout and phones get the list layout.
					if (GlobalValues.isTablet) {
						fragment = new ItemsPageFragment();
					} else {
						fragment = new ItemsListFragment();
					}
					break;
				case YOUTUBE:
					fragment = new YoutubeFragment();
					break;
				case TWITTER:
					// No fragment is created for Twitter, so this case ends in the error log
					// below.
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
				// Every section fragment gets the section row id and its tab text as arguments.
				if(fragment != null) {
					Bundle args = new Bundle();
					args.putInt("sectionId", sectionContainer.rowId);
					args.putString("title", sectionContainer.getTabText());
					fragment.setArguments(args);
					fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
					MainActivity activity = (MainActivity) fragmentActivity;
					// Section opens are reported under the tab text, with no item name.
					MainActivity.sendAnalytics(sectionContainer.getTabText(), null);
				} else {
					// Reached for TWITTER, for constants handled only by default, and for type
					// codes that match no constant.
					Log.e("HeroItemListAdapter", "Error in creating fragment");
				}
			}
		}
	};
}
