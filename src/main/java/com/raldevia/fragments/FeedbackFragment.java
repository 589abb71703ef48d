/*
 * Collects a subject, a detail text and an optional gallery image, then hands them to an email app
 * through a chooser addressed to a recipient stored encrypted in the Feedback table for this
 * section. The view is only wired up when GlobalValues.appGuid holds a real value; otherwise the
 * view fields stay null. Picking an image runs from the options menu through
 * startActivityForResult to onActivityResult, which keeps the URI and shows a resized preview, and
 * tapping the preview offers removal. The preview bitmap and URI survive recreation through the
 * instance bundle read in setupView. Both menu actions are hidden while the navigation tray is
 * open.
 */
package com.raldevia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Feedback Fragment - Provides editing view for feedback section.
 * 
 */
public class FeedbackFragment extends SherlockFragment {

	/**
	 * Kept from onCreateOptionsMenu so updateMenuItems can toggle items; null until that callback
	 * has run.
	 */
	private Menu menu;

	/**
	 * Base64 recipient read by setEmailAddress and decrypted only when sending; stays null if no
	 * Feedback row matches the section.
	 */
	private String encryptedEmail;

	private ImageView feedbackImagePreview;

	private EditText edtSubject;
	private EditText edtDetail;
	private TextView attachmentTextView;

	private View fragmentView;
	/**
	 * Matched in onActivityResult to recognise the result of the gallery pick.
	 */
	private final int IMAGE_REQUEST_CODE = 1;
	private Uri imageAttachmentUri;
	/**
	 * Full-size decoded image kept so it can be recycled before the next pick; the preview itself
	 * shows a resized copy.
	 */
	private Bitmap previewBitmap;
	private Bundle savedInstanceStateBundle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Stored because setupView, not this method, reads the restored image and URI.
		savedInstanceStateBundle = savedInstanceState;
		fragmentView = inflater.inflate(R.layout.feedback_fragment, container, false);

		// The literal string "null" counts as a missing guid. In that case no listeners, restore
		// or email lookup happen, and the layout is shown bare.
		if (GlobalValues.appGuid != null && !GlobalValues.appGuid.equals("null") && !GlobalValues.appGuid.equals(""))
		{
			setupView();
		}

