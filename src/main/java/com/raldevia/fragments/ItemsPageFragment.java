/*
 * Loads the child entries of one section from the local SQLite database and shows them in a
 * ViewPager. onCreateView runs setupView only when GlobalValues.appGuid is non-null and not the
 * text "null" or empty. setupView sets the action bar title and reads the screen width, then calls
 * setUpPager. setUpPager fills itemList on first use and picks a rows-by-columns grid from the
 * layout value and orientation. It then calls setPager to attach an adapter. populateItemList must
 * run before the grid choice, because it is the step that reads the layout value from the List
 * row.
 */
package com.raldevia.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raldevia.adapters.ItemPageAdapter;
import com.raldevia.adapters.ListPagerAdapter;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.ListChildModel;
import com.raldevia.databasemodel.ListItemModel;
import com.raldevia.databasemodel.MediaModel;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.helpers.LinePageIndicator;
import com.raldevia.helpers.PagerContainer;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This fragment shows a group of multiple items
 * these items might have contents like dates, sub list, item etc.
 *
 */
public class ItemsPageFragment extends SherlockFragment
{
    /**
     * layout is read from the List table and selects both the grid shape and how the adapters draw
     * items; currentPage keeps its default of 0 in this class and chooses the page first shown on
     * tablets.
     */
    private int layout, pagerRows, pagerColumn, itemsPerPage, width, orientation, currentPage;
    private PagerContainer mContainer;
    private ViewPager pager;
    private LinePageIndicator mIndicator;
    private View fragmentView;
    /**
     * Holds list items, subsections and media in one list typed by their common ListChildModel
     * base; it persists across view re-creation while this fragment instance lives.
     */
    private ArrayList<ListChildModel> itemList;
    private CustomScreenDimensions screenDimensions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fragmentView = inflater.inflate(R.layout.items_page_fragment, container, false);

        // Without a usable app guid, the view is returned inflated but empty, with no title and no
        // pager.
        if (GlobalValues.appGuid != null && !"null".equals(GlobalValues.appGuid) && !"".equals(GlobalValues.appGuid))
        {
            setupView();
        }
        return fragmentView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void setupView()
    {
        // setting actionbar title
        ((MainActivity) getActivity()).setActionBarTitle(getArguments().getString("title"));
        ((MainActivity) getActivity()).setSubTitle(null);

        // getting real screen width
        screenDimensions = Utils.getScreenDimensions(getActivity());
        // The pager width below is derived from this value.
        width = screenDimensions.getWidth();

        // setup pager
        setUpPager();
    }

