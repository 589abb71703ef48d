/*
 * Checks MainActivity's offline-access warnings against the age of the stored token date.
 * issuedDaysAgo writes a date in the login's format, and offlineMainShows starts a new
 * MainActivity with that date and returns its alert's message, or null.
 */
package com.raldevia.utilities;

import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.raldevia.codebase.LoginActivity;
import com.raldevia.codebase.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OfflineUtilsTest {

	/** A token date as the login stores it: the server's ".issued" without its comma. */
	public static String issuedDaysAgo(double days) {
		SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Subtracts days times 86400000 ms; 29.5 days, for example, is 2548800000 ms.
		return format.format(new Date(System.currentTimeMillis() - (long) (days * 86400000)));
	}

	private static String offlineMainShows(double days) {
		Utils.savePreferences("date", issuedDaysAgo(days));
		// Resetting first means a dialog from an earlier launch cannot be read as this one's.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void offlineUseWarnsAtHalfTimeAndOnTheLastDayThenStops() throws Exception {
		openApp(1);
		offline();
		// There is no warning at 14 days and a half-time warning at 16.
		assertNull(offlineMainShows(14));
		assertTrue(offlineMainShows(16).startsWith("Your offline access ends in 15 days."));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the negative button is pressed, the half-time warning stays away at 17 days, but
		// the last-day warning still comes at 29.5.
		assertNull(offlineMainShows(17));
		assertTrue(offlineMainShows(29.5).startsWith("Your offline access ends in 1 days."));
		Utils.savePreferences("date", issuedDaysAgo(31));
		// At 31 days offline access has ended: MainActivity finishes and sends the user to log in.
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
		startNext(LoginActivity.class);
	}
}