		setHasOptionsMenu(true);
		return fragmentView;
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	private void setupView() {

		((MainActivity) getActivity()).setActionBarTitle(getArguments().getString("title"));

		edtSubject = (EditText) fragmentView.findViewById(R.id.edtSubject);
		edtDetail = (EditText) fragmentView.findViewById(R.id.edtDetail);
		feedbackImagePreview = (ImageView) fragmentView.findViewById(R.id.feedbackImagePreview);
		attachmentTextView = (TextView) fragmentView.findViewById(R.id.attachmentsTextView);

		feedbackImagePreview.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				openRemoveImage();
			}
		});

		// If not first open, retrieve bundle information
		if (savedInstanceStateBundle != null) {

			// Only the image and its URI are read back here; the subject and detail keys written
			// by onSaveInstanceState are not used in this method.
			try {

				// This is the bitmap and picked URI stored by onSaveInstanceState.
				Bitmap bitmap = (Bitmap) savedInstanceStateBundle.getParcelable("image");
				imageAttachmentUri = savedInstanceStateBundle.getParcelable("imageUri");
				if (bitmap != null) {
					feedbackImagePreview.setImageBitmap(bitmap);
					feedbackImagePreview.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {

				Log.e("Feedback Fragment","Error: " + e.toString());
				e.printStackTrace();
			}
		}

		setEmailAddress();
	}

	/**
	 * Sets the encrypted feedback email for this section from the database.
	 */
	private void setEmailAddress() {

		try {

			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
			// The section id from the fragment arguments is concatenated into the query, and only
			// the first matching row's email column is taken.
			Cursor c = db.rawQuery("SELECT rowid, * FROM Feedback WHERE SectionContainerID = " + getArguments().getInt("sectionId"), null);

			//Set encrypted email value
			if (c.moveToFirst()) {
				encryptedEmail = c.getString(c.getColumnIndex("email"));
			}

			c.close();

		} catch (Exception e) {

			Log.e("FeedbackFragment", "Error setting email address - " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Send email request
	 */
	private void sendEmail() {

		String emailAddress = null;

		// If decryption throws UnsupportedEncodingException, emailAddress stays null and the else
		// branch logs a warning instead of sending.
		try {
			//Decrypt email address
			emailAddress = EncryptionUtils.decryptBase64String(encryptedEmail);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		//Check email address was decrypted
		if (emailAddress != null && !emailAddress.equals("")) {

			Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
			email.setType("message/rfc822");

			email.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
			email.putExtra(Intent.EXTRA_SUBJECT, edtSubject.getText().toString());
			email.putExtra(Intent.EXTRA_TEXT, edtDetail.getText().toString());

			if (imageAttachmentUri != null) {

				// The picked content URI is resolved to a file path through the MediaStore DATA
				// column, then rewrapped as a file URI for EXTRA_STREAM. If no row or an empty
				// path comes back, the email goes out without an attachment.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				String filePath = null;

				try {

					// Get the cursor
					Cursor cursor = getActivity().getContentResolver().query(imageAttachmentUri, filePathColumn, null, null, null);
					// Move to first row

					if (cursor.moveToFirst()) {

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						filePath = cursor.getString(columnIndex);
					}
					cursor.close();

					if (filePath != null && !filePath.equals("")) {

						email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
					}

				} catch (Exception e) {

					// Any failure while resolving the path, including a null cursor, is only
					// logged; the chooser still opens without the attachment.
					Log.e("FeedbackFragment","Error Adding Media - " + e.toString());
					e.printStackTrace();
				}

			}

			try {
				//Open email client if installed
				startActivity(Intent.createChooser(email, "Email via"));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(getActivity(), "No email client installed.", Toast.LENGTH_LONG).show();
			}

		} else {
			//Log error
			Log.w("FeedbackFragment", "Error Decrytping Email Address");
		}


	}

	/**
	 * Launch media selector
	 */
	private void openMediaSelector() {

		// ACTION_PICK on the external images collection returns the chosen image's content URI in
		// the data of onActivityResult.
		Intent getMediaIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(getMediaIntent, IMAGE_REQUEST_CODE);
	}

	/**
	 * Launch remove selected image dialog
	 */
	private void openRemoveImage() {

		AlertDialog.Builder removeImageAlertDialog = new AlertDialog.Builder(getActivity());
		removeImageAlertDialog.setTitle("Remove Image?");

		removeImageAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				removeAttachements();
			}
		});

		// A null listener makes No simply dismiss the dialog, leaving the attachment in place.
		removeImageAlertDialog.setNegativeButton("No", null);

		removeImageAlertDialog.show();

	}

	/**
	 * Clear selected image
	 */
	private void removeAttachements() {

		// Clearing the URI is what stops sendEmail from attaching anything; hiding both views
		// restores the no-attachment layout.
		imageAttachmentUri = null;

		previewBitmap = null;
		feedbackImagePreview.setImageBitmap(null);
		feedbackImagePreview.setVisibility(View.GONE);
		attachmentTextView.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled picks and other request codes leave the current attachment untouched.
		if (requestCode == IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

			try {

				//Recycle bitmap to free memory
				if (previewBitmap != null) {
					previewBitmap.recycle();
				}

				imageAttachmentUri = data.getData();
				InputStream stream = getActivity().getContentResolver().openInputStream(imageAttachmentUri);

				previewBitmap = BitmapFactory.decodeStream(stream);
				stream.close();

				//Set resized bitmap to preview image
				feedbackImagePreview.setImageBitmap(Utils.getResizedBitmap(previewBitmap, 300));
				feedbackImagePreview.setVisibility(View.VISIBLE);
				// The attachment label is shown together with the preview and hidden with it in
				// removeAttachements.
				attachmentTextView.setVisibility(View.VISIBLE);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		// Without setupView there are no fields to store.
		if (feedbackImagePreview == null) {
			return;
		}

		//Store bitmap to retrieve later
		if (feedbackImagePreview.getDrawable() != null) {

			// The drawable is a BitmapDrawable because it was set through setImageBitmap. What is
			// stored is the resized preview, not previewBitmap, so a restore shows the preview
			// while the URI still points at the full image.
			Bitmap bitmap = ((BitmapDrawable) feedbackImagePreview.getDrawable()).getBitmap();
			savedInstanceState.putParcelable("image", bitmap);
		}
		// The URI is stored even when null, so a restore also clears the attachment in that case.
		savedInstanceState.putParcelable("imageUri", imageAttachmentUri);

		// Subject and detail are only stored when non-empty, so an empty field leaves its key
		// absent.
		if (!edtSubject.getText().toString().equals("") && edtSubject.getText().toString() != null) {

			String edtString = edtSubject.getText().toString();
			savedInstanceState.putString("subject", edtString);
		}

		if (!edtDetail.getText().toString().equals("") && edtDetail.getText().toString() != null) {

			String edtString = edtDetail.getText().toString();
			savedInstanceState.putString("detail", edtString);
		}

		this.savedInstanceStateBundle = savedInstanceState;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// Passing the inverse of the tray state shows both actions only while the navigation tray
		// is closed.
		updateMenuItems(!((MainActivity) getActivity()).isNavTrayOpen());

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.feedback_menu, menu);
		this.menu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		switch (item.getItemId()) {

			// Tapping home hides both feedback actions and reports the event as handled.
			case android.R.id.home:
				updateMenuItems(false);
				result = true;
				break;

			case R.id.feedbackMediaBtn:
				openMediaSelector();
				result = true;
				break;

			case R.id.sendFeedbackBtn:
				sendEmail();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Needs onCreateOptionsMenu to have run, since menu is used directly. A null Boolean would
	 * throw NullPointerException when unboxed for setVisible.
	 */
	private void updateMenuItems(Boolean visible) {

		menu.findItem(R.id.feedbackMediaBtn).setVisible(visible);
		menu.findItem(R.id.sendFeedbackBtn).setVisible(visible);
	}
}
