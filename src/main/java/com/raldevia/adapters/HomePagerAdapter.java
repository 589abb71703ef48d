/*
 * Supplies the pages of a ViewPager, one per section in the shared list, each built from the
 * list_item_small layout. instantiateItem inflates a page, hands its views to setUpView to fill
 * and style, then adds the page to the container and returns it as the page key. Because the key
 * is the view itself, isViewFromObject compares by identity and destroyItem removes that same
 * view. Tapping a page asks MainActivity to navigate to that section's tab_id.
 */
package com.raldevia.adapters;

import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class HomePagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    /**
     * Overwritten on each instantiateItem call, so these fields only ever hold the most recently
     * built page's views.
     */
    private TextView mainText;
    private ImageView mainImage;
    private SherlockFragmentActivity fragmentActivity;
    private ArrayList<SectionContainer> sectionContainerList;
    /**
     * Read once in the constructor; it fixes the title's bottom padding on every page.
     */
    private int screenHeight;

    public HomePagerAdapter(SherlockFragmentActivity fActivity, ArrayList<SectionContainer> items) {
        fragmentActivity = fActivity;
        sectionContainerList = items;

        inflater = LayoutInflater.from(fragmentActivity);

        CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(fragmentActivity);
        screenHeight = screenDimensions.getHeight();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View item = inflater.inflate(R.layout.list_item_small, null);


        mainImage = (ImageView) item.findViewById(R.id.list_item_image);
        mainText = (TextView) item.findViewById(R.id.list_item_text);

        setUpView(position, item, mainText, mainImage);


        // The page must be added here and the same object returned, because isViewFromObject
        // matches pages to keys by identity.
        container.addView(item);
        return item;
    }

    int currentOrientation;



    private void setUpView(final int position, View item, TextView mainText, ImageView mainImage) {

        String titleTextString = sectionContainerList.get(position).getTabText().trim();


        mainText.setText(titleTextString);


        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchors the title to the bottom of the page's RelativeLayout at full width.
        textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mainText.setLayoutParams(textParams);

        // Converts 10dp to pixels, e.g. 30px on a screen of density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, fragmentActivity.getResources().getDisplayMetrics());

        // The bottom padding is a seventh of the screen height, e.g. 1920 / 7 = 274px, which lifts
        // the title well above the page's lower edge.
        mainText.setPadding(padding, padding, padding, screenHeight / 7);
        mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
        mainText.setMaxLines(3);



        // Asks the shared media loader for the section's featured image; pages pass 800 where the
        // list rows pass 500.
        GlobalValues.getMediaLoader().displayImageWithId(sectionContainerList.get(position).featuredImageId,
               mainImage ,800, null);

        item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    ((MainActivity)fragmentActivity).navigateToSectionWithID(sectionContainerList.get(position).tab_id);
				}
        });

    }



    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so the cast holds.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return sectionContainerList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }


}
