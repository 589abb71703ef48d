/*
 * Checks that MediaStream asks for the small stream format of a video-site link when there is
 * neither Wi-Fi nor a network. The player is only created at first, so Wi-Fi can be turned off
 * before start and resume begin the address lookup.
 */
package com.raldevia.youtubeplugin;

import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.jaldatro.NewsApp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MediaStreamTest {

	@Test
	public void withoutAFastConnectionThePlayerAsksForTheSmallFormat() throws Exception {
		server();
		ActivityController<MediaStream> player = Robolectric.buildActivity(MediaStream.class,
				new Intent(RuntimeEnvironment.getApplication(), MediaStream.class).putExtra("isYoutube", true)
						.putExtra("youtubeUri", Uri.parse("ytv://dQ1demo0001"))).create();
		((WifiManager) player.get().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		offline();
		player.start().resume();
		VideoView video = (VideoView) ((ViewGroup) player.get().findViewById(R.id.videoviewcontainer)).getChildAt(0);
		// The stream address is found in the background, so the test polls until the VideoView has
		// one.
		waitUntil("stream address", () -> shadowOf(video).getVideoURIString() != null);
		// The expected address is the server's answer for this video in the small format's itag.
		assertEquals("http://www.youtube.com/videoplayback?id=dQ1demo0001&itag=17", shadowOf(video).getVideoURIString());
	}
}
