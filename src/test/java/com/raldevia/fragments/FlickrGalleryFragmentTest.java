/*
 * Tests the Flickr gallery section at drawer position 6. Depending on galleryOption, it either
 * lists an account's photos in a grid or opens a viewer that fetches the photos itself. flickrUser
 * rewrites every Gallery row that has a Flickr user name, reopen rebuilds the section from another
 * one, and fetchedPager waits for the viewer's fetch to set an adapter. The tests cover a name
 * with a space, an account with no photos, and leaving the viewer before its fetch ends.
 */
package com.raldevia.fragments;

import static com.raldevia.MainScreen.shown;
import static com.raldevia.MainScreen.tapDrawer;
import static com.raldevia.TestSupport.*;
import static com.raldevia.fragments.GalleryFragmentTest.*;
import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.utilities.EncryptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FlickrGalleryFragmentTest {

	@Test
	public void listsTheAccountsPhotosAndATapOpensOneInTheViewer() throws Exception {
		// isImage is static, and this class has no @Before resetting it, so the tests that need
		// images set it themselves.
		GalleryItemFragment.isImage = true;
		MainActivity main = openApp(0);
		Fragment grid = tapDrawer(main, 6);
		assertTrue(grid instanceof FlickrGalleryFragment);
		final GridView gv = (GridView) grid.getView().findViewById(R.id.gridView);
		// The grid gets its adapter only when the photo fetch completes, so waiting for a non-null
		// adapter waits for the fetch.
		waitUntil("photos listed", () -> gv.getAdapter() != null);
		assertEquals(2, gv.getAdapter().getCount());

		Fragment viewer = tapGrid(main, grid, 1);
		assertTrue(viewer instanceof GalleryItemFragment);
		assertEquals("Bridge", text(viewer, R.id.titleGallery));
		assertEquals("The old bridge", text(viewer, R.id.textGallery));
		ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.jazzy_pager);
		// The viewer opens at the tapped grid index, position 1.
		assertEquals(1, pager.getCurrentItem());
		final ImageView image = (ImageView) pager.getChildAt(0).findViewById(R.id.widgetImage);
		// The large photo loads separately from the grid, so the test waits for a drawable with a
		// bitmap.
		waitUntil("large photo", () -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletCarouselFetchesThePhotosItself() throws Exception {
		MainActivity main = openApp(0);
		// Only Gallery rows with a non-empty Flickr user name get option 1, and on a tablet that
		// opens the viewer directly instead of the grid.
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE Gallery SET galleryOption = ? WHERE flickrUserName != ?", new Object[] { 1, "" });
		Fragment viewer = tapDrawer(main, 6);
		assertTrue(viewer instanceof GalleryItemFragment);
		final ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.jazzy_pager);
		waitUntil("photos fetched", () -> pager.getAdapter() != null);
		assertEquals(2, pager.getAdapter().getCount());
		// The title follows the pager: page 0 is Harbour, and moving to page 1 shows Bridge.
		assertEquals("Harbour", text(viewer, R.id.titleGallery));
		pager.setCurrentItem(1);
		assertEquals("Bridge", text(viewer, R.id.titleGallery));
	}

	static void flickrUser(String name, int galleryOption) throws Exception {
		// The name is stored encrypted, so it is encrypted here. Rows whose flickrUserName is
		// empty (picture galleries) are left alone.
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE Gallery SET flickrUserName = ?, galleryOption = ? WHERE flickrUserName != ?",
				new Object[] { EncryptionUtils.encryptString(name), galleryOption, "" });
	}

	/** Opens the Flickr section again from another one, so it is built anew. */
	static Fragment reopen(MainActivity main) {
		tapDrawer(main, 2);
		return tapDrawer(main, 6);
	}

	static ViewPager fetchedPager(Fragment viewer) {
		final ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.jazzy_pager);
		waitUntil("photos fetched", () -> pager.getAdapter() != null);
		return pager;
	}

	@Test
	public void aUserNameWithASpaceIsFetchedAndAnAccountWithNoPhotosOpensAnEmptyViewer() throws Exception {
		GalleryItemFragment.isImage = true;
		MainActivity main = openApp(0);
		flickrUser("demo photos", 0);
		final GridView gv = (GridView) tapDrawer(main, 6).getView().findViewById(R.id.gridView);
		waitUntil("photos listed", () -> gv.getAdapter() != null);
		// The account with a space in its name returns one photo; with option 1, the same account
		// opens a viewer of one page titled Pier.
		assertEquals(1, gv.getAdapter().getCount());
		flickrUser("demo photos", 1);
		Fragment viewer = reopen(main);
		assertEquals(1, fetchedPager(viewer).getAdapter().getCount());
		assertEquals("Pier", text(viewer, R.id.titleGallery));
		flickrUser("nobody", 1);
		// An account with no photos still gets a pager adapter, with zero pages.
		assertEquals(0, fetchedPager(reopen(main)).getAdapter().getCount());
	}

	@Test
	public void leavingTheViewerBeforeItsFetchEndsKeepsTheNextSection() throws Exception {
		MainActivity main = openApp(0);
		flickrUser("demophotos", 1);
		ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
		// Tapping 6 and then 2 with nothing in between leaves the viewer's fetch pending while the
		// contact section is already shown.
		drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, 6);
		drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
		assertTrue(shown(main) instanceof ContactFragment);
		// a task queued now ends after the viewer's fetch
		final boolean[] ended = { false };
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}

			protected void onPostExecute(Void none) {
				ended[0] = true;
			}
		}.execute();
		// Once the queued task has run, the viewer's late fetch result has been delivered, and the
		// contact section must still be the one shown.
		waitUntil("fetch ended", () -> ended[0]);
		assertTrue(shown(main) instanceof ContactFragment);
	}
}
