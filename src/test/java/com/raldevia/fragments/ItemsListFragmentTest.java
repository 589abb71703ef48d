/*
 * Tests the news list section at drawer position 7 for tab 107 under several list layouts. It
 * checks that each layout shows the six tiles in order, exactly once each, and which tiles open a
 * section. It also checks that image loads refused over an expired token and changed password
 * leave no tasks or receivers. Finally it checks that the download listener of a
 * not-yet-downloaded document lives only while the list is shown. setListLayout switches the
 * layout before the section is opened again.
 */
package com.raldevia.fragments;

import static com.raldevia.MainScreen.*;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.utilities.EncryptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class ItemsListFragmentTest {

	/**
	 * The tile titles in display order; every layout must yield exactly this sequence.
	 */
	static final List<String> TILES = Arrays.asList("Open day", "About", "Nearby", "More news", "Twitter", "New opening hours");

	@Test
	public void newsListShowsEveryTileOnceInEachListLayout() throws Exception {
		MainActivity main = openApp(0);
		// Each pair is a layout and its expected row count. For example, layout 0 packs the six
		// tiles into 3 rows, so each row's texts add two tiles.
		int[][] layoutRows = { { 0, 3 }, { 1, 6 }, { 4, 4 }, { 5, 6 } };
		for (int[] lr : layoutRows) {
			setListLayout(107, lr[0]);
			ItemsListFragment news = tapDrawer(main, 7);
			ListView list = (ListView) news.getView().findViewById(R.id.listNewsMain);
			assertEquals(lr[1], list.getAdapter().getCount());
			List<String> shown = new ArrayList<String>();
			for (int row = 0; row < lr[1]; row++)
				shown.addAll(texts(list.getAdapter().getView(row, null, list), R.id.list_item_text));
			// Joining the rows' texts and comparing them with TILES catches any tile that is
			// dropped, repeated or moved.
			assertEquals("layout " + lr[0], TILES, shown);
			// Going back before the next layout makes the section be built again under the new
			// setting.
			back(main);
		}
		setListLayout(107, 2);
		View news = tapDrawer(main, 7).getView();
		ViewPager pager = (ViewPager) news.findViewById(R.id.itemListPager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(TILES.size(), pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, news.findViewById(R.id.circlePageIndicator).getVisibility());
		// Only pages 0 and 1 are laid out at first, so only the first two titles are read.
		assertEquals(TILES.subList(0, 2), texts(pager, R.id.list_item_text));
	}

	@Test
	public void subSectionTileOpensThatSectionAndTwitterOpensNothing() throws Exception {
		MainActivity main = openApp(0);
		// Layout 1 has one tile per row, so a row index is a tile index: 4 is Twitter, 1 is About
		// and 3 is More news.
		setListLayout(107, 1);
		ListView list = (ListView) tapDrawer(main, 7).getView().findViewById(R.id.listNewsMain);
		ItemsListFragment news = shown(main);
		assertSame(news, tap(main, list.getAdapter().getView(4, null, list)));
		SimpleFragment about = tap(main, list.getAdapter().getView(1, null, list));
		assertEquals("About", main.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("About"), texts(about.getView(), R.id.page_title));
		back(main);
		assertTrue(tap(main, list.getAdapter().getView(3, null, list)) instanceof ItemsListFragment);
		assertEquals("More news", main.getSupportActionBar().getTitle());
		// a section type this build does not know (About was simple) opens nothing either
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE SectionContainer SET type = 4 WHERE type = 9");
		back(main);
		news = shown(main);
		list = (ListView) news.getView().findViewById(R.id.listNewsMain);
		// After the type change, About opens nothing, and the same list fragment stays shown.
		assertSame(news, tap(main, list.getAdapter().getView(1, null, list)));
	}

	@Test
	public void imagesRefusedWhenTheStoredPasswordIsRefusedEndTheirTasksAndReceivers() throws Exception {
		MainActivity main = openApp(0);
		// Clearing the media cache forces the images to be fetched, and the expired token together
		// with the changed password makes that fetch be refused.
		GlobalValues.getMediaLoader().clearCache();
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("token", "expired")
				.putString("password", EncryptionUtils.encryptChooserString("changed")).commit();
		try {
			openSection(main, 7, ItemsListFragment.class);
			// The executor is cast so its active count and queue can be read; the wait ends only
			// when both are empty and no receiver still listens for stop_image_async.
			ThreadPoolExecutor images = (ThreadPoolExecutor) GlobalValues.imageExecutorService;
			waitUntil("image tasks and their receivers gone", () -> images.getActiveCount() == 0 && images.getQueue().isEmpty()
					&& shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
							.noneMatch(w -> w.intentFilter.hasAction("stop_image_async")));
		} finally {
			GlobalValues.requestingToken = false; // a refused request leaves it set
		}
	}

	@Test
	public void undownloadedMediaRowsAndPagesListenOnlyWhileTheListShows() throws Exception {
		MainActivity main = openApp(0);
		// the article's document listed in the news section itself
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE Media SET parentType = 'List', parentId = (SELECT rowid FROM List"
				+ " WHERE SectionContainerID = (SELECT rowid FROM SectionContainer WHERE tab_id = 107)) WHERE name = 'doc1071'");
		// LocalBroadcastManager keeps its action-to-receivers map in the private field mActions,
		// and reading it counts the receivers waiting for the document's download.
		Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
		actions.setAccessible(true);
		Map<?, ?> listening = (Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(main));
		IntSupplier listeners = () -> listening.containsKey("download doc1071") ? ((List<?>) listening.get("download doc1071")).size() : 0;
		int before = listeners.getAsInt(); // the manager outlives each test's application
		for (int layout : new int[] { 1, 2 }) {
			setListLayout(107, layout);
			View news = tapDrawer(main, 7).getView();
			// the document comes last
			if (layout == 1)
				((ListView) news.findViewById(R.id.listNewsMain)).setSelection(6);
			else
				((ViewPager) news.findViewById(R.id.itemListPager)).setCurrentItem(6, false);
			shown(main);
			// Exactly one listener is added while the document is shown, and going back removes it
			// again.
			assertEquals("layout " + layout, before + 1, listeners.getAsInt());
			back(main);
			assertEquals(before, listeners.getAsInt());
		}
	}
}
