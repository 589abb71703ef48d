/*
 * Drives the comment section of an opened article through its UI and checks the results against
 * the test server. Small helpers find comment bubbles in the layout that CommentsHelper fills,
 * post text through the editor and its submit button, and reopen the article so that a check sees
 * what the server sends back rather than what the screen kept. Most tests build their text with
 * System.nanoTime, so a bubble from another post cannot match it. Two tests call
 * CommentsHelper.setUpComment directly to check how a single model is drawn.
 */
package com.raldevia.helpers;

import static com.raldevia.ArticleSupport.*;
import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldatro.NewsApp.R;
import com.raldevia.MainScreen;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.CommentModel;
import com.raldevia.fragments.PageFragment;
import com.raldevia.utilities.EncryptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CommentsHelperTest {

	/**
	 * Every bubble is a child of this layout, hidden ones included, which is why the lookups below
	 * check visibility.
	 */
	private static LinearLayout comments(PageFragment page) {
		return (LinearLayout) page.getView().findViewById(R.id.whereCommentsGoLayout);
	}

	/** The shown bubble whose text is this, or null. */
	private static View bubble(PageFragment page, String text) {
		LinearLayout list = comments(page);
		// A linear scan, so with duplicate texts the earliest visible bubble wins.
		for (int i = 0; i < list.getChildCount(); i++) {
			View b = list.getChildAt(i);
			// Hidden bubbles are skipped, so a deleted or removed comment whose view stays in the
			// layout counts as absent.
			if (b.getVisibility() == View.VISIBLE && text.equals(((TextView) b.findViewById(R.id.commentTextView)).getText().toString()))
				return b;
		}
		return null;
	}

	/**
	 * Comments arrive from a background request, so this polls until the bubble shows. It then
	 * looks the bubble up again, because the condition only yields a boolean.
	 */
	private static View waitForBubble(final PageFragment page, final String text) {
		waitUntil("bubble " + text, () -> bubble(page, text) != null);
		return bubble(page, text);
	}

	/**
	 * The name line reads like "reader says...": the user part followed by " says...".
	 */
	private static String name(View bubble) {
		return ((TextView) bubble.findViewById(R.id.nameTextView)).getText().toString();
	}

	/**
	 * Returns only once the new comment is shown as a bubble, so callers can act on it at once.
	 */
	private static View post(PageFragment page, String text) {
		((EditText) page.getView().findViewById(R.id.editText1)).setText(text);
		page.getView().findViewById(R.id.submitButton).performClick();
		return waitForBubble(page, text);
	}

	/** Leaves the article for the news list and opens it again, as the reader would. */
	private static PageFragment reopen(PageFragment page) {
		MainActivity main = (MainActivity) page.getActivity();
		// Popping the back stack returns to the news list. Idling the main looper runs that
		// transaction before the tile is tapped; otherwise the tap could land while the article is
		// still shown.
		main.getSupportFragmentManager().popBackStack();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The fragment is a new one, so its comments are loaded again from the server.
		return MainScreen.tapFirstTile(main);
	}

	@Test
	public void articleCommentsLoadFromTheServerAsBubbles() throws Exception {
		PageFragment page = openArticle();
		// The server's data for this article holds these two comments, one by the logged-in reader
		// and one by another user.
		assertEquals("reader says...", name(waitForBubble(page, "Looking forward to it")));
		View editor = waitForBubble(page, "See you there");
		assertEquals("editor says...", name(editor));
		// The stored creation date is shown as month, day and year.
		assertEquals("Apr 2, 2014", ((TextView) editor.findViewById(R.id.dateAndTime)).getText().toString());
	}

	@Test
	public void postedCommentIsSentAndShownWithAndWithoutAPhoto() throws Exception {
		PageFragment page = openArticle();
		String text = "Plain " + System.nanoTime();
		assertEquals("reader says...", name(post(page, text)));
		// A successful post clears the editor.
		assertEquals("", ((EditText) page.getView().findViewById(R.id.editText1)).getText().toString());

		// the camera writes its photo where the chooser's camera intent asked and returns no data
		page.getView().findViewById(R.id.addImageButton).performClick();
		Activity activity = page.getActivity();
		// The add-image button starts a chooser for a result. Its first initial intent is the
		// camera intent, whose EXTRA_OUTPUT names the file the photo must be written to.
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Copying a sample picture to that path plays the camera's part.
		Files.copy(new File("stubs/server/data/images/photo1.jpg").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The result carries null data, as a camera that wrote to EXTRA_OUTPUT returns it, so the
		// helper has to read the photo from that file; the preview then shows.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.commentPreviewImage).getVisibility());

		String withPhoto = "Photo " + System.nanoTime();
		ImageView image = (ImageView) post(page, withPhoto).findViewById(R.id.commentImage);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(image.getDrawable());
		// After posting, the preview is hidden again and the photo moves onto the new bubble.
		assertEquals(View.GONE, page.getView().findViewById(R.id.commentPreviewImage).getVisibility());
		// Reopening checks that the server kept the image with the comment, not just the local
		// bubble.
		assertNotNull(((ImageView) waitForBubble(reopen(page), withPhoto).findViewById(R.id.commentImage)).getDrawable());
	}

	@Test
	public void editingOwnCommentChangesItOnTheServerAndInTheBubble() throws Exception {
		PageFragment page = openArticle();
		String before = "Edit me " + System.nanoTime(), after = "Edited " + System.nanoTime();
		View own = post(page, before);
		own.findViewById(R.id.editComment).performClick();
		// editModalDialog is a static field set when the edit button opens the dialog; its field
		// starts with the current text.
		EditText field = (EditText) CommentsHelper.editModalDialog.findViewById(R.id.editTextModal);
		assertEquals(before, field.getText().toString());
		field.setText(after);
		CommentsHelper.editModalDialog.findViewById(R.id.submitButtonModal).performClick();
		waitForBubble(page, after);

		// After reopening, only the edited text comes back from the server.
		page = reopen(page);
		waitForBubble(page, after);
		assertNull(bubble(page, before));
	}

	@Test
	public void deletingOwnCommentRemovesItOnTheServerAndHidesTheBubble() throws Exception {
		PageFragment page = openArticle();
		String text = "Delete me " + System.nanoTime();
		final View own = post(page, text);
		own.findViewById(R.id.deleteComment).performClick();
		// Deleting sets the bubble to GONE instead of removing it from the layout, so the test
		// waits on the kept view's visibility.
		waitUntil("bubble hidden", () -> own.getVisibility() == View.GONE);

		// a later comment comes back in the same answer as the deleted one
		String marker = "After delete " + System.nanoTime();
		post(page, marker);
		page = reopen(page);
		waitForBubble(page, marker);
		// The deleted text must be absent even though the marker posted after it is shown.
		assertNull(bubble(page, text));
	}

	@Test
	public void onlyOwnCommentSwipesOpenToEditAndDelete() throws Exception {
		PageFragment page = openArticle();
		// This comment is by the logged-in reader; the second is by another user.
		View own = waitForBubble(page, "Looking forward to it").findViewById(R.id.comment);
		View othersRow = waitForBubble(page, "See you there");
		View others = othersRow.findViewById(R.id.comment);
		// Swipes go to the inner card. Only the reader's own card starts an animation that slides
		// it aside to reveal Edit and Delete.
		swipeLeft(own);
		swipeLeft(others);
		assertNotNull(own.getAnimation());
		assertNull(others.getAnimation());

		// a tap where the hidden Edit button lies stays on the card
		tap(othersRow, othersRow.findViewById(R.id.editComment));
		// No shown dialog holds the edit field, so the tap did not open the edit dialog.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertNull(d.findViewById(R.id.editTextModal));
	}

	/** Taps the row at the middle of the view inside it. */
	private static void tap(View row, View target) {
		int[] r = new int[2], t = new int[2];
		row.getLocationInWindow(r);
		target.getLocationInWindow(t);
		// The events go to the row, so coordinates are relative to it. For example, a row at (0,
		// 100) and a target at (250, 110) that is 80 by 40 gives x = 250 - 0 + 40 = 290 and y =
		// 110 - 100 + 20 = 30.
		float x = t[0] - r[0] + target.getWidth() / 2f, y = t[1] - r[1] + target.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A DOWN and an UP 50 ms apart at the same point read as a tap, not a drag.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling runs any click the view posted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		// Drags from x 300 through 200 to 50 at a fixed y of 10, a 250-pixel leftward move over 40
		// ms.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 10, 0));
	}

	@Test
	public void commentRefusedByTheServerIsReportedAndNotShown() throws Exception {
		PageFragment page = openArticle();
		// With this stored token the server refuses the post. The helper then shows a toast and
		// adds no bubble.
		PreferenceManager.getDefaultSharedPreferences(page.getActivity()).edit().putString("token", "expired").commit();
		((EditText) page.getView().findViewById(R.id.editText1)).setText("Refused words");
		page.getView().findViewById(R.id.submitButton).performClick();
		waitUntil("refusal", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("There was a problem posting"));
		assertNull(bubble(page, "Refused words"));
	}

	@Test
	public void bubbleShowsTheNameBeforeTheAtSignFutureTimesAsJustNowAndHidesRemovedComments() throws Exception {
		PageFragment page = openArticle();
		CommentModel future = new CommentModel();
		// Username and comment are stored encrypted, as the server sends them; the assertions
		// below show setUpComment decrypts them.
		future.username = EncryptionUtils.encryptString("someone");
		future.comment = EncryptionUtils.encryptString("From the future");
		// Server timestamps use this pattern in UTC, with no zone suffix.
		SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		server.setTimeZone(TimeZone.getTimeZone("UTC"));
		// the server's clock runs five minutes ahead of the device's
		future.dateCreated = server.format(new Date(ShadowSystem.currentTimeMillis() + 300000));
		CommentsHelper.setUpComment(future, null, comments(page), 1071, page.getActivity());
		View shown = bubble(page, "From the future");
		assertEquals("someone says...", name(shown));
		// A creation time later than the device clock is shown as "Just now" rather than as a
		// future date.
		assertEquals("Just now", ((TextView) shown.findViewById(R.id.dateAndTime)).getText().toString());

		CommentModel removed = new CommentModel();
		removed.username = EncryptionUtils.encryptString("editor@example.com");
		// This plain, unencrypted text marks a removed comment.
		removed.comment = "Comment has been removed";
		removed.dateCreated = "2014-04-03T00:00:00.000";
		removed.image = "";
		LinearLayout list = comments(page);
		CommentsHelper.setUpComment(removed, null, list, 1071, page.getActivity());
		// The removed comment still gets a named bubble, but it is GONE, so bubble() would skip
		// it; the test reads the last child directly.
		View last = list.getChildAt(list.getChildCount() - 1);
		assertEquals("editor says...", name(last));
		assertEquals(View.GONE, last.getVisibility());
	}

	@Test
	public void editRefusedByTheServerIsReportedAndLeavesTheBubble() throws Exception {
		PageFragment page = openArticle();
		String before = "Keep me " + System.nanoTime();
		post(page, before).findViewById(R.id.editComment).performClick();
		((EditText) CommentsHelper.editModalDialog.findViewById(R.id.editTextModal)).setText("Refused edit");
		// A wrong stored password makes the server refuse the edit.
		PreferenceManager.getDefaultSharedPreferences(page.getActivity()).edit()
				.putString("password", EncryptionUtils.encryptChooserString("wrong")).commit();
		CommentsHelper.editModalDialog.findViewById(R.id.submitButtonModal).performClick();
		waitUntil("refusal", () -> ShadowToast.showedToast("There was a problem editing your comment. Please try again later"));
		// After the refusal the bubble still shows the old text.
		assertNotNull(bubble(page, before));
	}
}
