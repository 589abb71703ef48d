/*
 * Builds the pages of a pager that shows list entries as a grid of tiles, rows by columns, and
 * opens the entry behind a tile when it is tapped. instantiateItem lays out one page through
 * addViews, which walks itemList with the shared tempPos cursor and asks setRowItem for each tile.
 * getCount must agree with addViews on how many entries each page holds. In layouts 4 and 5 the
 * first page on a tablet shows one large hero tile in place of all but the last row or column,
 * which shifts where every later page starts. Taps go to onPagerItemClick, which swaps a fragment
 * into frame_container, starts a viewer activity or begins a download, then reports analytics
 * through MainActivity.
 */
package com.raldevia.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
 * The view returned by instantiateItem is itself the page key, so isViewFromObject compares by
 * identity and destroyItem removes that object directly.
 */
public class ItemPageAdapter extends PagerAdapter{
	private SherlockFragmentActivity fragmentActivity;	
	private ArrayList<ListChildModel> itemList;
	private LayoutInflater inflater;
	/**
	 * addViews fills pagerRows times pagerColumn tiles per page but starts page n at n times
	 * itemsPerPage, so each entry appears exactly once only when the two match; getCount also
	 * divides by itemsPerPage, so it must be above zero.
	 */
	private int pagerRows, pagerColumn, itemsPerPage;
	/**
	 * Running index into itemList while a page is built. addViews starts it at the page's first
	 * item, so pages may be built in any order and again.
	 */
	private int tempPos = 0;
	/**
	 * Layout 2 picks the alternate tile resource, 4 and 5 set isNewLayout for the hero first page,
	 * and 1 on phones limits the pager to a single page.
	 */
	private int layout;
	private boolean isNewLayout = false;
	FragmentManager fragmentManager;
	/**
	 * Read once in the constructor and not refreshed afterwards; phone rows are sized from it in
	 * addViews.
	 */
	private int displayWidth;
	/**
	 * Copies of the grid sizes; the paging code reads pagerRows, pagerColumn and itemsPerPage
	 * instead.
	 */
	private int rows, columns, perPage;

