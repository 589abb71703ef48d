/*
 * Acts on the deep link stored in GlobalValues.urlFromPush once the app is ready to show it.
 * notificationClicked checks the link's guid segment against the current app. It then looks up the
 * trailing id in the local SQLite database, first as a section and then as a list or gallery item.
 * A match is opened through MainActivity or an OpenFragment broadcast. When nothing is found
 * locally, it starts CheckVersionForAutoUpdate in push mode so a newer app version can be offered,
 * leaving the link in place for that path. A link for another app either shows an error or, in an
 * app chooser build, is passed to RequestApps.
 */
package com.raldevia.helpers;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.raldevia.codebase.Connectivity;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.GalleryItemModel;
import com.raldevia.databasemodel.ListItemModel;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PushNotificationHelper {

	private static final String TAG = "PushNotificationHelper";
	/**
	 * Any exception, such as one from a link with fewer than five segments or a null app guid, is
	 * caught and printed.
	 */
	public static void notificationClicked() {
		try {

			// Parse out URL type and article ID; the app guid is the fifth path segment
			String[] splitUp = GlobalValues.urlFromPush.split("/");
			if (GlobalValues.appGuid.equals(splitUp[4])) {
				Log.i(TAG,"length = " + splitUp.length);
				if (splitUp.length == 8) {
					SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
					// The query string is cut off the last segment, so 123?parentid=4 gives the id
					// 123, used as tab_id in both lookups.
					String[] divideIdAndParentID = splitUp[splitUp.length - 1].split("\\?");
					Cursor c = db.rawQuery("SELECT rowid, * FROM SectionContainer WHERE AppID = ? AND tab_id = ?", new String[] { GlobalValues.appGuid, divideIdAndParentID[0] });
					// a matching section means the link points to a whole section rather than an item
					if (!Utils.isCursorEmpty(c)) {
						Log.i(TAG,"Link not an article/gallery item");
						if (c.moveToFirst()) {
							// Only the first matching section row is read into the container that
							// MainActivity shows.
							SectionContainer sContainer = new SectionContainer();
							sContainer.rowId = c.getInt(c.getColumnIndex("rowid"));
							sContainer.tab_id = c.getInt(c.getColumnIndex("tab_id"));
							sContainer.type = c.getInt(c.getColumnIndex("type"));
							sContainer.tabPosition = c.getInt(c.getColumnIndex("tabPosition"));
							sContainer.tabText = c.getString(c.getColumnIndex("tabText"));
							sContainer.featuredImageId = c.getLong(c.getColumnIndex("featuredImageId"));
						
							MainActivity.sectionContainerFromPush = sContainer;
							MainActivity.displayView(0, true);
							GlobalValues.urlFromPush = "";
						}
					}
					else {
						String itemType = "";
						Log.i(TAG,"Link might be an article/gallery item");
						// The type segment at index 5 picks the item table; only List and Gallery
						// have one here, and any other type leaves itemType empty.
						if (urlTypeToDBTableType(splitUp[5]).equals("List")) {
							itemType = "ListItem";
						}
						else if (urlTypeToDBTableType(splitUp[5]).equals("Gallery")){
							itemType = "GalleryItems";
						}
						if (!itemType.equals("")) {
							// The table name in this query can only be ListItem or GalleryItems,
							// since the empty case was excluded above.
							Cursor c2 = db.rawQuery("SELECT rowid, * FROM " + itemType + " WHERE AppID = ? AND tab_id = ?", new String[] { GlobalValues.appGuid, divideIdAndParentID[0] });
							if (!Utils.isCursorEmpty(c2)) {
								Log.i(TAG,"IT HAS BEEN FOUND");
								if (itemType.equals("ListItem")) {
									ListItemModel lim = new ListItemModel();
									lim.itemID =  c2.getInt(c2.getColumnIndex("rowid"));
									lim.headline =  c2.getString(c2.getColumnIndex("headline"));
									lim.descriptionHTML = c2.getString(c2.getColumnIndex("descriptionHTML"));
									// eventFlag is stored as an integer where 1 means true.
									lim.eventFlag = c2.getInt(c2.getColumnIndex("eventFlag")) == 1 ? true : false;
									lim.eventDate = c2.getString(c2.getColumnIndex("eventDate"));
									lim.sortPosition = c2.getInt(c2.getColumnIndex("sortPosition"));
									lim.imageId = c2.getInt(c2.getColumnIndex("imageId"));
									lim.tab_id = c2.getLong(c2.getColumnIndex("tab_id"));
									lim.latitude = c2.getFloat(c2.getColumnIndex("latitude"));
									lim.longitude = c2.getFloat(c2.getColumnIndex("longitude"));
									// featuredText is read only if the column can be read;
									// otherwise it stays unset and the item still opens.
									try {
										lim.featuredText = c2.getString(c2.getColumnIndex("featuredText"));
									}
									catch (Exception e) {
										
									}	
									// this is the code to open the fragment
									Intent openFragment = new Intent("OpenFragment");
									openFragment.putExtra("openFragmentType", "ListItem");
									openFragment.putExtra("model", lim);
									GlobalValues.getContext().sendBroadcast(openFragment);
								}
								else {
									GalleryItemModel galleryItemModel = new GalleryItemModel();
									galleryItemModel.galleryTitle = c2.getString(c2.getColumnIndex("galleryTitle"));
									galleryItemModel.galleryText = c2.getString(c2.getColumnIndex("galleryText"));
									galleryItemModel.galleryTextHTML = c2.getString(c2.getColumnIndex("galleryTextHTML"));
									galleryItemModel.sortPosition = c2.getInt(c2.getColumnIndex("sortPosition"));
									galleryItemModel.imageId = c2.getInt(c2.getColumnIndex("imageId"));
									galleryItemModel.latitude = c2.getFloat(c2.getColumnIndex("latitude"));
									galleryItemModel.longitude = c2.getFloat(c2.getColumnIndex("longitude"));
									
									// this is the code to open the fragment
									Intent openFragment = new Intent("OpenFragment");
									openFragment.putExtra("openFragmentType", "GalleryItem");
									openFragment.putExtra("model", galleryItemModel);
									GlobalValues.getContext().sendBroadcast(openFragment);
								}
								GlobalValues.urlFromPush = "";
							}
							else {
								// item not found locally: check whether a newer app version has it
								if (Utils.checkNetworkConnection(GlobalValues.getContext())) {
									if (Connectivity.isConnectedFast(GlobalValues.getContext())) {
										CheckVersionForAutoUpdate cv = new CheckVersionForAutoUpdate(null, GlobalValues.getContext(),true);
										cv.execute();
									}	
								}
							}
						}
						else {
							Log.i(TAG,"the name of type isn't right, might need an update");
							if (Utils.checkNetworkConnection(GlobalValues.getContext())) {
								if (Connectivity.isConnectedFast(GlobalValues.getContext())) {
									CheckVersionForAutoUpdate cv = new CheckVersionForAutoUpdate(null, GlobalValues.getContext(),true);
									cv.execute();
								}	
							}
						}
					}								
					c.close();
				}
				else {
					// this is if it's just a deep link to the app id, just opens the portal
					MainActivity.displayView(0, false);
					GlobalValues.urlFromPush = "";
				}
			}
			else {
				// A guid that is not the current app's is an error in a single-app build, while an
				// app chooser build asks the server for all apps and passes the link along.
				if (!GlobalValues.currentActivity.getResources().getBoolean(R.bool.isAppChooser)) {
					Toast.makeText(GlobalValues.currentActivity, "Sorry, this was an invalid link", Toast.LENGTH_SHORT).show();
					GlobalValues.urlFromPush = "";
				}
				else {
					// Other app Chooser request
			        String getMasterAllApps = GlobalValues.getContext().getResources().getString(R.string.wsaddress) + "/api/v1.1/access/master";
			        RequestApps requestApps = new RequestApps(getMasterAllApps, null, null, null, null, GlobalValues.currentActivity, GlobalValues.urlFromPush);
			        requestApps.execute();			        
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a case-insensitive pattern from the link template; if compiling fails, the pattern
	 * stays null and no matching is tried.
	 */
	private void doRegexCheck(String link) {
		String patternString = "https://.*\\.theappbuilder\\.com/a/(?<appguid>[0-9a-f]{8}[-][0-9a-f]{4}[-][0-9a-f]{4}[-][0-9a-f]{4}[-][0-9a-f]{12}).*/(?<itemid>\\d+)\\??(parentid=(?<parentid>\\d+))?";
		Pattern pattern = null;
		String guid = "";
		String id = "";
		try {
			pattern = Pattern.compile(Pattern.quote(patternString), Pattern.CASE_INSENSITIVE);
			
			Log.i("regextest","Pattern = " + pattern.pattern());
		}
		catch (PatternSyntaxException e) {
			Log.e("regextest","Didn't work: " + e.getPattern());
			Log.e("regextest",e.getMessage());
			e.printStackTrace();
		}
		
		if (pattern != null) {
			Matcher matcher = pattern.matcher(link);
			if (matcher.find()) {
				guid = matcher.group(1);
				id = matcher.group(2);
				Log.i("regextest","the url matches! guid = " + guid + " and id = " + id);
			}
			else {
				Log.e("regextest","the url doesn't match");
			}
		}
	}
	/**
	 * Maps the URL type segment to its table type name by exact, case-sensitive match, so Rss
	 * gives RSS, while rss, like any unlisted type, gives an empty string.
	 */
	private static String urlTypeToDBTableType(String urlType) {
		return urlType.equals("List") ? "List": 
			   urlType.equals("Page") ? "Simple":
			   urlType.equals("Gallery") ? "Gallery":
		       urlType.equals("Rss") ? "RSS":
			   urlType.equals("Map") ? "Geolocation":
			   urlType.equals("Contact") ? "Contact":
			   urlType.equals("WebView") ? "Web":
			   urlType.equals("Feedback") ? "Feedback":"";

	}
}
