package com.raldevia.codebase;

import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.jaldatro.NewsApp.R;
import com.raldevia.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
	}

	@Test
	public void logsInAndListsTheApps() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		((EditText) login.findViewById(R.id.username_field)).setText("reader@example.com");
		((EditText) login.findViewById(R.id.password_field)).setText("secret1");
		login.findViewById(R.id.submit_button).performClick();

		AppChooserActivity chooser = startNext(AppChooserActivity.class);
		assertNotNull(chooser);
	}
}
