/*
 * Runs the launcher under resource qualifiers that change the build's settings. The mcc999 tests
 * follow launch, then SplashScreen, then MainActivity without any login form: first online, then
 * offline again after a first run has saved the content. The mcc998 test checks that the login
 * form hides register and forgot password, and that its register layout opens the terms page in a
 * dialog web view.
 */
package com.raldevia.codebase;

import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldatro.NewsApp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The build's settings: mcc999 is a single-app build (src/test/res/values-mcc999), mcc998 one without an organisation. */
@RunWith(RobolectricTestRunner.class)
public class BuildVariantsTest {

	@Test
	@Config(qualifiers = "mcc999")
	public void singleAppBuildOpensItsAppWithoutLogin() throws Exception {
		server();
		// Clears any push link a test before may have left in the shared static, so the launch
		// goes to the build's own app.
		GlobalValues.urlFromPush = "";
		// The login activity finishes at once in a single-app build instead of showing its form.
		assertTrue(launch().isFinishing());
		startNext(SplashScreen.class);
		MainActivity main = startNext(MainActivity.class);
		assertEquals("7c1e4a52-3f0b-4d8e-9a61-2b5d8f0c1e02", GlobalValues.appGuid);
		ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
		// The drawer has four rows, and the last one, at index 3, is Pictures.
		assertEquals(4, drawer.getAdapter().getCount());
		TextView last = (TextView) drawer.getAdapter().getView(3, null, drawer).findViewById(android.R.id.text1);
		assertEquals("Pictures", last.getText().toString());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void singleAppBuildOpensItsSavedContentOffline() throws Exception {
		server();
		GlobalValues.urlFromPush = "";
		launch();
		startNext(SplashScreen.class);
		// This first online run stores the app's content; the second launch below must open from
		// that alone.
		startNext(MainActivity.class);
		offline();
		launch();
		startNext(SplashScreen.class);
		MainActivity main = startNext(MainActivity.class);
		assertFalse(main.isFinishing());
		// Still open with the same four rows, so the saved content was enough offline.
		assertEquals(4, ((ListView) main.findViewById(R.id.list_slidermenu)).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "mcc998")
	public void withoutOrganisationTheTermsReplaceRegister() {
		LoginActivity login = launch();
		assertEquals(View.GONE, login.findViewById(R.id.registerButton).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.forgotPasswordTextView).getVisibility());
		// With the register button gone, the register layout is what opens the terms dialog.
		login.findViewById(R.id.registerLayout).performClick();
		WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.registerWebView);
		assertEquals("http://127.0.0.1:8089/terms", shadowOf(web).getLastLoadedUrl());
		// Passing a mailto link to the web view client makes the app start a chooser intent whose
		// wrapped EXTRA_INTENT is ACTION_SEND.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:terms@example.com");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}
}
