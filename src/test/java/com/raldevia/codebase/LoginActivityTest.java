/*
 * Follows the whole path through log in, the first app in the chooser, the splash download and the
 * main screen. The 11 drawer rows, with News at index 7, come from the server's data for that app.
 */
package com.raldevia.codebase;

import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import com.jaldatro.NewsApp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void logsInChoosesAnAppAndDownloadsItsContent() throws Exception {
		MainActivity main = openApp(0);
		ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
		assertEquals(11, drawer.getAdapter().getCount());
		TextView news = (TextView) drawer.getAdapter().getView(7, null, drawer).findViewById(android.R.id.text1);
		assertEquals("News", news.getText().toString());
	}
}
