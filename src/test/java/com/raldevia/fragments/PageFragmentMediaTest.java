/*
 * Checks media bubbles and offline handling on the article opened by openArticle. Progress is read
 * from the local broadcasts named "download doc1071", and the outcome of a download is read back
 * through the shared MediaLoader and FileCache. The tests cover an encrypted store with previews,
 * opening a stored item on a second tap, a refused download under an expired token, offline
 * dialogs, and a closed article that no longer listens for download broadcasts.
 */
package com.raldevia.fragments;

import static com.raldevia.ArticleSupport.*;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.artifex.mupdf.MuPDFActivity;
import com.jaldatro.NewsApp.R;
import com.raldevia.MainScreen;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.MediaModel;
import com.raldevia.imageloader.FileCache;
import com.raldevia.imageloader.MediaLoader;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.youtubeplugin.MediaStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PageFragmentMediaTest {

	@Test
	public void downloadsPdfAndVideoWithProgressEncryptedWithPreviewAndOpensThemOnSecondTap() throws Exception {
		PageFragment page = openArticle();
		final List<Long> progress = new ArrayList<Long>();
		LocalBroadcastManager.getInstance(page.getActivity()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Percent done in long arithmetic with truncation: 512 of 2048 bytes gives 25, and
				// 2047 of 2048 gives 99, so only the final broadcast can report 100.
				progress.add(intent.getLongExtra("totalDownloaded", 0) * 100 / intent.getLongExtra("totalSize", 0));
			}
		}, new IntentFilter("download doc1071"));
		// the host has no video decoder: it is told what the decrypted clip holds
		String clip = new FileCache(RuntimeEnvironment.getApplication()).getDecryptedMediaFile(video()).getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// The frame sits at 1000000 in getFrameAtTime's microseconds, which is 1 s into the clip,
		// whose duration is given as 2000 ms.
		ShadowMediaMetadataRetriever.addFrame(clip, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

		// The first tap queues the PDF. The second tap comes while it is still queued, so it only
		// shows the toast checked next.
		bubble(page, 0).performClick();
		bubble(page, 0).performClick();
		assertEquals("This item is already in your download queue", ShadowToast.getTextOfLatestToast());
		download(bubble(page, 1));
		// The first bubble's download indicator growing to MATCH_PARENT is the sign that the PDF
		// download has finished.
		waitUntil("pdf stored", () -> bubble(page, 0).findViewById(R.id.downloadIndicatorMediaBubble).getLayoutParams().height
				== ViewGroup.LayoutParams.MATCH_PARENT);

		// There must be more than one progress broadcast, and the last one must report exactly 100
		// percent.
		assertTrue(progress.size() > 1);
		assertEquals(100L, (long) progress.get(progress.size() - 1));
		MediaLoader loader = GlobalValues.getMediaLoader();
		byte[] stored = Files.readAllBytes(loader.checkMediaExistsLocally(pdf()).toPath());
		byte[] original = Files.readAllBytes(new File("stubs/server/data/media/doc1071.pdf").toPath());
		// ISO-8859-1 turns each byte into one char, so this search runs over the raw stored bytes.
		// Finding no PDF header there shows the file is not kept in plain form.
		assertFalse(new String(stored, "ISO-8859-1").contains("%PDF"));
		assertArrayEquals(original, EncryptionUtils.decryptBase64EncryptedFile(stored));
		assertNotNull(loader.displayMediaPreview(pdf()));
		assertNotNull(loader.displayMediaPreview(video()));
		// After the preview, the decrypted copy of the clip is gone from the cache.
		assertFalse(new File(clip).exists());

		// Once an item is stored, a tap opens it instead of downloading it again. The PDF goes to
		// MuPDFActivity with its MediaModel, and the video goes to MediaStream.
		bubble(page, 0).performClick();
		Intent open = nextStarted();
		assertEquals(MuPDFActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("doc1071", ((MediaModel) open.getParcelableExtra("MediaModel")).name);
		bubble(page, 1).performClick();
		open = nextStarted();
		assertEquals(MediaStream.class.getName(), open.getComponent().getClassName());
		// The default of true makes this check fail unless the extra is present and false.
		assertFalse(open.getBooleanExtra("isYoutube", true));
	}

	@Test
	public void downloadRefusedForAnExpiredTokenStoresOnlyTheRenewedDownloadAndCanBeTakenAgain() throws Exception {
		PageFragment page = openArticle();
		final List<Long> sizes = new ArrayList<Long>();
		LocalBroadcastManager.getInstance(page.getActivity()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sizes.add(intent.getLongExtra("totalSize", 0));
			}
		}, new IntentFilter("download doc1071"));
		// Stores an expired token, so the server refuses the first request.
		PreferenceManager.getDefaultSharedPreferences(page.getActivity()).edit().putString("token", "expired").commit();
		final MediaLoader loader = GlobalValues.getMediaLoader();
		bubble(page, 0).performClick();
		final ThreadPoolExecutor downloads = (ThreadPoolExecutor) GlobalValues.mediaExecutorService;
		// The check needs both an idle executor with an empty queue and a stored file, so it
		// cannot pass while a renewed download is still running.
		final BooleanSupplier stored = () -> downloads.getActiveCount() == 0 && downloads.getQueue().isEmpty()
				&& loader.checkMediaExistsLocally(pdf()) != null;
		waitUntil("pdf stored", stored);
		// LocalBroadcastManager delivers on the main thread, so the looper is idled to hand every
		// pending progress broadcast to the receiver before sizes is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, new HashSet<Long>(sizes).size()); // the document's size, never the refusal's

		// Deleting the stored PDF and tapping again shows that a removed item can be downloaded
		// once more.
		loader.deleteMediaItem(pdf());
		bubble(page, 0).performClick();
		waitUntil("pdf stored again", stored);
		// a download that is no archive is not stored
		loader.deleteMediaItem(pdf());
		// Fed the bytes "{}" instead of an archive, saveMediaItem returns false and leaves nothing
		// in the cache.
		assertFalse(new FileCache(page.getActivity()).saveMediaItem(new ByteArrayInputStream("{}".getBytes()), pdf(), page.getActivity(), 2));
		assertNull(loader.checkMediaExistsLocally(pdf()));
	}

	@Test
	public void offlineTheArticleAsksForAConnectionToDownloadOrComment() throws Exception {
		PageFragment page = openArticle();
		offline();

		bubble(page, 0).performClick();
		// The alert is posted, so the looper runs before the dialog is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Offline, the tap shows the media_not_saved_offline message and stores nothing.
		assertEquals(page.getString(R.string.media_not_saved_offline), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(GlobalValues.getMediaLoader().checkMediaExistsLocally(pdf()));

		EditText field = (EditText) page.getView().findViewById(R.id.editText1);
		field.setText("Offline words");
		page.getView().findViewById(R.id.submitButton).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(page.getString(R.string.post_comment_offline), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The comment is refused with the post_comment_offline dialog, and the typed text stays in
		// the field.
		assertEquals("Offline words", field.getText().toString());
	}

	@Test
	public void aClosedArticleNoLongerHearsItsMedia() throws Exception {
		PageFragment page = openArticle();
		MainActivity main = (MainActivity) page.getActivity();
		MainScreen.back(main);
		assertFalse(MainScreen.shown(main) instanceof PageFragment);
		// a receiver left on the closed page would report this through its missing activity
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("download doc1071"));
		// The test makes no assertion: delivering the broadcast with nothing thrown is the pass.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
