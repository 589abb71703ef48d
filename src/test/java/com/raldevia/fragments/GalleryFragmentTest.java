/*
 * Tests the picture gallery at drawer position 5: grid taps open the viewer at that picture, and
 * the viewer's arrows, info panel, map button and close button follow the current picture. It also
 * covers a gallery of one picture and the tablet carousel with its thumbnail scrubber. @Before
 * resets the static singleGallery and isImage flags, because they outlive each test. The tapGrid,
 * text and visibility helpers are static and are used by the other fragment tests.
 */
package com.raldevia.fragments;

import static com.raldevia.MainScreen.shown;
import static com.raldevia.MainScreen.tapDrawer;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

	@Before
	public void reset() {
		GlobalValues.singleGallery = false;
		GalleryItemFragment.isImage = true;
	}

	static Fragment tapGrid(MainActivity main, Fragment grid, int position) {
		GridView gv = (GridView) grid.getView().findViewById(R.id.gridView);
		// A fresh row view from the adapter is clicked, with the position passed as both position
		// and id.
		gv.performItemClick(gv.getAdapter().getView(position, null, gv), position, position);
		return shown(main);
	}

	static String text(Fragment f, int id) {
		// Trimmed, so surrounding whitespace in a layout's text does not break comparisons.
		return ((TextView) f.getView().findViewById(id)).getText().toString().trim();
	}

	static int visibility(Fragment f, int id) {
		return f.getView().findViewById(id).getVisibility();
	}

	@Test
	public void gridTapOpensTheViewerAtThatPicture() throws Exception {
		MainActivity main = openApp(0);
		Fragment grid = tapDrawer(main, 5);
		assertEquals(2, ((GridView) grid.getView().findViewById(R.id.gridView)).getAdapter().getCount());
		Fragment viewer = tapGrid(main, grid, 1);
		assertTrue(viewer instanceof GalleryItemFragment);
		assertEquals("Photo two", text(viewer, R.id.titleGallery));
		assertEquals(1, ((ViewPager) viewer.getView().findViewById(R.id.jazzy_pager)).getCurrentItem());
	}

	@Test
	public void onePictureGalleryOpensItsViewerAndClosingLeavesTheSection() throws Exception {
		// In the app opened with openApp(1), drawer position 3 is a gallery that opens its only
		// picture straight in the viewer, so closing it must leave the section and reset the menu
		// position to 0.
		MainActivity main = openApp(1);
		Fragment viewer = tapDrawer(main, 3);
		assertTrue(viewer instanceof GalleryItemFragment);
		assertEquals("Picture", text(viewer, R.id.titleGallery));
		viewer.getView().findViewById(R.id.closeItem).performClick();
		assertFalse(shown(main) instanceof GalleryFragment);
		assertEquals(0, GlobalValues.currentMenuPosition);
	}

	@Test
	public void viewerArrowsInfoAndMapFollowThePicture() throws Exception {
		MainActivity main = openApp(0);
		Fragment viewer = tapGrid(main, tapDrawer(main, 5), 0);
		// The viewer hides the action bar, and closing it shows the bar again.
		assertFalse(main.getSupportActionBar().isShowing());
		// Picture 0 is the first, so it has no left arrow; it has a location, so the map button is
		// shown.
		assertEquals(View.GONE, visibility(viewer, R.id.leftArrowContainer));
		assertEquals(View.VISIBLE, visibility(viewer, R.id.galleryMap));
		viewer.getView().findViewById(R.id.moreInfo).performClick();
		assertEquals(View.VISIBLE, visibility(viewer, R.id.scrollDesc));
		assertEquals("Caption one", text(viewer, R.id.textGallery));

		viewer.getView().findViewById(R.id.rightArrowContainer).performClick();
		assertEquals("Photo two", text(viewer, R.id.titleGallery));
		// Picture 1 is the last and has no location, so both the map button and the right arrow
		// are hidden.
		assertEquals(View.GONE, visibility(viewer, R.id.galleryMap));
		assertEquals(View.GONE, visibility(viewer, R.id.rightArrowContainer));
		viewer.getView().findViewById(R.id.leftArrowContainer).performClick();
		assertEquals("Photo one", text(viewer, R.id.titleGallery));

		viewer.getView().findViewById(R.id.galleryMap).performClick();
		GoogleMap gm = MapFragmentTest.mapOf(shown(main));
		assertEquals(1, gm.getMarkers().size());
		assertEquals("Photo one", gm.getMarkers().get(0).getTitle());
		// The map shows one marker, for the current picture only.
		assertEquals(51.5033, gm.getMarkers().get(0).getPosition().latitude, 1e-4);

		// Popping the back stack returns from the map to the viewer, whose close button leads back
		// to the grid.
		main.getSupportFragmentManager().popBackStack();
		viewer = shown(main);
		viewer.getView().findViewById(R.id.closeItem).performClick();
		assertTrue(shown(main) instanceof GalleryFragment);
		assertTrue(main.getSupportActionBar().isShowing());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletInfoToggleReachesThePages() throws Exception {
		MainActivity main = openApp(0);
		Fragment viewer = tapGrid(main, tapDrawer(main, 5), 0);
		ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.jazzy_pager);
		shadowOf(main).clickMenuItem(R.id.galleryInformation);
		shown(main);
		assertEquals(View.VISIBLE, visibility(viewer, R.id.scrollDesc));
		// Page 1 is instantiated after the info toggle, so this checks that the toggle also
		// reaches pages that were not yet shown.
		View page = (View) pager.getAdapter().instantiateItem(pager, 1);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.findViewById(R.id.widgetLinear).getLayoutParams().height);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletCarouselShowsTheScrubberAndJumpsToAThumbnail() throws Exception {
		MainActivity main = openApp(0);
		// Galleries without a Flickr user name get option 1, which on a tablet opens the carousel
		// viewer at once.
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE Gallery SET galleryOption = ? WHERE flickrUserName = ?", new Object[] { 1, "" });
		Fragment viewer = tapDrawer(main, 5);
		assertTrue(viewer instanceof GalleryItemFragment);
		assertFalse(main.getSupportActionBar().isShowing());
		ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.jazzy_pager);
		shown(main);
		// Tapping a page shows the scrubber and the action bar; tapping thumbnail 1 then moves the
		// main pager to item 1.
		pager.getChildAt(0).findViewById(R.id.widgetLinear).performClick();
		shown(main);
		assertEquals(View.VISIBLE, visibility(viewer, R.id.scrubberFrame));
		assertTrue(main.getSupportActionBar().isShowing());
		ViewPager scrubber = (ViewPager) viewer.getView().findViewById(R.id.scrubberPager);
		scrubber.getChildAt(1).findViewById(R.id.widgetLinear).performClick();
		shown(main);
		assertEquals(1, pager.getCurrentItem());
	}
}
