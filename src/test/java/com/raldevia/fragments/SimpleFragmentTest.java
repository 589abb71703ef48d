/*
 * Checks the simple page opened from drawer section 1 on a phone and on a tablet. The two layouts
 * use different view ids for the same content: title, HTML and image, plus a featured text only on
 * the phone.
 */
package com.raldevia.fragments;

import static com.raldevia.MainScreen.*;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleFragmentTest {

	@Test
	public void simplePageOnPhonesShowsTitleFeaturedTextImageAndHtml() throws Exception {
		MainActivity main = openApp(0);
		View page = ((SimpleFragment) tapDrawer(main, 1)).getView();
		assertEquals(Arrays.asList("Welcome"), texts(page, R.id.page_title));
		assertEquals(Arrays.asList("Glad you are here"), texts(page, R.id.page_featuredText));
		assertTrue(PageFragmentTest.html(page).contains("Hello from the demo app"));
		waitForImage((ImageView) page.findViewById(R.id.page_main_image));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void simplePageOnTabletsShowsTitleImageAndHtml() throws Exception {
		MainActivity main = openApp(0);
		View page = ((SimpleFragment) tapDrawer(main, 1)).getView();
		// The tablet layout shows the title in simpleTitle, the HTML in simpleWebDesc and the
		// image in simpleImage.
		assertEquals(Arrays.asList("Welcome"), texts(page, R.id.simpleTitle));
		WebView web = (WebView) page.findViewById(R.id.simpleWebDesc);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Hello from the demo app"));
		waitForImage((ImageView) page.findViewById(R.id.simpleImage));
	}
}
