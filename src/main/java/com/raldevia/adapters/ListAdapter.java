/*
 * Builds the rows of a news-style list in one of four arrangements chosen by the layout code (0,
 * 1, 4, 5) and handles taps on them. getCount turns the item count into a row count that matches
 * how getView maps each row back to item indices. getView sizes each cell from the screen width,
 * then hands it to setUpView, which fills text and image according to the item's class. For media
 * items setUpView adds a download badge and, while the file is not yet local, a coloured progress
 * overlay driven by local broadcasts named after the item. The shared listItemClicked listener
 * reads the item index stored as the view tag and opens a fragment, launches a viewer or queues a
 * download.
 */
package com.raldevia.adapters;

import android.annotation.SuppressLint;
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
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.raldevia.fragments.FlickrGalleryFragment;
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

public class ListAdapter extends BaseAdapter {
	private Context ctx;
	private ArrayList<ListChildModel> listItems;
	private SherlockFragmentActivity fragmentActivity;
	/**
	 * Taken from the activity so that taps can swap fragments into R.id.frame_container.
	 */
	private FragmentManager fragmentManager;
	/**
	 * Layout code: 0 is two cells per row, 1 is one per row, 4 is a full-width first item followed
	 * by pairs, and 5 is a full-width first item followed by one item per row; any other value
	 * yields no rows.
	 */
	private int layout;
	/**
	 * Read once in the constructor, and every cell, image, badge and overlay size derives from it,
	 * so a later width change is not picked up by this adapter.
	 */
	private int displayWidth;


	public ListAdapter(Context context, ArrayList<ListChildModel> newsListItems,int layoutType, SherlockFragmentActivity fActivity) {

		ctx = context;
		// The list is held by reference rather than copied, so changes to it show up at the next
		// getCount and getView.
		listItems = newsListItems;
		fragmentActivity = fActivity;
		layout = layoutType;
		fragmentManager = fragmentActivity.getSupportFragmentManager();
		CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(fActivity);
    	displayWidth = screenDimensions.getWidth();
	}

	@Override
	public int getCount() {
		// Starts as the item count, which layouts 1 and 5 keep unchanged because they place one
		// item per row.
		int totalRows = listItems.size();

		if (layout == 0){ //two buttons per row
			
			// Both parity branches make the same roundUp call, so layout 0 reports roundUp(n, 2)
			// rows whatever n is; getView puts items 2p and 2p+1 in row p.
			if((totalRows&1) == 0){
				//if it is an even number
				totalRows = Utils.roundUp(totalRows, 2);
			}

			else{ //its odd

				totalRows =Utils.roundUp(totalRows, 2);

			}

		}else if (layout == 1){ //one button per row

			//row count equals item count

		}else if (layout == 4){ //one button on the top row + two per row 
			
			// Row 0 holds item 0 alone and row p holds items 2p-1 and 2p. With 5 items the rows
			// are exactly 0 | 1,2 | 3,4, but with 4 items item 3 sits alone in a last row, hence
			// the extra +1 for even counts.
			if((totalRows&1) == 0){
				//if it is an even number
				totalRows = Utils.roundUp(totalRows,2)+1;
			}

			else{ //its odd

				totalRows =Utils.roundUp(totalRows,2);

			}

		}else if (layout == 5){ //Single row + remaining button on a row


		}else{ //unknown layout shows no rows

			// Unknown layout codes report no rows, so the list never asks getView for them.
			totalRows = 0;

		}

		return totalRows;
	
	}

