/*
 * Checks the two drawer rows that leave an open app. The app library row, shown for an account
 * with several apps, closes the main screen back toward the chooser. The log out row, shown
 * instead for a one-app account, clears the stored data and returns to login.
 * GlobalValues.closingApp is shared state that the first test leaves set, so it is reset after
 * every test.
 */
package com.raldevia.codebase;

import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.View;

import com.jaldatro.NewsApp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeaveAppTest {

	@After
	public void appNotClosing() {
		GlobalValues.closingApp = false;
	}

	@Test
	public void appLibraryRowClosesTheAppBackToTheChooser() throws Exception {
		MainActivity main = openApp(0);
		// Tapping the row finishes MainActivity, clears the open app's guid and marks the app as
		// closing.
		main.findViewById(R.id.appLibraryLinear).performClick();
		assertTrue(main.isFinishing());
		assertNull(GlobalValues.appGuid);
		assertTrue(GlobalValues.closingApp);
	}

	@Test
	public void singleAppLogOutRowClearsTheDataAndReturnsToLogin() throws Exception {
		server();
		logIn(launch(), "solo@example.com", "secret3");
		startNext(AppChooserActivity.class); // one app: the chooser opens it by itself
		startNext(SplashScreen.class);
		MainActivity main = startNext(MainActivity.class);
		// For a one-app account the library row is hidden and the log out row takes its place.
		assertEquals(View.GONE, main.findViewById(R.id.appLibraryLinear).getVisibility());
		View logOut = main.findViewById(R.id.singleAppLogoutLinear);
		assertEquals(View.VISIBLE, logOut.getVisibility());
		logOut.performClick();
		// Log out empties the default preferences and the AppDetails table before the app starts
		// LoginActivity.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().isEmpty());
		assertEquals(0, GlobalValues.getDatabaseHelper().getSQLDatabase().rawQuery("SELECT * FROM AppDetails", null).getCount());
		startNext(LoginActivity.class);
	}
}
