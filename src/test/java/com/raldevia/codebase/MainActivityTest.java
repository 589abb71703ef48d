/*
 * Drives the main screen of an app opened through the chooser, using MainScreen helpers that idle
 * the looper and read the fragment in the main frame. The tests cover drawer sections and back,
 * the up button with an open article or the drawer, screen views sent to the analytics tracker
 * named by the app's id, and the dialog and close broadcasts. One test edits the SectionContainer
 * table and builds a fresh MainActivity so the drawer is read again from the database. Apps at
 * chooser rows 0 and 1 differ: only the first has an analytics id.
 */
package com.raldevia.codebase;

import static com.raldevia.MainScreen.*;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.jaldatro.NewsApp.R;
import com.raldevia.fragments.ContactFragment;
import com.raldevia.fragments.HeroHomeFragmentVersion2;
import com.raldevia.fragments.ItemsListFragment;
import com.raldevia.fragments.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void drawerOpensSectionsAndBackReturnsHomeThenLeaves() throws Exception {
		MainActivity main = openApp(0);
		// The first app opens on its hero home section.
		assertTrue(shown(main) instanceof HeroHomeFragmentVersion2);
		assertTrue(tapDrawer(main, 2) instanceof ContactFragment);
		// Opening a section also sets the action bar title to its name.
		assertEquals("Contact", main.getSupportActionBar().getTitle());
		assertTrue(tapDrawer(main, 7) instanceof ItemsListFragment);
		// Back from a section returns to home, not to the section opened before it.
		back(main);
		assertTrue(shown(main) instanceof HeroHomeFragmentVersion2);
		assertFalse(main.isFinishing());
		// Back on home leaves the app: the screen finishes and the open app's guid is cleared.
		back(main);
		assertTrue(main.isFinishing());
		assertNull(GlobalValues.appGuid);
	}

	@Test
	public void upClosesAnOpenedArticleAndOtherwiseOpensTheDrawer() throws Exception {
		MainActivity main = openApp(0);
		ItemsListFragment news = tapDrawer(main, 7);
		ListView list = (ListView) news.getView().findViewById(R.id.listNewsMain);
		// A news row holds tiles; tapping the first child opens that article as a PageFragment.
		LinearLayout firstRow = (LinearLayout) list.getAdapter().getView(0, null, list);
		assertTrue(tap(main, firstRow.getChildAt(0)) instanceof PageFragment);
		// Up with an article open closes it back to the list and leaves the drawer shut.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(shown(main) instanceof ItemsListFragment);
		assertFalse(main.isNavTrayOpen());
		// With no article open, up opens the drawer instead.
		shadowOf(main).clickMenuItem(android.R.id.home);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// The drawer slides only as the looper advances and computeScroll runs, so up to 100 steps
		// of 16 ms, 1.6 s in all, give it time to open.
		for (int i = 0; i < 100 && !main.isNavTrayOpen(); i++) {
			ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
		assertTrue(main.isNavTrayOpen());
	}

	@Test
	public void screenViewsReachTheTrackerOfTheAppsAnalyticsId() throws Exception {
		MainActivity main = openApp(0);
		Tracker tracker = GoogleAnalytics.getInstance(main).getTracker("UA-0000001-1");
		// Hits from opening the app are cleared so only this test's views are counted.
		tracker.sent.clear();
		ItemsListFragment news = tapDrawer(main, 7);
		ListView list = (ListView) news.getView().findViewById(R.id.listNewsMain);
		tap(main, ((LinearLayout) list.getAdapter().getView(0, null, list)).getChildAt(0));
		// The first hit is the section's view and the last the article's, whose screen name joins
		// the section name and the article title.
		Map<String, String> section = tracker.sent.get(0), article = tracker.sent.get(tracker.sent.size() - 1);
		assertEquals("appview", section.get("&t"));
		assertEquals("News", section.get("&cd"));
		assertEquals("News | Open day", article.get("&cd"));
	}

	@Test
	public void anAppWithoutAnalyticsIdReportsToNoTrackerOfTheAppBefore() throws Exception {
		// The first app sets up its tracker; the second app, without an analytics id, must send
		// nothing to it.
		openApp(0).finish();
		Tracker tracker = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTracker("UA-0000001-1");
		tracker.sent.clear();
		tapDrawer(openApp(1), 2);
		assertEquals(0, tracker.sent.size());
	}

	@Test
	public void dialogBroadcastShowsItsMessage() throws Exception {
		MainActivity main = openApp(1);
		// shown idles the looper, so the receiver runs and shows the dialog.
		main.sendBroadcast(new Intent("dialogReceived").putExtra("dialogMessage", "Saved for later"));
		shown(main);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Saved for later", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void aTopLevelTwitterSectionLeavesTheShownSectionInPlace() throws Exception {
		openApp(0);
		// Making the Twitter section top level puts it in the drawer of a fresh MainActivity built
		// to read the changed table; tapping it keeps home shown.
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE SectionContainer SET parentId = NULL WHERE tab_id = 114");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(tapDrawer(main, 1) instanceof HeroHomeFragmentVersion2); // Twitter, first by its position
		// so does a section of a type this build does not know
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE SectionContainer SET type = 4 WHERE tab_id = 114");
		// Type 4 is written to the same section before building another MainActivity.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(tapDrawer(main, 1) instanceof HeroHomeFragmentVersion2);
	}

	@Test
	public void closeBroadcastClosesTheScreenAfterAPause() throws Exception {
		openApp(0);
		// The close broadcast comes after a pause and resume; shown then idles the looper so the
		// receiver runs.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
		main.get().sendBroadcast(new Intent("CloseMainActivity"));
		shown(main.get());
		assertTrue(main.get().isFinishing());
	}
}