	@Override
	public Object getItem(int position) {
		// Indexes the item list directly with the row position, without the pairing that getView
		// applies in layouts 0 and 4.
		return listItems.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is ignored: every call inflates new views. For undownloaded media, each call
	 * also attaches a new pair of receivers through setUpView.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = null;
		
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Half the screen width minus the 20 px gap made by the inner cell paddings (10 on each
		// side). A 1080 px screen gives (1080-20)/2 = 530 px per cell and per square image.
		int newWidth = (displayWidth-20)/2;
		Log.i("layout", "layout = "+layout);
		if(layout == 0){
			
			// Each row is a horizontal LinearLayout holding two inflated cells side by side; it
			// gets AbsListView params because the list itself is its parent.
			v = new LinearLayout(fragmentActivity);
			
			((LinearLayout) v).setOrientation(LinearLayout.HORIZONTAL);
			
			//Map->View layout into our grid view cell.
			LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    v.setLayoutParams(layoutParams);
			
			for(int i=0; i < 2; i++){

				// Row 3 maps to items 6 (i = 0) and 7 (i = 1). An index past the end is hidden by
				// setUpView rather than skipped, so the left cell keeps its half width.
				int doublePosition = position*2+i;
				
				//divide by 2 because two items per row
				int numberOfRows = Utils.roundUp(listItems.size(), 2);
				
				View firstItem = inflater.inflate(R.layout.list_item_small,null);
				
				// Outer edges get no padding: row 0 drops the top, the last row drops the bottom,
				// the left cell pads only its right and the right cell only its left. Neighbouring
				// cells and rows therefore end up 20 px apart.
				if(position == 0){
					
					if(i == 0){
						
						firstItem.setPadding(0, 0, 10, 10);
						
					}else{
						
						firstItem.setPadding(10, 0, 0, 10);
						
					}
					
				}else if(position == numberOfRows-1){
					
					if(i == 0){
						
						firstItem.setPadding(0, 10, 10, 0);
						
					}else{
						
						firstItem.setPadding(10, 10, 0, 0);
						
					}
					
				}else{
					
					if(i == 0){
						
						firstItem.setPadding(0, 10, 10, 10);
						
					}else{
						
						firstItem.setPadding(10, 10, 0, 10);
						
					}
					
				}
				
				TextView txtNewsItem = (TextView) firstItem.findViewById(R.id.list_item_text);	
				//set to 2 lines per text view
				txtNewsItem.setSingleLine(false);
				txtNewsItem.setMaxLines(2);
				// The text spans the cell width and is pinned to the bottom of its RelativeLayout
				// parent.
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(newWidth, LayoutParams.WRAP_CONTENT);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				txtNewsItem.setLayoutParams(textParams);
				//set padding to the textview to leave space at top and bottom
				txtNewsItem.setPadding(20, 20, 20, Utils.dpToPx(ctx.getResources(), 20));
				// The one-argument setTextSize uses scaled pixels, the same unit the other layouts
				// pass explicitly.
				txtNewsItem.setTextSize(20);
				// The font is loaded from assets again for every cell build, and createFromAsset
				// throws if the asset is missing.
				txtNewsItem.setTypeface(Typeface.createFromAsset(GlobalValues.getContext().getAssets(), "Montserrat-Regular.otf"));

				ImageView ivNewsItem = (ImageView) firstItem.findViewById(R.id.list_item_image);
				//SizeMap for the image icon
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(newWidth, newWidth);
				ivNewsItem.setLayoutParams(imageParams);
				
				// Width and height are both newWidth here; setUpView uses them to size the media
				// badge and the download overlay.
				setUpView(doublePosition, firstItem, txtNewsItem, ivNewsItem, v, newWidth, newWidth);

				((ViewGroup) v).addView(firstItem);
           
           }
			
		} else if(layout == 1){
			
			// One full-width cell per row; only the first row has no 20 px top gap.
			v = inflater.inflate(R.layout.list_item_small,null);
			
			if(position == 0){
				
				v.setPadding(0, 0, 0, 0);
				
			}else{
				
				v.setPadding(0, 20, 0, 0);
				
			}
			
			TextView txtNewsItem = (TextView) v.findViewById(R.id.list_item_text);	
			txtNewsItem.setSingleLine(false);
			txtNewsItem.setMaxLines(2);
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(displayWidth, LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			txtNewsItem.setLayoutParams(textParams);
			
			txtNewsItem.setPadding(20, 20, 20, Utils.dpToPx(ctx.getResources(), 20));
			txtNewsItem.setTypeface(Typeface.createFromAsset(GlobalValues.getContext().getAssets(), "Montserrat-Regular.otf"));

			
			
			ImageView ivNewsItem = (ImageView) v.findViewById(R.id.list_item_image);
			
			//SizeMap for the image icon
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(displayWidth, newWidth);
			ivNewsItem.setLayoutParams(imageParams);
			
			// In this layout the row position is the item index, and the overlay spans
			// displayWidth and grows to newWidth.
			setUpView(position, v, txtNewsItem, ivNewsItem, v, displayWidth, newWidth);
			
		}else if(layout == 4){
			
			// Row 0 is a hero cell whose image is a square as wide as the screen, with 30 sp text.
			if(position == 0){
				
				v = inflater.inflate(R.layout.list_item_small,null);
				v.setPadding(0, 0, 0, 10);
				TextView txtNewsItem = (TextView) v.findViewById(R.id.list_item_text);	
				txtNewsItem.setSingleLine(false);
				// The later setMaxLines(2) overrides this cap, so the hero title shows at most two
				// lines.
				txtNewsItem.setMaxLines(3);
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(displayWidth, LayoutParams.WRAP_CONTENT);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				txtNewsItem.setLayoutParams(textParams);
				
				//set to 2 lines per text view
				txtNewsItem.setMaxLines(2);
				//set padding to the textview to leave space at top and bottom
				txtNewsItem.setPadding(20, 20, 20, Utils.dpToPx(ctx.getResources(), 20));
				txtNewsItem.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
				txtNewsItem.setTypeface(Typeface.createFromAsset(GlobalValues.getContext().getAssets(), "Montserrat-Regular.otf"));

				ImageView ivNewsItem = (ImageView) v.findViewById(R.id.list_item_image);
				//SizeMap for the image icon
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(displayWidth, displayWidth);
				ivNewsItem.setLayoutParams(imageParams);
				
				setUpView(position, v, txtNewsItem, ivNewsItem, v, displayWidth, displayWidth);

				
			}else{
				
				// The remaining rows repeat layout 0's two-cell construction, shifted by one item
				// because of the hero.
				v = new LinearLayout(fragmentActivity);
				
				((LinearLayout) v).setOrientation(LinearLayout.HORIZONTAL);
				
				//Map->View layout into our grid view cell.
				LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			    v.setLayoutParams(layoutParams);
				
				for(int i=0; i < 2; i++){
	
					
					// Row 1 maps to items 1 and 2, and row 2 to items 3 and 4. The index is never
					// 0 here, which setUpView relies on when only the hero gets the top-right
					// badge.
					int doublePosition = ((position*2)-1)+i;
					int numberOfRows;
					
					// Recomputes getCount's layout 4 row count so that the last row can drop its
					// bottom padding; no first-row case is needed because row 0 is the hero.
					if((listItems.size()&1) == 0){
						//if listItems.size is an even
						numberOfRows = Utils.roundUp(listItems.size(), 2)+1;
					}
				
					else{ 
						
						numberOfRows = Utils.roundUp(listItems.size(), 2);
	
					}
					
					View firstItem = inflater.inflate(R.layout.list_item_small,null);
					
					if(position == numberOfRows-1){
						
						if(i == 0){
							
							firstItem.setPadding(0, 10, 10, 0);
							
						}else{
							
							firstItem.setPadding(10, 10, 0, 0);
							
						}
						
					}else{
						
						if(i == 0){
							
							firstItem.setPadding(0, 10, 10, 10);
							
						}else{
							
							firstItem.setPadding(10, 10, 0, 10);
							
						}
						
					}
					
					TextView txtNewsItem = (TextView) firstItem.findViewById(R.id.list_item_text);	
					//set to 2 lines per text view
					txtNewsItem.setSingleLine(false);
					txtNewsItem.setMaxLines(2);
					RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(newWidth, LayoutParams.WRAP_CONTENT);
					textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					txtNewsItem.setLayoutParams(textParams);
					//set padding to the textview to leave space at top and bottom
					txtNewsItem.setPadding(20, 20, 20, Utils.dpToPx(ctx.getResources(), 20));
					txtNewsItem.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
					txtNewsItem.setTypeface(Typeface.createFromAsset(GlobalValues.getContext().getAssets(), "Montserrat-Regular.otf"));

					ImageView ivNewsItem = (ImageView) firstItem.findViewById(R.id.list_item_image);
					//SizeMap for the image icon
					RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(newWidth, newWidth);
					ivNewsItem.setLayoutParams(imageParams);
					
					// Here the cell itself is passed as parentView, though setUpView never reads
					// that argument.
					setUpView(doublePosition, firstItem, txtNewsItem, ivNewsItem, firstItem, newWidth, newWidth);

					((ViewGroup) v).addView(firstItem);
	           
	           }
			}
			
		}else if(layout == 5){
			
			// Layout 5 builds the same hero row as layout 4, but its title keeps the three-line
			// cap because no later call lowers it.
			if(position == 0){
				
				v = inflater.inflate(R.layout.list_item_small,null);
				v.setPadding(0, 0, 0, 0);
				TextView txtNewsItem = (TextView) v.findViewById(R.id.list_item_text);	
				txtNewsItem.setSingleLine(false);
				txtNewsItem.setMaxLines(3);
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(displayWidth, LayoutParams.WRAP_CONTENT);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				txtNewsItem.setLayoutParams(textParams);
				
				//set padding to the textview to leave space at top and bottom
				txtNewsItem.setPadding(20, 20, 20, Utils.dpToPx(ctx.getResources(), 20));
				txtNewsItem.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
				txtNewsItem.setTypeface(Typeface.createFromAsset(GlobalValues.getContext().getAssets(), "Montserrat-Regular.otf"));

				ImageView ivNewsItem = (ImageView) v.findViewById(R.id.list_item_image);
				//SizeMap for the image icon
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(displayWidth, displayWidth);
				ivNewsItem.setLayoutParams(imageParams);
				
				setUpView(position, v, txtNewsItem, ivNewsItem, v, displayWidth, displayWidth);

				
			}else{

				// Non-hero rows match layout 1's cell but use 25 sp text; their images are full
				// width and newWidth tall.
				v = inflater.inflate(R.layout.list_item_small,null);
				v.setPadding(0, 20, 0, 0);
				TextView txtNewsItem = (TextView) v.findViewById(R.id.list_item_text);	
				//set to 2 lines per text view
				txtNewsItem.setSingleLine(false);
				txtNewsItem.setMaxLines(2);
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(displayWidth, LayoutParams.WRAP_CONTENT);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				txtNewsItem.setLayoutParams(textParams);
				//set padding to the textview to leave space at top and bottom
				txtNewsItem.setPadding(20, 20, 20, Utils.dpToPx(ctx.getResources(), 20));
				txtNewsItem.setTypeface(Typeface.createFromAsset(GlobalValues.getContext().getAssets(), "Montserrat-Regular.otf"));
				txtNewsItem.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);

				ImageView ivNewsItem = (ImageView) v.findViewById(R.id.list_item_image);
				//SizeMap for the image icon
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(displayWidth, newWidth);
				ivNewsItem.setLayoutParams(imageParams);

				setUpView(position, v, txtNewsItem, ivNewsItem, v, displayWidth, newWidth);
			}
		}

		// v stays null only for layout codes outside 0, 1, 4 and 5.
		return v;
	}
	
	/**
	 * Fills one cell from the item at position, choosing the branch by the item's exact class,
	 * then stores the position as the tag that listItemClicked reads. An index at or past the end
	 * of the list only hides the cell.
	 */
	private void setUpView(int position, final View view, final TextView txtNewsItem, final ImageView ivNewsItem, View parentView, final int parentViewWidth, final int parentViewHeight){
		
		if(position < listItems.size()){
			
			ListChildModel item = listItems.get(position);
			
			Log.i("listTest", "number of items = "+listItems.size()+" and currently loading position = "+position);
			
			// Exact class comparison: a subclass of ListItemModel or MediaModel would fall through
			// to the last branch and be cast to SectionContainer.
			if(item.getClass() == ListItemModel.class){
				
				ListItemModel listItemModel = (ListItemModel)item;
				
				String headlineString = listItemModel.getHeadline();
				
				headlineString = Utils.sanatiseString(headlineString);
				
				//set title text
				txtNewsItem.setText( headlineString );
				
				// The image is loaded by id through the shared media loader instead of being
				// decoded here.
				GlobalValues.getMediaLoader().displayImageWithId(listItemModel.imageId, ivNewsItem, 500, null);
				
			}else if(item.getClass() == MediaModel.class){
				
				final MediaModel mediaItemModel = (MediaModel)item;
				
				CharSequence rowTitleString = mediaItemModel.originalName;
				
				Log.i("listTest", "rowTitleString = "+rowTitleString);

				// A non-null file means the media is already stored locally, and that decides
				// between a finished preview and a live progress overlay.
				final File localFile = GlobalValues.getMediaLoader().checkMediaExistsLocally(mediaItemModel);
				final ImageView icon = (ImageView) view.findViewById(R.id.download_icon_list);
				icon.setVisibility(View.VISIBLE);
				// The badge is a square half the cell height, so a 530 px cell gets a 265 px
				// badge.
				RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(parentViewHeight/2, parentViewHeight/2);
				
				// Single-column rows and the layout 4 hero put the badge in the top-right corner,
				// while grid cells centre it horizontally.
				if(layout == 2 || layout == 1 || layout == 5 || (layout == 4 && position == 0)){
					iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}else{
					iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
				
				icon.setLayoutParams(iconParams);
				// A grey badge marks media that is not yet on the device; it is switched to white
				// once the file exists.
				if(MediaType.valueOf(mediaItemModel.type) == MediaType.PDF){
					
					icon.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.download_pdf_grey));
					
				}else{
					
					icon.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.download_video_grey));
					
				}
				
				
				// Raised so that the badge and title are drawn over the image.
				icon.bringToFront();
				txtNewsItem.bringToFront();

				if(localFile != null){
					
					//if the file has downloaded
					Bitmap videoPreview = GlobalValues.getMediaLoader().displayMediaPreview(mediaItemModel);	
					ivNewsItem.setImageBitmap(videoPreview);
					
					if(MediaType.valueOf(mediaItemModel.type) == MediaType.PDF){
						
						icon.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.download_pdf_white));
						
					}else{
						
						icon.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.download_video_white));
						
					}
					
				}else{
					
					//if the file has not downloaded
					ivNewsItem.setBackgroundColor(GlobalValues.getContext().getResources().getColor(R.color.color_gray_light));
					
					// The coloured overlay is as wide as the cell and starts at zero height;
					// progress broadcasts grow it toward parentViewHeight. The addView call needs
					// the cell root to be a ViewGroup.
					final View downloadIndicator = new View(ctx);
					RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(parentViewWidth, 0);
					downloadIndicator.setLayoutParams(indicatorParams);
					downloadIndicator.setBackgroundColor(Utils.getHeaderColour());
					((ViewGroup) view).addView(downloadIndicator);
					
					// Each build of this row has its own pair of receivers, registered while the
					// row is on screen. Each receiver also unregisters itself when its download
					// finishes.
					BroadcastReceiver downloadReciever = new BroadcastReceiver(){
	
						@Override
						public void onReceive(Context context, Intent intent) {
							
							// Sizes arrive as long extras and are widened to float, and a missing
							// extra reads as 0. The division runs before the check, but its result
							// is used only when totalSize is nonzero.
							float totalSize = intent.getLongExtra ( "totalSize", 0);
							float totalDownloaded = intent.getLongExtra ( "totalDownloaded", 0);
							
							//get the percentage complete
							float percentageComplete = (totalDownloaded / totalSize)*100;
							
							// Exact equality with 100 holds when totalDownloaded equals totalSize,
							// since x/x is exactly 1.0 in float. That case fills the overlay to
							// full height, sets the white badge and stops this receiver.
							if(totalSize != 0){
								//there was no error grabbing the variable
								if(percentageComplete ==  100){
									
									//telling the download indicator that it is finished
									RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(parentViewWidth, parentViewHeight);
									downloadIndicator.setLayoutParams(indicatorParams);
									icon.bringToFront();
									txtNewsItem.bringToFront();
									
									//unregister broadcast receiver
									LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(this);
									
									if(MediaType.valueOf(mediaItemModel.type) == MediaType.PDF){
										
										icon.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.download_pdf_white));
										
									}else{
										
										icon.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.download_video_white));
										
									}
								
								}else{
									
									// parentViewHeight/100 is integer division and is done first.
									// A 530 px cell at 50% gets 5 * 50 = 250 px, and a cell under
									// 100 px stays at height 0 until completion.
									int newHeight = (int) (parentViewHeight/100*percentageComplete);
									
									//change the height of our download indicator
									RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(parentViewWidth, newHeight);
									// The overlay was added after the badge and title, so it is
									// drawn over them; each resize therefore brings both forward
									// again.
									downloadIndicator.setLayoutParams(lp);
									icon.bringToFront();
									txtNewsItem.bringToFront();
									
								}
								
							}else{
								// Shown for every broadcast without a nonzero totalSize; the
								// receiver stays registered and waits for the next one.
								Toast.makeText(fragmentActivity, "There was an error getting percent complete", Toast.LENGTH_LONG).show();
							}
							
						}
	
					};
					
					BroadcastReceiver mediaImageReceiver = new BroadcastReceiver(){
	
						@Override
						public void onReceive(Context context, Intent intent) {

							// Fires on the separate mediaImage action, swapping in the preview and
							// hiding the overlay.
							Bitmap mediaImage = GlobalValues.getMediaLoader().displayMediaPreview(mediaItemModel);
							//set the image when the broadcast receiver is triggered once the download is complete.
							ivNewsItem.setImageBitmap(mediaImage);
							
							//we are finished so we get rid of the download indicator
							downloadIndicator.setVisibility(View.GONE);
							
							// Restores the normal tap handler, replacing the toast-only handler
							// that listItemClicked installs when it starts the download.
							view.setOnClickListener(listItemClicked);
	
							//unregister broadcast receiver
							LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(this);
							
						}
	
					};
					
					//register the broadcast receiver and return the bitmap preview when finished
					view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
	
						@Override
						public void onViewAttachedToWindow(View v) {
							// Both action names include the media name, so only broadcasts for
							// this item reach these receivers; registration repeats on every
							// attach.
							LocalBroadcastManager.getInstance(fragmentActivity).registerReceiver(downloadReciever, new IntentFilter("download "+mediaItemModel.name));
							LocalBroadcastManager.getInstance(fragmentActivity).registerReceiver(mediaImageReceiver, new IntentFilter("mediaImage "+mediaItemModel.name));
						}
	
						// Progress sent while the row is detached is missed, and the overlay
						// resumes from the next broadcast after the row reattaches.
						@Override
						public void onViewDetachedFromWindow(View v) {
							// A dropped row no longer listens
							LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(downloadReciever);
							LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(mediaImageReceiver);
						}
	
					});
											
				}
				
				// Documents and videos get a bold type label before their name, e.g. a bold
				// "Document", a space, then the original name; other media types keep the bare
				// name.
				if(MediaType.valueOf(mediaItemModel.type) == MediaType.PDF){
					
					String mediaType = "Document";
					
					SpannableString span = new SpannableString(mediaType);
					
					span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, span.length(), 0);
					
					rowTitleString = TextUtils.concat(span, " ", rowTitleString);
					
				}else if(MediaType.valueOf(mediaItemModel.type) == MediaType.VIDEO){
					
					String mediaType = "Video";
					
					SpannableString span = new SpannableString(mediaType);
					
					span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, span.length(), 0);
					
					rowTitleString = TextUtils.concat(span, " ", rowTitleString);
					
				}
				
				txtNewsItem.setText(rowTitleString);
				
			}else{
				
				// Any other class is taken to be a SectionContainer, and the cast throws
				// ClassCastException if it is not one.
				SectionContainer sectionContainer = (SectionContainer)item;
				
				txtNewsItem.setText(sectionContainer.getTabText());
				
				GlobalValues.getMediaLoader().displayImageWithId(sectionContainer.featuredImageId, ivNewsItem, 500, null);
				
			}
			
			// The tag holds the item index, not the row index, and listItemClicked parses it back
			// with Integer.parseInt.
			view.setTag(position);
			
			// Undownloaded media get this listener too, so the first tap on them starts the
			// download.
			view.setOnClickListener(null);
			view.setOnClickListener(listItemClicked);
			
		}else{
			// INVISIBLE rather than GONE keeps the empty cell's space, so a lone last item in a
			// pair stays half width.
			view.setVisibility(View.INVISIBLE);
		}
		
	}

	/**
	 * Shared by every cell; it finds its item only through the tag set in setUpView, so it works
	 * only on views that have that tag.
	 */
	private android.view.View.OnClickListener listItemClicked = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			ListChildModel item = listItems.get(Integer.parseInt(v.getTag().toString()));
			
			if(item.getClass() == ListItemModel.class){
				
				ListItemModel listItemModel = (ListItemModel)item;
				
				SherlockFragment pageFragment = new PageFragment();
				
				Bundle args = new Bundle();
				
				args.putParcelable("ListItemModel", listItemModel);
						
				pageFragment.setArguments(args);
				
				// replace plus addToBackStack lets Back return to this list.
				fragmentManager.beginTransaction().replace(R.id.frame_container, pageFragment).addToBackStack(null).commit();
				
				// Requires the hosting activity to be MainActivity and the action bar to have a
				// title; otherwise the cast or the toString call throws.
				MainActivity mainActivity = (MainActivity) fragmentActivity;
				mainActivity.sendAnalytics(fragmentActivity.getSupportActionBar().getTitle().toString(), listItemModel.getHeadline());
				
			}else if(item.getClass() == MediaModel.class){
				
				MediaModel mediaModel = (MediaModel)item;
								
				File localFile = GlobalValues.getMediaLoader().checkMediaExistsLocally(mediaModel);
				
				if(localFile != null){
					
					//if they already have it
					
					if(MediaType.valueOf(mediaModel.type) == MediaType.PDF){
						
						// open the MuPDF activity
						
						Intent intent = new Intent(fragmentActivity, MuPDFActivity.class);
						
						intent.setAction(Intent.ACTION_VIEW);			
						// The viewer gets the whole MediaModel as an extra rather than a file
						// path, so MediaModel has to be Parcelable or Serializable.
						intent.putExtra("MediaModel", mediaModel);
						
						fragmentActivity.startActivity(intent);
						
						// Unlike the video branch, this branch does not decode the name, so the
						// event text is just "PDF Viewing ".
						String mediaName = "";
						
						// send analytics
						
						MainActivity mainActivity = (MainActivity) fragmentActivity;
						mainActivity.sendAnalyticsForMedia("PDF Viewing "+mediaName);
						
					}else if(MediaType.valueOf(mediaModel.type) == MediaType.VIDEO){
								
						Intent intent = new Intent(fragmentActivity, MediaStream.class);
						
						intent.putExtra("isYoutube", false);
						intent.putExtra("MediaModel", mediaModel);
						
						fragmentActivity.startActivity(intent);
						
						String mediaName = "";
						// The name is decoded only for analytics, and playback has already been
						// started. A decoding failure leaves the name empty.
						try {
							mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
						} catch (Exception e) {}
						
						// send analytics
						
						MainActivity mainActivity = (MainActivity) fragmentActivity;
						mainActivity.sendAnalyticsForMedia("Video Viewing "+mediaName);
					}
					
				}else{
					
					//if they don't have it then download it
					GlobalValues.getMediaLoader().downloadMediaItem(mediaModel, GlobalValues.currentActivity);
					
					// The toast-only handler keeps repeated taps from queuing the item again,
					// until mediaImageReceiver puts listItemClicked back.
					v.setOnClickListener(null);
					v.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {

							Toast.makeText(GlobalValues.currentActivity, "This item is already in your download queue", Toast.LENGTH_SHORT).show();
							
						}
					});
					
					String mediaName = "";
					try {
						mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
					} catch (Exception e) {}
					
					// send analytics
					if(MediaType.valueOf(mediaModel.type) == MediaType.PDF){
						
						MainActivity mainActivity = (MainActivity) fragmentActivity;
						mainActivity.sendAnalyticsForMedia("PDF Downloading "+mediaName);
						
					}else if(MediaType.valueOf(mediaModel.type) == MediaType.VIDEO){
						
						MainActivity mainActivity = (MainActivity) fragmentActivity;
						mainActivity.sendAnalyticsForMedia("Video Downloading "+mediaName);
						
					}
				}
		
			}else{
				
				// Stays null for TWITTER and for any type the switch does not handle, which ends
				// in the error log below.
				SherlockFragment fragment = null;
								
				SectionContainer sectionContainer = (SectionContainer)item;
				// An unknown type code gives null, which opens nothing
				if(SectionType.valueOf(sectionContainer.type) != null)
				switch(SectionType.valueOf(sectionContainer.type)){
	
					case CONTACT:fragment = new ContactFragment();
									break;
		
					case GALLERY:
						//check if we are using old or new gallery
						
						int galleryOption = 0;
						
						boolean isFlickrGallery = false;
						
						try{
				        	// Both queries select this section's Gallery row; the first decides
				        	// Flickr versus local and the second reads galleryOption.
				        	SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
				        	
			        		Cursor galleryOrFlickrCursor = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = "+sectionContainer.rowId,null);
			        		
			        		if(galleryOrFlickrCursor.moveToFirst()){
			        			
			        			//call was successful
			        			
			        			String flickrUserName = galleryOrFlickrCursor.getString(galleryOrFlickrCursor.getColumnIndex("flickrUserName"));
			        			
			        			// A null flickrUserName makes equals throw. The catch below logs
			        			// it and both values keep their defaults, which gives a non-Flickr
			        			// gallery with option 0.
			        			if(!flickrUserName.equals("")){
			        				
			        				isFlickrGallery = true;
			        				
			        			}
			        			
			        		}
			        		
			        		galleryOrFlickrCursor.close();
			        		
			        		Cursor c = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = "+sectionContainer.rowId,null);
			                
			                // With no matching row, galleryOption stays 0.
			                if(c.moveToFirst()){
			
			                	galleryOption = c.getInt(c.getColumnIndex("galleryOption"));
			                	
			                }
			                
			                c.close();
	
				        }catch (Exception e){
				        	
				            Log.e("MainActivity", "Error Getting Gallery Option - " + e.toString());
				            e.printStackTrace();
				            
				        }
						
						// Non-Flickr galleries use GalleryItemFragment only on tablets with a
						// nonzero option and GalleryFragment otherwise. Flickr galleries use
						// GalleryItemFragment for a nonzero option on any device and
						// FlickrGalleryFragment otherwise.
						if(!isFlickrGallery){
				
							if(GlobalValues.isTablet){
								
								if(galleryOption != 0){
									
									fragment = new GalleryItemFragment();
									
								}else{
									
									fragment = new GalleryFragment();
									
								}
								
							}else{
							
								fragment = new GalleryFragment();
								
							}
							
						}else{
							
							if(galleryOption != 0){
								
								fragment = new GalleryItemFragment();
								
							}else{
								
								fragment = new FlickrGalleryFragment();
								
							}
							
						}
						
										break;
					
					case NEWS:
						// Tablets get the paged news view and phones the list view.
						if(GlobalValues.isTablet){
						
							fragment = new ItemsPageFragment();
	
						}else{
	
							fragment = new ItemsListFragment();
	
						}
	
										break;
		
					case YOUTUBE:fragment = new YoutubeFragment();
									break;
		
					case TWITTER:
						// Twitter sections only log here, so fragment stays null and the error
						// branch below runs.
						Log.i("HeroItemListAdapter", "Twitter Selected");
									break;
		
					case RSS:fragment = new RssFragment();
								break;
		
					case WEB:fragment = new WebFragment();
								break;
					case SIMPLE:fragment = new SimpleFragment();
									break;
		
					case FEEDBACK:fragment = new FeedbackFragment();
									break;
								
					case MAP:fragment = new MapFragment();
									break;
		
					default:Log.w("HeroItemListAdapter", "Trying to load page with unrecognised type");
									break;
				}//end switch
		
				if(fragment != null){
					
					Bundle args = new Bundle();
					// Every section fragment receives the section's rowid and its tab text, and
					// the same tab text is sent to analytics.
					args.putInt("sectionId", sectionContainer.rowId);
		
					args.putString("title", sectionContainer.getTabText());
		
					// Attach arguments to the fragment
					fragment.setArguments(args);
		
					fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
					
					MainActivity mainActivity = (MainActivity) fragmentActivity;
					mainActivity.sendAnalytics(sectionContainer.getTabText(), null);
					
				}else{
					Log.e("HeroItemListAdapter", "Error in creating fragment");
				}
				
			}
			
		}
		
	};
	
}
