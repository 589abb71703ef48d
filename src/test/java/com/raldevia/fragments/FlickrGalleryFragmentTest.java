package com.raldevia.fragments;

import static com.raldevia.MainScreen.tapDrawer;
import static com.raldevia.TestSupport.*;
import static com.raldevia.fragments.GalleryFragmentTest.*;
import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FlickrGalleryFragmentTest {

	@Test
	public void listsTheAccountsPhotosAndATapOpensOneInTheViewer() throws Exception {
		GalleryItemFragment.isImage = true;
		MainActivity main = openApp(0);
		Fragment grid = tapDrawer(main, 6);
		assertTrue(grid instanceof FlickrGalleryFragment);
		final GridView gv = (GridView) grid.getView().findViewById(R.id.gridView);
		waitUntil("photos listed", () -> gv.getAdapter() != null);
		assertEquals(2, gv.getAdapter().getCount());

		Fragment viewer = tapGrid(main, grid, 1);
		assertTrue(viewer instanceof GalleryItemFragment);
		assertEquals("Bridge", text(viewer, R.id.titleGallery));
		assertEquals("The old bridge", text(viewer, R.id.textGallery));
		ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.jazzy_pager);
		assertEquals(1, pager.getCurrentItem());
		final ImageView image = (ImageView) pager.getChildAt(0).findViewById(R.id.widgetImage);
		waitUntil("large photo", () -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletCarouselFetchesThePhotosItself() throws Exception {
		MainActivity main = openApp(0);
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE Gallery SET galleryOption = ? WHERE flickrUserName != ?", new Object[] { 1, "" });
		Fragment viewer = tapDrawer(main, 6);
		assertTrue(viewer instanceof GalleryItemFragment);
		final ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.jazzy_pager);
		waitUntil("photos fetched", () -> pager.getAdapter() != null);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Harbour", text(viewer, R.id.titleGallery));
		pager.setCurrentItem(1);
		assertEquals("Bridge", text(viewer, R.id.titleGallery));
	}
}
