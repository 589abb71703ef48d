/*
 * Checks the tiled news pager on tablet configurations. The app is driven through the shared
 * helpers, and views are read back by id and by tag. In landscape, every tile fits on one page,
 * the line indicator is visible, and the tile tagged 1 opens the simple page titled About. In
 * portrait, a hero layout is set, and leaving an article that was opened from the second page
 * brings the pager back on that page.
 */
package com.raldevia.fragments;

import static com.raldevia.MainScreen.*;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.jaldatro.NewsApp.R;
import com.raldevia.adapters.ItemPageAdapter;
import com.raldevia.codebase.MainActivity;
import com.raldevia.helpers.LinePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ItemsPageFragmentTest {

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletNewsPagesTilesWithALineIndicatorAndOpensATappedSubSection() throws Exception {
		MainActivity main = openApp(0);
		View news = ((ItemsPageFragment) tapDrawer(main, 7)).getView();
		ViewPager pager = (ViewPager) news.findViewById(R.id.pager);
		assertTrue(pager.getAdapter() instanceof ItemPageAdapter);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(ItemsListFragmentTest.TILES, texts(pager, R.id.txtNewsItem));
		LinePageIndicator indicator = (LinePageIndicator) news.findViewById(R.id.indicator);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		// Waits for the first tile's image to load before the test taps a tile.
		waitForImage((ImageView) pager.findViewById(R.id.ivNewsItem));
		View about = (View) pager.findViewWithTag(1);
		assertTrue(tap(main, about) instanceof SimpleFragment);
		assertEquals("About", main.getSupportActionBar().getTitle());
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void heroLayoutPagesCountOnlyTheItemsAfterTheFirstPage() throws Exception {
		MainActivity main = openApp(0);
		setListLayout(107, 4);
		ViewPager pager = (ViewPager) ((ItemsPageFragment) tapDrawer(main, 7)).getView().findViewById(R.id.pager);
		// 6 items: the hero and 2 tiles on the first page, 3 of 6 tiles on the second
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(ItemsListFragmentTest.TILES, texts(pager, R.id.txtNewsItem));
		// back from an article on the second page, the pager builds that page first
		pager.setCurrentItem(1, false);
		// The article is opened from the second page, so the later checks show that the pager
		// remembers that page after back.
		assertTrue(tap(main, pager.findViewWithTag(5)) instanceof PageFragment);
		back(main);
		pager = (ViewPager) shown(main).getView().findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		// The pager's children need not be in page order, so each child is searched for the tile
		// tagged 5. Only that page's texts are compared, against entries 3 to 5 of the expected
		// tile list.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewWithTag(5) != null)
				assertEquals(ItemsListFragmentTest.TILES.subList(3, 6), texts(pager.getChildAt(i), R.id.txtNewsItem));
		// The first page also exists, because a ViewPager keeps the page next to the current one
		// built by default.
		assertNotNull(pager.findViewWithTag(0));
	}
}
