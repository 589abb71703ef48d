package com.raldevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.AppChooserActivity;
import com.raldevia.codebase.LoginActivity;
import com.raldevia.codebase.MainActivity;
import com.raldevia.codebase.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The host's part in tests: the replacement server, the main looper, and starting what the app asks for. */
public final class TestSupport {

	private static StubServer server;

	/** The replacement server on stubs/server/data, started once. */
	public static synchronized StubServer server() throws IOException {
		if (server == null)
			server = StubServer.start(new File("stubs/server/data"));
		return server;
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the launcher activity with the launcher intent. */
	public static LoginActivity launch() {
		return Robolectric.buildActivity(LoginActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** Types the user name and password into the login form and taps log in. */
	public static void logIn(LoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.username_field)).setText(username);
		((EditText) login.findViewById(R.id.password_field)).setText(password);
		login.findViewById(R.id.submit_button).performClick();
	}

	/** Takes the device off the network. */
	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Logs in through the launcher's form as reader@example.com and opens the chooser's app at that row. */
	public static MainActivity openApp(int row) throws IOException {
		server();
		logIn(launch(), "reader@example.com", "secret1");
		AppChooserActivity chooser = startNext(AppChooserActivity.class);
		final ListView list = (ListView) chooser.findViewById(R.id.appChooserList);
		waitUntil("apps listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > row);
		list.getAdapter().getView(row, null, list).performClick();
		startNext(SplashScreen.class);
		return startNext(MainActivity.class);
	}

	/** The next activity intent the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start an activity of the given class, and starts it as Android would. */
	public static <T extends Activity> T startNext(final Class<T> type) {
		final Intent[] found = new Intent[1];
		waitUntil("start of " + type.getSimpleName(), () -> {
			Intent i;
			while ((i = nextStarted()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return Robolectric.buildActivity(type, found[0]).setup().get();
	}
}
