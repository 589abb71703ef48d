package com.raldevia.codebase;

import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldatro.NewsApp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppChooserActivityTest {

	/**
	 * Each call launches a fresh login form and logs in again, so calling it twice gives two
	 * separate log ins.
	 */
	private static AppChooserActivity chooser() throws Exception {
		server();
		logIn(launch(), "reader@example.com", "secret1");
		return startNext(AppChooserActivity.class);
	}

	@Test
	public void listsEachAppWithItsIconAndName() throws Exception {
		ListView list = (ListView) chooser().findViewById(R.id.appChooserList);
		// Row 1 is the second app in the list the server sends.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Demo Carousel", ((TextView) row.findViewById(R.id.list_item_text)).getText().toString());
		final ImageView icon = (ImageView) row.findViewById(R.id.list_item_image);
		// the server's icon2.png is 16 x 12, the placeholder 32 x 32
		waitUntil("icon", () -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight() == 12);
	}

	@Test
	public void signOutForgetsTheAccountAndItsApps() throws Exception {
		AppChooserActivity chooser = chooser();
		// Signing out only asks first; nothing is cleared until the positive button is tapped.
		shadowOf(chooser).clickMenuItem(R.id.signOutBtn);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chooser.getString(R.string.log_out_dialog), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LoginActivity login = startNext(LoginActivity.class);
		// After confirming, both the default preferences and the Apps table are empty, and the app
		// starts LoginActivity.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getAll().isEmpty());
		assertEquals(0, GlobalValues.getDatabaseHelper().getSQLDatabase().rawQuery("SELECT * FROM Apps", null).getCount());
	}

	@Test
	public void deepLinkOpensItsAppOnceAfterAnotherLogIn() throws Exception {
		// The link is set only between the two log ins, so the first one runs without it and the
		// second one sees it.
		chooser().finish();
		GlobalValues.urlFromPush = "https://apps.example.com/a/7c1e4a52-3f0b-4d8e-9a61-2b5d8f0c1e02/Page/Start/201";
		chooser();
		// nextStarted drains every started intent; exactly one SplashScreen among them shows the
		// link opened its app once.
		int splashes = 0;
		for (Intent i; (i = nextStarted()) != null;)
			if (i.getComponent().getClassName().equals(SplashScreen.class.getName()))
				splashes++;
		assertEquals(1, splashes);
		GlobalValues.urlFromPush = "";
	}

	@Test
	public void connectionBackBeforeTheOfflineChooserOpensAsksToLogInAgain() throws Exception {
		chooser().finish();
		// Keeps the current network info so it can be put back after offline() clears it.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		offline();
		launch(); // logs in offline and opens the chooser without an app list
		// The network comes back before the chooser is built, so the chooser tries to parse an app
		// list that the offline log in never fetched.
		shadowOf(cm).setActiveNetworkInfo(online);
		startNext(AppChooserActivity.class);
		assertEquals("Unable to parse apps - please try again.", ShadowToast.getTextOfLatestToast());
		startNext(LoginActivity.class);
	}
}
