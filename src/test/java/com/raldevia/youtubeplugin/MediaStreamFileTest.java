/*
 * Checks how MediaStream plays a downloaded, encrypted video. The video is decrypted to a
 * temporary file named by FileCache, the VideoView plays that file, and the file is deleted when
 * the player pauses, including a pause that comes while decryption is still running. A player
 * started without a video reports an error and finishes.
 */
package com.raldevia.youtubeplugin;

import static com.raldevia.ArticleSupport.*;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.fragments.PageFragment;
import com.raldevia.imageloader.FileCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class MediaStreamFileTest {

	@Test
	public void downloadedVideoPlaysFromADecryptedTemporaryFileThatGoesWhenItCloses() throws Exception {
		PageFragment page = openArticle();
		download(bubble(page, 1));
		bubble(page, 1).performClick();

		// Robolectric does not start activities on its own, so the player is built from the intent
		// the tap started.
		ActivityController<MediaStream> player = Robolectric.buildActivity(MediaStream.class, nextStarted()).setup();
		VideoView view = (VideoView) ((ViewGroup) player.get().findViewById(R.id.videoviewcontainer)).getChildAt(0);
		final ShadowVideoView video = shadowOf(view);
		waitUntil("video started", () -> video.getCurrentVideoState() == ShadowVideoView.START);
		// getDecryptedMediaFile gives the path for this video's decrypted copy. The VideoView must
		// play exactly that path, and its bytes must match the plain sample video.
		File temp = new FileCache(player.get()).getDecryptedMediaFile(video());
		assertEquals(temp.getAbsolutePath(), video.getVideoURIString());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/media/vid1071.mp4").toPath()), Files.readAllBytes(temp.toPath()));
		assertEquals("Clip.mp4", player.get().getSupportActionBar().getTitle());

		// Pausing must stop playback and delete the decrypted file.
		player.pause();
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		assertFalse(temp.exists());
	}

	@Test
	public void videoLeftWhileItIsDecryptedLeavesNoDecryptedFile() throws Exception {
		PageFragment page = openArticle();
		download(bubble(page, 1));
		bubble(page, 1).performClick();
		// the stored video is read through a pipe, so the decryption waits until the test writes it
		File stored = GlobalValues.getMediaLoader().checkMediaExistsLocally(video());
		byte[] encrypted = Files.readAllBytes(stored.toPath());
		assertTrue(stored.delete());
		// mkfifo replaces the stored file with a named pipe, which needs a Unix system. Reading it
		// blocks until the test writes, so the player can be paused while decryption is still
		// running.
		assertEquals(0, new ProcessBuilder("mkfifo", stored.getPath()).start().waitFor());

		ActivityController<MediaStream> player = Robolectric.buildActivity(MediaStream.class, nextStarted()).setup();
		player.pause();
		// Writing the encrypted bytes releases the blocked reader.
		Files.write(stored.toPath(), encrypted);
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Decryption runs on AsyncTask's thread pool. Waiting until no task is active, then idling
		// the main looper for its completion, makes the check run after it ends.
		waitUntil("decryption ended", () -> tasks.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new FileCache(player.get()).getDecryptedMediaFile(video()).exists());
	}

	@Test
	public void playerStartedWithoutAVideoSaysSoAndCloses() {
		// Neither a video-site link nor a media model is given.
		MediaStream player = Robolectric.buildActivity(MediaStream.class, new Intent().putExtra("isYoutube", false)).setup().get();
		assertEquals(player.getString(R.string.mediastream_error), ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());
	}
}