    private void setUpPager()
    {
        // The ViewPager is looked up inside the PagerContainer rather than the whole fragment
        // view, so it must be a descendant of pager_container in the layout.
        mContainer = (PagerContainer) fragmentView.findViewById(R.id.pager_container);
        pager = (ViewPager) mContainer.findViewById(R.id.pager);
        pager.setPageMargin(0);

        android.view.ViewGroup.LayoutParams params = pager.getLayoutParams();
        // For example a 1080-pixel-wide screen gives a 972-pixel pager; the params object is
        // changed in place, without calling setLayoutParams.
        params.width = (int) (width * 0.9f); // set width 90%

        // setup for the page indicators
        mIndicator = (LinePageIndicator) fragmentView.findViewById(R.id.indicator);

        // Sizes are given in dp and multiplied by density, so at density 2.0 the indicator lines
        // are 8 px thick and 60 px long.
        float density = getResources().getDisplayMetrics().density;
        mIndicator.setSelectedColor(Color.GRAY);
        mIndicator.setUnselectedColor(0xFFDDDDDD);
        mIndicator.setStrokeWidth(4 * density);
        mIndicator.setLineWidth(30 * density);

        if (itemList == null)
        {
            itemList = new ArrayList<ListChildModel>();
        }

        // The database is queried only when the list is empty, so a re-created view reuses earlier
        // rows, and layout then keeps the value from that earlier load.
        if (itemList.size() == 0)
        {
            if (populateItemList() == false)
            {
                Log.e("ItemsPageFragment", "Failed to Populate Item List");
            }
        }

        // The grid choice below only matches the landscape constant; every other orientation value
        // takes the portrait branch.
        orientation = screenDimensions.getOrientation();

        // rows and columns per page depend on the layout and the orientation
        if (layout == 2)
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                pagerRows = 2;
                pagerColumn = 2;
            }
            else
            {
                pagerRows = 3;
                pagerColumn = 1;
            }
        }
        else if (layout ==1)
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                pagerRows = 2;
                pagerColumn = 4;
            }
            else
            {
                pagerRows = 3;
                pagerColumn = 2;
            }
        }
        else if (layout ==0)
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                pagerRows = 2;
                pagerColumn = 4;
            }
            else
            {
                pagerRows = 4;
                pagerColumn = 3;
            }
        }
        else if (layout ==4)
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                pagerRows = 2;
                pagerColumn = 4;
            }
            else
            {
                pagerRows = 3;
                pagerColumn = 2;
            }
        }
        else if (layout ==5)
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                pagerRows = 2;
                pagerColumn = 4;
            }
            else
            {
                pagerRows = 3;
                pagerColumn = 2;
            }
        }

        // For example layout 0 in portrait gives 4 rows times 3 columns, so 12 items per tablet
        // page.
        itemsPerPage = pagerRows * pagerColumn;
        setPager();
    }

    /**
     * Returns true once the List row and its children have been read, false when no List row
     * matches or any exception is thrown; rows added before a failure stay in itemList.
     */
    private boolean populateItemList()
    {
        try
        {
            SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
            /*
             * List table linked to SectionContainer using (sectionId) = (SectionContainerID of List Table)
             */
            Cursor listCursor = db.rawQuery("SELECT rowid, * FROM List WHERE SectionContainerID = "+
                    getArguments().getInt("sectionId"), null);
            int listId = -1;
            // Only the first List row for the section is used; its rowid becomes the parent key
            // for every later query.
            if (listCursor.moveToFirst()) // current we are taking one list only, hence this mechanism works.
            {
                listId = listCursor.getInt(listCursor.getColumnIndex("rowid"));
                layout = listCursor.getInt(listCursor.getColumnIndex("layout"));
            }
            listCursor.close ();
            /*
             * ListItem table married with list using (_id of List) = (parentId of ListItem Table)
             */
            if (listId != -1)
            {
                // Items come back ordered by sortPosition, and each one is appended after anything
                // already in itemList.
                Cursor listItemCursor = db.rawQuery("SELECT rowid, * FROM ListItem WHERE parentId = "+listId+
                        " ORDER BY sortPosition ASC", null);

                if (listItemCursor.moveToFirst ())
                {
                    do
                    {
                        ListItemModel listItemModel = new ListItemModel();
                        listItemModel.itemID = listItemCursor.getInt(listItemCursor.getColumnIndex("rowid"));
                        listItemModel.headline = listItemCursor.getString(listItemCursor.getColumnIndex("headline"));
                        listItemModel.descriptionHTML = listItemCursor.getString(listItemCursor.getColumnIndex("descriptionHTML"));

                        // Any eventFlag value other than 1, including 0, counts as false.
                        if (listItemCursor.getInt (listItemCursor.getColumnIndex("eventFlag")) == 1)
                            listItemModel.eventFlag = true;
                        else
                            listItemModel.eventFlag = false;

                        listItemModel.eventDate = listItemCursor.getString(listItemCursor.getColumnIndex("eventDate"));
                        listItemModel.sortPosition = listItemCursor.getInt(listItemCursor.getColumnIndex("sortPosition"));
                        listItemModel.imageId = listItemCursor.getInt(listItemCursor.getColumnIndex("imageId"));
                        listItemModel.tab_id = listItemCursor.getLong(listItemCursor.getColumnIndex("tab_id"));
                        listItemModel.latitude = listItemCursor.getFloat(listItemCursor.getColumnIndex("latitude"));
                        listItemModel.longitude = listItemCursor.getFloat(listItemCursor.getColumnIndex("longitude"));

                        itemList.add(listItemModel);
                    }
                    while (listItemCursor.moveToNext ());
                }

                listItemCursor.close ();

                // Subsections are matched both by this app's guid, passed as a bound argument, and
                // by having the List row as parent.
                Cursor subSectionCursor = db.rawQuery("SELECT rowid, * FROM SectionContainer WHERE AppID = ? AND parentId = "+listId,
                        new String[] { GlobalValues.appGuid });

                if (subSectionCursor.moveToFirst ())
                {
                    do
                    {
                        SectionContainer sectionContainer = new SectionContainer();

                        sectionContainer.rowId = subSectionCursor.getInt(subSectionCursor.getColumnIndex("rowid"));
                        sectionContainer.tab_id = subSectionCursor.getInt(subSectionCursor.getColumnIndex("tab_id"));
                        sectionContainer.type = subSectionCursor.getInt(subSectionCursor.getColumnIndex("type"));
                        sectionContainer.tabPosition = subSectionCursor.getInt(subSectionCursor.getColumnIndex("tabPosition"));
                        sectionContainer.sortPosition = subSectionCursor.getInt(subSectionCursor.getColumnIndex("sortPosition"));
                        sectionContainer.tabText = subSectionCursor.getString(subSectionCursor.getColumnIndex("tabText"));
                        sectionContainer.featuredImageId = subSectionCursor.getLong(subSectionCursor.getColumnIndex("featuredImageId"));

                        itemList.add(sectionContainer);
                    }
                    while (subSectionCursor.moveToNext());
                }

                subSectionCursor.close();

                // Sorting of list items and subsections
                Collections.sort(itemList, new Comparator<ListChildModel>()
                {
                    @Override
                    public int compare(ListChildModel lhs, ListChildModel rhs)
                    {
                        if (lhs.sortPosition < rhs.sortPosition)
                            return -1;
                        else if (lhs.sortPosition > rhs.sortPosition)
                            return 1;
                        else return 0;
                    }
                });

                // Media rows are added after the sort, so they always follow the sorted items, in
                // the order the query returns them.
                Cursor mediaCursor = db.rawQuery("SELECT * FROM Media WHERE parentId = "+listId+
                        " AND parentType = 'List'", null);

                if (mediaCursor.moveToFirst())
                {
                    do
                    {
                        MediaModel mediaItemModel = new MediaModel();
                        mediaItemModel.name = mediaCursor.getString(mediaCursor.getColumnIndex("name"));
                        mediaItemModel.baseURL = mediaCursor.getString(mediaCursor.getColumnIndex("baseURL"));
                        mediaItemModel.originalName = mediaCursor.getString(mediaCursor.getColumnIndex("originalName"));
                        mediaItemModel.type = mediaCursor.getInt(mediaCursor.getColumnIndex("type"));
                        itemList.add(mediaItemModel);
                    }
                    while (mediaCursor.moveToNext());
                }

                mediaCursor.close();
                return true;
            }
            else
                return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return  false;
        }
    }


    private void setPager()
    {
        // Phones get a ListPagerAdapter that is given only the items and layout; tablets get a
        // grid adapter that also needs the row, column and per-page counts computed above.
        if (GlobalValues.isTablet == false)
        {
            ListPagerAdapter adapter = new ListPagerAdapter((SherlockFragmentActivity) getActivity(), itemList, layout);
            pager.setAdapter(adapter);
        }
        else
        {
            PagerAdapter adapter = new ItemPageAdapter((SherlockFragmentActivity) getActivity(), itemList, pagerRows, pagerColumn,
                    itemsPerPage, layout);
            pager.setAdapter(adapter);
            // Setting the offscreen limit to the page count keeps every tablet page built at once
            // instead of recreating pages while swiping.
            pager.setOffscreenPageLimit(adapter.getCount());
            pager.setCurrentItem(currentPage, false);

            // The line indicator is tied to the pager only on tablets; on phones it is styled but
            // never connected.
            if (mIndicator != null)
            {
                mContainer.setupOnPageChangeListener(mIndicator);
                mIndicator.setViewPager(pager, currentPage);
            }
        }
    }

}
