/*
 * Sends push broadcasts to the app and checks how it handles the notification and its link, both
 * when the app is closed, through login and the app chooser, and while it runs. A link is a base
 * address followed by an app guid, a type and a section or item id. Depending on the link, the app
 * opens a section or item in the current app, offers an update or a change of app in a dialog, or
 * shows a toast when it cannot read the link. GlobalValues keeps the pending push link and the
 * dialog flag as static state.
 */
package com.raldevia.helpers;

import static com.raldevia.MainScreen.shown;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.AppChooserActivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.LoginActivity;
import com.raldevia.codebase.MainActivity;
import com.raldevia.codebase.SplashScreen;
import com.raldevia.fragments.PageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushIntentReceiverTest {

	private static final String NEWS = "7c1e4a52-3f0b-4d8e-9a61-2b5d8f0c1e01";
	private static final String CAROUSEL = "7c1e4a52-3f0b-4d8e-9a61-2b5d8f0c1e02";
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Runs both before and after each test, so a link left pending by one test cannot reach the
	 * next.
	 */
	@Before
	@After
	public void noPushPending() {
		GlobalValues.urlFromPush = "";
		GlobalValues.isDialogForPushChangeShowing = false;
	}

	/**
	 * setPackage aims the broadcast at this app; the alert extra becomes the notification text.
	 */
	private static Intent push(String action, String url) {
		return new Intent(action).setPackage("com.jaldatro.NewsApp").putExtra("url", url)
				.putExtra("com.urbanairship.push.ALERT", "Open day on Saturday");
	}

	/** The user taps a notification whose link names this app, a type and a section or item id. */
	private void open(String guid, String path) {
		// Idling runs the receiver and whatever it posts to the main thread.
		app.sendBroadcast(push("com.urbanairship.push.OPENED", "https://apps.example.com/a/" + guid + "/" + path));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True only while the latest alert dialog is showing and its message is the given string
	 * resource.
	 */
	private static boolean dialogSays(int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && RuntimeEnvironment.getApplication().getString(message).equals(shadowOf(d).getMessage().toString());
	}

	@Test
	public void pushShowsItsAlertOpensTheAppAndItsLinkAfterTheLogin() throws Exception {
		server();
		// With no app chosen and no current activity, the app counts as closed.
		GlobalValues.appGuid = null;
		GlobalValues.currentActivity = null; // the app is closed
		app.sendBroadcast(push("com.urbanairship.push.RECEIVED", "https://apps.example.com/a/" + NEWS + "/Page/Welcome/101")
				.putExtra("com.urbanairship.push.NOTIFICATION_ID", 7));
		shadowOf(Looper.getMainLooper()).idle();
		// The notification is looked up by the id from the NOTIFICATION_ID extra, 7 here.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals("Open day on Saturday", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());

		// Opening the notification leads to the login screen, which asks the user to log in first.
		n.contentIntent.send();
		LoginActivity login = startNext(LoginActivity.class);
		assertEquals(app.getString(R.string.need_login_for_push), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		open(NEWS, "Page/Welcome/101"); // again, now on the login screen
		assertEquals(app.getString(R.string.need_login_for_push), ShadowToast.getTextOfLatestToast());
		logIn(login, "reader@example.com", "secret1");
		startNext(AppChooserActivity.class); // lists both apps and opens the linked one
		startNext(SplashScreen.class);
		final MainActivity main = startNext(MainActivity.class);
		// After the splash screen, the main screen shows the Welcome section from the remembered
		// link.
		waitUntil("linked section", () -> shown(main) != null && "Welcome".equals(shown(main).getArguments().getString("title")));
	}

	@Test
	public void linksOpenASectionAnItemAnUpdateOrAnotherApp() throws Exception {
		final MainActivity main = openApp(0);
		open(NEWS, "Page/Welcome/101");
		waitUntil("section", () -> "Welcome".equals(shown(main).getArguments().getString("title")));
		// A List link with an item id opens that item as a PageFragment.
		open(NEWS, "List/News/1071");
		waitUntil("item", () -> shown(main) instanceof PageFragment);
		// A bare address has no guid or path, so the app refuses it with a toast.
		app.sendBroadcast(push("com.urbanairship.push.OPENED", "https://apps.example.com"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sorry - this link does not exist", ShadowToast.getTextOfLatestToast());

		// A connected Wi-Fi network lets the app ask the server about newer versions.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		GlobalValues.currentVersionNumber = 0; // the server has a newer version, which may hold the item
		// This item does not open directly, so the app offers an update; the negative button
		// declines it.
		open(NEWS, "List/News/1079");
		waitUntil("update offered", () -> dialogSays(R.string.app_needs_updated_for_push));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// A link to another app's guid offers to change app. Accepting restarts through the splash
		// screen with that app chosen.
		open(CAROUSEL, "Page/Start/201");
		waitUntil("switch offered", () -> dialogSays(R.string.app_needs_changed_for_push));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		startNext(SplashScreen.class);
		assertEquals(CAROUSEL, GlobalValues.appGuid);
	}

	@Test
	public void chooserOpensTheLinkedAppAndRefusesOthers() throws Exception {
		server();
		logIn(launch(), "reader@example.com", "secret1");
		startNext(AppChooserActivity.class);
		// The chooser ignores a guid it does not list, so no app is chosen.
		open("7c1e4a52-3f0b-4d8e-9a61-2b5d8f0c1eff", "Page/Start/1");
		assertNull(GlobalValues.appGuid);
		open(CAROUSEL, "Page/Start/201");
		startNext(SplashScreen.class);
		assertEquals(CAROUSEL, GlobalValues.appGuid);
	}

	@Test
	public void shortLinkWhileTheAppIsClosedIsRefused() {
		// Even with the app closed, an unreadable link is refused the same way.
		GlobalValues.currentActivity = null; // the app is closed
		app.sendBroadcast(push("com.urbanairship.push.OPENED", "https://apps.example.com"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sorry - this link does not exist", ShadowToast.getTextOfLatestToast());
	}
}
