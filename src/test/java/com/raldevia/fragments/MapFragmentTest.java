/*
 * Checks the map section and the map inside an article, through the child SupportMapFragment's
 * GoogleMap. Markers and list rows follow the located items in one shared order, so an index picks
 * the same item in both. Marker clicks, info window clicks and list taps are checked by the marker
 * they select, the camera target and zoom, and the fragment that ends up shown: an article, the
 * contact page or a gallery picture.
 */
package com.raldevia.fragments;

import static com.raldevia.MainScreen.shown;
import static com.raldevia.MainScreen.tapDrawer;
import static com.raldevia.TestSupport.*;
import static com.raldevia.fragments.GalleryFragmentTest.*;
import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

	/**
	 * Both static fields keep their values between tests, so each test resets them first and
	 * starts from the same state whatever an earlier test left.
	 */
	@Before
	public void reset() {
		GlobalValues.currentMarkerTitle = null;
		GalleryItemFragment.isImage = true;
	}

	/**
	 * The map lives in a nested SupportMapFragment under mapHolder, so it is looked up in the
	 * fragment's child manager, not the activity's.
	 */
	static GoogleMap mapOf(Fragment f) {
		return ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.mapHolder)).getMap();
	}

	/**
	 * Puts a semicolon after every title, so markers titled A and B give "A;B;" and an empty list
	 * gives "".
	 */
	static String titles(List<Marker> markers) {
		StringBuilder b = new StringBuilder();
		for (Marker m : markers)
			b.append(m.getTitle()).append(';');
		return b.toString();
	}

	@Test
	public void markersAndListFollowTheLocatedItemsAndOpenThem() throws Exception {
		MainActivity main = openApp(0);
		Fragment map = tapDrawer(main, 10);
		GoogleMap gm = mapOf(map);
		List<Marker> markers = gm.getMarkers();
		assertEquals("Contact;Open day;Photo one;", titles(markers));
		ListView list = (ListView) map.getView().findViewById(R.id.mapFragmentList);
		assertEquals(3, list.getAdapter().getCount());

		// Building and clicking the third row selects the third marker: its info window opens, and
		// the camera centre lands 0.002 below 51.5033 in latitude, checked to within 1e-4.
		list.getAdapter().getView(2, null, list).performClick();
		shown(main);
		assertSame(markers.get(2), gm.getInfoWindowMarker());
		assertEquals(51.5033 - 0.002, gm.getCameraPosition().target.latitude, 1e-4);

		// A direct marker click shows that marker's info window and sets zoom 15. Clicking the
		// info window then opens the marker's article.
		gm.clickMarker(markers.get(1));
		assertTrue(markers.get(1).isInfoWindowShown());
		assertEquals(15, gm.getCameraPosition().zoom, 0);
		gm.clickInfoWindow(markers.get(1));
		Fragment page = shown(main);
		assertTrue(page instanceof PageFragment);

		// The article's map button opens a map holding only that item's marker, centred on it at
		// zoom 13.
		page.getView().findViewById(R.id.mapButton).performClick();
		GoogleMap single = mapOf(shown(main));
		assertEquals("Open day;", titles(single.getMarkers()));
		assertEquals(51.5101, single.getCameraPosition().target.latitude, 1e-4);
		assertEquals(13, single.getCameraPosition().zoom, 0);
	}

	@Test
	public void infoWindowsOpenTheContactAndThePicture() throws Exception {
		MainActivity main = openApp(0);
		GoogleMap gm = mapOf(tapDrawer(main, 10));
		gm.clickMarker(gm.getMarkers().get(0));
		gm.clickInfoWindow(gm.getMarkers().get(0));
		Fragment contact = shown(main);
		assertTrue(contact instanceof ContactFragment);
		assertEquals("Demo Ltd", text(contact, R.id.companyName));

		// After popping back, the map is fetched again from the fragment now shown instead of
		// reusing gm.
		main.getSupportFragmentManager().popBackStack();
		gm = mapOf(shown(main));
		gm.clickMarker(gm.getMarkers().get(2));
		gm.clickInfoWindow(gm.getMarkers().get(2));
		Fragment picture = shown(main);
		assertTrue(picture instanceof GalleryItemFragment);
		assertEquals("Photo one", text(picture, R.id.titleGallery));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletRowArrowOpensItsItem() throws Exception {
		MainActivity main = openApp(0);
		Fragment map = tapDrawer(main, 10);
		GoogleMap gm = mapOf(map);
		assertEquals(3, gm.getMarkers().size());
		gm.clickMarker(gm.getMarkers().get(1));
		assertTrue(gm.getMarkers().get(1).isInfoWindowShown());
		ListView list = (ListView) map.getView().findViewById(R.id.mapFragmentList);
		// On the tablet layout, the item is opened through the arrow inside the row, not through a
		// click on the row.
		list.getAdapter().getView(1, null, list).findViewById(R.id.arrowToPage).performClick();
		assertTrue(shown(main) instanceof PageFragment);
	}
}
