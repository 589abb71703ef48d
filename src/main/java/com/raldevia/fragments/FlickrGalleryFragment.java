/*
 * When the app GUID is set, the fragment reads the Gallery row for the section id in its arguments
 * and passes the stored Flickr user name, key and secret through decryptBase64String. It then
 * starts an AsyncTask that calls the Flickr REST API. The background step resolves a user id,
 * fetches that user's public photos with descriptions and fills the list and adapter created in
 * setupView. onPostExecute binds the adapter to the grid and installs a click handler that opens
 * GalleryItemFragment at the tapped photo, using that same list.
 */
package com.raldevia.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldevia.adapters.FlickrGalleryAdapter;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.FlickrModel;
import com.raldevia.utilities.EncryptionUtils;
import com.jaldatro.NewsApp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrGalleryFragment extends SherlockFragment {
	
	private GridView gridview;
	private FlickrGalleryAdapter flickrGalleryAdapter;
	private ArrayList<FlickrModel> flickrGalleryItemArray;
	private View fragmentView;
	private int gallerySectionId;
	private int galleryOption;
	private String flickrUserName;
	private String flickrAPIKey;
	private String flickrAPISecret;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.gallery_fragment, container, false);
		
		// setupView runs only when appGuid is non-null, not the literal "null" and not empty;
		// otherwise the inflated layout is returned with no grid content.
		if(GlobalValues.appGuid != null && !GlobalValues.appGuid.equals("null") && !GlobalValues.appGuid.equals("")) {
			setupView();
		}
		
		return fragmentView;
	}
	
	public void setupView() {
		((MainActivity) getActivity()).setActionBarTitle(getArguments().getString("title"));
		// A fresh list and adapter are made on each setup and handed to the task, so the task's
		// results land in these instances.
		flickrGalleryItemArray = new ArrayList<FlickrModel>();
		gridview = (GridView) fragmentView.findViewById(R.id.gridView);
		flickrGalleryAdapter = new FlickrGalleryAdapter(getActivity());
		
		// The network task starts only if a Gallery row was found and all three values decoded
		// without throwing.
		if(getGallerySection()) {
			populateData();
		}
	}
	
	/*
     * Gets flickr gallery from local sqlite db
     */
    private boolean getGallerySection() {
    	// Stays false when no row matches or anything throws; the cursor is closed in finally
    	// either way.
    	boolean success = false;
    	Cursor c = null;
    	
    	try {
	    	// Query sqlite db Gallery table
	    	SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
	    	c = db.rawQuery("SELECT rowid, * FROM Gallery WHERE SectionContainerID = " + getArguments().getInt("sectionId"), null);
			
			// Only the first matching row is read; any further rows with the same
			// SectionContainerID are ignored.
			if (c.moveToFirst()) {
				gallerySectionId = c.getInt(c.getColumnIndex("rowid"));
				galleryOption = c.getInt(c.getColumnIndex("galleryOption"));
				flickrUserName = c.getString(c.getColumnIndex("flickrUserName"));
				flickrAPIKey = c.getString(c.getColumnIndex("flickrAPIKey"));
				flickrAPISecret = c.getString(c.getColumnIndex("flickrAPISecret"));
				
				// Decrypt encrypted flickr values
				flickrUserName = EncryptionUtils.decryptBase64String(flickrUserName);
				flickrAPIKey = EncryptionUtils.decryptBase64String(flickrAPIKey);
				flickrAPISecret = EncryptionUtils.decryptBase64String(flickrAPISecret);
	    		
    			// Reached only after all three decodes succeed, so an exception in any of them
    			// leaves the method returning false.
    			success = true;
    		}
    	} catch (Exception e) {
    		Log.e("FlickrGalleryFragment", "Error Getting Gallery - " + e.toString());
    		e.printStackTrace();
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}
    	
    	return success;
    }
    
    /*
     * Populates Gallery's GridView with flickr images
     */
	private void populateData() {
		try {
			// The task gets the field values as they are at this moment.
			GetFlickrPhotos getFlickrPhotos = new GetFlickrPhotos(flickrUserName, flickrAPIKey, flickrAPISecret, gridview, flickrGalleryItemArray, flickrGalleryAdapter);
			// doInBackground runs on a worker thread and onPostExecute then runs on the UI thread;
			// this catch sees only errors from creating or starting the task.
			getFlickrPhotos.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Async task that fetches flickr photos from url request and 
	 * adds the flickr photos to grid view
	 */
	private class GetFlickrPhotos extends AsyncTask<Void, Void, Void> {

		/**
		 * Ends at "method=" so that each request string, which starts with the API method name,
		 * can be appended to form the full URL.
		 */
		private String flickrBaseUrl = "https://api.flickr.com/services/rest/?method=";
		/**
		 * Stays empty if the user lookup fails, which leaves the user_id parameter of the photo
		 * request blank.
		 */
		private String flickrUserId = "";
		private String requestUserIdURL;
		private String requestPhotosetURL;
		private String flickrUserName;
		private String flickrAPIKey;
		private String flickrAPISecret;
		private GridView gridView;
		private ArrayList<FlickrModel> flickrGalleryItemArray;
		private FlickrGalleryAdapter flickrGalleryAdapter;
		private String jsonWithUserId;
		private String jsonWithPhotoDetails;
		private int numberOfImages = 0;
		
		public GetFlickrPhotos(String flickrUserName, String flickrAPIKey, String flickrAPISecret, 
				GridView gridView, ArrayList<FlickrModel> flickrGalleryItemArray, FlickrGalleryAdapter flickrGalleryAdapter) {
			
			this.flickrUserName = flickrUserName;
			this.flickrAPIKey = flickrAPIKey;
			this.flickrAPISecret = flickrAPISecret;
			this.gridView = gridview;
			this.flickrGalleryItemArray = flickrGalleryItemArray;
			this.flickrGalleryAdapter = flickrGalleryAdapter;
			
			// Uri.encode percent-encodes the user name, so a space becomes %20; the API key is
			// inserted unchanged.
			this.requestUserIdURL = "flickr.people.findByUsername&api_key=" + flickrAPIKey +
					"&username=" + Uri.encode(flickrUserName) + "&format=json&nojsoncallback=1";
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// If flickr id is enter instead of user name just take that as the flickr user id.
			if(flickrUserName.contains("@N")) {
				// A value such as "12345678@N02" is taken as the user id as it stands, skipping
				// the lookup request.
				flickrUserId = flickrUserName;
			}else {
				// Request json with FlickrId using the flickr user name entered
				jsonWithUserId = returnJSON(flickrBaseUrl + requestUserIdURL);
				
				try {
					// The body goes through org.json to extract "user" and is re-serialized for
					// Gson; an empty body from a failed request throws JSONException here, which
					// is logged while flickrUserId stays "".
					JSONObject jsonObject = new JSONObject(jsonWithUserId);
					
					JsonParser parser = new JsonParser();
					JsonObject o = parser.parse(jsonObject.getJSONObject("user").toString()).getAsJsonObject();
					flickrUserId = o.get("id").getAsString();	
					
				} catch (JSONException e) {
					Log.e("FlickrGalleryFragment", "Error parsing id - " + e.toString());
					e.printStackTrace();
				}
			}
			
			// Request photos with id
			requestPhotosetURL = "flickr.people.getPublicPhotos&api_key=" + flickrAPIKey +
					"&user_id=" + flickrUserId + "&extras=description&format=json&nojsoncallback=1";
			
			// Request json with flickr photos and their properties
			jsonWithPhotoDetails = returnJSON(flickrBaseUrl + requestPhotosetURL);
			
			try {
				JSONObject jsonObject = new JSONObject(jsonWithPhotoDetails);
				JsonParser parser = new JsonParser();
				// Get json objects with called photos
				JsonObject o = parser.parse(jsonObject.getJSONObject("photos").toString()).getAsJsonObject();
				
				// Get number of images are json object
				numberOfImages = o.get("total").getAsInt();
				
                // Get photos as json array
				JsonArray jArray = o.get("photo").getAsJsonArray();
				// Loop through the photos in array
				for (JsonElement obj : jArray) {
				    JsonObject object = obj.getAsJsonObject();
				    
				    // Get variables returned by json object for a photo
				    FlickrModel flickrModel = new FlickrModel();
				    // Each photo needs id, secret, server, farm, title and a description object
				    // with _content; the description is present because the request adds
				    // extras=description.
				    flickrModel.id = object.get("id").getAsString();
				    flickrModel.secret = object.get("secret").getAsString();
				    flickrModel.server = object.get("server").getAsString();
				    flickrModel.farm = object.get("farm").getAsInt();
				    flickrModel.title = object.get("title").getAsString();
				    flickrModel.description = object.get("description").getAsJsonObject().get("_content").getAsString();
				    
				    // Photos are appended in API order, so an index in this list matches the grid
				    // position used by the click handler.
				    flickrGalleryItemArray.add(flickrModel);
				}
				
				// The whole list is handed to the adapter once, after the loop.
				flickrGalleryAdapter.add(flickrGalleryItemArray);
				
			} catch (JSONException e) {
				Log.e("FlickrGalleryFragment", "Error parsing photoset - " + e.toString());
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);

			// Open a gallery item fragment with the image clicked on as the starting image
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	// The arguments carry the full list and the tapped index; "animate" is true for
		    	// any nonzero galleryOption, so 2 gives true and 0 gives false.
		    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    		SherlockFragment fragment = new GalleryItemFragment();
		    		Bundle args = new Bundle();
		    		args.putParcelableArrayList("GalleryItems", flickrGalleryItemArray);
		    		args.putBoolean("isFlickrGallery", true);
		    		args.putInt("StartPosition", position);
		    		args.putBoolean("animate", galleryOption != 0);
		    		fragment.setArguments(args);
		    		
		    		// change fragment to gallery item
		        	FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			        // Replacing frame_container and adding to the back stack lets Back return to
			        // this grid.
			        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commit();
			        
			        // Send analytics
			        SherlockFragmentActivity sherlockActivity = (SherlockFragmentActivity) getActivity();
		        	// Analytics receives the current action bar title and the id of the photo at
		        	// the tapped position.
		        	MainActivity.sendAnalytics(sherlockActivity.getSupportActionBar().getTitle().toString(), flickrGalleryItemArray.get(position).id);
		    	}
		    });
		
			// The adapter is attached only after the background work ends, so the grid stays empty
			// until then.
			gridView.setAdapter(flickrGalleryAdapter);
			flickrGalleryAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Lines of the body are joined without separators; a non-200 status or an I/O error
		 * returns "", which the callers' JSONObject constructors reject with JSONException.
		 */
		private String returnJSON(String request) {
			
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(request);
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					// InputStreamReader here uses the platform default charset.
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
				} else {
					Log.e("FlickrGalleryFragment", "Failed to get JSON object");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return builder.toString();

		}
    }
}
