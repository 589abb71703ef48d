/*
 * Tests the feedback form at drawer position 3. fillIn types a subject and detail and attaches a
 * media-store picture through the pick flow, and send taps the send menu item and unwraps the mail
 * intent from its chooser. The tests then check the mail's recipients, text and attachment. They
 * also check that a removed picture is left out, and that the form's state survives being rebuilt
 * from saveFragmentInstanceState. picked is static so the attachment test can look up the file
 * path behind the URI that fillIn inserted.
 */
package com.raldevia.fragments;

import static com.raldevia.MainScreen.shown;
import static com.raldevia.MainScreen.tapDrawer;
import static com.raldevia.TestSupport.*;
import static com.raldevia.fragments.GalleryFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

	static Uri picked;

	/** Opens the feedback section, fills it in and attaches a picture picked from the media store. */
	static Fragment fillIn(MainActivity main) throws Exception {
		// Drawer position 3 is the feedback section in the app opened with openApp(0).
		Fragment feedback = tapDrawer(main, 3);
		((EditText) feedback.getView().findViewById(R.id.edtSubject)).setText("Opening hours");
		((EditText) feedback.getView().findViewById(R.id.edtDetail)).setText("Open on Sundays?");
		ContentValues picture = new ContentValues();
		picture.put(MediaStore.Images.Media.DISPLAY_NAME, "pic.jpg");
		// The picture is inserted into the shadow media store, and a real JPEG stream is
		// registered for its URI, so the form can read actual image bytes.
		picked = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
		shadowOf(main.getContentResolver()).registerInputStream(picked, new FileInputStream("stubs/server/data/images/photo1.jpg"));
		shadowOf(main).clickMenuItem(R.id.feedbackMediaBtn);
		// The media button must start an ACTION_PICK activity for result; receiveResult then
		// returns the picked URI, as a gallery app would.
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		return feedback;
	}

	static Intent send(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.sendFeedbackBtn);
		// The send button starts a chooser, and the mail itself is its EXTRA_INTENT.
		return (Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void sendsSubjectTextAndPictureToTheSectionsAddress() throws Exception {
		MainActivity main = openApp(0);
		Fragment feedback = fillIn(main);
		assertEquals(View.VISIBLE, visibility(feedback, R.id.feedbackImagePreview));
		Intent mail = send(main);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "feedback@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Opening hours", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Open on Sundays?", mail.getStringExtra(Intent.EXTRA_TEXT));
		// The attachment is expected as a file URI built from the picture's DATA column, not as
		// the content URI that was picked.
		Cursor file = main.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		file.moveToFirst();
		assertEquals(Uri.fromFile(new File(file.getString(0))), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		file.close();
	}

	@Test
	public void aRemovedPictureIsNotAttached() throws Exception {
		MainActivity main = openApp(0);
		Fragment feedback = fillIn(main);
		feedback.getView().findViewById(R.id.feedbackImagePreview).performClick();
		// Tapping the preview asks for confirmation, and the positive button removes the picture.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shown(main);
		assertEquals(View.GONE, visibility(feedback, R.id.feedbackImagePreview));
		assertNull(send(main).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** Builds the section's form again from the state it saves, as a rotation does. */
	static Fragment recreate(MainActivity main, Fragment f) {
		Fragment again = new FeedbackFragment();
		again.setArguments(f.getArguments());
		// Reusing the same arguments and the saved instance state mimics the system rebuilding the
		// fragment. replace then swaps it in for the original.
		again.setInitialSavedState(main.getSupportFragmentManager().saveFragmentInstanceState(f));
		main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, again).commit();
		return shown(main);
	}

	@Test
	public void aRebuiltFormKeepsItsPictureAndShowsNoneWithout() throws Exception {
		MainActivity main = openApp(0);
		assertEquals(View.VISIBLE, visibility(recreate(main, fillIn(main)), R.id.feedbackImagePreview));
		assertNotNull(send(main).getParcelableExtra(Intent.EXTRA_STREAM));
		// Switching to another section and back gives a new feedback form with no picture, and
		// rebuilding that form must not show a preview.
		tapDrawer(main, 2);
		assertEquals(View.GONE, visibility(recreate(main, tapDrawer(main, 3)), R.id.feedbackImagePreview));
	}

	@Test
	public void aFormLeftEmptyWithoutAnAppSavesItsState() throws Exception {
		MainActivity main = openApp(0);
		String guid = GlobalValues.appGuid;
		// appGuid is restored in finally because GlobalValues is static and later tests need the
		// real value.
		GlobalValues.appGuid = "";
		try {
			Fragment empty = tapDrawer(main, 3);
			assertNotNull(main.getSupportFragmentManager().saveFragmentInstanceState(empty));
		} finally {
			GlobalValues.appGuid = guid;
		}
	}
}
