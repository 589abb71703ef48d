/*
 * Checks how PageFragment shows an article on the parallax, classic and tablet layouts. Shared
 * helpers compare the title views, the HTML given to the page WebView, the main image and the
 * visibility of the four action buttons. Links are fed straight to the WebView's client, and the
 * intent each one starts, or the fragment it shows, is compared with the link.
 */
package com.raldevia.fragments;

import static com.raldevia.ArticleSupport.openArticle;
import static com.raldevia.MainScreen.*;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class PageFragmentTest {

	/**
	 * The order here is the order of the values passed to assertButtons: calendar, map, download,
	 * comments.
	 */
	static final int[] BUTTONS = { R.id.calendarButton, R.id.mapButton, R.id.downloadButton, R.id.commentsButton };

	/**
	 * The title must be the only page_title text. The HTML must contain the given text, and the
	 * main image must load.
	 */
	static void assertArticle(View page, String headline, String text) {
		assertEquals(Arrays.asList(headline), texts(page, R.id.page_title));
		assertTrue(html(page).contains(text));
		waitForImage((ImageView) page.findViewById(R.id.page_main_image));
	}

	/**
	 * Reads the last data given to loadDataWithBaseURL, which is how the page's HTML reaches the
	 * WebView.
	 */
	static String html(View page) {
		return shadowOf((WebView) page.findViewById(R.id.page_webView)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Visibility values pair with BUTTONS by index. Fewer than four values throws an index error,
	 * and a mismatch names the button's index.
	 */
	static void assertButtons(View page, int... visibility) {
		for (int i = 0; i < BUTTONS.length; i++)
			assertEquals("button " + i, visibility[i], page.findViewById(BUTTONS[i]).getVisibility());
	}

	/**
	 * Calls the page client's shouldOverrideUrlLoading directly. True means the app handled the
	 * link itself.
	 */
	static boolean followLink(View page, String url) {
		WebView web = (WebView) page.findViewById(R.id.page_webView);
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	@Test
	public void parallaxArticleShowsHeadlineImageTextAndTheButtonsOfAnEvent() throws Exception {
		View page = openArticle().getView();
		assertArticle(page, "Open day", "Our open day");
		assertEquals(Arrays.asList("Come and visit"), texts(page, R.id.page_featuredText));
		// The parallax layout places the title inside the image layout.
		assertNotNull(page.findViewById(R.id.imageArticleLayout).findViewById(R.id.page_title));
		assertEquals(Arrays.asList("01 Apr 2014"), texts(page, R.id.page_date));
		assertButtons(page, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
	}

	@Test
	public void classicArticleShowsOnlyTheButtonsItsItemHas() throws Exception {
		MainActivity main = openApp(1);
		tapDrawer(main, 2);
		View page = ((PageFragment) tapFirstTile(main)).getView();
		assertArticle(page, "First update", "This app is not encrypted.");
		ViewGroup titleBelowImage = (ViewGroup) page.findViewById(R.id.titleDateButtonContainer);
		// The classic layout puts the title below the image, and this item shows only the comments
		// button.
		assertNotNull(titleBelowImage.findViewById(R.id.page_title));
		assertButtons(page, View.GONE, View.GONE, View.GONE, View.VISIBLE);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletArticleShowsItsDateAndOpensLinksInTheBrowser() throws Exception {
		MainActivity main = openApp(0);
		tapDrawer(main, 7);
		View page = ((PageFragment) tapFirstTile(main)).getView();
		assertArticle(page, "Open day", "Our open day");
		// The tablet writes the date in numeric form in txtDate, while the phone test expects the
		// day and month name in page_date.
		assertEquals(Arrays.asList("04/01/2014"), texts(page, R.id.txtDate));
		assertButtons(page, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
		// The result of this first nextStarted is discarded, and only the intent read after
		// followLink is checked.
		nextStarted();
		assertTrue(followLink(page, "http://127.0.0.1:8089/pages/web.html"));
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:8089/pages/web.html", browser.getDataString());
	}

	@Test
	public void articleLinksMailCallOrOpenInTheApp() throws Exception {
		PageFragment article = openArticle();
		View page = article.getView();
		nextStarted();
		assertTrue(followLink(page, "mailto:events@example.com"));
		// The mail link starts a chooser, and the ACTION_SEND intent itself is carried in
		// EXTRA_INTENT.
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "events@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(followLink(page, "tel:+442079460000"));
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+442079460000", call.getDataString());
		assertTrue(followLink(page, "http://127.0.0.1:8089/pages/web.html"));
		// On the phone, a web link opens the in-app WebFragment with the address in its URL
		// argument. The tablet test instead expects an ACTION_VIEW intent.
		WebFragment web = shown((MainActivity) article.getActivity());
		assertEquals("http://127.0.0.1:8089/pages/web.html", web.getArguments().getString("URL"));
	}

	@Test
	public void calendarButtonInsertsTheEventOnItsDate() throws Exception {
		View page = openArticle().getView();
		nextStarted();
		page.findViewById(R.id.calendarButton).performClick();
		Intent insert = nextStarted();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("vnd.android.cursor.item/event", insert.getType());
		// Calendar months count from 0, so month 3 is the fourth month. The event must end 600000
		// ms, or 10 minutes, after it begins.
		long begin = new GregorianCalendar(2014, 3, 1).getTimeInMillis();
		assertEquals(begin, insert.getLongExtra("beginTime", 0));
		assertEquals(begin + 600000L, insert.getLongExtra("endTime", 0));
		assertEquals("Open day", insert.getStringExtra("title"));
	}
}
