/*
 * Checks the login form against the replacement server. Empty fields are refused locally, while a
 * wrong password, an unconfirmed account and a server error go through the server. The tests also
 * cover stored credentials that log in again without a tap, offline log in from the cached app
 * list until the stored date is too old, and the register and forgot password pages in the web
 * view. A refused or failed log in must leave the form usable, store no token and start no
 * activity.
 */
package com.raldevia.codebase;

import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.jaldatro.NewsApp.R;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.OfflineUtilsTest;
import com.raldevia.utilities.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	/**
	 * The message of the latest alert dialog, read after a step that must have shown one.
	 */
	static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
		server();
		LoginActivity login = launch();
		// Empty fields are checked before any request, so each toast is there at once: both empty
		// first, then the username, then the password.
		logIn(login, "", "");
		assertEquals("Please enter a valid username and password to login", ShadowToast.getTextOfLatestToast());
		logIn(login, "", "secret1");
		assertEquals("Please enter a valid username", ShadowToast.getTextOfLatestToast());
		logIn(login, "reader@example.com", "");
		assertEquals("Please enter a valid password", ShadowToast.getTextOfLatestToast());
		logIn(login, "reader@example.com", "wrong");
		// Only a filled-in form reaches the server, so the refusal is waited for.
		waitUntil("refusal", () -> ShadowToast.showedToast("Invalid username/password. Please try again."));
		assertEquals(View.VISIBLE, login.findViewById(R.id.submit_button).getVisibility());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(login).getString("token", ""));
		// A refusal brings back the submit button, stores no token and starts nothing.
		assertNull(nextStarted());
	}

	@Test
	public void storedCredentialsLogInAgainByThemselves() throws Exception {
		server();
		// Stored the way the app stores them, encrypted with encryptChooserString; launch then
		// fills the username field and logs in without a tap.
		Utils.savePreferences("username", EncryptionUtils.encryptChooserString("reader@example.com"));
		Utils.savePreferences("password", EncryptionUtils.encryptChooserString("secret1"));
		LoginActivity login = launch();
		assertEquals("reader@example.com", ((EditText) login.findViewById(R.id.username_field)).getText().toString());
		AppChooserActivity chooser = startNext(AppChooserActivity.class);
		// This account has two apps.
		assertEquals(2, ((ListView) chooser.findViewById(R.id.appChooserList)).getAdapter().getCount());
	}

	@Test
	public void offlineLoginOpensTheCachedAppsUntilTheTimeOut() throws Exception {
		server();
		logIn(launch(), "reader@example.com", "secret1");
		// The online log in caches the app list; the offline launch then opens the chooser from
		// that cache, with the same two rows.
		startNext(AppChooserActivity.class);
		offline();
		launch();
		AppChooserActivity chooser = startNext(AppChooserActivity.class);
		assertEquals(2, ((ListView) chooser.findViewById(R.id.appChooserList)).getAdapter().getCount());

		// A date 31 days back makes the offline launch refuse the cache: it shows no_apps_offline
		// and starts no activity.
		Utils.savePreferences("date", OfflineUtilsTest.issuedDaysAgo(31));
		LoginActivity login = launch();
		assertEquals(login.getString(R.string.no_apps_offline), latestDialogMessage());
		assertNull(nextStarted());
	}

	@Test
	public void registerOpensTheAccountPageInTheWebView() {
		LoginActivity login = launch();
		login.findViewById(R.id.registerButton).performClick();
		WebView web = (WebView) login.findViewById(R.id.registerWebView);
		// The register URL carries the build's organisation guid and app scheme.
		assertEquals("https://dev-toolkit.raldevia.com/client/account/register?organizationguid="
				+ "5d2f6b10-8a4c-4e21-b7d3-9c0e1f2a3b4c&appscheme=newsapp", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native://registered");
		assertEquals(login.getString(R.string.register_thanks_dialog), latestDialogMessage());
	}

	@Test
	public void forgotPasswordOpensItsPageInTheWebView() {
		LoginActivity login = launch();
		login.findViewById(R.id.forgotPasswordTextView).performClick();
		WebView web = (WebView) login.findViewById(R.id.registerWebView);
		assertEquals("https://dev-toolkit.raldevia.com/client/account/forgotpassword?organizationguid="
				+ "5d2f6b10-8a4c-4e21-b7d3-9c0e1f2a3b4c&appscheme=newsapp", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void unconfirmedAccountCanResendTheConfirmation() throws Exception {
		server();
		logIn(launch(), "pending@example.com", "secret2");
		waitUntil("login error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The server refuses this account until it is confirmed; the dialog's positive button asks
		// the server to resend the confirmation.
		assertEquals("Please confirm your e-mail address before you log in.", latestDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("resend", () -> ShadowToast.showedToast("Resend successful. Please check your email for the confirmation."));
	}

	@Test
	public void serverErrorOnTheAppListRestoresTheLoginFormWithoutACrash() throws Exception {
		server();
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on any thread, such as a task thread, land in crash; the previous handler is
		// put back in finally so other tests keep it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			LoginActivity login = launch();
			logIn(login, "broken@example.com", "secret4"); // the server fails with a plain-text 500
			// until the button is back and no task thread is still running (or one has died)
			waitUntil("login button", () -> crash[0] != null || login.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE
					&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("AsyncTask")
							&& (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED)));
			// No crash, the progress view hidden and no activity started: the form is back as
			// before the tap.
			assertNull(crash[0]);
			assertEquals(View.GONE, login.findViewById(R.id.loginProgress).getVisibility());
			assertNull(nextStarted());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
