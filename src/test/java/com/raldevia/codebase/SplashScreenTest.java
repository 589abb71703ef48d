package com.raldevia.codebase;

import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.raldevia.utilities.EncryptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	public static final String GUID = "7c1e4a52-3f0b-4d8e-9a61-2b5d8f0c1e01";

	/** Starts the splash screen as the app chooser or an update does. */
	public static SplashScreen launch(boolean update) {
		return Robolectric.buildActivity(SplashScreen.class, new Intent().putExtra("IsUpdate", update)).setup().get();
	}

	/** Adds a section of this app that the server's data does not have. */
	public static void plantOldSection() {
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("INSERT INTO SectionContainer (AppID, isActive, tab_id, tabPosition, "
				+ "sortPosition, tabText, type, parentId, featuredImageId) VALUES (?, 1, 999, 99, 99, 'Old', 9, 0, 0)", new Object[] { GUID });
	}

	public static int count(String where) {
		SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
		try (Cursor c = db.rawQuery("SELECT * FROM SectionContainer WHERE AppID = ? AND " + where, new String[] { GUID })) {
			return c.getCount();
		}
	}

	/** The stored account is gone from the server, so a token renewal is refused. */
	private static SharedPreferences accountGone() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("username", EncryptionUtils.encryptChooserString("gone@example.com")).commit();
		return prefs;
	}

	/** Expires the token once the key has come, so that the content download is refused. */
	private static SharedPreferences.OnSharedPreferenceChangeListener expireOnceTheKeyComes(SharedPreferences prefs) {
		SharedPreferences.OnSharedPreferenceChangeListener expire = (p, key) -> {
			if (key.equals("key" + GUID))
				p.edit().putString("token", "expired").commit();
		};
		prefs.edit().remove("key" + GUID).commit();
		prefs.registerOnSharedPreferenceChangeListener(expire);
		return expire;
	}

	/** Runs the main looper half a second, for retries to show. */
	private static void aWhile() {
		long end = System.currentTimeMillis() + 500;
		waitUntil("half a second", () -> System.currentTimeMillis() > end);
	}

	@Test
	public void cachedLaunchChecksTheVersionOnlineAndGoesStraightOnOffline() throws Exception {
		openApp(0);
		GlobalValues.serverVersionNumber = -1;
		launch(false);
		startNext(MainActivity.class);
		assertEquals(1, GlobalValues.serverVersionNumber);

		GlobalValues.serverVersionNumber = -1;
		offline();
		launch(false);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(-1, GlobalValues.serverVersionNumber);
	}

	@Test
	public void failedUpdateRestoresTheBackup() throws Exception {
		openApp(0);
		plantOldSection();
		offline(); // the key still arrives; the content download then fails
		launch(true);
		startNext(MainActivity.class);
		assertEquals("Update Failed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("isActive = 0"));
		assertEquals(1, count("tab_id = 999"));
	}

	@Test
	public void failedKeyRequestLeavesTheSplashScreen() throws Exception {
		openApp(0);
		GlobalValues.appGuid = "7c1e4a52-3f0b-4d8e-9a61-2b5d8f0c1eff"; // an app the server no longer has
		SplashScreen splash = launch(false);
		waitUntil("error", () -> ShadowToast.showedToast("There was an error. Please try again later"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void refusedTokenRenewalForTheKeySendsToLogInOnce() throws Exception {
		openApp(0);
		accountGone().edit().putString("token", "unknown").commit();
		launch(true);
		startNext(LoginActivity.class);
		aWhile();
		assertNull(nextStarted()); // no renewal asked again
		GlobalValues.requestingToken = false; // a failed request leaves it set
	}

	@Test
	public void refusedTokenRenewalForTheContentEndsTheDownloadAndItsWakeLock() throws Exception {
		openApp(0);
		SharedPreferences prefs = accountGone();
		SharedPreferences.OnSharedPreferenceChangeListener expire = expireOnceTheKeyComes(prefs);
		ShadowPowerManager.clearWakeLocks();
		launch(true);
		startNext(LoginActivity.class);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		aWhile();
		assertSame(lock, ShadowPowerManager.getLatestWakeLock()); // no download started again
		assertFalse(lock.isHeld());
		prefs.unregisterOnSharedPreferenceChangeListener(expire);
		GlobalValues.requestingToken = false;
	}

	@Test
	public void refusedContentWhileATokenRequestIsMarkedRunningFailsTheUpdateWithoutAskingAgain() throws Exception {
		openApp(0);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		SharedPreferences.OnSharedPreferenceChangeListener expire = expireOnceTheKeyComes(prefs);
		GlobalValues.requestingToken = true; // as a failed renewal leaves it
		ShadowPowerManager.clearWakeLocks();
		launch(true);
		startNext(MainActivity.class);
		assertEquals("Update Failed", ShadowToast.getTextOfLatestToast());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		aWhile();
		assertSame(lock, ShadowPowerManager.getLatestWakeLock()); // not asked again with the refused token
		assertFalse(lock.isHeld());
		prefs.unregisterOnSharedPreferenceChangeListener(expire);
		GlobalValues.requestingToken = false;
	}
}
