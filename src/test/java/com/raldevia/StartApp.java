package com.raldevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldevia.codebase.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): the host's part only. Starts the replacement server and the launcher activity,
 * types -Duser and -Dpassword into the login form, taps log in, then starts each activity the app asks for
 * until it has asked for none for 10 seconds, printing each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.server();
		LoginActivity login = TestSupport.launch();
		print(login);
		TestSupport.logIn(login, System.getProperty("user", ""), System.getProperty("password", ""));
		Activity screen = login;
		Intent next;
		while ((next = nextActivity()) != null) {
			print(screen);
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
		print(screen);
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** Runs the main looper until the app starts an activity; null when it starts none for 10 seconds. */
	private static Intent nextActivity() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = TestSupport.nextStarted();
			if (started != null && started.getComponent() != null)
				return started;
			Thread.sleep(20);
		}
		return null;
	}

	private static void print(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		String line = texts.length() > 300 ? texts.substring(0, 300) + " ..." : texts.toString();
		System.out.println("[" + screen.getClass().getSimpleName() + (screen.isFinishing() ? ", finishing" : "") + "]" + line);
	}

	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && !(((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod)
				&& ((TextView) view).getText().length() > 0)
			texts.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
