/*
 * Checks how the app renews its access token when the server rejects the stored one: at the login
 * form, during the splash screen's content update, and on a main-screen request when renewal
 * itself fails. Each test puts a token the server does not accept into the default shared
 * preferences, then checks which screen the app reaches. GlobalValues.requestingToken is static,
 * so it is cleared around every test.
 */
package com.raldevia.helpers;

import static com.raldevia.TestSupport.*;
import static com.raldevia.codebase.SplashScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.AppChooserActivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.LoginActivity;
import com.raldevia.codebase.MainActivity;
import com.raldevia.codebase.SplashScreen;
import com.raldevia.utilities.EncryptionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class RequestTokenTest {

	private SharedPreferences prefs;
	/**
	 * Kept in a field because SharedPreferences holds its listeners weakly; a local one could be
	 * collected before it fires.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener expireAgain;

	@Before
	public void prefs() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Before
	@After
	public void noTokenRequestPending() {
		GlobalValues.requestingToken = false; // a failed request leaves it set
	}

	@Test
	public void staleTokenAtTheLoginFormIsRenewed() throws Exception {
		prefs.edit().putString("token", "stale").commit();
		server();
		logIn(launch(), "reader@example.com", "secret1");
		AppChooserActivity chooser = startNext(AppChooserActivity.class);
		final ListView list = (ListView) chooser.findViewById(R.id.appChooserList);
		// The chooser lists both of the server's apps only once a fresh token has replaced the
		// stale one.
		waitUntil("apps listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
	}

	@Test
	public void unknownTokenIsRenewedWithTheStoredCredentialsAndTheUpdateGoesOn() throws Exception {
		openApp(0);
		plantOldSection();
		// Dropping the app's stored key makes the splash screen fetch it again.
		prefs.edit().putString("token", "unknown").remove("key" + GUID).commit();
		// once the key has come, the token expires again before the content is asked for
		expireAgain = (p, key) -> {
			if (key.equals("key" + GUID))
				p.edit().putString("token", "expired").commit();
		};
		prefs.registerOnSharedPreferenceChangeListener(expireAgain);
		launch(true);
		startNext(MainActivity.class);
		// The planted section is gone, so the update ran to its end.
		assertEquals(0, count("tab_id = 999"));
		// The final token is a renewed one, not the expired value.
		assertNotEquals("expired", prefs.getString("token", ""));
	}

	@Test
	public void failedRenewalReturnsToTheLoginScreen() throws Exception {
		MainActivity main = openApp(0);
		// Android pauses the finished splash screen, which drops its receivers; Robolectric keeps them
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.broadcastReceiver.getClass().getName().startsWith(SplashScreen.class.getName() + "$"))
				main.unregisterReceiver(w.broadcastReceiver);
		// the stored account is gone from the server, which refuses its password grant
		prefs.edit().putString("token", "unknown").putString("username", EncryptionUtils.encryptChooserString("gone@example.com")).commit();
		try {
			ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
			drawer.performItemClick(null, 5, 0); // Gallery: its pictures are asked for with the token
			waitUntil("login screen", () -> {
				Intent i = nextStarted();
				return i != null && i.getComponent().getClassName().equals(LoginActivity.class.getName());
			});
			// A failed renewal also forgets the stored username.
			assertFalse(prefs.contains("username"));
		} finally {
			GlobalValues.appGuid = null; // ends any image task still retrying on 401
		}
	}

	@Test
	public void serverErrorOnTheLoginStartsTheLoginScreenAfresh() throws Exception {
		server();
		logIn(launch(), "faulty@example.com", "secret5"); // the server fails with a plain-text 500
		// The app answers the failed login by starting a fresh LoginActivity.
		startNext(LoginActivity.class);
	}
}
