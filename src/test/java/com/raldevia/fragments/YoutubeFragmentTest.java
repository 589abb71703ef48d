/*
 * Checks the video section opened from drawer entry 9, in the portrait list and in the landscape
 * pager. A tapped clip starts MediaStream, and playedStream puts the device on a connected Wi-Fi
 * network before starting that activity. It then waits for the player's VideoView to get its
 * stream address. A channel the feed does not know leads to the no-videos dialog and an empty
 * list.
 */
package com.raldevia.fragments;

import static com.raldevia.MainScreen.openSection;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.customviews.YoutubeItemView;
import com.raldevia.helpers.PagerContainer;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.youtubeplugin.MediaStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class YoutubeFragmentTest {

	private static View openVideos(MainActivity main) {
		return openSection(main, 9, YoutubeFragment.class);
	}

	/** Starts the player the tap asked for, on Wi-Fi, and returns the address its video view streams. */
	private static String playedStream() {
		// The network must be set before the player is started, so the player sees a connected
		// Wi-Fi network when it opens.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		MediaStream player = startNext(MediaStream.class);
		// The player's VideoView is the first child of videoviewcontainer.
		VideoView video = (VideoView) ((ViewGroup) player.findViewById(R.id.videoviewcontainer)).getChildAt(0);
		// The stream address reaches the VideoView asynchronously, so it is polled for until it is
		// no longer null.
		waitUntil("stream address", () -> shadowOf(video).getVideoURIString() != null);
		return shadowOf(video).getVideoURIString();
	}

	@Test
	public void listsTheUploadsAndATapPlaysTheStream() throws Exception {
		View page = openVideos(openApp(0));
		ListView list = (ListView) page.findViewById(R.id.listVideo);
		// The list counts as loaded once its adapter exists and holds both uploads.
		waitUntil("videos listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Second clip", ((TextView) row.findViewById(R.id.text)).getText().toString());
		assertEquals("Another clip", ((TextView) row.findViewById(R.id.description)).getText().toString());
		row.performClick();
		// The second row plays the stream with the second clip's id.
		assertEquals("http://www.youtube.com/videoplayback?id=dQ1demo0002&itag=18", playedStream());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapePagerTapPlaysTheStream() throws Exception {
		View page = openVideos(openApp(0));
		ViewPager pager = ((PagerContainer) page.findViewById(R.id.pager_container)).getViewPager();
		// Both clips fit on one pager page. The page's first column holds the first clip as its
		// first child.
		waitUntil("videos paged", () -> pager.getAdapter() != null && pager.getChildCount() == 1);
		assertEquals(1, pager.getAdapter().getCount());
		ViewGroup columns = (ViewGroup) pager.getChildAt(0);
		YoutubeItemView first = (YoutubeItemView) ((ViewGroup) columns.getChildAt(0)).getChildAt(0);
		assertEquals("First clip", ((TextView) first.findViewById(R.id.text)).getText().toString());
		first.performClick();
		assertEquals("http://www.youtube.com/videoplayback?id=dQ1demo0001&itag=18", playedStream());
	}

	@Test
	public void anUnknownChannelShowsTheNoVideosDialog() throws Exception {
		MainActivity main = openApp(0);
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL("UPDATE Youtube SET youtubeChannel = ?",
				new Object[] { EncryptionUtils.encryptString("nosuchchannel") });
		ListView list = (ListView) openVideos(main).findViewById(R.id.listVideo);
		// The adapter appearing is the sign that the feed answered. The dialog and the empty
		// adapter are checked after that.
		waitUntil("answer", () -> list.getAdapter() != null);
		assertEquals("No videos available for this feed.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(list.getAdapter().isEmpty());
	}
}
