/*
 * Runs the version check that VersionCheckService's timer would run, and checks what each kind of
 * version change leads to. A newer data version shows an update row, and its Update now button
 * goes through the splash and main screens again. A changed encryption version deletes this app's
 * cached files and comment rows before downloading again. Each test lowers a version number in
 * GlobalValues and then calls check(). check() takes the service intent MainActivity started,
 * builds the service with Robolectric and invokes its private checkVersion by reflection.
 */
package com.raldevia.codebase;

import static com.raldevia.TestSupport.*;
import static com.raldevia.codebase.SplashScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.jaldatro.NewsApp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckServiceTest {

	private ServiceController<VersionCheckService> service;

	@Before
	public void serviceNotRunning() {
		// GlobalValues is static and outlives each test, so the flag is cleared here rather than
		// carried over from an earlier test.
		GlobalValues.versionCheckServiceRunning = false;
	}

	@After
	public void stopTimer() {
		// Only tests that reached check() have a built service to destroy.
		if (service != null)
			service.destroy();
	}

	/** Starts the service that MainActivity asked for and runs one check, as its timer does every versionCheckInterval. */
	private void check() throws Exception {
		// This consumes the next queued started-service intent, so check() has to run after
		// openApp has let MainActivity start the service.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(VersionCheckService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(VersionCheckService.class, started).create().startCommand(0, 1);
		// checkVersion is private, so reflection with setAccessible runs one check at once instead
		// of waiting a full interval.
		Method checkVersion = VersionCheckService.class.getDeclaredMethod("checkVersion");
		checkVersion.setAccessible(true);
		checkVersion.invoke(service.get());
	}

	@Test
	public void newerVersionIsOfferedAndUpdateNowDownloadsIt() throws Exception {
		final MainActivity main = openApp(0);
		plantOldSection();
		GlobalValues.currentVersionNumber = 0; // the server's data is a version ahead of this copy
		check();
		// The row is shown after the check finishes, not during the call, so the test waits on its
		// visibility.
		waitUntil("update row", () -> main.findViewById(R.id.updateLinear).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.updateNow).performClick();
		// The update relaunches SplashScreen and then MainActivity, and startNext consumes them in
		// that order.
		startNext(SplashScreen.class);
		startNext(MainActivity.class);
		// After the download the version number has moved to 1, and no row with tab_id 999 or
		// isActive 0 is left.
		assertEquals(1, GlobalValues.currentVersionNumber);
		assertEquals(0, count("tab_id = 999"));
		assertEquals(0, count("isActive = 0"));
	}

	@Test
	public void changedEncryptionWipesTheAppDataAndDownloadsAgain() throws Exception {
		openApp(0);
		Context app = RuntimeEnvironment.getApplication();
		File old = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? app.getFilesDir()
				: app.getCacheDir(), GUID + "/old.txt"); // where FileCache keeps the app's files
		// The bitwise | runs createNewFile even when mkdirs returns false because the directory
		// already exists; the assert passes if either call created something.
		assertTrue(old.getParentFile().mkdirs() | old.createNewFile());
		// The two comment rows, one for this app and one for another app, let the test show that
		// the wipe is limited to this app's AppID.
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("INSERT INTO Comments (AppID, commentId) VALUES (?, 1), ('another-app', 2)", new Object[] { GUID });
		GlobalValues.currentEncryptionVersionNumber = 0;
		check();
		startNext(SplashScreen.class);
		startNext(MainActivity.class);
		assertFalse(old.exists());
		assertEquals(0, GlobalValues.getDatabaseHelper().getSQLDatabase().rawQuery("SELECT * FROM Comments WHERE AppID = ?", new String[] { GUID }).getCount());
		assertEquals(1, GlobalValues.getDatabaseHelper().getSQLDatabase().rawQuery("SELECT * FROM Comments", null).getCount()); // another app's
		assertEquals(1, GlobalValues.currentEncryptionVersionNumber);
	}
}
