/*
 * Checks the RSS section, whose feed address is read from the RSS table and can be replaced
 * through SQL before the section opens. Feed loading is asynchronous, so waitUntil polls the
 * list's adapter and a row's thumbnail. The tests cover a normal feed, an https address, entries
 * missing text or an image, and offline use, and feed RssParser directly with text the SAX parser
 * splits.
 */
package com.raldevia.fragments;

import static com.raldevia.MainScreen.openSection;
import static com.raldevia.MainScreen.shown;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.helpers.RssParser;
import com.raldevia.utilities.EncryptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class RssFragmentTest {

	private static ListView openRss(MainActivity main) {
		// Opens drawer section 8 as an RssFragment and returns its list.
		return (ListView) openSection(main, 8, RssFragment.class).findViewById(R.id.rssList);
	}

	@Test
	public void listsTheFeedWithThumbnailsAndOpensAnItemInTheWebSection() throws Exception {
		MainActivity main = openApp(0);
		ListView list = openRss(main);
		// The adapter is null until the feed arrives, so the wait checks for it before counting
		// rows.
		waitUntil("feed items", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Feed story two", ((TextView) row.findViewById(R.id.rssTextTitle)).getText().toString());
		assertEquals("The second story", ((TextView) row.findViewById(R.id.rssTextText)).getText().toString());
		ImageView thumb = (ImageView) row.findViewById(R.id.rssImage);
		// The thumbnail is taken as loaded once the drawable is a bitmap not built from the
		// placeholderimage resource.
		waitUntil("thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable
				&& shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.placeholderimage);

		// Tapping a row shows a WebFragment that loads the item's link.
		row.performClick();
		waitUntil("web page", () -> shown(main) instanceof WebFragment);
		WebView web = (WebView) shown(main).getView().findViewById(R.id.webView);
		assertEquals("http://127.0.0.1:8089/pages/web.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void anHttpsFeedAddressStaysHttps() throws Exception {
		MainActivity main = openApp(0);
		// The new address is written in the encrypted form that the RSS table holds.
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE RSS SET rssFeedURL = ?",
				new Object[] { EncryptionUtils.encryptString("https://localhost/rss/news.xml") });
		ListView list = openRss(main);
		// Two items arriving from the https address is the whole check.
		waitUntil("feed items over https", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
	}

	@Test
	public void entriesWithoutTextOrImageAreListedWithTheRest() throws Exception {
		MainActivity main = openApp(0);
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE RSS SET rssFeedURL = ?",
				new Object[] { EncryptionUtils.encryptString("http://127.0.0.1:8089/rss/bare.xml") });
		ListView list = openRss(main);
		waitUntil("feed loaded", () -> list.getAdapter() != null);
		// Both entries are listed, including the one without text or an image.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Full story", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.rssTextTitle)).getText().toString());
	}

	@Test
	public void offlineShowsADialogAndFetchesNothing() throws Exception {
		MainActivity main = openApp(0);
		offline();
		ListView list = openRss(main);
		// The offline dialog is posted, so the looper runs before the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.rss_offline),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The adapter stays null, because nothing was fetched.
		assertNull(list.getAdapter());
	}

	@Test
	public void rssParserKeepsTitleAndLinkTextThatComesInChunks() throws Exception {
		RssParser parser = new RssParser();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// SAX may hand element text to characters() in several chunks, for example around an
		// entity such as &amp;. The parser must join them, or the headline and URL would keep only
		// a part.
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(("<rss><channel><item><title>Tom &amp; Jerry</title>"
				+ "<link>http://127.0.0.1:8089/pages/web.html?a=1&amp;b=2</link></item></channel></rss>").getBytes("UTF-8")), parser);
		assertEquals("Tom & Jerry", parser.getList().get(0).headline);
		assertEquals("http://127.0.0.1:8089/pages/web.html?a=1&b=2", parser.getList().get(0).url);
	}
}
