/*
 * Static helpers shared across the app: network and screen checks, unit conversion, preferences,
 * cursors, streams and files, the header colour from the database, fonts, ZIP extraction and
 * bitmap resizing. Several helpers reach the app Context and database through GlobalValues, so it
 * must be set up before they are called. Errors are mostly logged and turned into null or a
 * default value rather than thrown. The exception is unzipFile, which throws IOException.
 */
package com.raldevia.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.raldevia.codebase.GlobalValues;
import com.raldevia.helpers.CustomScreenDimensions;
import com.jaldatro.NewsApp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class Utils {

	public static boolean checkNetworkConnection(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		// All three checks must pass, and a null info means there is no active network.
		return info != null && info.isAvailable() && info.isConnected();
	}

	/**
	 * The whole display in pixels; callers take off the action bar and status bar themselves.
	 */
	public static CustomScreenDimensions getScreenDimensions(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// A square display, with width equal to height, counts as landscape.
		int orientation = (dm.widthPixels < dm.heightPixels) ? Configuration.ORIENTATION_PORTRAIT
				: Configuration.ORIENTATION_LANDSCAPE;
		return new CustomScreenDimensions(dm.widthPixels, dm.heightPixels, orientation);
	}

	public static int dpToPx(Resources res, int dp) {
		// For example, 16 dp at density 1.5 gives 24 px, and Math.round rounds 0.5 up.
		return Math.round(dp * res.getDisplayMetrics().density);
	}

	public static String sanatiseString(String text) {
		if (text == null)
			return "";
		// fromHtml strips tags and decodes entities, so "<b>A &amp; B</b> " becomes "A & B".
		return Html.fromHtml(text).toString().trim();
	}

	// Integer ceiling of number/divisor, e.g. roundUp(5, 2) is 3.
	public static int roundUp(int number, int divisor) {
		return (number + divisor - 1) / divisor;
	}

	public static int getStatusBarHeight(Activity activity) {
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when no such resource exists, and then the height is 0.
		return (resourceId > 0) ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	public static int getActionBarHeight(Activity activity) {
		TypedValue tv = new TypedValue();
		// resolveAttribute is false when the theme has no actionBarSize, giving 0.
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
		return 0;
	}

	public static void savePreferences(String key, String value) {
		// commit writes to disk before returning, so calling this blocks the calling thread.
		PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext()).edit().putString(key, value).commit();
	}

	public static void deleteAllSharedPrefs() {
		// This removes every key in the default preferences, including "token", which HTTPUtils
		// sends as the bearer token.
		PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext()).edit().clear().commit();
	}

	/**
	 * Leaves a non-empty cursor on its first row.
	 */
	public static boolean isCursorEmpty(Cursor c) {
		// Zero rows make moveToFirst false, so an empty cursor and a null cursor give the same
		// result.
		return c == null || !c.moveToFirst();
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it; null on error.
	 */
	public static String inputStreamToString(InputStream is) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The finally block still closes the stream after this return.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			// A null result means a read failure, so callers must check for it.
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	public static String readFromFile(File file) {
		try {
			// The stream opened here is closed inside inputStreamToString. A missing file also
			// yields null, so callers cannot tell it apart from a read error.
			return inputStreamToString(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The app's header colour from AppSettings; the brand colour when there is none.
	 */
	public static int getHeaderColour() {
		// The colour resource is loaded first so it stands when no row or a NULL value is found.
		int colour = GlobalValues.getContext().getResources().getColor(R.color.color_customer);
		Cursor c = GlobalValues.getDatabaseHelper().getSQLDatabase().rawQuery(
				"SELECT headerColour FROM AppSettings WHERE AppID = ?", new String[] { String.valueOf(GlobalValues.appGuid) });
		if (c.moveToFirst() && !c.isNull(0)) {
			// getLong is cast to int, keeping the low 32 bits. A stored 0x336699 has a zero alpha
			// byte and becomes 0xFF336699, while 0x80336699 is kept as it is.
			colour = (int) c.getLong(0);
			// A bare RGB value gets a full alpha byte.
			if ((colour & 0xFF000000) == 0)
				colour |= 0xFF000000;
		}
		c.close();
		return colour;
	}

	/**
	 * Decodes what EncryptionUtils.encryptBitmap wrote; null on failure.
	 */
	public static Bitmap decodeBase64Image(String imageString) {
		try {
			// Any exception from decryption is logged and turned into null.
			return EncryptionUtils.decryptToBitmap(imageString);
		} catch (Exception e) {
			Log.e("Utils", "Error decoding image - " + e.toString());
			return null;
		}
	}

	public static boolean checkIsTablet(Context context) {
		Configuration config = context.getResources().getConfiguration();
		// Either condition is enough, for example a device whose smallest width is exactly 600 dp.
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
				|| config.smallestScreenWidthDp >= 600;
	}

	/**
	 * Writes the ZIP's single entry to the file destPath.
	 */
	public static boolean unzipFile(String zipPath, String destPath) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			// An archive with no entries returns false without creating destPath. Entries after
			// the first are ignored.
			if (zis.getNextEntry() == null)
				return false;
			File destFile = new File(destPath);
			// mkdirs creates any missing folders above the destination file.
			destFile.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = zis.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				// out is closed even when a read fails. zis is closed by the outer finally, and
				// the IOException still reaches the caller.
				out.close();
			}
			return true;
		} finally {
			zis.close();
		}
	}

	/**
	 * Replaces the static Typeface field of that name, e.g. Typeface.MONOSPACE, with the font asset.
	 */
	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		try {
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
			Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			staticField.setAccessible(true);
			staticField.set(null, typeface);
		} catch (Exception e) {
			// A missing asset or field name only logs, and the existing typeface stays in place.
			Log.e("Utils", "Error setting default font - " + e.toString());
		}
	}

	/**
	 * Puts the typeface into the system font map under the family name.
	 */
	@SuppressWarnings("unchecked")
	public static void overrideFont(String fontFamilyName, Typeface typeface) {
		try {
			// This is a private static map inside Typeface. If it is absent, the exception is
			// caught and logged, and nothing changes.
			Field mapField = Typeface.class.getDeclaredField("sSystemFontMap");
			mapField.setAccessible(true);
			((Map<String, Typeface>) mapField.get(null)).put(fontFamilyName, typeface);
		} catch (Exception e) {
			Log.e("Utils", "Error overriding font - " + e.toString());
		}
	}

	/**
	 * Takes the still encrypted latitude and longitude.
	 */
	public static boolean isLatLngAvailable(String latitude, String longitude) {
		// A blank or whitespace-only value counts as missing, and both values are required.
		return latitude != null && longitude != null && latitude.trim().length() > 0 && longitude.trim().length() > 0;
	}

	@SuppressWarnings("deprecation")
	public static boolean isApplicationSentToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asking for one task returns at most the topmost running task.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			// The result is true only when the top task belongs to another package. A null or
			// empty list gives false.
			if (topActivity != null && !topActivity.getPackageName().equals(context.getPackageName()))
				return true;
		}
		return false;
	}

	/**
	 * A new bitmap whose larger side is maxSize, keeping the aspect ratio.
	 */
	public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		if (image == null)
			return null;
		int width = image.getWidth();
		int height = image.getHeight();
		if (width > height) {
			// For example, 800x600 with maxSize 200 gives 200x150. Math.max keeps a thin side at 1
			// px: 1000x2 gives 0 here, so 1 is used. A square image takes the else branch, and a
			// smaller image is scaled up.
			height = Math.max(1, height * maxSize / width);
			width = maxSize;
		} else {
			width = Math.max(1, width * maxSize / height);
			height = maxSize;
		}
		Bitmap resized = Bitmap.createScaledBitmap(image, width, height, true);
		// createScaledBitmap can hand back the input itself when the size already matches. The
		// copy keeps the result separate from image, so recycling one does not affect the other.
		return (resized == image) ? image.copy(image.getConfig(), true) : resized;
	}
}
