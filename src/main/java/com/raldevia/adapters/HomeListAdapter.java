/*
 * Supplies the rows of a list of sections, building a fresh row for each position from the
 * list_item_small layout. Position 0 is a large featured tile with a square, screen-wide image and
 * a three-line, 30sp title. Every other row gets a shorter image and a two-line title in the
 * layout's own text size. The screen width is read once in the constructor and sizes both the
 * image and the title of every row. Tapping any row asks MainActivity to navigate to that
 * section's tab_id.
 */
package com.raldevia.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

public class HomeListAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<SectionContainer> listItems;
    private SherlockFragmentActivity fragmentActivity;
    private FragmentManager fragmentManager;



    /**
     * Measured once at construction, so every row uses the width read then.
     */
    private int displayWidth;

    public HomeListAdapter(Context context, ArrayList<SectionContainer> newsListItems, SherlockFragmentActivity fragmentActivity) {
        this.ctx = context;
        this.listItems = newsListItems;
        this.fragmentActivity = fragmentActivity;
        fragmentManager = this.fragmentActivity.getSupportFragmentManager();

        CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(fragmentActivity);
        displayWidth = screenDimensions.getWidth();

    }


    @Override
    public int getCount() {
        return listItems.size();
    }


    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names the same section only while the list
        // order is unchanged.
        return position;
    }


    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is never reused, so each row's
            // sizes and listeners are set from scratch.
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        View view;

        // Position 0 is laid out as the featured tile; every later position takes the else branch.
        if(position == 0) {

             // With a null parent the root's XML layout params are not applied, which is why the
             // image and title get their sizes in code below.
             view = layoutInflater.inflate(R.layout.list_item_small, null);

            // Zero padding lets the featured image reach the row edges; later rows get 20px of top
            // padding to space them apart.
            view.setPadding(0, 0, 0, 0);
            TextView txtNewsItem = (TextView) view.findViewById(R.id.list_item_text);
            txtNewsItem.setSingleLine(false);
            txtNewsItem.setMaxLines(3);

            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                    displayWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            txtNewsItem.setLayoutParams(textParams);

            // Left, top and right are raw pixels while the bottom is 20dp converted, e.g. 40px on
            // a screen of density 2.
            txtNewsItem.setPadding(20, 20, 20, Utils.dpToPx(ctx.getResources(), 20));
            txtNewsItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            txtNewsItem.setTypeface(Typeface.createFromAsset(GlobalValues.getContext().getAssets(), "Montserrat-Regular.otf"));

            ImageView ivNewsItem = (ImageView) view.findViewById(R.id.list_item_image);
            // Square image: a 1080px wide screen gives a 1080 by 1080 tile.
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                    displayWidth, displayWidth);
            ivNewsItem.setLayoutParams(imageParams);




            SectionContainer sc = listItems.get(position);

            txtNewsItem.setText(sc.getTabText());
            GlobalValues.getMediaLoader().displayImageWithId(sc.featuredImageId,
                    ivNewsItem ,500, null);

        } else {
             view = layoutInflater.inflate(R.layout.list_item_small, null);

            view.setPadding(0, 20, 0, 0);
            TextView txtNewsItem = (TextView) view.findViewById(R.id.list_item_text);
            txtNewsItem.setSingleLine(false);
            txtNewsItem.setMaxLines(2);

            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                    displayWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            txtNewsItem.setLayoutParams(textParams);

            txtNewsItem.setPadding(20, 20, 20, Utils.dpToPx(ctx.getResources(), 20));
            txtNewsItem.setTypeface(Typeface.createFromAsset(GlobalValues.getContext().getAssets(), "Montserrat-Regular.otf"));

           ImageView  ivNewsItem = (ImageView) view.findViewById(R.id.list_item_image);
            // Half the width less a 20px margin becomes the image height, e.g. (1080 - 20) / 2 =
            // 530px high and 1080px wide.
            int newWidth =(displayWidth-20)/2;
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                    displayWidth, newWidth);
            ivNewsItem.setLayoutParams(imageParams);


            SectionContainer sc = listItems.get(position);

            txtNewsItem.setText(sc.getTabText());
            GlobalValues.getMediaLoader().displayImageWithId(sc.featuredImageId,
                    ivNewsItem ,500, null);

        }


        // The listener captures the final position and reads the section when tapped;
        // fragmentActivity must be a MainActivity or the cast throws at click time.
        view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    ((MainActivity)fragmentActivity).navigateToSectionWithID(listItems.get(position).tab_id);
				}
        });

        return view;


    }


}
