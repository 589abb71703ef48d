package com.raldevia.codebase;

import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.jaldatro.NewsApp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeaveAppTest {

	/** Logs in through the launcher's form; the app chooser the login leads to. */
	public static AppChooserActivity logIn(String username, String password) throws Exception {
		server();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		((EditText) login.findViewById(R.id.username_field)).setText(username);
		((EditText) login.findViewById(R.id.password_field)).setText(password);
		login.findViewById(R.id.submit_button).performClick();
		return startNext(AppChooserActivity.class);
	}

	@After
	public void appNotClosing() {
		GlobalValues.closingApp = false;
	}

	@Test
	public void appLibraryRowClosesTheAppBackToTheChooser() throws Exception {
		MainActivity main = openApp(0);
		main.findViewById(R.id.appLibraryLinear).performClick();
		assertTrue(main.isFinishing());
		assertNull(GlobalValues.appGuid);
		assertTrue(GlobalValues.closingApp);
	}

	@Test
	public void singleAppLogOutRowClearsTheDataAndReturnsToLogin() throws Exception {
		logIn("solo@example.com", "secret3"); // one app: the chooser opens it by itself
		startNext(SplashScreen.class);
		MainActivity main = startNext(MainActivity.class);
		assertEquals(View.GONE, main.findViewById(R.id.appLibraryLinear).getVisibility());
		View logOut = main.findViewById(R.id.singleAppLogoutLinear);
		assertEquals(View.VISIBLE, logOut.getVisibility());
		logOut.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().isEmpty());
		assertEquals(0, GlobalValues.getDatabaseHelper().getSQLDatabase().rawQuery("SELECT * FROM AppDetails", null).getCount());
		startNext(LoginActivity.class);
	}
}
