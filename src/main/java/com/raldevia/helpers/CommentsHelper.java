/*
 * Builds comment bubbles for one news item and keeps them in step with a comments web service.
 * CheckForComments fetches the item's comments, either all of them or those since a date, and
 * stores each one in the local Comments table. Back on the UI thread it rebuilds the container
 * from every stored row for that item by calling setUpComment once per row. PostComment,
 * EditComment and DeleteComment each send one JSON request carrying stored credentials, then add a
 * bubble, rewrite one, or hide one. The edit dialog and its image string sit in public static
 * fields, so each newly opened edit dialog overwrites what the last one left there.
 */
package com.raldevia.helpers;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.CommentModel;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CommentsHelper {

	/**
	 * Holds the edit dialog most recently opened from any bubble. The submit handler dismisses it
	 * after starting the edit request.
	 */
	public static Dialog editModalDialog;
	public static ImageView editModalImageView;
	/**
	 * Encrypted image string sent with an edit. It is reset to empty each time the dialog opens
	 * and again on a long-click of the preview, and it is filled from the comment's existing image
	 * when there is one. An empty value sends an empty image, which EditComment then treats as no
	 * image.
	 */
	public static String commentEditedImageString;

	protected static final int REQUEST_PICK_IMAGE_POST = 1;
	protected static final int REQUEST_PICK_IMAGE_EDIT = 2;

	/**
	 * Inflates one bubble from comment_bubble, fills it from cModel, wires up swipe, edit and
	 * delete, and appends it to whereCommentsGoLayout. The passed context is used only to build
	 * the edit dialog; everything else uses GlobalValues.getContext(). If any step throws, the
	 * outer catch logs it and the bubble is never added.
	 */
	public static void setUpComment(final CommentModel cModel,
			EditText commentEditText, LinearLayout whereCommentsGoLayout,
			final long itemID, final Context context) {
		try {

			LayoutInflater vi = (LayoutInflater) GlobalValues.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View comment = vi.inflate(R.layout.comment_bubble, null);
			comment.setId(0);

			final LinearLayout commentBubble = (LinearLayout) comment
					.findViewById(R.id.comment);

			// MULTIPLY multiplies each background pixel by the header colour. A white area takes
			// on that colour, while darker shading in the drawable stays dark.
			PorterDuffColorFilter headerColourFilter = new PorterDuffColorFilter(Utils
					.getHeaderColour(), PorterDuff.Mode.MULTIPLY);
			commentBubble.getBackground().setColorFilter(headerColourFilter);

			LinearLayout editAndDelete = (LinearLayout) comment
					.findViewById(R.id.editAndDelete);

			PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(
					Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
			editAndDelete.getBackground().setColorFilter(greyFilter);

			LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Converts 5 dp to pixels for the current density; at a density of 2.0 that gives 10
			// px. The bottom margin is 0, so the gap between stacked bubbles comes from each
			// bubble's top margin alone.
			int pixels = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 5, GlobalValues.getContext()
							.getResources().getDisplayMetrics());
			lp.setMargins(pixels, pixels, pixels, 0);

			comment.setLayoutParams(lp);

			TextView usernameTextView = (TextView) comment
					.findViewById(R.id.nameTextView);
			TextView dateTextView = (TextView) comment
					.findViewById(R.id.dateAndTime);
			final TextView commentTextView = (TextView) comment
					.findViewById(R.id.commentTextView);
			ImageView checkCommentImage = (ImageView) comment
					.findViewById(R.id.commentImage);

			// These start empty so that a decryption failure caught below leaves a blank name or
			// text instead of aborting the bubble. normalUsernameString keeps the full decrypted
			// name for the owner check further down.
			String usernameString = "";
			String commentStringUnencrypted = "";
			String normalUsernameString = "";
			try {
				usernameString = EncryptionUtils
						.decryptBase64String(cModel.username);
				// Just in case they have an email address, remove anything after the @
				normalUsernameString = usernameString;
				// Display name is cut at the first "@" and gets a suffix: "abc@xyz" becomes "abc
				// says...", and "abc" becomes "abc says...".
				if (usernameString.contains("@")) {
					int startIndex = usernameString.indexOf("@");
					usernameString = usernameString.substring(0, startIndex)
							+ " says...";
				} else {
					usernameString = usernameString + " says...";
				}

				// The removal placeholder, an empty string and the literal "null" are never
				// decrypted, so commentStringUnencrypted stays empty. The text view is then hidden
				// further down.
				if (!cModel.comment.contains("Comment has been removed") && !cModel.comment.equals("") && !cModel.comment.equals("null") && cModel.comment != null) {
					commentStringUnencrypted = EncryptionUtils
							.decryptBase64String(cModel.comment);
				}

			} catch (Exception e) {
				Log.e("CommentsHelper",
						"Exception thrown trying to decrypt comments - "
								+ e.toString());
				e.printStackTrace();
			}

			usernameTextView.setText(usernameString);
			usernameTextView.setTextColor(Color.WHITE);
			usernameTextView.setTypeface(null, Typeface.BOLD);

			// The server timestamp must match this millisecond, zone-less pattern and is read as
			// UTC. A value that fails to parse leaves formattedDateString empty, so the date text
			// shows blank.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

			Date date;
			String formattedDateString = "";
			try {
				date = formatter.parse(cModel.dateCreated);

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);

				// Produces text relative to the device's current time, such as "5 minutes ago". A
				// timestamp ahead of the device clock yields text like "In 2 minutes".
				formattedDateString = (String) DateUtils
						.getRelativeTimeSpanString(calendar.getTimeInMillis());

			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Relative times in the future are shown as "Just now"
			if (!formattedDateString.toLowerCase().contains("in ")) {
				dateTextView.setText(formattedDateString);
			} else {
				dateTextView.setText("Just now");
			}

			dateTextView.setTextColor(Color.WHITE);
			dateTextView.setTypeface(null, Typeface.BOLD);

			commentTextView.setText(commentStringUnencrypted);
			commentTextView.setTextColor(Color.WHITE);

			String imageString = cModel.image;

			// An image is shown only when the string is non-null, non-empty, has no "null" in it
			// and is longer than 5 characters. Otherwise the image view keeps its layout default
			// and has no drawable.
			if (imageString != null) {
				try {
					if (!imageString.isEmpty() && !imageString.contains("null")
							&& imageString.length() > 5) {
						try {
							checkCommentImage.setVisibility(View.VISIBLE);
							Bitmap bitmap = EncryptionUtils
									.decryptToBitmap(cModel.image);

							checkCommentImage.setImageBitmap(bitmap);

						} catch (Exception e) {
							Log.e("CommentsHelper", "Error with image - "
									+ e.toString());
							e.printStackTrace();
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Get shared preferences
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(GlobalValues.getContext());
			
			// The stored username is encrypted. It is decoded with decryptChooserString and
			// trimmed so it can be compared with the comment's author; the empty default stands
			// for no stored user.
			String username = settings.getString("username", "");
			if (username != "") {
				try {
					username = EncryptionUtils.decryptChooserString(username)
							.trim();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

			// The comparison ignores case and uses the full decrypted author name, including any
			// part after "@". Only when the names match does the bubble get a swipe listener. The
			// edit and delete buttons below get click listeners either way.
			if (normalUsernameString.toLowerCase().equals(username.toLowerCase())) {

				// Own comments can be swiped left to reveal edit and delete
				commentBubble
						.setOnTouchListener(new OnSwipeTouchListener(GlobalValues
								.getContext()) {

							// Records whether the bubble currently sits shifted left. It makes
							// repeated left swipes no-ops and stops a right swipe from moving a
							// bubble that is not shifted.
							boolean isLeft = false;

							public void onSwipeRight() {
								if (isLeft) {

									// Undoes a left shift. With a 600 px wide bubble, the
									// animation runs from -300 back to 0 while leftMargin gains
									// 300 and rightMargin loses 300. The cast requires the
									// bubble's parent in comment_bubble to be a RelativeLayout;
									// any other parent throws here.
									TranslateAnimation slide = new TranslateAnimation(
											-(commentBubble.getWidth() / 2),
											0, 0, 0); // horizontal pixels
									slide.setDuration(500);
									slide.setFillEnabled(true);
									slide.setFillAfter(true);
									commentBubble.startAnimation(slide);

									RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) commentBubble
											.getLayoutParams();
									layoutParams.leftMargin += commentBubble
											.getWidth() / 2;
									layoutParams.rightMargin -= commentBubble
											.getWidth() / 2;
									commentBubble.setLayoutParams(layoutParams);
								}
								isLeft = false;
							}

							public void onSwipeLeft() {

								if (!isLeft) {

									// Slides the bubble left by half its width over 500 ms. The
									// layout itself is only moved once the animation ends, in the
									// listener below.
									TranslateAnimation slide = new TranslateAnimation(
											0, -(commentBubble.getWidth() / 2),
											0, 0); // horizontal pixels
									slide.setDuration(500);

									slide.setAnimationListener(new AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {

											// Reset the margins
											RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) commentBubble
													.getLayoutParams();
											// Moves the margins by the same half width so the
											// bubble keeps its shifted spot once the translation
											// is over. The zero-distance 1 ms animation that
											// follows replaces the finished one, so the offset is
											// not drawn twice.
											layoutParams.leftMargin -= commentBubble
													.getWidth() / 2;
											layoutParams.rightMargin += commentBubble
													.getWidth() / 2;
											commentBubble
													.setLayoutParams(layoutParams);

											// Reset the position
											TranslateAnimation slide = new TranslateAnimation(
													0, 0, 0, 0); // horizontal
																	// pixels
											slide.setDuration(1);
											commentBubble
													.startAnimation(slide);

										}
									});

									commentBubble.startAnimation(slide);

								}
								isLeft = true;
							}

						});
			}

			// Delete runs on the server first. DeleteComment hides this whole bubble only if the
			// server answers with status 200.
			Button deleteCommentButton = (Button) comment
					.findViewById(R.id.deleteComment);

			// Click to delete
			deleteCommentButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delete the comment and hide it
					DeleteComment dc = new DeleteComment(cModel.commentId,
							comment, GlobalValues.getContext(), itemID);
					dc.execute();
				}
			});

			Button editCommentButton = (Button) comment
					.findViewById(R.id.editComment);
			editCommentButton.setOnClickListener(new OnClickListener() {

				// Belongs to this listener instance and so is shared between opening the dialog
				// and its submit handler. It is reset to null on every open.
				Bitmap bitmap = null;

				@Override
				public void onClick(View v) {
					// Get shared preferences
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(GlobalValues
									.getContext());
					String username = settings.getString("username", "");
					if (username != "") {
						try {
							username = EncryptionUtils.decryptBase64String(
									username);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					try {
						// Cleared first so an image left over from an earlier edit dialog cannot
						// ride along with this edit.
						commentEditedImageString = "";
						editModalDialog = new Dialog(context);
						editModalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						editModalDialog.setContentView(R.layout.edit_comment_modal);
						editModalDialog.setCancelable(true);

						editModalImageView = (ImageView) editModalDialog
								.findViewById(R.id.editModalImageView);

						RelativeLayout newCommentLayout = (RelativeLayout) editModalDialog
								.findViewById(R.id.enterCommentModal);

						LinearLayout editCommentlayout = (LinearLayout) editModalDialog
								.findViewById(R.id.editCommentTopBarModal);

						final EditText editTextModal = (EditText) editModalDialog
								.findViewById(R.id.editTextModal);

						final Button addImageModal = (Button) editModalDialog
								.findViewById(R.id.addImageButtonModal);

						final Button submitModal = (Button) editModalDialog
								.findViewById(R.id.submitButtonModal);

						bitmap = null;

						// Long click on the image removes it from the comment
						editModalImageView
								.setOnLongClickListener(new OnLongClickListener() {

									// Long-pressing the preview drops the image from the edit. The
									// submit then sends an empty image string, and EditComment
									// hides the bubble's image after the server accepts it.
									@Override
									public boolean onLongClick(View v) {
										commentEditedImageString = "";
										editModalImageView
												.setImageBitmap(null);
										editModalImageView
												.setVisibility(View.GONE);
										return true;
									}
								});

						// Set the comment text into the edit text field
						editTextModal.setText(commentTextView.getText());

						String imageString = cModel.image;
						// An existing image is decrypted for the preview and re-encrypted into
						// commentEditedImageString. Submitting without touching the image
						// therefore keeps it.
						if (imageString != null && !imageString.isEmpty()
								&& !imageString.contains("null")) {
							editModalImageView.setVisibility(View.VISIBLE);

							bitmap = EncryptionUtils
									.decryptToBitmap(cModel.image);
							editModalImageView.setImageBitmap(bitmap);
							commentEditedImageString = new String(EncryptionUtils.encryptBitmap(bitmap));
						}

						submitModal.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Fetch the edited comment text

								String commentStringInDialog = editTextModal
										.getText().toString();
								if (bitmap != null) {
									String encryptedBitmap = EncryptionUtils
											.encryptBitmap(bitmap).toString();
								}

								// Sends plain text together with the already encrypted image
								// string. The dialog closes right after the task starts, and the
								// bubble changes later in onPostExecute, only if the server
								// accepts the edit.
								EditComment ec = new EditComment(
										cModel.commentId,
										commentStringInDialog,
										commentEditedImageString,
										GlobalValues.getContext(), comment,
										itemID);
								ec.execute();

								editModalDialog.dismiss();
							}
						});
						
						addImageModal.setOnClickListener(
								
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										// Send a broadcast to the container activity to open the choose dialog
										Intent chooserIntent = new Intent();
										// Only a broadcast with this action is sent. Nothing in
										// this listener changes commentEditedImageString, so the
										// edit carries a new image only if the broadcast's
										// receiver updates the static fields.
										chooserIntent.setAction("StartActivityForResult");
										GlobalValues.getContext().sendBroadcast(chooserIntent);
									}
								});

						editModalDialog.show();

					} catch (Exception e) {
						Log.e("CommentsHelper", "Error creating intent - "
								+ e.toString());
						e.printStackTrace();
					}
				}
			});

			// Text that is empty, for example a removed comment or one that failed to decrypt,
			// hides the text view.
			if (commentTextView.getText().toString().length() <= 0) {
				commentTextView.setVisibility(View.GONE);
			}

			// A bubble with neither text nor an image drawable is still added to the container,
			// but hidden.
			if (commentTextView.getText().toString().length() <= 0
					&& checkCommentImage.getDrawable() == null) {
				comment.setVisibility(View.GONE);
			}

			// Bubbles are appended at the end, so the order of setUpComment calls is the order on
			// screen.
			whereCommentsGoLayout.addView(comment);

		} catch (Exception exception) {
			Log.e("COMMENT", "Could not set up comment");
			exception.printStackTrace();
		}
	}

	/**
	 * AsyncTask that fetches the comments from the server, stores them in the
	 * database and shows them
	 */
	public static class CheckForComments extends AsyncTask<Void, Void, Void> {
		private EditText commentEditText;
		private String requestString;
		private String guid;
		private boolean areComments = false;
		private String jsonResponse;
		private ArrayList<CommentModel> commentList;
		/**
		 * An empty string selects the full fetch and any other value selects the since-date fetch.
		 * A null value throws in doInBackground, the outer catch swallows it, and nothing is
		 * shown.
		 */
		private String lastDate;
		/**
		 * Obtained once in the constructor. It is written on the background thread in
		 * doInBackground and read on the UI thread in onPostExecute.
		 */
		private SQLiteDatabase db;
		private long itemID;
		private LinearLayout whereCommentsGoLayout;
		private Context context;

		public CheckForComments(String date, long itemID,
				LinearLayout whereCommentsGoLayout, Context context) {
			lastDate = date;
			this.itemID = itemID;
			this.whereCommentsGoLayout = whereCommentsGoLayout;
			this.context = context;

			db = GlobalValues.getDatabaseHelper().getSQLDatabase();
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Use the app GUID for the request
			guid = GlobalValues.appGuid;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Create the request URL
				if (lastDate.length() > 0) {
					// The date is inserted into the query string exactly as given, for example
					// wsaddress + "/api/comments/since?appGuid=G&itemId=42&date=D".
					requestString = GlobalValues.getContext().getResources()
							.getString(R.string.wsaddress)
							+ "/api/comments/since?appGuid="
							+ guid
							+ "&itemId=" + itemID + "&date=" + lastDate;
				} else {
					requestString = GlobalValues.getContext().getResources()
							.getString(R.string.wsaddress)
							+ "/api/comments/all?appGuid=" + guid + "&itemId=" + itemID;
				}

				// Instantiate the preferences
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(GlobalValues.getContext());

				// Sent as a bearer token. With no stored token the header value is "bearer "
				// followed by nothing.
				String token = settings.getString("token", "");

				HttpClient client = new DefaultHttpClient();

				final HttpGet get = new HttpGet(requestString);

				Header[] headers = new Header[3];
				headers[0] = new BasicHeader("Authorization", "bearer " + token);
				headers[1] = new BasicHeader("Content-type", "application/json");
				headers[2] = new BasicHeader("Accept", "application/json");

				// Set the headers on the request
				get.setHeaders(headers);

				HttpResponse responseGet;
				// A network failure is only printed. areComments stays false, so onPostExecute
				// leaves the existing bubbles in place.
				try {
					// Execute it
					responseGet = client.execute(get);

					HttpEntity responseGetEntity = responseGet.getEntity();

					// Read the response body
					jsonResponse = EntityUtils.toString(responseGetEntity)
							.trim();

					// Any body that mentions "commentId" counts as having comments, so "[]" leaves
					// areComments false and the view unchanged.
					if (jsonResponse.contains("commentId")) {
						areComments = true;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Only if we have comments do we need to parse them into objects
				if (areComments) {

					// The body must be a JSON array. An object or malformed text throws, the inner
					// catch logs it, and areComments stays true, so onPostExecute still rebuilds
					// from whatever the table already holds.
					commentList = new ArrayList<CommentModel>();

					JsonParser parser = new JsonParser();
					try {
						// Only fields of CommentModel marked with @Expose are read from each
						// element.
						Gson gson = new GsonBuilder()
								.excludeFieldsWithoutExposeAnnotation().create();
						JsonArray commentArray = parser.parse(jsonResponse)
								.getAsJsonArray();
						for (JsonElement comments : commentArray) {

							Log.w("NewsDetail", "Processing comment");
							CommentModel commentModel = gson.fromJson(comments,
									CommentModel.class);

							// Insert the comment into the database for safe keeping
							ContentValues initialValues = new ContentValues();
							initialValues.put("AppID",
									GlobalValues.appGuid);
							initialValues.put("commentId", commentModel.commentId);
							initialValues.put("username", commentModel.username);
							initialValues.put("comment", commentModel.comment);
							initialValues.put("date", commentModel.dateCreated);
							initialValues.put("dateUpdated",
									commentModel.dateUpdated);
							initialValues.put("itemID", itemID);

							try {
								initialValues.put("image", commentModel.image);
							} catch (Exception e) {
								initialValues.put("image", "");
							}

							// See if the row exists
							Cursor c = db
									.rawQuery(
											"SELECT commentId FROM Comments WHERE commentId = '"
													+ commentModel.commentId
													+ "'", null);
							if (c.moveToFirst()) {
								// Row exists, update it
								db.update("Comments", initialValues,
										"commentId =" + commentModel.commentId,
										null);
							}
							// Row doesn't exist, create it
							else {
								db.insert("Comments", null, initialValues);
							}
							c.close();

							// Add the comment model
							commentList.add(commentModel);

						}

						// Sort the list by date
						Collections.sort(commentList,
								new Comparator<CommentModel>() {
									@Override
									public int compare(CommentModel p1,
											CommentModel p2) {
										int returnValue = -1;

										SimpleDateFormat formatter = new SimpleDateFormat(
												"yyyy-MM-dd'T'HH:mm:ss.SSS");

										try {
											Date date1 = formatter
													.parse(p1.dateCreated);
											Date date2 = formatter
													.parse(p2.dateCreated);

											if (date1.compareTo(date2) >= 0) {
												returnValue = 1;
											} else {
												returnValue = -1;
											}

										} catch (ParseException e) {
											e.printStackTrace();
										}

										return returnValue;
									}
								});

						Log.w("NewsDetail", "commentList = " + commentList.toString());

						// End
						return null;

					} catch (Exception e) {

						Log.w("JSON Parser",
								"Exception thrown parsing comments - "
										+ e.toString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			// if there are comments
			if (areComments) {
				// Rebuilds from every stored row for the item, not just the rows fetched now, so a
				// since-date fetch still shows older comments. The query has no ORDER BY, so
				// bubbles follow the row order SQLite returns.
				whereCommentsGoLayout.removeAllViews();

				ArrayList<CommentModel> cModelArrayList = new ArrayList<CommentModel>();
				try {
					// Get all the comments from the DB
					Cursor cursor = db.rawQuery(
							"SELECT * FROM Comments WHERE itemID = '" + itemID
									+ "'", null);

					if (cursor.moveToFirst()) {
						do {

							CommentModel commentMod = new CommentModel();
							commentMod.comment = cursor.getString(cursor
									.getColumnIndex("comment"));
							commentMod.username = cursor.getString(cursor
									.getColumnIndex("username"));
							commentMod.dateCreated = cursor.getString(cursor
									.getColumnIndex("date"));
							commentMod.dateUpdated = cursor.getString(cursor
									.getColumnIndex("dateUpdated"));
							commentMod.image = cursor.getString(cursor
									.getColumnIndex("image"));
							// commentId and itemID are read back as ints, matching the int
							// commentId that DeleteComment and EditComment send.
							commentMod.commentId = cursor.getInt(cursor
									.getColumnIndex("commentId"));
							commentMod.itemID = cursor.getInt(cursor
									.getColumnIndex("itemID"));

							cModelArrayList.add(commentMod);

						} while (cursor.moveToNext());
					}
					cursor.close();
				} catch (Exception e) {
					Log.e("CommentsHelper",
							"Comments check database error - " + e.toString());
					e.printStackTrace();
				}

				// Each row becomes a bubble through setUpComment. Rows that fail there are skipped
				// without stopping the rest.
				for (CommentModel cModel : cModelArrayList) {
					setUpComment(cModel, commentEditText,
							whereCommentsGoLayout, itemID, context);
				}

			}
		}
	}

	/**
	 * Asynchronous class to delete a comment
	 */
	public static class DeleteComment extends AsyncTask<Void, Void, Void> {
		private String username;
		private String password;
		private String jsonFinal;
		private StringEntity se;
		private String date;
		private String requestString;
		private String guid;
		/**
		 * Set only when the server answers with status 200, and it is the only thing onPostExecute
		 * checks.
		 */
		private boolean didDelete = false;
		private int currentCommentId;
		private Context context;
		private View commentView;
		private long itemID;

		/**
		 * Constructor for delete async
		 * 
		 * @param commentId
		 * @param comment
		 * @param ctx
		 * @param itemID
		 */
		public DeleteComment(int commentId, View comment, Context ctx,
				long itemID) {
			currentCommentId = commentId;
			commentView = comment;
			context = ctx;
			this.itemID = itemID;
		}

		/**
		 * onPreExecute builds the request address and the encrypted
		 * credentials.
		 */
		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before the request and prepares everything doInBackground puts
			// in the body.
			requestString = GlobalValues.getContext().getResources()
					.getString(R.string.wsaddress)
					+ "/api/comments/delete";

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			username = settings.getString("username", "");
			password = settings.getString("password", "");

			// Stored credentials are decoded with decryptChooserString and then encoded again with
			// encryptString, because the request body carries them in that second form. A failure
			// at either step is printed, and the field keeps the value it had reached.
			if (username != "") {
				try {
					username = EncryptionUtils.decryptChooserString(username);
					username = EncryptionUtils.encryptString(username);
					username.toLowerCase().trim();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (password != "") {
				try {
					password = EncryptionUtils.decryptChooserString(password);
					password = EncryptionUtils.encryptString(password).trim();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			date = DateFormat.getDateTimeInstance().format(
					Calendar.getInstance().getTime());

			// Use the app GUID for the request
			guid = GlobalValues.appGuid;

		}

		/**
		 * doInBackground (Void...params) - method that sends the delete
		 * request.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Initialise a new http client
			DefaultHttpClient httpclient = new DefaultHttpClient();

			// Set up the delete request with a header
			HttpDeleteWithBody httpdelete = new HttpDeleteWithBody(requestString);

			// No Authorization header is set here; the server identifies the user from the
			// username and password in the body.
			httpdelete.setHeader("Accept", "application/json");
			httpdelete.setHeader("Content-type", "application/json");

			// Build the JSON body for the delete request
			JsonObject deleteBody = new JsonObject();
			deleteBody.addProperty("username", username);
			deleteBody.addProperty("password", password);
			deleteBody.addProperty("appGuid", guid);
			deleteBody.addProperty("itemId", itemID);
			// The body names the comment by commentId and also carries itemId and appGuid.
			deleteBody.addProperty("commentId", currentCommentId);
			String jsonDeleteCommentString = deleteBody.toString();

			try {
				se = new StringEntity(jsonDeleteCommentString, HTTP.UTF_8);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			httpdelete.setEntity(se);

			// Initialise a string for the response (if there is one)
			jsonFinal = "";
			try {
				// The request goes out as DELETE with the JSON body attached, made possible by
				// HttpDeleteWithBody.
				HttpResponse resp = httpclient.execute(httpdelete);

				// Get the response
				HttpEntity ent = resp.getEntity();

				// Read the response body
				jsonFinal = EntityUtils.toString(ent).trim();

				// The comment was deleted if the server answered OK
				if (resp.getStatusLine().getStatusCode() == 200) {
					didDelete = true;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// End
			return null;
		}

		/**
		 * onPostExecute (Void result) - hides the comment once it has been
		 * deleted.
		 */
		@Override
		protected void onPostExecute(Void result) {

			if (didDelete) {
				// Only the view is hidden. The Comments table row is not touched here.
				commentView.setVisibility(View.GONE);
			}

		}

		/**
		 * Apache's HttpDelete cannot carry a body. This class extends the entity-enclosing base
		 * and reports DELETE as its method, so a JSON body can go with the request.
		 */
		class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
			public static final String METHOD_NAME = "DELETE";

			public String getMethod() {
				return METHOD_NAME;
			}

			public HttpDeleteWithBody(final String uri) {
				super();
				// URI.create throws IllegalArgumentException for a malformed address string.
				setURI(URI.create(uri));
			}

			public HttpDeleteWithBody(final URI uri) {
				super();
				setURI(uri);
			}

			public HttpDeleteWithBody() {
				super();
			}
		}

	}

	/**
	 * Asynchronously edits a comment
	 */
	public static class EditComment extends AsyncTask<Void, Void, Void> {
		private String username;
		private String commentedit;
		private String password;
		private String jsonFinal;
		private StringEntity se;
		private String date;
		private String finalString;
		private String guid;
		private int editCommentId;
		private Context context;
		/**
		 * True only for status 200. onPostExecute changes the bubble only in that case and
		 * otherwise shows a toast.
		 */
		private boolean getResponse = false;
		/**
		 * Already encrypted by the caller, so it is sent unchanged.
		 */
		private String imageEdited;
		private View commentView;
		private long itemID;

		/**
		 * Constructor for edit comment<br>
		 * 
		 * @param id
		 * @param commentString
		 * @param imageString
		 * @param ctx
		 * @param comment
		 * @param itemID
		 */
		public EditComment(int id, String commentString, String imageString,
				Context ctx, View comment, long itemID) {
			editCommentId = id;
			commentedit = commentString;
			context = ctx;
			imageEdited = imageString;
			commentView = comment;
			this.itemID = itemID;
		}

		/**
		 * Method to prepare the encrypted credentials and comment
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			username = settings.getString("username", "");
			password = settings.getString("password", "");

			if (username != "") {
				try {
					username = EncryptionUtils.decryptChooserString(username);
					username = EncryptionUtils.encryptString(username);
					username.toLowerCase().trim();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (password != "") {
				try {
					password = EncryptionUtils.decryptChooserString(password);
					password = EncryptionUtils.encryptString(password).trim();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Use the app GUID for the request
			guid = GlobalValues.appGuid;

			try {
				// The comment text is encrypted before sending. If encryption fails, the error is
				// logged and commentedit keeps the text it had.
				commentedit = EncryptionUtils.encryptString(commentedit);
			} catch (Exception e) {
				Log.e("CommentsHelper",
						"Error encrypting comment for edit comment - "
								+ e.toString());
				e.printStackTrace();
			}
		}

		/**
		 * Method to run the async put
		 */
		@Override
		protected Void doInBackground(Void... params) {

			// Initialise a new http client
			final DefaultHttpClient httpclient = new DefaultHttpClient();

			// Set up the put with a header
			final HttpPut httpPut = new HttpPut(GlobalValues.getContext()
					.getResources().getString(R.string.wsaddress)
					+ "/api/comments/update");

			httpPut.setHeader("Accept", "application/json");
			httpPut.setHeader("Content-type", "application/json");

			// Set up all the comment, image with password and username and GUID
			JsonObject editBody = new JsonObject();
			editBody.addProperty("username", username);
			editBody.addProperty("password", password);
			editBody.addProperty("comment", commentedit.trim());
			// String.valueOf turns a null image into the string "null". Both this class's
			// onPostExecute and setUpComment treat that as no image.
			editBody.addProperty("image", String.valueOf(imageEdited));
			// Like DeleteComment, the request carries no bearer token and relies on the
			// credentials in the body.
			editBody.addProperty("itemId", itemID);
			editBody.addProperty("appGuid", guid);
			editBody.addProperty("commentId", editCommentId);
			String jsonCommentString = editBody.toString();

			try {
				se = new StringEntity(jsonCommentString, HTTP.UTF_8);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			httpPut.setEntity(se);

			// Initialise a string for the response (if there is one)
			jsonFinal = "";
			try {
				HttpResponse resp = httpclient.execute(httpPut);

				HttpEntity ent = resp.getEntity();

				// Read the response body
				jsonFinal = EntityUtils.toString(ent).trim();

				if (resp.getStatusLine().getStatusCode() == 200) {
					getResponse = true;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// End
			return null;
		}

		/**
		 * Method to show the edited comment in its view
		 */
		@Override
		protected void onPostExecute(Void result) {

			// A refused or failed update leaves the bubble as it was
			if (!getResponse) {
				Toast.makeText(context,
						"There was a problem editing your comment. Please try again later",
						Toast.LENGTH_LONG).show();
				return;
			}

			TextView commentTextView = (TextView) commentView
					.findViewById(R.id.commentTextView);
			ImageView postedCommentImage = (ImageView) commentView
					.findViewById(R.id.commentImage);
			String commentStringUnencrypted = "";
			try {
				// Decrypt the edited comment for display
				commentStringUnencrypted = EncryptionUtils.decryptBase64String(
						commentedit).trim();

				// An empty string or one containing "null" means the image was removed, so the
				// image view is hidden.
				if (imageEdited != null && !imageEdited.isEmpty()
						&& !imageEdited.contains("null")) {
					try {
						postedCommentImage.setVisibility(View.VISIBLE);
						Bitmap bitmap = EncryptionUtils
								.decryptToBitmap(imageEdited);

						postedCommentImage.setImageBitmap(bitmap);

					} catch (Exception e) {
						Log.e("CommentsHelper", "Error with image - "
								+ e.toString());
						e.printStackTrace();
					}
				} else {
					// The image was removed in the edit dialog
					postedCommentImage.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				Log.e("CommentsHelper",
						"Exception thrown trying to decrypt comments - "
								+ e.toString());
				e.printStackTrace();
			}

			// If decryption threw, this sets empty text.
			commentTextView.setText(commentStringUnencrypted);
		}
	}

	/**
	 * Posts a new comment for itemID. On success it parses the server's reply as a single comment
	 * and appends a bubble for it through setUpComment; on failure it shows a toast.
	 */
	public static class PostComment extends AsyncTask<String, Void, Void> {
		private String username;
		private String commentString;
		private String password;
		private String jsonFinal;
		private StringEntity se;
		private String date;
		private String finalString;
		private String guid;
		private EditText commentEditText;
		private long itemID;
		private boolean getResponse = false;
		private Context context;
		private LinearLayout whereCommentsGoLayout;
		private String commentImageString;

		/**
		 * Constructor for post comment<br>
		 * 
		 * @param commentString
		 * @param commentImageString
		 * @param itemID
		 * @param context
		 * @param whereCommentsGoLayout
		 */
		public PostComment(String commentString, String commentImageString,
				long itemID, Context context,
				LinearLayout whereCommentsGoLayout) {

			this.commentString = commentString;
			this.commentImageString = commentImageString;
			this.itemID = itemID;
			this.context = context;
			this.whereCommentsGoLayout = whereCommentsGoLayout;
		}

		/**
		 * Method to prepare the encrypted credentials
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(GlobalValues.getContext());
			username = settings.getString("username", "");
			password = settings.getString("password", "");

			// Same credential handling as the other tasks, except the decoded username is also
			// trimmed before it is re-encoded.
			if (username != "") {
				try {
					username = EncryptionUtils.decryptChooserString(username)
							.trim();
					username = EncryptionUtils.encryptString(username).trim();
					username.toLowerCase().trim();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (password != "") {
				try {
					password = EncryptionUtils.decryptChooserString(password);
					password = EncryptionUtils.encryptString(password).trim();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Use the app GUID for the request
			guid = GlobalValues.appGuid;
		}

		/**
		 * doInBackground (String...params) - method that runs the post.
		 */
		@Override
		protected Void doInBackground(String... params) {

			try {

				String token = PreferenceManager.getDefaultSharedPreferences(
						GlobalValues.getContext()).getString("token", "");

				// Initialise a new http client
				final DefaultHttpClient httpclient = new DefaultHttpClient();

				// Set up the post with a header
				final HttpPost httpost = new HttpPost(GlobalValues.getContext()
						.getResources().getString(R.string.wsaddress)
						+ "/api/comments/add");

				// Unlike the edit and delete tasks, this sends the bearer token as well as the
				// body credentials.
				httpost.setHeader("Authorization", "bearer " + token);
				httpost.setHeader("Accept", "application/json");
				httpost.setHeader("Content-type", "application/json");

				// Set up all the comment, image with password and username and
				// GUID
				JsonObject postBody = new JsonObject();
				postBody.addProperty("username", username);
				postBody.addProperty("password", password);
				// commentString is only trimmed here, not encrypted, unlike in EditComment. The
				// bubble built from the reply decrypts the comment field the server returns.
				postBody.addProperty("comment", commentString.trim());
				// A null image becomes the string "null", which setUpComment treats as no image.
				postBody.addProperty("image", String.valueOf(commentImageString));
				postBody.addProperty("appGuid", guid);
				postBody.addProperty("itemId", itemID);
				String jsonCommentString = postBody.toString();

				Log.w("NewsDetail", "Posting comment for itemId = " + itemID);
				try {
					se = new StringEntity(jsonCommentString, HTTP.UTF_8);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				httpost.setEntity(se);

				// Initialise a string for the response (if there is one)
				jsonFinal = "";
				try {
					HttpResponse resp = httpclient.execute(httpost);

					HttpEntity ent = resp.getEntity();

					// Read the response body
					jsonFinal = EntityUtils.toString(ent).trim();

					// Success is judged by the body mentioning "commentId"; the status code is
					// only logged.
					if (jsonFinal.contains("commentId")) {
						getResponse = true;
					}
					Log.w("Comment",
							"status code = "
									+ resp.getStatusLine().getStatusCode());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.w("NewsDetail", "jsonFinal = " + jsonFinal);

				// End
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Method to show either the posted comment or a failure message
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {

			if (!getResponse) {

				// onPostExecute already runs on the main thread, so posting through the main
				// looper only queues the toast for the next message.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								GlobalValues.getContext(),
								"There was a problem posting your comment. Please try again later",
								Toast.LENGTH_LONG).show();
					}
				});

			} else {

				JsonParser parser = new JsonParser();
				// The reply is parsed as one comment object, and only @Expose fields are mapped
				// into cModel.
				JsonElement commentElement = parser.parse(jsonFinal);
				Gson gson = new GsonBuilder()
						.excludeFieldsWithoutExposeAnnotation().create();
				CommentModel cModel = gson.fromJson(commentElement,
						CommentModel.class);

				// The new bubble goes to the bottom of the container, after any bubbles already
				// there.
				setUpComment(cModel, commentEditText, whereCommentsGoLayout,
						itemID, context);

			}
		}
	}

	private static void resetCommentEntryFields(String commentImageString,
			ImageView commentPreviewImage, EditText commentField) {
		// Reset the image text field / object and hide it
		commentPreviewImage.setImageBitmap(null);
		commentPreviewImage.setVisibility(View.GONE);

		// Reset the comments text field
		commentField.setText("");
	}

	/**
	 * OnSwipeTouchListener - handles incoming swipes on the touch screen
	 * 
	 */
	public static class OnSwipeTouchListener implements OnTouchListener {

		/**
		 * Every touch event is passed to this detector. Subclasses override onSwipeLeft and
		 * onSwipeRight, which do nothing by default.
		 */
		private final GestureDetector gestureDetector;

		public OnSwipeTouchListener(Context context) {
			gestureDetector = new GestureDetector(context, new GestureListener());
		}

		public void onSwipeLeft() {
		}

		public void onSwipeRight() {
		}

		private final class GestureListener extends SimpleOnGestureListener {

			/**
			 * The distance threshold is in pixels and the velocity threshold is in pixels per
			 * second. Both must be exceeded, along the horizontal axis, for a fling to count as a
			 * swipe.
			 */
			private static final int SWIPE_DISTANCE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true for the down event lets the detector go on receiving the gesture,
				// so it can report the fling.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				boolean result = false;
				// Example: a start x of 50 and end x of 250, with a y change of 30 and an x
				// velocity of 800, passes every check and calls onSwipeRight. A change of -150
				// with the same velocity calls onSwipeLeft.
				float distanceX = e2.getX() - e1.getX();
				float distanceY = e2.getY() - e1.getY();
				if (Math.abs(distanceX) > Math.abs(distanceY)
						// on horizontal swipe
						&& Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD
						&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (distanceX > 0)
						onSwipeRight();
					else
						onSwipeLeft();
					result = true;
				}
				return result;
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns the detector's answer. Because onDown returns true, the view consumes the
			// whole touch sequence.
			return gestureDetector.onTouchEvent(event);
		}
	}
}
