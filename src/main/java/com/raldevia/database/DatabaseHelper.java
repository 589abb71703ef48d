/*
 * Manages the app's SQLite database and seeds it on first run from a bundled asset file of the
 * same name. One writable connection, kept in sqlDB, is used by every query and update method
 * here. Content for the current app is retired in two passes: setTableRowsInactive marks its rows
 * with isActive = 0 (Home rows are deleted outright), and cleanDatabase later deletes every row
 * still marked inactive, together with dependent rows and stored image and media files.
 * createDatabaseBackup and restoreDatabaseToBackup copy the database file byte for byte to and
 * from a second file in the same directory. onUpgrade only records in a global flag that a version
 * bump happened; it changes no tables.
 */
package com.raldevia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.MediaModel;
import com.raldevia.enums.SectionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {	
	private static String DB_NAME = "RaldeVia.sqlite";
	private static String DB_NAME_BACKUP = "RaldeViaBackup.sqlite";
	/**
	 * Handed to the helper as the schema version; when the stored version is lower, the helper
	 * calls onUpgrade on open.
	 */
	private static int DB_VERSION = 15;
	private final Context mContext;
	/**
	 * The one connection the set and clean methods use; it is opened in the constructor, so those
	 * methods rely on the constructor having run and on close not having been called since.
	 */
	private SQLiteDatabase sqlDB;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public DatabaseHelper(Context context) {

		// Only registers the name and DB_VERSION with the helper; nothing is opened until
		// getWritableDatabase is called.
		super(context, DB_NAME, null, DB_VERSION);
		this.mContext = context;
		
		// Only a missing file triggers seeding; an existing file is opened as it is and goes
		// through the helper's normal version check.
		if (mContext.getDatabasePath(DB_NAME).exists() == false) {
			Log.i("DB HELPER", "No DB. Starting new one");

			// Opening first makes the helper create the databases directory and an empty file. That
			// connection is closed before the copy below overwrites the file with the asset, so no cached
			// page or journal of the empty file is written over the copy.
			this.sqlDB = this.getWritableDatabase();
			this.sqlDB.close();
			try {
				copyDataBaseFromAssets();
			} catch (IOException e) {
				// An IOException, for example when the asset is absent, becomes an Error, so
				// constructing the helper fails instead of returning with an unseeded database.
				throw new Error("Error copying database");
			}
			// The copied asset may carry a lower user_version. Raising it on a plain connection keeps
			// the helper's open below from calling onUpgrade for the seeded file.
			this.sqlDB = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			// The version is only raised, never lowered, so an asset already stamped at or above
			// DB_VERSION keeps its own value.
			if(this.sqlDB.getVersion() < DB_VERSION)
				this.sqlDB.setVersion(DB_VERSION);
			this.sqlDB.close();
			this.sqlDB = this.getWritableDatabase();
			
		} else {
			this.sqlDB = this.getWritableDatabase();
		}
	
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The helper passes the stored and target versions; for example, oldVersion 14 and
		// newVersion 15 set didHitDatabaseOnUpgrade. Any response to the upgrade is left to code
		// that reads that flag, since no schema change happens here.
		if(newVersion > oldVersion ){
			Log.i("ONUPGRADE", "IT HIT");
			try {
				GlobalValues.didHitDatabaseOnUpgrade = true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public synchronized void close() {
		// Closes the connection held in sqlDB first, then lets the helper close its own cached
		// connection.
		if(sqlDB != null)
			sqlDB.close();
		super.close();
	}

	public boolean deleteDatabase(){
		// Removes the main database file through the Context, which also removes its journal
		// files; the backup file is left in place.
		return mContext.deleteDatabase(DB_NAME);
	}
    
	
	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copyDataBaseFromAssets() throws IOException {
		// Open your local db as the input stream
		InputStream myInput = mContext.getAssets().open(DB_NAME);
		// Path to the just created empty db
		String outFileName = mContext.getDatabasePath(DB_NAME).getPath();
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName, false);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, so the > 0 test ends the copy there. The output stream
		// was opened with append false, so the empty file's contents are replaced, not extended.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	// Open the database, so we can query it
	public void openDatabase() {
		// Replaces sqlDB with the helper's writable connection; getSQLDatabase calls this when
		// sqlDB is null.
		sqlDB = this.getWritableDatabase();

	}
				
	/**
	 * Returns true only when the whole file was copied without an exception; any failure, such as
	 * an unreadable database file, yields false.
	 */
	public boolean createDatabaseBackup(){
		boolean success = false;
		
		if(mContext.getDatabasePath(DB_NAME_BACKUP).exists()){
			mContext.getDatabasePath(DB_NAME_BACKUP).delete();
		}
		
		File currentDB = new File(mContext.getDatabasePath(DB_NAME).getPath());
		File newDB = new File(mContext.getDatabasePath(DB_NAME_BACKUP).getPath());
		
		try{
			InputStream input = new FileInputStream(currentDB);
			OutputStream os = new FileOutputStream(newDB);
			
			byte[] bytes = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read reports end of stream with -1; a short final
			// chunk is written with its real length.
			while((length = input.read(bytes, 0, 1024)) != -1){
				os.write(bytes, 0, length);
			}
			input.close();
			os.close();
			success = true;
		} catch (Exception e){
			
		}
		
		return success;
	}
	
	/**
	 * Overwrites the main database file with the backup's bytes. Any exception, for example when
	 * no backup file exists, is caught and ends the copy, and the method returns normally.
	 */
	public void restoreDatabaseToBackup(){
		File restoreDB = new File(mContext.getDatabasePath(DB_NAME_BACKUP).getPath());
		File originalDB = new File(mContext.getDatabasePath(DB_NAME).getPath());
		
		try{
			InputStream input = new FileInputStream(restoreDB);
			OutputStream os = new FileOutputStream(originalDB);
			
			byte[] bytes = new byte[1024];
			int length;
			while((length = input.read(bytes, 0, 1024)) != -1){
				os.write(bytes, 0, length);
			}
			input.close();
			os.close();
		
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * All seven steps run, because each result is stored before the results are combined. For
	 * example, if one Media update matches no row, the method returns false, but the other tables
	 * are still flagged.
	 */
	public boolean setTableRowsInactive() {
		boolean sectionContainerSuccess = setSectionContainerInactive();
		boolean imageSuccess = setImageInactive();
		boolean mediaSuccess = setMediaInactive();
		boolean listItemSuccess = setListItemsInactive();
		boolean galleryItemSuccess = setGalleryItemsInactive();
		boolean removeHomeItemSuccess = removeHomeSectionAndItems(); // Actual delete instead of turning inactive
    boolean geolocationItemSuccess = setGeolocationItemsInactive();
		
		return sectionContainerSuccess && imageSuccess && mediaSuccess && listItemSuccess && galleryItemSuccess && removeHomeItemSuccess && geolocationItemSuccess;
	}
	
	/**
	 * Returns the shared connection, opening one through the helper when none is held.
	 */
	public SQLiteDatabase getSQLDatabase(){
		if(sqlDB == null){
			openDatabase();
		}
		return sqlDB;
	}
	
	/**
	 * Selects the rowids of the current app's containers (matched on GlobalValues.appGuid), then
	 * updates each one by rowid. success turns false if any single update touches no row, and
	 * stays true when the app has no rows at all.
	 */
	public boolean setSectionContainerInactive() {
		boolean success = true;
		Cursor cursor = sqlDB.rawQuery("SELECT rowid FROM SectionContainer WHERE AppID = ?", new String[] { String.valueOf(GlobalValues.appGuid) });

		if (cursor.moveToFirst()) {
			int rowsAffected;

			do {
				ContentValues updateValues = new ContentValues();
				updateValues.put("isActive", 0);

				// rowid is read as an int, so the number is concatenated into the where clause
				// instead of being passed as a bound argument.
				rowsAffected =  sqlDB.update("SectionContainer", updateValues, "rowid =" + cursor.getInt(cursor.getColumnIndex("rowid")), null);

				if (rowsAffected == 0) {
					success = false;
				}

			} while (cursor.moveToNext());
		}
		
		cursor.close();
		return success;
	}
	
	/**
	 * Same select-then-update-by-rowid pattern as setSectionContainerInactive, applied to the
	 * Image table; the next three methods repeat it for Media, ListItem and GalleryItems.
	 */
	public boolean setImageInactive() {
		boolean success = true;
		Cursor cursor = sqlDB.rawQuery("SELECT rowid FROM Image WHERE AppID = ?", new String[] { String.valueOf(GlobalValues.appGuid) });

		if (cursor.moveToFirst()) {
			int rowsAffected;

			do {
				ContentValues updateValues = new ContentValues();
				updateValues.put("isActive", 0);

				rowsAffected = sqlDB.update("Image", updateValues, "rowid =" + cursor.getInt(cursor.getColumnIndex("rowid")), null);

				if (rowsAffected == 0) {
					success = false;
				}

			} while (cursor.moveToNext());
		}
		
		cursor.close();
		return success;
	}
	
	public boolean setMediaInactive() {
		boolean success = true;
		Cursor cursor = sqlDB.rawQuery("SELECT rowid FROM Media WHERE AppID = ?", new String[] { String.valueOf(GlobalValues.appGuid) });

		if (cursor.moveToFirst()) {
			int rowsAffected;

			do {
				ContentValues updateValues = new ContentValues();
				updateValues.put("isActive", 0);

				rowsAffected = sqlDB.update("Media", updateValues, "rowid = " + cursor.getInt(cursor.getColumnIndex("rowid")), null);

				if (rowsAffected == 0) {
					success = false;
				}

			} while (cursor.moveToNext());
		}
		
		cursor.close();
		return success;
	}
	
	public boolean setListItemsInactive() {
		boolean success = true;
		Cursor cursor = sqlDB.rawQuery("SELECT rowid FROM ListItem WHERE AppID = ?", new String[] { String.valueOf(GlobalValues.appGuid) });

		if (cursor.moveToFirst()) {
			int rowsAffected;

			do {
				ContentValues updateValues = new ContentValues();
				updateValues.put("isActive", 0);

				rowsAffected = sqlDB.update("ListItem", updateValues, "rowid = " + cursor.getInt(cursor.getColumnIndex("rowid")), null);

				if (rowsAffected == 0) {
					success = false;
				}
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		return success;
	}

	public boolean setGalleryItemsInactive() {
		boolean success = true;
		Cursor cursor = sqlDB.rawQuery("SELECT rowid FROM GalleryItems WHERE AppID = ?", new String[] { String.valueOf(GlobalValues.appGuid) });

		if (cursor.moveToFirst()) {
			int rowsAffected;

			do {
				ContentValues updateValues = new ContentValues();
				updateValues.put("isActive", 0);

				rowsAffected = sqlDB.update("GalleryItems", updateValues, "rowid = " + cursor.getInt(cursor.getColumnIndex("rowid")), null);

				if (rowsAffected == 0) {
					success = false;
				}

			} while (cursor.moveToNext());
		}

		cursor.close();
		return success;
	}

  public boolean setGeolocationItemsInactive(){
	  boolean success = true;
	  // Selects all columns, not only rowid, for each of the app's GeolocationItem rows; the
	  // update itself uses only rowid.
	  Cursor cursor = sqlDB.rawQuery("SELECT rowid,* FROM GeolocationItem WHERE AppID = ?", new String[] { String.valueOf(GlobalValues.appGuid) });

	  if (cursor.moveToFirst()) {
		  int rowsAffected;

		  do {
			  ContentValues updateValues = new ContentValues();
			  updateValues.put("isActive", 0);

			  cursor.getString(cursor.getColumnIndex("title"));
			  rowsAffected = sqlDB.update("GeolocationItem", updateValues, "rowid =" + cursor.getInt(cursor.getColumnIndex("rowid")), null);

			  if (rowsAffected == 0) {
				  success = false;
			  }

		  } while (cursor.moveToNext());
	  }

	  cursor.close();
	  return success;
  }

	/**
	 * Deletes each Home row of the current app, then every HomeItem whose parentId is that Home
	 * rowid. Both deletes read the same cursor row.
	 */
	public boolean removeHomeSectionAndItems() {
		boolean success = true;
		Cursor cursor = sqlDB.rawQuery("SELECT rowid FROM Home WHERE AppID = ?", new String[] { String.valueOf(GlobalValues.appGuid) });

		if (cursor.moveToFirst()) {
			do {
				sqlDB.delete("Home", "rowid = " + cursor.getInt(cursor.getColumnIndex("rowid")), null);
				sqlDB.delete("HomeItem", "parentId = " + cursor.getInt(cursor.getColumnIndex("rowid")), null);

			} while (cursor.moveToNext());
		}

		cursor.close();
		return success;
	}

/*========================================= END ROW SETTING ==============================================*/

	public void cleanDatabase() {
		// Unlike the set methods, these passes do not filter by AppID, so they delete inactive
		// rows belonging to every app.
		cleanSectionContainer();
		cleanImages();
		cleanMedia();
		cleanListItems();
		cleanGalleryItems();
    cleanGeolocationItem();
	}

	/******* CLEAN OUT ROWS WITH INACTIVE FLAG *******/
	public void cleanSectionContainer() {
		// Reads type along with rowid so that each container's type-specific rows are removed
		// before the container row itself.
		Cursor cursor = sqlDB.rawQuery("SELECT rowid,* FROM SectionContainer WHERE isActive = 0", null);

		if (cursor.moveToFirst()) {
			do {
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				int rowid = cursor.getInt(cursor.getColumnIndex("rowid"));

				deleteFromTable(type, rowid);
				sqlDB.delete("SectionContainer", "rowid = " + cursor.getInt(cursor.getColumnIndex("rowid")), null);
			} while (cursor.moveToNext());
		}

		cursor.close();
	}

	/**
	 * Maps a container's section type to its table and deletes the rows with SectionContainerID =
	 * rowid. GALLERY, NEWS and MAP first remove the child items of the first matching parent row.
	 * For example, a NEWS container with rowid 7 whose List row has rowid 3 loses its ListItem
	 * rows with parentId 3, then its List rows with SectionContainerID 7. TWITTER deletes nothing,
	 * and types that reach default only log a warning.
	 */
	public void deleteFromTable(int type, int rowid) {
		// stays null for section types without a table of their own
		String tableName = null;

		switch (SectionType.valueOf(type)) {
			case CONTACT:
				tableName = "Contact";
				break;
			case GALLERY:
				tableName = "Gallery";
				Cursor galCursor = sqlDB.rawQuery("SELECT rowid FROM Gallery WHERE SectionContainerID = " + rowid, null);

				if (galCursor.moveToFirst()) {
					int galCursorValue = galCursor.getInt(galCursor.getColumnIndex("rowid"));
					sqlDB.delete("GalleryItems", "parentId = " + galCursorValue, null);
				}

				galCursor.close();
				break;
			case NEWS:
				tableName = "List";
				Cursor listCursor = sqlDB.rawQuery("SELECT rowid FROM List WHERE SectionContainerID = " + rowid, null);

				if (listCursor.moveToFirst()) {
					int listCursorValue = listCursor.getInt(listCursor.getColumnIndex("rowid"));
					sqlDB.delete("ListItem", "parentId = " + listCursorValue, null);
				}

				listCursor.close();
				break;
			case YOUTUBE:
				tableName = "Youtube";
				break;
			case TWITTER:
				break;
			case RSS:
				tableName = "RSS";
				break;
			case WEB:
				tableName = "Web";
				break;
			case SIMPLE:
				tableName = "Simple";
				break;
			case FEEDBACK:
				tableName = "Feedback";
				break;
      case MAP:
        tableName = "GeoLocation";
        Cursor mapCursor = sqlDB.rawQuery("SELECT rowid FROM Geolocation WHERE SectionContainerID = " + rowid, null);

        if (mapCursor.moveToFirst()) {
          int mapCursorValue = mapCursor.getInt(mapCursor.getColumnIndex("rowid"));
          sqlDB.delete("GeolocationItem", "parentId = " + mapCursorValue, null);
        }

        mapCursor.close();
        break;
			default:
				Log.w("DatabaseHelper", "Error deleting sections from tables");
				break;
		}

		if (tableName != null) {
			sqlDB.delete(tableName, "SectionContainerID = " + rowid, null);
		}

	}

	public void cleanImages() {
		// For each inactive row, the media loader deletes the stored image by name, and then the
		// row is deleted by rowid.
		Cursor cursor = sqlDB.rawQuery("SELECT rowid, name FROM Image WHERE isActive = 0", null);

		if (cursor.moveToFirst()) {
			String name;

			do {
				name =  cursor.getString(cursor.getColumnIndex("name"));

				GlobalValues.getMediaLoader().deleteImageWithName(name);
				sqlDB.delete("Image", "rowid = " + cursor.getInt(cursor.getColumnIndex("rowid")), null);

			} while (cursor.moveToNext());
		}

		cursor.close();
	}

	public void cleanMedia() {

		// Builds a MediaModel carrying only name and type, the only fields set before
		// deleteMediaItem is called.
		Cursor cursor = sqlDB.rawQuery("SELECT rowid, name, type FROM Media WHERE isActive = 0", null);
		if (cursor.moveToFirst()) {
			do {
				MediaModel mediaModel = new MediaModel();
				mediaModel.name = cursor.getString(cursor.getColumnIndex("name"));
				mediaModel.type = cursor.getInt(cursor.getColumnIndex("type"));

				GlobalValues.getMediaLoader().deleteMediaItem(mediaModel);
				sqlDB.delete("Media", "rowid = " + cursor.getInt(cursor.getColumnIndex("rowid")), null);

			} while (cursor.moveToNext());
		}

		cursor.close();
	}

	public void cleanListItems() {
		// Selects all columns because tab_id is needed: comments are matched on itemID = tab_id,
		// not on the ListItem rowid.
		Cursor cursor = sqlDB.rawQuery("SELECT rowid, * FROM ListItem WHERE isActive = 0", null);

		if (cursor.moveToFirst()) {
			int idToDeleteComments;

			do {
				sqlDB.delete("ListItem", "rowid = " + cursor.getInt(cursor.getColumnIndex("rowid")), null);
				idToDeleteComments = cursor.getInt(cursor.getColumnIndex("tab_id"));

				sqlDB.delete("Comments", "itemID = " + idToDeleteComments, null);
			} while (cursor.moveToNext());
		}

		cursor.close();
	}

	public void cleanGalleryItems() {
		// Deletes only the GalleryItems rows; unlike cleanImages and cleanMedia, no stored files
		// are removed here.
		Cursor cursor = sqlDB.rawQuery("SELECT rowid FROM GalleryItems WHERE isActive = 0", null);

		if (cursor.moveToFirst()) {
			do {
				sqlDB.delete("GalleryItems", "rowid = " + cursor.getInt(cursor.getColumnIndex("rowid")), null);

			} while (cursor.moveToNext());
		}

		cursor.close();
	}

	public void cleanGeolocationItem() {
		// title is read only so that it can be logged after each delete.
		Cursor cursor = sqlDB.rawQuery("SELECT rowid,* FROM GeolocationItem WHERE isActive = 0", null);

		if (cursor.moveToFirst()) {
			do {
				String title = cursor.getString(cursor.getColumnIndex("title"));
				sqlDB.delete("GeolocationItem", "rowid = " + cursor.getInt(cursor.getColumnIndex("rowid")), null);
        Log.i("MAPTEST", "deleted item title = " + title);
			} while (cursor.moveToNext());
		}

		cursor.close();
	}




}