	public ItemPageAdapter(SherlockFragmentActivity fActivity, ArrayList<ListChildModel> items, int pRows, int pColumn, int numPerPage, int layoutNum){
		this.fragmentActivity = fActivity;	
		this.itemList = items;
		this.pagerRows = pRows;
		this.pagerColumn = pColumn;
		this.itemsPerPage = numPerPage;
		this.layout = layoutNum;
		inflater = LayoutInflater.from(fragmentActivity);
		fragmentManager = fragmentActivity.getSupportFragmentManager();
		if(layout ==4 || layout == 5){ //layouts with a large hero item on the first page
			isNewLayout = true;
		}
		CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(fragmentActivity);
		displayWidth = screenDimensions.getWidth();
		
		rows = pagerRows;
		columns = pagerColumn;
		
		perPage = itemsPerPage;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		
		// The ScrollView lets a phone page of fixed-height rows grow taller than the pager and
		// still scroll; on tablets the wrapper is dropped below.
		ScrollView scrollView = new ScrollView(GlobalValues.getContext());
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));		

		LinearLayout llParent = (LinearLayout)inflater.inflate(R.layout.row_news_tab, null);
		scrollView.addView(llParent);
		
		addViews(llParent, position);
		if(!GlobalValues.isTablet)
			container.addView(scrollView);
		else {
			// tablets show the page without the scroll view, so detach it first
			scrollView.removeView(llParent);
			container.addView(llParent);
		}
		// The returned object must be the exact view added to container, because isViewFromObject
		// matches by identity and destroyItem removes this object.
		return GlobalValues.isTablet ? llParent : scrollView;
	}
	
	/**
	 * Fills llContainer with the tiles of page position: rows of tiles on phones and in tablet
	 * portrait, vertical columns of tiles in tablet landscape. Each tile consumes the next tempPos
	 * index, and slots past the end of itemList still take a place because setRowItem only hides
	 * them.
	 */
	private void addViews(LinearLayout llContainer, int position){	
		boolean isHeroAdded = false;
		// On tablets the hero replaces all tiles of the first page but one row or column
		tempPos = position * itemsPerPage;
		// Example in portrait with 3 rows, 2 columns and 6 per page: the hero replaces 2*2 = 4
		// tiles, so page 0 shows entries 0 to 2, page 1 starts at 6 - (4 - 1) = 3 and page 2 at 12
		// - 3 = 9.
		if(GlobalValues.isTablet && isNewLayout && position > 0)
			tempPos -= (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT ? pagerColumn*(pagerRows-1) : pagerRows*(pagerColumn-1)) - 1;
		
		if(GlobalValues.isTablet){
			if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
				for(int i=0; i<pagerRows; i++){			
					LinearLayout llRow = new LinearLayout(fragmentActivity);
	
					// Rows start GONE so the upper rows that get no hero on the first page take no
					// space; any row that receives a tile is made visible.
					llRow.setVisibility(View.GONE);
					//the hero item takes the place of the upper rows on the first page
					if(isNewLayout && position==0 && i!=pagerRows-1){ //position is the current page, i is the row number
						// Only the first upper row holds the hero and the others stay empty and
						// hidden; the hero row gets weight 1 against 2 for the tile row.
						if(!isHeroAdded){
							View rlItem = setRowItem(tempPos);
							llRow.addView(rlItem);
							isHeroAdded = true;
							tempPos++;
							llRow.setVisibility(View.VISIBLE);
							llRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
						}
						
					}else { //for all rows that have multiple items
						for(int j=0; j<pagerColumn; j++){
							View rlItem = setRowItem(tempPos);				
							llRow.addView(rlItem);
							tempPos++;				
							llRow.setVisibility(View.VISIBLE);
							llRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f));
						}
					}
					llContainer.addView(llRow);
				}
			}else { //landscape view
				// Landscape turns the page into a row of vertical columns: the first column holds
				// the hero, the middle ones stay hidden, and the last keeps pagerRows tiles with
				// weight 3 against the hero's 1.
				llContainer.setOrientation(LinearLayout.HORIZONTAL);
				for(int i=0; i<pagerColumn; i++){		
					LinearLayout llColumn = new LinearLayout(fragmentActivity);			
					llColumn.setOrientation(LinearLayout.VERTICAL);			
					llColumn.setVisibility(View.GONE);
					if(isNewLayout && position==0 && i!=pagerColumn-1){ //position is the current page
						if(!isHeroAdded){
						View rlItem = setRowItem(tempPos);
						llColumn.addView(rlItem);
						isHeroAdded = true;
						tempPos++;
						llColumn.setVisibility(View.VISIBLE);
						llColumn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
						}
					}else{
						for(int j=0; j<pagerRows; j++){
							View rlItem = setRowItem(tempPos);				
							llColumn.addView(rlItem);
							tempPos++;
							llColumn.setVisibility(View.VISIBLE);
							llColumn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 3f));
						}
					}
					llContainer.addView(llColumn);
				}
			}
		} else { //phones
			// Phones never place a hero tile, even in layouts 4 and 5; every row gets pagerColumn
			// tiles.
			for(int i=0; i<pagerRows; i++){			
				LinearLayout llRow = new LinearLayout(fragmentActivity);

				llRow.setVisibility(View.GONE);
				for(int j=0; j<pagerColumn; j++){
					View rlItem = setRowItem(tempPos);				
					llRow.addView(rlItem);
					tempPos++;				
					llRow.setVisibility(View.VISIBLE);
					
					if(!GlobalValues.isTablet) {
						llRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						// Rows are half the screen width tall, so with a width of 720 each row is
						// 360 high, and enough rows overflow the pager for the ScrollView to
						// scroll.
						int heightOfRow = displayWidth/2;
						llRow.getLayoutParams().height = heightOfRow;
					} else
						llRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f));
				}
				llContainer.addView(llRow);
			}
		}		
	}

	/**
	 * Builds one tile for entry pos and fills it by the entry's exact runtime class:
	 * ListItemModel, MediaModel, or otherwise cast to SectionContainer. Because getClass is
	 * compared, a subclass of either model falls through to the SectionContainer cast.
	 */
	private View setRowItem(int pos){
		
		View rlItem;
		if(layout==2)
			rlItem = inflater.inflate(R.layout.row_news_tab_item_2, null);
		else
			rlItem = inflater.inflate(R.layout.row_news_tab_item, null);
		
		rlItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		TextView txtNewsItem = (TextView)rlItem.findViewById(R.id.txtNewsItem);
		txtNewsItem.setSingleLine(false);
		// Two fixed lines keep every caption the same height whatever the text length.
		txtNewsItem.setLines(2);
		ImageView ivNewsItem = (ImageView)rlItem.findViewById(R.id.ivNewsItem);
		ivNewsItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		if(pos<itemList.size()){
			ListChildModel item = itemList.get(pos);
			if (item.getClass() == ListItemModel.class){
			
			 	ListItemModel listItemModel = (ListItemModel)item;
			 	String headlineString = listItemModel.getHeadline();
				headlineString = Utils.sanatiseString(headlineString);
				txtNewsItem.setText(headlineString);
				
				GlobalValues.getMediaLoader().displayImageWithId(listItemModel.imageId, ivNewsItem, 600, null);
			}
			else if (item.getClass() == MediaModel.class){
			 	MediaModel videoItemModel = (MediaModel)item;
			 	txtNewsItem.setText(videoItemModel.originalName);
				
			 	// A media tile shows a preview only when the file is cached; otherwise it shows a
			 	// no-connection icon when offline or a download icon, which matches what a tap
			 	// does.
			 	File mediaFile = GlobalValues.getMediaLoader().checkMediaExistsLocally(videoItemModel);
					 
			 	if(mediaFile!=null){
			 		Bitmap bitmap = GlobalValues.getMediaLoader().displayMediaPreview(videoItemModel);
			 		ivNewsItem.setImageBitmap(bitmap);
			 	}
			 	else if(!Utils.checkNetworkConnection(GlobalValues.getContext())){
			 		ivNewsItem.setImageDrawable(GlobalValues.getContext().getResources().getDrawable(R.drawable.no_internet_icon));
			 		ivNewsItem.setBackgroundColor(GlobalValues.getContext().getResources().getColor(R.color.color_white));
			 		// FIT_CENTER replaces the centre crop set above so the whole icon shows on its
			 		// white background.
			 		ivNewsItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
			 	}
			 	else
			 		ivNewsItem.setImageResource(R.drawable.media_download);	
			}
			else {
				SectionContainer tab = (SectionContainer)item;
				txtNewsItem.setText(tab.getTabText());
				GlobalValues.getMediaLoader().displayImageWithId(tab.featuredImageId, ivNewsItem, 600, null);            
            }	
			// onPagerItemClick reads this index back to find the entry; tiles past the end get no
			// tag or listener and are INVISIBLE rather than GONE, so a short last page keeps its
			// grid spacing.
			rlItem.setTag(pos);
			rlItem.setOnClickListener(onPagerItemClick);
		}else
			rlItem.setVisibility(View.INVISIBLE);
	
		return rlItem;
	}
	
	private View.OnClickListener onPagerItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag goes through its string form back to the index stored by setRowItem.
			int position = Integer.parseInt(v.getTag().toString());
			
			ListChildModel item = itemList.get(position);
			if (item.getClass() == ListItemModel.class){		 	
			 	ListItemModel listItemModel = (ListItemModel)item;
			 	
			 	SherlockFragment fragment = new PageFragment();   			 		
			 	Bundle args = new Bundle();
                args.putParcelable("ListItemModel", listItemModel); 
                fragment.setArguments(args);                  
                // Replacing frame_container and adding to the back stack lets Back return to this
                // pager; analytics take the current action bar title as the screen name and the
                // headline as the item.
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();	
                MainActivity activity = (MainActivity)fragmentActivity;
                activity.sendAnalytics(fragmentActivity.getSupportActionBar().getTitle().toString(), listItemModel.getHeadline());  	
			}
			 else if (item.getClass() == MediaModel.class){
			 	MediaModel mediaModel = (MediaModel)item;
			 	
			 	File mediaFile = GlobalValues.getMediaLoader().checkMediaExistsLocally(mediaModel);
				if(mediaFile!=null){ // check if file exists in cache already
					
					// A cached file opens by type, PDF in MuPDFActivity and VIDEO in MediaStream
					// as a non-YouTube stream; other types open nothing.
					if(MediaType.valueOf(mediaModel.type) == MediaType.PDF){
						Intent intent = new Intent(fragmentActivity, MuPDFActivity.class);
	    		        intent.setAction(Intent.ACTION_VIEW);
	    		        intent.putExtra("MediaModel", mediaModel);
	    		        fragmentActivity.startActivity(intent);
	    		        //send analytics
	    		        String mediaName = "";
		                ((MainActivity)fragmentActivity).sendAnalyticsForMedia("PDF Viewing " + mediaName);
					} else if(MediaType.valueOf(mediaModel.type) == MediaType.VIDEO){
						Intent intent = new Intent(fragmentActivity, MediaStream.class);
						intent.putExtra("isYoutube", false);
						intent.putExtra("MediaModel", mediaModel);
						fragmentActivity.startActivity(intent);
						//send analytics
						String mediaName = "";
		                ((MainActivity)fragmentActivity).sendAnalyticsForMedia("Video Viewing " + mediaName);
					}
				}else{
					// An uncached file is handed to the media loader to download; the name is
					// decoded through EncryptionUtils only for the analytics label, and a failure
					// leaves it empty without stopping the click.
					GlobalValues.getMediaLoader().downloadMediaItem(mediaModel, fragmentActivity);
					String mediaName = "";
					try{
						mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
					}catch(Exception e){;}
					if(MediaType.valueOf(mediaModel.type) == MediaType.PDF){
		                ((MainActivity)fragmentActivity).sendAnalyticsForMedia("PDF Downloading " + mediaName);
					} else if(MediaType.valueOf(mediaModel.type) == MediaType.VIDEO){
		                ((MainActivity)fragmentActivity).sendAnalyticsForMedia("Video Downloading " + mediaName);
					}
				}
			 } else{
				// fragment stays null for TWITTER and unrecognised types, which then reach the
				// error log at the end.
				SherlockFragment fragment = null;
				SectionContainer sectionContainer = (SectionContainer)item;
				// valueOf gives null for a type code that is no SectionType, which opens nothing.
				if (SectionType.valueOf(sectionContainer.type) != null)
				switch (SectionType.valueOf(sectionContainer.type)){
				
            	case CONTACT: 
            		fragment = new ContactFragment();           		
            		break;   
            		
            	case GALLERY:
            		// Reads galleryOption from the Gallery row linked to this section by rowId; no
            		// row or any error leaves 0, which opens GalleryFragment, and any other value
            		// opens GalleryItemFragment.
            		int galleryOption = 0;
					try {
						SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
				        Cursor c = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + sectionContainer.rowId, 
				        		null);
			
				        if(c.moveToFirst())
				        	galleryOption = c.getInt(c.getColumnIndex("galleryOption"));
				        
				        c.close();
					} catch (Exception exception) {
						Log.e("ItemPageAdapter", "Error Getting Gallery Option");
						exception.printStackTrace();
					}	
					
					if(galleryOption == 0)
		            	fragment = new GalleryFragment();
					else
						fragment = new GalleryItemFragment();
            		break;
            		
            	case NEWS:
            		// Tablets get the paged grid of items, phones the list.
            		if(GlobalValues.isTablet)
    					fragment = new ItemsPageFragment();
                	else
                		fragment = new ItemsListFragment();
                	break;
                	
		        case YOUTUBE:
		        	fragment = new YoutubeFragment();
		        	break;
		        	
		        case TWITTER:
		        	// Only logs, so fragment stays null and the error branch below logs as well.
		        	Log.i("ItemPageAdapter", "Twitter Selected");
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
		        	Log.w("ItemPageAdapter", "Trying to load page with unrecognised type");
		        }

				// Every opened section receives its rowId as sectionId and its tab text as title,
				// and the tab text is also sent as the analytics name.
				if(fragment!=null){
					Bundle args = new Bundle();
					args.putInt("sectionId", sectionContainer.rowId);	
					args.putString("title", sectionContainer.getTabText());
					fragment.setArguments(args);
					fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();	
	                MainActivity activity = (MainActivity)fragmentActivity;
	                activity.sendAnalytics(sectionContainer.getTabText(), null);
				} else
					Log.e("ItemPageAdapter", "Error in creating fragment");
				
			}
		}
	};

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes whichever view instantiateItem added, the ScrollView on phones or the bare page
		// on tablets.
		container.removeView((View)object);
	}

	@Override
	public int getCount() {
		// Must match how addViews spreads entries: the first page holds itemsInFirstPage entries
		// and every later page itemsPerPage.
		if(isNewLayout){
			if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){ //portrait
				//TODO check this
				int itemsHeroReplaces = pagerColumn*(pagerRows-1);
				// With 3 rows, 2 columns and 6 per page, 2*2 = 4 tiles are replaced, so the first
				// page holds 6 - 4 + 1 = 3 entries.
				int itemsInFirstPage = itemsPerPage-itemsHeroReplaces+1;
				// Worked example with 10 items, 3 on the first page and 6 per page: (10-3)/6 = 1,
				// then (10-3)%6 = 1 > 0 gives 2, and the first page makes 3.
				int pages = (itemList.size()-itemsInFirstPage)/itemsPerPage;
				// With fewer entries than the first page holds, say 2 against 3, Java truncates
				// (2-3)/6 to 0 and (-1)%6 is -1, so the result is still 1 page.
				if((itemList.size()-itemsInFirstPage)%itemsPerPage>0) //if there is a remainder
					pages += 1;
				pages += 1; //for the first one
				return pages;
			}else{
				// Landscape replaces every column but the last, rows times (columns - 1) tiles.
				int itemsHeroReplaces = pagerRows*(pagerColumn-1);
				int itemsInFirstPage = itemsPerPage-itemsHeroReplaces+1;
				int pages = (itemList.size()-itemsInFirstPage)/itemsPerPage;
				if((itemList.size()-itemsInFirstPage)%itemsPerPage>0) //if there is a remainder
					pages += 1;
				pages += 1; //for the first one
				return pages;
			}
		}
		else if(layout == 1 && !GlobalValues.isTablet) { //1by1 display on phones
			// One page holds only the first pagerRows times pagerColumn entries.
			return 1;
		}
		// Ceiling division: 13 entries at 6 per page gives 2 with a remainder of 1, so 3 pages; an
		// empty list gives 0 pages.
		int pages = itemList.size()/itemsPerPage;
		if(itemList.size()%itemsPerPage>0) //if there is a remainder
			pages += 1;
		return pages;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {		
		return view == object;
	}
	
	/**
	 * Derives orientation from the current display size rather than the configuration, so each
	 * call follows rotation; equal sides give ORIENTATION_SQUARE, which callers, testing only for
	 * portrait, treat like landscape.
	 */
	private int getScreenOrientation()
    {
		WindowManager ws = (WindowManager) GlobalValues.getContext()
	     	    .getSystemService(Context.WINDOW_SERVICE);
		Display getOrient = ws.getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if(getOrient.getWidth()==getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{ 
            if(getOrient.getWidth() < getOrient.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else { 
                 orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }	
}
