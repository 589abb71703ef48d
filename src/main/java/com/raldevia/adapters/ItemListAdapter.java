/*
 * Supplies rows for a mixed list of ListChildModel entries: ListItemModel articles, MediaModel
 * documents and videos, and, for any other class, SectionContainer sections. getView inflates a
 * row from one of two layouts chosen by the layout field, and setUpView fills its title and image
 * according to the entry's exact class. setUpView also tags the row with its position. The one
 * shared listItemClicked listener reads that tag back to find the entry. The listener then opens a
 * PageFragment for an article, opens or downloads a media file, or builds the section's fragment;
 * fragments replace frame_container, go on the back stack and send an analytics event.
 */
package com.raldevia.adapters;

import android.content.Context;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class ItemListAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<ListChildModel> listItems;
    private SherlockFragmentActivity fragmentActivity;
    /**
     * A value of 2 selects the card layout with the image above the title; any other value uses
     * the row_newsmain layout.
     */
    private int layout;
    /**
     * Used by the click listener to swap fragments into frame_container.
     */
    private FragmentManager fragmentManager;
    private int displayWidth;

    public ItemListAdapter(Context context, ArrayList<ListChildModel> newsListItems, int layout, SherlockFragmentActivity fragmentActivity) {
        this.ctx = context;
        this.listItems = newsListItems;
        this.fragmentActivity = fragmentActivity;
        this.layout = layout;
        fragmentManager = this.fragmentActivity.getSupportFragmentManager();

        CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(fragmentActivity);
        displayWidth = screenDimensions.getWidth();
    }


    @Override
    public int getCount() {
        // Every layout, layout 1 included, shows one item per row, as getView indexes by
        // position.
        return listItems.size();
    }


    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Starts as convertView, so if inflation throws, the catch below swallows it and
        // convertView is returned unchanged; otherwise a newly inflated row is returned.
        View listItem = convertView;

        try {
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            if (layout == 2) {
                listItem = layoutInflater.inflate(R.layout.row_news_tab_item, null);
                // The row is a direct child of the list, so it takes AbsListView params rather
                // than RelativeLayout ones.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

                listItem.setLayoutParams(params);
                listItem.setPadding(10, 10, 10, 10);


                TextView txtTitle = (TextView) listItem.findViewById(R.id.txtNewsItem);

                txtTitle.setSingleLine(false);
                txtTitle.setLines(2);

                ImageView imgNews = (ImageView) listItem.findViewById(R.id.ivNewsItem);
                // A 4:3 image whose height is computed in integer steps, dividing before
                // multiplying: 1080 / 4 = 270, times 3 is 810; 1082 also gives 810.
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                        displayWidth, displayWidth / 4 * 3);
                imgNews.setLayoutParams(imageParams);

                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                        displayWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Places the title under the image instead of over it.
                textParams.addRule(RelativeLayout.BELOW, imgNews.getId());

                txtTitle.setLayoutParams(textParams);

                View shadow = listItem.findViewById(R.id.passwordShadow);

                RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(
                        displayWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                shadow.setLayoutParams(shadowParams);
                // The card layout has no detail view; setUpView checks for null before touching
                // it.
                TextView txtDetail = null;
                setUpView(position, listItem, txtTitle, txtDetail, imgNews);
            } else {
                listItem = layoutInflater.inflate(R.layout.row_newsmain, null);

                TextView txtTitle = (TextView) listItem.findViewById(R.id.txtTitle);
                txtTitle.setMaxLines(2);
                TextView txtDetail = (TextView) listItem.findViewById(R.id.txtDesc);

                ImageView imgNews = (ImageView) listItem.findViewById(R.id.imgNewsRow);

                setUpView(position, listItem, txtTitle, txtDetail, imgNews);
            }
        } catch (Exception ex) {
        }
        return listItem;
    }


    private void setUpView(int position, View item, TextView txtTitle, TextView txtDetail, ImageView imgNews) {

        String rowDescriptionString = "";
        CharSequence rowTitleString;

        ListChildModel item_ = listItems.get(position);
        // Matching uses exact classes, so a subclass of ListItemModel or MediaModel falls through
        // to the final branch and is cast to SectionContainer.
        if (item_.getClass() == ListItemModel.class) {
            //list item
            ListItemModel listItem = ((ListItemModel) item_);
            String headlineString = listItem.getHeadline();
            rowTitleString = Utils.sanatiseString(headlineString);

            GlobalValues.getMediaLoader().displayImageWithId(listItem.imageId, imgNews, 300, null);

        } else if (item_.getClass() == MediaModel.class) {
            //media item
            MediaModel mediaItemModel = (MediaModel) listItems.get(position);
            rowTitleString = mediaItemModel.originalName;

            // A non-null local file means the media is already stored, which decides between
            // showing a preview, an offline icon or a download icon.
            File localFile = GlobalValues.getMediaLoader().checkMediaExistsLocally(mediaItemModel);
            if (localFile != null) {

                Bitmap videoPreview = GlobalValues.getMediaLoader().displayMediaPreview(mediaItemModel);
                imgNews.setImageBitmap(videoPreview);

            } else if (!Utils.checkNetworkConnection(ctx)) {
                imgNews.setImageDrawable(ctx.getResources().getDrawable(R.drawable.no_internet_icon));
                imgNews.setBackgroundColor(ctx.getResources().getColor(R.color.color_white));
                imgNews.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                //not downloaded yet

                imgNews.setImageResource(R.drawable.media_download);
            }

            // Media rows are recoloured as a whole, both the row and the title, so they stand
            // apart from article and section rows.
            item.setBackgroundResource(R.color.media_title_bg_color);
            txtTitle.setBackgroundResource(R.color.media_title_bg_color);
            txtTitle.setTextColor(GlobalValues.getContext().getResources().getColor(R.color.media_title_text_color));

            // Prefixes the name with a bold type label: a PDF named report.pdf shows "Document
            // report.pdf" with only "Document" in bold. Types other than PDF and VIDEO get no
            // label.
            if (MediaType.valueOf(mediaItemModel.type) == MediaType.PDF) {
                String mediaType = "Document";
                SpannableString span = new SpannableString(mediaType);
                span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), 0);
                // TextUtils.concat keeps the bold span, which is why rowTitleString is a
                // CharSequence and not a String.
                rowTitleString = TextUtils.concat(span, " ", rowTitleString);
            } else if (MediaType.valueOf(mediaItemModel.type) == MediaType.VIDEO) {
                // should be video
                String mediaType = "Video";
                SpannableString span = new SpannableString(mediaType);
                span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), 0);
                rowTitleString = TextUtils.concat(span, " ", rowTitleString);
            }
        } else {
            //section container item
            SectionContainer sectionContainer = (SectionContainer) item_;
            rowTitleString = sectionContainer.getTabText();


            GlobalValues.getMediaLoader().displayImageWithId(sectionContainer.featuredImageId,
                    imgNews, 300, null);

        }


        txtTitle.setText(rowTitleString);

        if (rowDescriptionString != "" && txtDetail != null) {
            txtDetail.setText(rowDescriptionString);
            txtDetail.setVisibility(View.GONE);
        }


        // A single listener serves every row; the position stored in the tag tells it which entry
        // was tapped.
        item.setOnClickListener(listItemClicked);
        item.setTag(position);

    }

    private View.OnClickListener listItemClicked = new View.OnClickListener() {
        public void onClick(View v) {

            // The tag holds the Integer set in setUpView, so toString and parseInt recover the
            // position.
            ListChildModel item_ = listItems.get(Integer.parseInt(v.getTag().toString()));


            //Will be list item model
            if (item_.getClass() == ListItemModel.class) {
                ListItemModel listItemModel = (ListItemModel) item_;

                ///create bundle and send

                SherlockFragment fragment = new PageFragment();
                Bundle args = new Bundle();
                // The article travels to PageFragment as a Parcelable under the key
                // "ListItemModel".
                args.putParcelable("ListItemModel", listItemModel);
                fragment.setArguments(args);

                // addToBackStack lets the back button return to this list.
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                MainActivity main = ((MainActivity) fragmentActivity);
                // The action bar title and the headline label the analytics event.
                main.sendAnalytics(fragmentActivity.getSupportActionBar().getTitle().toString(), listItemModel.getHeadline());
            } else if (item_.getClass() == MediaModel.class) {
                //media item
                MediaModel mediaModel = (MediaModel) item_;

                File localFile = GlobalValues.getMediaLoader().checkMediaExistsLocally(mediaModel);
                if (localFile != null) {
                    //load
                    if (MediaType.valueOf(mediaModel.type) == MediaType.PDF) {
                        // PDFs open in MuPDFActivity with the MediaModel passed as an extra.
                        Intent intent = new Intent(fragmentActivity, MuPDFActivity.class);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.putExtra("MediaModel", mediaModel);
                        fragmentActivity.startActivity(intent);
                        // The name is decoded for analytics only; if decoding fails, it stays
                        // empty and the event reads "PDF Viewing " with nothing after it.
                        String mediaName = "";
                        try {
                            mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
                        }catch (Exception ex){
                        }
                        ((MainActivity)fragmentActivity).sendAnalyticsForMedia("PDF Viewing " + mediaName);
                    } else if (MediaType.valueOf(mediaModel.type) == MediaType.VIDEO) {
                        Intent intent = new Intent(fragmentActivity, MediaStream.class);
                        // The false flag tells MediaStream to play the stored file rather than a
                        // YouTube stream.
                        intent.putExtra("isYoutube", false);
                        intent.putExtra("MediaModel", mediaModel);
                        fragmentActivity.startActivity(intent);
                        String mediaName = "";
                        try {
                            mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
                        }catch (Exception ex){
                        }
                        ((MainActivity)fragmentActivity).sendAnalyticsForMedia("Video Viewing " + mediaName);
                    }
                } else {
                    // Media not stored locally is downloaded rather than opened, with the current
                    // activity passed to the loader; the tap then only reports a download event.
                    GlobalValues.getMediaLoader().downloadMediaItem(mediaModel, GlobalValues.currentActivity);
                    String mediaName = "";
                    try {
                        mediaName = EncryptionUtils.decryptBase64String(mediaModel.name);
                    }catch (Exception ex){
                    }
                    // Only PDF and VIDEO types send a download event; other types send none.
                    if (MediaType.valueOf(mediaModel.type) == MediaType.PDF) {
                        ((MainActivity) fragmentActivity).sendAnalyticsForMedia("PDF Downloading " + mediaName);
                    } else if (MediaType.valueOf(mediaModel.type) == MediaType.VIDEO) {
                        ((MainActivity)fragmentActivity).sendAnalyticsForMedia("Video Downloading " + mediaName);
                    }
                }
            } else {
                SherlockFragment fragment = null;
                //section container
                SectionContainer sectionContainer = (SectionContainer) item_;
                // valueOf gives null for a type code with no SectionType constant, which opens
                // nothing. The default branch only covers constants without a case here.
                if (SectionType.valueOf(sectionContainer.type) != null)
                switch (SectionType.valueOf(sectionContainer.type)) {
                    case NEWS:
                        // Tablets get the paged news view; phones get the list view.
                        if (GlobalValues.isTablet) {
                            fragment = new ItemsPageFragment();
                        } else {
                            fragment = new ItemsListFragment();
                        }
                        break;
                    case YOUTUBE:
                        fragment = new YoutubeFragment();
                        break;
                    // Twitter only logs, leaving the fragment null, so the error branch at the end
                    // reports it.
                    case TWITTER:
                        Log.i("ItemListAdapter", "Twitter Selected");
                        break;
                    case RSS:
                        fragment = new RssFragment();
                        break;
                    case CONTACT:
                        fragment = new ContactFragment();
                        break;
                    case WEB:
                        fragment = new WebFragment();
                        break;
                    case SIMPLE:
                        fragment = new SimpleFragment();
                        break;
                    case GALLERY:
                        // Stays 0, which selects GalleryFragment, when no Gallery row matches the
                        // section or the query throws; only the first matching row is read.
                        int galleryOption = 0;
                        try {
                            SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();

                            Cursor c = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + sectionContainer.rowId, null);

                            if (c.moveToFirst()) {
                                galleryOption = c.getInt(c.getColumnIndex("galleryOption"));
                            }
                            c.close();
                        } catch (Exception ex) {
                            Log.e("ItemListAdapter", "Error Getting Gallery Option");
                            ex.printStackTrace();
                        }
                        // Any nonzero option opens the single-item gallery view instead.
                        if (galleryOption != 0) {
                            fragment = new GalleryItemFragment();

                        } else {
                            fragment = new GalleryFragment();
                        }
                        break;
                    case FEEDBACK:
                        fragment = new FeedbackFragment();
                        break;
                    case MAP:
                        fragment = new MapFragment();
                        break;
                    default:
                        Log.w("ItemListAdapter", "Trying to load page with unrecognised type");
                        break;
                }
                if (fragment != null) {
                    Bundle args = new Bundle();
                    // Each section fragment receives the section's rowId and its tab text as its
                    // arguments.
                    args.putInt("sectionId", sectionContainer.rowId);


                    args.putString("title", sectionContainer.getTabText());
                    fragment.setArguments(args);
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
                    MainActivity main = ((MainActivity) fragmentActivity);
                    // The analytics event uses the section's tab text with a null second value.
                    main.sendAnalytics(sectionContainer.getTabText(), null);
                } else {
                    // Reached when no fragment was built: for TWITTER, for a type code that
                    // valueOf maps to null, and for the default branch.
                    Log.e("ItemListAdapter", "Error in creating fragment");
                }

            }
        }
    };
}
