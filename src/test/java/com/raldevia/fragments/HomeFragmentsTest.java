/*
 * Tests both home screens. openApp(0) gives the hero home: on phones a list of home items, and on
 * tablets a hero with tiles. openApp(1) gives the carousel home: a dotted pager on phones and a
 * peeking pager on tablets. Each test reads the texts laid out, then taps one entry through
 * MainScreen's tap and checks which fragment type is then shown.
 */
package com.raldevia.fragments;

import static com.raldevia.MainScreen.*;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldatro.NewsApp.R;
import com.raldevia.adapters.HomePagerAdapter;
import com.raldevia.adapters.SlidingHomePagerAdapter;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentsTest {

	@Test
	public void heroHomeOnPhonesListsTheHomeItemsAndOpensTheTappedSection() throws Exception {
		MainActivity main = openApp(0);
		HeroHomeFragmentVersion2 home = shown(main);
		ListView list = (ListView) home.getView().findViewById(R.id.listNewsMain);
		// The list has three rows, and row 1 is the Gallery home item.
		assertEquals(3, list.getAdapter().getCount());
		View gallery = list.getAdapter().getView(1, null, list);
		assertEquals(Arrays.asList("Gallery"), texts(gallery, R.id.list_item_text));
		assertTrue(tap(main, gallery) instanceof GalleryFragment);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void heroHomeOnTabletsShowsTheHeroAndTiles() throws Exception {
		MainActivity main = openApp(0);
		View home = shown(main).getView();
		assertEquals("News", ((TextView) home.findViewById(R.id.heroMainTitle)).getText().toString());
		View tiles = home.findViewById(R.id.heroOtherLinear);
		// The test waits for a tile image to load before it reads the tile texts.
		waitForImage((ImageView) tiles.findViewById(R.id.ivNewsItem));
		assertEquals(Arrays.asList("Gallery", "Welcome"), texts(tiles, R.id.txtNewsItem));
		assertTrue(tap(main, home.findViewById(R.id.heroMainLinear)) instanceof ItemsPageFragment);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void heroHomeOnTabletsWithNoHomeItemsShowsNoTiles() throws Exception {
		MainActivity main = openApp(0);
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("DELETE FROM HomeItem");
		// After the HomeItem rows are deleted, the test moves to another section and back so that
		// the home screen is built again from the emptied table.
		tapDrawer(main, 2);
		View home = tapDrawer(main, 0).getView();
		assertTrue(texts(home.findViewById(R.id.heroOtherLinear), R.id.txtNewsItem).isEmpty());
	}

	@Test
	public void carouselHomeOnPhonesPagesTheItemsWithDots() throws Exception {
		MainActivity main = openApp(1);
		View home = shown(main).getView();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		assertTrue(pager.getAdapter() instanceof HomePagerAdapter);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.circlePageIndicatorHome).getVisibility());
		// texts returns only laid-out children: with ViewPager's default offscreen limit of 1,
		// only pages 0 and 1 of the three exist.
		assertEquals(Arrays.asList("Start", "Updates"), texts(pager, R.id.list_item_text));
		assertTrue(tap(main, pager.getChildAt(1)) instanceof ItemsListFragment);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void carouselHomeOnTabletsPeeksAtTheNextCards() throws Exception {
		MainActivity main = openApp(1);
		View home = shown(main).getView();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		assertTrue(pager.getAdapter() instanceof SlidingHomePagerAdapter);
		assertEquals(Arrays.asList("Start", "Updates", "Pictures"), texts(pager, R.id.widgetTitle));
		// A non-zero page margin is what lets the tablet pager show parts of the neighbouring
		// cards.
		assertTrue(pager.getPageMargin() != 0);
		assertTrue(tap(main, pager.findViewById(R.id.widgetLinear)) instanceof SimpleFragment);
	}
}
