/*
 * Checks the web section of drawer entry 4 and links opened from a simple page. The address comes
 * from the Web table, which the tests rewrite or empty through SQL. The WebView's shadow reports
 * the loaded URL, the back and forward calls, and the chrome client's full-screen video, while the
 * window flags show full screen being set and cleared.
 */
package com.raldevia.fragments;

import static com.raldevia.MainScreen.openSection;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.utilities.EncryptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

	/**
	 * Idles the main looper so posted fragment work runs, then requires a WebFragment in
	 * frame_container and returns its WebView's last loaded URL.
	 */
	private static String loaded(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		assertTrue(page instanceof WebFragment);
		return shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void webSectionLoadsItsAddressWithBackForwardAndFullScreenVideo() throws Exception {
		MainActivity main = openApp(0);
		View page = openSection(main, 4, WebFragment.class);
		ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webView));
		assertEquals("http://127.0.0.1:8089/pages/web.html", web.getLastLoadedUrl());

		// Pushes two history entries so the back and forward menu items have somewhere to go. Each
		// one must call the WebView exactly once.
		web.pushEntryToHistory(web.getLastLoadedUrl());
		web.pushEntryToHistory("http://127.0.0.1:8089/pages/terms.html");
		shadowOf(main).clickMenuItem(R.id.backArrow);
		assertEquals(1, web.getGoBackInvocations());
		shadowOf(main).clickMenuItem(R.id.forwardArrow);
		assertEquals(1, web.getGoForwardInvocations());

		// Showing a custom view sets FLAG_FULLSCREEN on the window, and the cancel button clears
		// it again.
		web.getWebChromeClient().onShowCustomView(new View(main), () -> {});
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		page.findViewById(R.id.cancel_video_button).performClick();
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
	}

	@Test
	public void anAddressWithoutSchemeGetsHttpAndNoAddressToasts() throws Exception {
		MainActivity main = openApp(0);
		SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
		db.execSQL("UPDATE Web SET webViewURL = ?", new Object[] { EncryptionUtils.encryptString("127.0.0.1:8089/pages/web.html") });
		openSection(main, 4, WebFragment.class);
		assertEquals("http://127.0.0.1:8089/pages/web.html", loaded(main));
		// With no row left in Web, opening the section again gives the failure toast instead of a
		// load.
		db.execSQL("DELETE FROM Web");
		openSection(main, 1, SimpleFragment.class);
		openSection(main, 4, WebFragment.class);
		assertEquals("Failed to load web page.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLinkInAPageOpensInTheWebSection() throws Exception {
		MainActivity main = openApp(0);
		WebView text = (WebView) openSection(main, 1, SimpleFragment.class).findViewById(R.id.page_webView);
		// The simple page's client handles the link itself, and the same address then loads in a
		// WebFragment.
		assertTrue(shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "http://127.0.0.1:8089/pages/terms.html"));
		assertEquals("http://127.0.0.1:8089/pages/terms.html", loaded(main));
	}
}
