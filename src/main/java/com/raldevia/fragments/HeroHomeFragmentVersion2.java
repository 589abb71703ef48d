/*
 * Shows the home sections either as a hero layout on tablets or as a list on phones, chosen in
 * onCreateView by GlobalValues.isTablet. On tablets, setupView sizes a 4:3 hero image, and getData
 * fills it from the first section and adds the remaining sections as tiles below. On phones,
 * setupNewView locks the screen to portrait and getData hands all sections to a HomeListAdapter.
 * Both paths load data only when GlobalValues.appGuid is something other than null, "null" or
 * empty. Both fill sectionContainerArrayList through setHomeItemsModel, which reads Home, HomeItem
 * and SectionContainer rows in HomeItem sortOrder.
 */
package com.raldevia.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raldevia.adapters.HomeListAdapter;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

public class HeroHomeFragmentVersion2 extends SherlockFragment {

	private View fragmentView;
	private LayoutInflater layoutInflater;
	private ImageView heroMainImage;
	private TextView heroMainTitle;
	private LinearLayout heroMainLinear, heroOtherLinear;
	private View line;
	/**
	 * Set only in setupView; setData reads its orientation.
	 */
	private CustomScreenDimensions screenDimensions;
	private ListView listNews;
	/**
	 * Assigned only in setupNewView and passed to HomeListAdapter on the phone path.
	 */
	private SherlockFragmentActivity fragmentActivity;

	public ArrayList<SectionContainer> sectionContainerArrayList;
	/**
	 * Set in setupView, where displayWidth is halved in landscape. setData sizes everything from
	 * the halved value.
	 */
	private int displayWidth, displayHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.layoutInflater = inflater;
		// Tablets get the hero layout; phones get the plain list layout.
		if (GlobalValues.isTablet) {
			fragmentView = inflater.inflate(R.layout.new_hero_home_fragment,
					container, false);
			setupView();
		} else {
			fragmentView = inflater.inflate(R.layout.items_list_fragment,
					container, false);
			setupNewView();
		}

		return fragmentView;
	}

	private void setupNewView() {
		// Phones are locked to portrait before anything is bound.
		getActivity()
				.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((MainActivity) getActivity()).setActionBarTitle(getArguments()
				.getString("title"));
		sectionContainerArrayList = new ArrayList<SectionContainer>();
		this.fragmentActivity = (SherlockFragmentActivity) getActivity();
		this.listNews = (ListView) fragmentView
				.findViewById(R.id.listNewsMain);
		// A null divider removes the ListView's own lines between rows.
		listNews.setDivider(null);
		if (GlobalValues.appGuid != null && !GlobalValues.appGuid.equals("null")
				&& !GlobalValues.appGuid.equals("")) {
			getData();
		}
	}

	private void setupView() {
		((MainActivity) getActivity()).setActionBarTitle(getArguments()
				.getString("title"));
		sectionContainerArrayList = new ArrayList<SectionContainer>();

		screenDimensions = Utils.getScreenDimensions(getActivity());

		displayWidth = screenDimensions.getWidth();
		displayHeight = screenDimensions.getHeight();

		heroMainImage = (ImageView) fragmentView.findViewById(R.id.heroMainImage);
		// The placeholder drawable shows as the background until the loader sets the image.
		heroMainImage.setBackgroundResource(R.drawable.placeholderimage);
		heroMainTitle = (TextView) fragmentView.findViewById(R.id.heroMainTitle);
		heroMainLinear = (LinearLayout) fragmentView
				.findViewById(R.id.heroMainLinear);
		heroOtherLinear = (LinearLayout) fragmentView
				.findViewById(R.id.heroOtherLinear);
		line = fragmentView.findViewById(R.id.heroHomeShadow);

		// In portrait the hero spans the full width at 4:3, so 1200 wide gives 900 high.
		if (screenDimensions.getOrientation() == Configuration.ORIENTATION_PORTRAIT){
			
			//setup main image
			setImageToFourThree(displayWidth);
			
		} else {
			
			//setup image for landscape
			if (!GlobalValues.isTablet) {
				// Both branches halve the width and give the hero 4:3 of that, so 1280 gives 640
				// by 480. The halved displayWidth is kept for setData.
				displayWidth = displayWidth / 2;
				heroMainImage.getLayoutParams().width = displayWidth;
				setImageToFourThree(displayWidth);
			} else {
				displayWidth = displayWidth / 2;
				heroMainImage.getLayoutParams().width = displayWidth;
				setImageToFourThree(displayWidth);
			}

			
		}

		if (GlobalValues.appGuid != null && !GlobalValues.appGuid.equals("null")
				&& !GlobalValues.appGuid.equals("")) {
			getData();
		}
	}

	private void getData() {
		if (setHomeItemsModel()) {
			if (GlobalValues.isTablet) {
				// setHomeItemsModel reports success even with no rows, and setData reads index 0,
				// so on tablets an empty list skips setData.
				if (!sectionContainerArrayList.isEmpty())
					setData();
			} else {
				// Phones show every section, index 0 included, through the adapter, using the
				// activity saved in setupNewView.
				HomeListAdapter adapter = new HomeListAdapter(
						GlobalValues.getContext(), sectionContainerArrayList,
						fragmentActivity);
				listNews.setAdapter(adapter);
			}
		} else {
			Log.e("HeroHomeFragment2", "Failed to set up Home Items Model");
		}
	}

	private void setData() {
		// Inflater from the application context, used for the rows added below.
		final LayoutInflater inflater = (LayoutInflater) GlobalValues
				.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GlobalValues.getMediaLoader().displayImageWithId(
				sectionContainerArrayList.get(0).featuredImageId,
				heroMainImage, 600, null);
		heroMainImage.setScaleType(ScaleType.CENTER_CROP);
		heroMainTitle.setText(sectionContainerArrayList.get(0).getTabText());

		heroMainLinear.setClickable(true);
		heroMainLinear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				navigateToSectionContainer(sectionContainerArrayList.get(0));
			}
		});

		// set layout params for main linear
		if (GlobalValues.isTablet
				&& screenDimensions.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			// In tablet portrait the hero block takes four sixths of the screen height, so 1280
			// gives (1280/6)*4 = 852. The displayHeight field is overwritten with that value.
			displayHeight = (displayHeight / 6) * 4;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					displayWidth, displayHeight);
			heroMainLinear.setLayoutParams(params);
		} else {
			// Otherwise the block is displayWidth wide, half the screen in landscape, and fills
			// the height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					displayWidth, LayoutParams.FILL_PARENT);
			heroMainLinear.setLayoutParams(params);
		}

		// The shadow line shows only in portrait.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
			line.setVisibility(View.GONE);

		// In the non-tablet branch, each section after the first becomes a two-line row with its
		// image and title, with the description and arrow hidden. Each row is followed by a 1dp
		// light grey separator, and the method returns before the tablet tiles.
		if (!GlobalValues.isTablet) {
			for (int i = 1; i < sectionContainerArrayList.size(); i++) {
				// Copied to a final local so each click listener keeps its own index.
				final int current = i;
				View view = inflater.inflate(R.layout.row_newsmain, null);
				ImageView img = (ImageView) view.findViewById(R.id.imgNewsRow);
				img.setBackgroundResource(R.drawable.placeholderimage);
				TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
				TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
				txtDesc.setVisibility(View.GONE);
				ImageView aerrow = (ImageView) view.findViewById(R.id.aerrow);
				aerrow.setVisibility(View.GONE);

				GlobalValues.getMediaLoader().displayImageWithId(
						sectionContainerArrayList.get(i).featuredImageId, img,
						600, null);
				txtTitle.setText(sectionContainerArrayList.get(i).getTabText());
				txtTitle.setLines(2);
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						navigateToSectionContainer(sectionContainerArrayList
								.get(current));
					}
				});
				//add View for line separator
				View v = new View(GlobalValues.getContext());
                v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        1, GlobalValues.getContext().getResources().getDisplayMetrics())));
                v.setBackgroundColor(GlobalValues.getContext().getResources().getColor(R.color.light_grey));
				heroOtherLinear.addView(view);
				heroOtherLinear.addView(v);
			}

			return;
		}

		for (int i = 1; i < sectionContainerArrayList.size(); i++) {

			final int current = i;
			View view = inflater.inflate(R.layout.row_news_tab_item, null);
			ImageView ivNewsItem = (ImageView) view
					.findViewById(R.id.ivNewsItem);
			TextView txtNewsItem = (TextView) view
					.findViewById(R.id.txtNewsItem);
			View separator = view.findViewById(R.id.passwordShadow);

			// three items per row, leaving a 5dp margin
			int width = (displayWidth - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					5, GlobalValues.getContext().getResources()
							.getDisplayMetrics())) / 3;
			// Tile width is (displayWidth - 5dp)/3: with 800 and 5dp as 10px, that gives 263 wide
			// and (263/4)*3 = 195 high.
			int height = (width / 4) * 3;
			ivNewsItem.getLayoutParams().height = height;
			ivNewsItem.getLayoutParams().width = width;
			txtNewsItem.getLayoutParams().width = width;

			GlobalValues.getMediaLoader().displayImageWithId(
					sectionContainerArrayList.get(current).featuredImageId,
					ivNewsItem, 600, null);
			txtNewsItem.setText(sectionContainerArrayList.get(current)
					.getTabText());

			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					navigateToSectionContainer(sectionContainerArrayList
							.get(current));
				}
			});

			// Added before its params are read below. Inflated with no root, the row has no
			// params, and addView gives it LinearLayout params, which the cast below relies on.
			heroOtherLinear.addView(view);
			int width_layer = displayWidth / 2;
			// Landscape tiles are half of the already halved displayWidth: 640 gives 320 wide and
			// a 240 image height, plus 50, for 290 in all.
			int height_layer = ((width_layer / 4) * 3) + 50;
			int orientation = GlobalValues.getContext().getResources()
					.getConfiguration().orientation;

			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				view.getLayoutParams().height = height_layer;
				view.getLayoutParams().width = width_layer;
				ivNewsItem.getLayoutParams().width = width_layer;
				ivNewsItem.getLayoutParams().height = (width_layer / 4) * 3;
				separator.getLayoutParams().width = width_layer;
				txtNewsItem.getLayoutParams().width = LayoutParams.FILL_PARENT;

				LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) view
						.getLayoutParams();
				// Centers the tile horizontally within heroOtherLinear.
				llParams.gravity = Gravity.CENTER_HORIZONTAL;
				view.setLayoutParams(llParams);
			}
		}
	}

	private void setImageToFourThree(int width) {
		// Only the height changes, at 4:3 with the division first, so 1281 gives 320*3 = 960.
		int height = (width / 4) * 3;
		heroMainImage.getLayoutParams().height = height;
	}

	/**
	 * Appends sections for the app's Home row in HomeItem sortOrder, skipping HomeItems that have
	 * no SectionContainer whose tab_id equals their dataItemId. It returns true whenever nothing
	 * throws, even with no rows, unlike the four-item check in HeroHomeFragment.
	 */
	private boolean setHomeItemsModel() {
		boolean isSuccess = false;

		try {
			SQLiteDatabase db = GlobalValues.getDatabaseHelper()
					.getSQLDatabase();
			Cursor cursorHome = db.rawQuery(
					"SELECT rowid FROM Home WHERE AppID = ?",
					new String[] { GlobalValues.appGuid });
			if (cursorHome.moveToFirst()) {
				// Only the first Home row is read.
				Cursor cursorList = db.rawQuery("SELECT * FROM HomeItem WHERE parentId = "
										+ cursorHome.getInt(cursorHome.getColumnIndex("rowid"))
										+ " ORDER BY sortOrder ASC", null);

				if (cursorList.moveToFirst()) {
					do {
						Cursor cursorItem = db.rawQuery(
								"SELECT rowid, * FROM SectionContainer WHERE tab_id = "
										+ cursorList.getInt(cursorList
												.getColumnIndex("dataItemId")),
								null);
						if (cursorItem.moveToFirst()) {
							SectionContainer sectionCon = new SectionContainer();
							sectionCon.tab_id = cursorItem.getInt(cursorItem
									.getColumnIndex("tab_id"));
							sectionCon.tabText = cursorItem
									.getString(cursorItem
											.getColumnIndex("tabText"));
							sectionCon.featuredImageId = cursorItem
									.getInt(cursorItem
											.getColumnIndex("featuredImageId"));
							sectionContainerArrayList.add(sectionCon);
						}
						// Each per-item cursor is closed whether or not it matched.
						cursorItem.close();
					} while (cursorList.moveToNext());
				}
				cursorList.close();
			}
			cursorHome.close();
			isSuccess = true;
		} catch (Exception e) {
			Log.e("HeroHomeFragment2",
					"Error setting home model - " + e.toString());
			e.printStackTrace();
		}

		return isSuccess;
	}

	/**
	 * Opens a section by its tab_id through MainActivity.
	 */
	private void navigateToSectionContainer(SectionContainer section) {
		((MainActivity) getActivity()).navigateToSectionWithID(section
				.tab_id);
	}
}
