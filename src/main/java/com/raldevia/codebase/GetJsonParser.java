/*
 * Turns one downloaded JSON app description into rows of a local SQLite database and reports
 * progress through broadcasts. dataParsing gets the shared database, reads each top-level section
 * array and hands it to a parse method for that section type. Each parse method maps items to
 * model objects with Gson, which reads only exposed fields, and writes them through matching
 * insert methods. Most insert methods update the row found by a key or insert a new one. A section
 * row goes into SectionContainer first, and its row id becomes the foreign key of the
 * type-specific table; nested subsections recurse through parseSubSections, while map subsections
 * are queued and written with the top-level geolocation array.
 */
package com.raldevia.codebase;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raldevia.databasemodel.AppSettingsModel;
import com.raldevia.databasemodel.ContactModel;
import com.raldevia.databasemodel.FeedbackModel;
import com.raldevia.databasemodel.GalleryItemModel;
import com.raldevia.databasemodel.GalleryModel;
import com.raldevia.databasemodel.GeolocationHolderModel;
import com.raldevia.databasemodel.GeolocationItemModel;
import com.raldevia.databasemodel.GeolocationModel;
import com.raldevia.databasemodel.HomeItemModel;
import com.raldevia.databasemodel.HomeModel;
import com.raldevia.databasemodel.ImageModel;
import com.raldevia.databasemodel.ListItemModel;
import com.raldevia.databasemodel.ListModel;
import com.raldevia.databasemodel.MediaModel;
import com.raldevia.databasemodel.RSSModel;
import com.raldevia.databasemodel.SectionContainer;
import com.raldevia.databasemodel.SimpleModel;
import com.raldevia.databasemodel.WebModel;
import com.raldevia.databasemodel.YoutubeModel;
import com.raldevia.enums.SectionType;
import com.raldevia.utilities.EncryptionUtils;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Keeps the raw JSON, the context used for broadcasts, the database handle and a queue of deferred
 * map subsections; the queue and handle persist across calls on the same instance.
 */
public class GetJsonParser {
	/**
	 * Raw JSON from the constructor; it is trimmed and read only in dataParsing.
	 */
	private String strJsonData;
	/**
	 * Stays null until dataParsing assigns it from the global database helper. Every insert method
	 * and the geolocation lookups dereference it, so dataParsing must run before any of them.
	 */
	private SQLiteDatabase sqldb = null;
	/**
	 * Used to send the progress broadcasts.
	 */
	private Context ctx;
	
	/**
	 * Map subsections collected by parseSubSections; the next top-level parseGeolocationItems call
	 * replays and clears it.
	 */
	private ArrayList<GeolocationHolderModel> geoHolder;

	// constructor to intialise this class with necessary variables
	public GetJsonParser(Context ctx, String strJson)
	{
		this.ctx = ctx;
		this.strJsonData = strJson;	
		
		// Starts empty so parseSubSections can add to it and parseGeolocationItems can test
		// isEmpty without a null check.
		geoHolder = new ArrayList<GeolocationHolderModel>();
	}

	
	/**
	 * Runs the whole import in a fixed order and returns true only if no exception escapes up to
	 * storing the version numbers. Each per-section parse method catches its own exceptions, so a
	 * bad item only ends that section type's loop, and dataParsing may still return true. Invalid
	 * JSON or a missing top-level key makes org.json throw here, which returns false and leaves
	 * the global version numbers unchanged.
	 */
	public boolean dataParsing()
	{
		try{
			
			// Must come before any parse call, since every insert method uses sqldb.
			sqldb = GlobalValues.getDatabaseHelper().getSQLDatabase();
			
			// trim drops surrounding whitespace and newlines before org.json parses the text.
			JSONObject jobj = new JSONObject(strJsonData.trim());
			
			// org.json reads the top-level keys; each section is then serialised again and parsed
			// by Gson's JsonParser, so the parse methods can bind Gson trees to model classes.
			JsonParser parser = new JsonParser();
			
			// Parse App Settings
			JsonObject appSettingsObject = parser.parse(jobj.getJSONObject("appSettings").toString()).getAsJsonObject();
			// Settings are upserted into a single row keyed by the app id; failures are logged
			// inside and parsing continues.
			this.parseAppSettings(appSettingsObject, ctx);
						
			// 55%
			updateParsingProgress(55);
			
			// Parse Simple Items
			JsonArray simpleArray = parser.parse(jobj.getJSONArray("homeItems").toString()).getAsJsonArray();
			// The top-level homeItems array holds Simple sections and is separate from the
			// homeItems array inside the home object read later. A parentId of -1 tells each
			// section parser to create its own SectionContainer row.
			this.parseSimpleItems(simpleArray, ctx, -1);
			
			// 60%
			updateParsingProgress(60);

			// Parse Contact Items
			JsonArray contactArray = parser.parse(jobj.getJSONArray("contactItems").toString()).getAsJsonArray();
			this.parseContactItems(contactArray, ctx, -1);
			
			// 65%
			updateParsingProgress(65);

			// Parse Feedback Items
			JsonArray feedbackArray = parser.parse(jobj.getJSONArray("feedbackItems").toString()).getAsJsonArray();
			this.parseFeedbackItems(feedbackArray, ctx, -1);

			// 70%
            updateParsingProgress(70);

			// Parse Web Items
			JsonArray webArray = parser.parse(jobj.getJSONArray("webItems").toString()).getAsJsonArray();
			this.parseWebItems(webArray, ctx, -1);

			// 75%
            updateParsingProgress(75);

        	// Parse Gallery Items
        	JsonArray galleryArray = parser.parse(jobj.getJSONArray("galleryItems").toString()).getAsJsonArray();
        	this.parseGalleryItems(galleryArray, ctx, -1);

        	// 80%
            updateParsingProgress(80);
                        
        	// Parse News Items
        	JsonArray listArray = parser.parse(jobj.getJSONArray("newsItems").toString()).getAsJsonArray();
        	// false marks these as top-level lists; parseListItems sends its own small progress
        	// steps while it runs.
        	this.parseListItems(listArray, ctx, -1, false);

        	// 85%
            updateParsingProgress(85);

        	// Parse RSS Items
        	JsonArray rssArray = parser.parse(jobj.getJSONArray("rssItems").toString()).getAsJsonArray();
        	this.parseRSSItems(rssArray, ctx, -1);

        	// 90%
            updateParsingProgress(90);

        	// Parse Youtube Items
        	JsonArray youtubeArray = parser.parse(jobj.getJSONArray("youtubeItems").toString()).getAsJsonArray();
        	this.parseYoutubeItems(youtubeArray, ctx, -1);

        	// 95%
            updateParsingProgress(95);
            
           // Parse Geolocation Items
           JsonArray geolocationArray = parser.parse(jobj.getJSONArray("geolocationItems").toString()).getAsJsonArray();
           Log.i("Parsing", "array = " + geolocationArray.toString());
           // Runs after every other section type is stored, because each geolocation data item is
           // resolved by looking up an existing SectionContainer row by tab_id. This top-level
           // call also first replays map subsections queued during the list parse.
           this.parseGeolocationItems(geolocationArray, ctx, -1, false);

           // Parse Home Items
           JsonObject homeObject = parser.parse(jobj.getJSONObject("home").toString()).getAsJsonObject();
           // The home object is parsed last among the sections; its items refer to data items only
           // by id.
           parseHomeItems(homeObject, ctx, -1);

           // 100%
            updateParsingProgress(100);

           // Insert into App Details Table
            this.insertDataIntoAppDetailsTable(jobj);
            // getInt reads the same keys used for AppDetails; a missing key throws into the catch
            // below and the method returns false.
            GlobalValues.currentVersionNumber = jobj.getInt("versionNumber");
            GlobalValues.currentEncryptionVersionNumber = jobj.getInt("encryptVersion");

            return true;
		}
		catch(Exception e)
		{
			// Any exception escaping above lands here; rows already written stay in the database
			// because nothing is rolled back.
			e.printStackTrace();
			return false;
		}		
	}


    /**
     * Broadcasts the percentage as an int extra named progress on the Update_Download_Progress
     * action; only receivers registered for that action receive it. Called from dataParsing and
     * parseListItems.
     */
    private void updateParsingProgress(int progress) {
        Intent intent = new Intent("Update_Download_Progress");
        intent.putExtra("progress", progress);
        ctx.sendBroadcast(intent);
    }

	/*
	 * function to get JSON string from http response 
	 */
	public String getJSONString(HttpResponse response) {
		// Expects an XML response whose first <string> element holds the JSON text. Returns null
		// when that element is missing or empty, and on XML configuration, parse, state or I/O errors.
		try {
			String strResponse = "";
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// With this feature set, a response that contains a DOCTYPE declaration fails to
				// parse with a SAXException, which returns null below.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Not every parser implementation supports this feature
			}
			DocumentBuilder bld = factory.newDocumentBuilder();
			Document document = bld.parse(response.getEntity().getContent());
			// Only the first <string> element is read; any later ones are ignored.
			NodeList nl = document.getElementsByTagName("string");
			Node el1 = nl.item(0);
			if (el1 == null || el1.getFirstChild() == null) {
				return null;
			}

			// Only the first child node's value is returned, so JSON split across several child
			// nodes would come back only in part.
			Node nd = el1.getFirstChild();
			strResponse = nd.getNodeValue();
			System.out.println("Node value : " + strResponse);

			return strResponse;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Binds the settings object to AppSettingsModel and upserts it. Any failure, including one
	 * thrown by the insert, is logged and swallowed, so dataParsing continues with the sections.
	 */
	public void parseAppSettings(JsonObject appSettingsJSON, Context ctx)
	{
		try
		{
			Gson gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.create();
			
			AppSettingsModel appSettingsModel = gson.fromJson(appSettingsJSON, AppSettingsModel.class);        
    	
			insertDataIntoAppSettingsTable(appSettingsModel);
		}
		catch(Exception e)
		{
			Log.e("GetJSONParser", "Exception thrown parsing app settings object - " + e.toString());
			e.printStackTrace();
		}
	}
        
    /**
     * For each simple section, stores the image and the featured image first so their row ids are
     * ready. A SectionContainer row is created only when parentId is -1; otherwise parentId is
     * reused, because parseSubSections has already created the container. An exception on any item
     * ends the loop and skips the rest of the array.
     */
    public void parseSimpleItems(JsonArray simpleJSON, Context ctx, long parentId)
    {
    	try
    	{
    		Gson gson = new GsonBuilder()
    		.excludeFieldsWithoutExposeAnnotation()
    		.create();
    		
    		// Go through the items in the parsed simpleJSON array
    		for(JsonElement simpleItem : simpleJSON)
    		{
    			SimpleModel simpleModel = gson.fromJson(simpleItem, SimpleModel.class);

    			JsonObject simpleObject = simpleItem.getAsJsonObject();
    			// The image may be JSON null, which gives -1 from getImageFromJSON, and the Simple
    			// row's imageId column is then left unset.
    			JsonElement image = simpleObject.get("image");
    			
    			// Get the image and insert into image table
    			long imageId = getImageFromJSON(image);
    			
    			// Get the featured image and insert into image table
    			JsonElement featuredImage = simpleObject.get("featuredImage");    			
    			long featuredImageId = getImageFromJSON(featuredImage);
    			     			    			    			    			
    			long sectionContainerId = parentId;
    			
    			// Subsection calls pass the container id from parseSubSections, so this branch
    			// runs only for top-level sections.
    			if(parentId==-1)
	    			// Insert into section container table
	    			sectionContainerId = insertIntoSectionContainerTable(simpleModel.tab_id, simpleModel.type, simpleModel.tabText, simpleModel.tabPosition, simpleModel.sortPosition, parentId, featuredImageId);
    			
    			// Insert into simple table
    			insertDataIntoSimpleItemsTable(simpleModel, sectionContainerId, imageId);    			
    		}    		
    	}
    	catch (Exception e)
    	{
    		Log.e("GetJSONParser", "Exception thrown parsing simple objects - " + e.toString());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Follows the simple-section pattern. The featured image id is stored on both the section
     * container and the Contact row, where the geolocation step later reads it as the map item's
     * image.
     */
    public void parseContactItems(JsonArray contactJSON, Context ctx, long parentId)
    {
    	try
    	{
    		Gson gson = new GsonBuilder()
    		.excludeFieldsWithoutExposeAnnotation()
    		.create();
    		
    		// Go through the items in the parsed contactJSON array
    		for(JsonElement contactItem : contactJSON)
    		{
    			ContactModel contactModel = gson.fromJson(contactItem, ContactModel.class);
    			JsonObject contactObject = contactItem.getAsJsonObject();
    			
    			// Get the featured image and insert into image table
    			JsonElement featuredImage = contactObject.get("featuredImage");    			
    			long featuredImageId = getImageFromJSON(featuredImage);
    			
    			long sectionContainerId = parentId;
    			
    			if(parentId==-1L)
    			{
	    			// Insert into section container table
	    			sectionContainerId = insertIntoSectionContainerTable(contactModel.tab_id, contactModel.type, contactModel.tabText, contactModel.tabPosition, contactModel.sortPosition, parentId, featuredImageId);
    			}    			
    			// Insert into contact table
    			insertDataIntoContactItemsTable(contactModel, sectionContainerId, featuredImageId);    			
    		}    		
    	}
    	catch (Exception e)
    	{
    		Log.e("GetJSONParser", "Exception thrown parsing contact objects - " + e.toString());
    		e.printStackTrace();
    	}    	
    }
    
    /**
     * Same section pattern; only the email reaches the Feedback table, and the featured image is
     * stored on the section container.
     */
    public void parseFeedbackItems(JsonArray feedbackJSON, Context ctx, long parentId)
    {
        try
        {
            Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();

            // Go through the items in the parsed feedbackJSON array
            for(JsonElement feedbackItem : feedbackJSON)
            {
                FeedbackModel feedbackModel = gson.fromJson(feedbackItem, FeedbackModel.class);
                JsonObject feedbackObject = feedbackItem.getAsJsonObject();

                // Get the featured image and insert into image table
                JsonElement featuredImage = feedbackObject.get("featuredImage");
                long featuredImageId = getImageFromJSON(featuredImage);
                
                long sectionContainerId = parentId;

                if(parentId==-1L)
                {
	                // Insert into section container table
	                sectionContainerId = insertIntoSectionContainerTable(feedbackModel.tab_id, feedbackModel.type, feedbackModel.tabText, feedbackModel.tabPosition, feedbackModel.sortPosition, parentId, featuredImageId);
                }
                // Insert into feedback table
                insertDataIntoFeedbackItemsTable(feedbackModel, sectionContainerId);
            }
        }
        catch (Exception e)
        {
            Log.e("GetJSONParser", "Exception thrown parsing feedback objects - " + e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * Same section pattern; the Web row stores only the web view URL.
	 */
	public void parseWebItems(JsonArray webJSON, Context ctx, long parentId)
	{
		try
		{
			Gson gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.create();
			
			// Go through the items in the parsed webJSON array
			for(JsonElement webItem : webJSON)
			{
				WebModel webModel = gson.fromJson(webItem, WebModel.class);
				JsonObject webObject = webItem.getAsJsonObject();
				
				// Get the featured image and insert into image table
    			JsonElement featuredImage = webObject.get("featuredImage");    			
    			long featuredImageId = getImageFromJSON(featuredImage);
    			
    			long sectionContainerId = parentId;
    			
    			if(parentId==-1)
    			{
    				// Insert into section container table
	    			sectionContainerId = insertIntoSectionContainerTable(webModel.tab_id, webModel.type, webModel.tabText, webModel.tabPosition, webModel.sortPosition, parentId, featuredImageId);
    			}
    			
    			// Insert into Web table
    			insertDataIntoWebItemsTable(webModel, sectionContainerId);
			}				
		}
		catch (Exception e)
		{
			Log.e("GetJSONParser", "Exception thrown parsing web objects - " + e.toString());
			e.printStackTrace();
		}
	}
				    
	/**
	 * Stores each gallery section and then each entry of its items array, taking the title, text
	 * and HTML from the theString field of nested objects. Items are upserted by their JSON id, so
	 * a repeat download updates rows instead of adding new ones. Any exception, such as a missing
	 * field, ends the loop over the whole array.
	 */
	public void parseGalleryItems(JsonArray galleryJSON, Context ctx, long parentId)
	{
		try
		{
			Gson gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.create();
			
			// Go through the items in the parsed galleryJSON array
			for(JsonElement galleryItem : galleryJSON)
			{
				GalleryModel galleryModel = gson.fromJson(galleryItem, GalleryModel.class);
				JsonObject galleryObject = galleryItem.getAsJsonObject();
				
				// Get the featured image and insert into image table
    			JsonElement featuredImage = galleryObject.get("featuredImage");    			
    			long featuredImageId = getImageFromJSON(featuredImage);
    			
    			long sectionContainerId = parentId;
    			
    			if(parentId==-1)
    			{
    				// Insert into section container table
	    			sectionContainerId = insertIntoSectionContainerTable(galleryModel.tab_id, galleryModel.type, galleryModel.tabText, galleryModel.tabPosition, galleryModel.sortPosition, parentId, featuredImageId);
    			}
    			
    			// Insert into data tables specific to gallery here as the insert for gallery returns the newly created Gallery id which is then passed to gallery items
    			long galleryParentId = insertDataIntoGalleryTable(galleryModel, sectionContainerId);
    					
    			// Insert into Gallery table
    			insertDataIntoGalleryTable(galleryModel, sectionContainerId);
    			
    			// Insert each gallery item into its table
    			JsonArray galleryItemsArray = galleryObject.getAsJsonArray("items");
    			
    			// Go through each gallery item
    			for(JsonElement galleryItemJSON : galleryItemsArray)
    			{
    			    JsonObject galleryItemObject = galleryItemJSON.getAsJsonObject();
    			    GalleryItemModel galleryItemModel = new GalleryItemModel();
    			    
    			    // ID
    			    galleryItemModel.tab_id = galleryItemObject.get("id").getAsLong();
    			    
    			    // Gallery title
    			    JsonElement galleryTitleObject = galleryItemObject.get("galleryTitle");
    			    JsonObject galleryTitleJO = galleryTitleObject.getAsJsonObject();
    			    galleryItemModel.galleryTitle = galleryTitleJO.get("theString").getAsString();
    			    
    			    // Gallery Text
    			    JsonElement galleryTextObject = galleryItemObject.get("galleryText");
    			    JsonObject galleryTextJO = galleryTextObject.getAsJsonObject();
    			    galleryItemModel.galleryText = galleryTextJO.get("theString").getAsString();
    			    
    			    // HTML
    			    JsonElement galleryTextHTMLObject = galleryItemObject.get("galleryTextHTML");
    			    JsonObject galleryTextHTMLJO = galleryTextHTMLObject.getAsJsonObject();
    			    galleryItemModel.galleryTextHTML = galleryTextHTMLJO.get("theString").getAsString();
    			    
    			    // Sort position
    			    galleryItemModel.sortPosition = Integer.parseInt(galleryItemObject.get("sortPosition").getAsString());
    			    
    			    // Get the gallery image and insert into the image table
    			    JsonElement galleryImage = galleryItemObject.get("galleryImage");
    			    galleryItemModel.imageId = getImageFromJSON(galleryImage); 			    

    			    // Get the geolocation
    			    JsonArray geoLocation = galleryItemObject.getAsJsonArray("geoLocation");

    			    // Each entry overwrites the coordinates, so the last geoLocation entry wins;
    			    // an empty array leaves the model's default values.
    			    for (JsonElement geoJSON : geoLocation)
    			    {
    			        JsonObject geoJO = geoJSON.getAsJsonObject();
    			        galleryItemModel.latitude = geoJO.get("latitude").getAsFloat();
    			        galleryItemModel.longitude = geoJO.get("longitude").getAsFloat();
    			    }

    			    galleryItemModel.parentId = galleryParentId;
    			    
    			    // Insert into the gallery item table
    			    insertDataIntoGalleryItemTable(galleryItemModel);
    			}    			    			
			}
		}
		catch (Exception e)
		{
			Log.e("GetJSONParser", "Exception thrown parsing gallery objects - " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stores each list section, its items, the media and videos of both items and list, and then
	 * any nested subsections. A container is created for top-level lists (parentId -1) and for
	 * subsection lists, whose parentId is the enclosing List row id. Progress rises by one for
	 * each fifth of the array: with 10 lists numberInPercent is 2, so progress steps through 81,
	 * 82, 83, 84 and 85.
	 */
	public void parseListItems(JsonArray listJson, Context ctx, long parentId, boolean isSubsection)
	{
		try
		{
		    int size = listJson.size();
	        // Integer division gives 0 for fewer than five lists; done is at least 1 when
	        // compared, so no steps are sent then, as with the one-element arrays from
	        // parseSubSections.
	        int numberInPercent = size / 5;
	        int done = 0;
	        int parsingProgressInt = 80;

			Gson gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.create();

			// Convert json array to object
			// Go through the items in the parsed listJSON array
			for(JsonElement listItem : listJson)
			{
				ListModel listModel = gson.fromJson(listItem, ListModel.class);

				JsonObject listObject = listItem.getAsJsonObject();

				// Get the featured image and insert into image table
    			JsonElement featuredImage = listObject.get("featuredImage");
    			long featuredImageId = getImageFromJSON(featuredImage);

    			long sectionContainerId = -1;

    			// isSubsection forces a container even though parentId is set, because
    			// parseSubSections does not create one for NEWS subsections.
    			if(parentId == -1 || isSubsection)
    			{
    				// Insert into section container table
	    			sectionContainerId = insertIntoSectionContainerTable(listModel.tab_id, listModel.type, listModel.tabText, listModel.tabPosition, listModel.sortPosition, parentId, featuredImageId);
    			}

    			// Insert into list table
    			long listParentId = insertDataIntoListTable(listModel, sectionContainerId);

    			// Insert each list item
    			JsonArray listItemsArray = listObject.getAsJsonArray("items");

    			// Go through each list item and insert into table
    			for(JsonElement listItemJSON : listItemsArray)
    			{
    				JsonObject listItemObject = listItemJSON.getAsJsonObject();

    				// Gson binds the exposed fields, and the nested or differently shaped fields
    				// below are then set by hand.
    				ListItemModel listItemModel = gson.fromJson(listItemObject, ListItemModel.class);

    				// Get the headline and insert
    				JsonElement headlineObject = listItemObject.get("headline");
    				JsonObject headlineJO = headlineObject.getAsJsonObject();
    				// headline and descriptionHTML come from the theString field of a nested
    				// object, while featuredText is a plain string.
    				listItemModel.headline = headlineJO.get("theString").getAsString();

    				// Get the featuredText and insert
    			    listItemModel.featuredText = listItemObject.get("featuredText").getAsString();

    			    // Get the descriptionHTML and insert
    			    JsonElement descriptionObject = listItemObject.get("descriptionHTML");
    			    JsonObject descriptionJO = descriptionObject.getAsJsonObject();
    			    listItemModel.descriptionHTML = descriptionJO.get("theString").getAsString();

    			    // Get the news image and insert into the image table
    			    JsonElement newsImage = listItemObject.get("newsImage");
    			    listItemModel.imageId = getImageFromJSON(newsImage);

                    // Links the item to the List row just upserted; the geolocation step finds
                    // list items by this parentId.
                    listItemModel.parentId = listParentId;

    			    // Get the geolocation
                    JsonArray geoLocation = listItemObject.getAsJsonArray("geoLocation");

                    // The last geoLocation entry wins; an empty array leaves the model defaults.
                    for (JsonElement geoJSON : geoLocation)
                    {
                        JsonObject geoJO = geoJSON.getAsJsonObject();
                        listItemModel.latitude = geoJO.get("latitude").getAsFloat();
                        listItemModel.longitude = geoJO.get("longitude").getAsFloat();
                    }

    			    // Insert into list item table
    				long listItemId = insertDataIntoListItemTable(listItemModel);

    				// Insert ListItem images into media table
    				JsonArray itemMediaArray = listItemObject.getAsJsonArray("media");
    				// Item images and item videos both go to Media with parentType ListItem and
    				// the item row id; the list-level arrays below use parentType List and the
    				// List row id.
    				for (JsonElement itemImage : itemMediaArray)
    				{
    				    MediaModel mediaModel = gson.fromJson(itemImage, MediaModel.class);
    				    mediaModel.parentId = listItemId;
    				    mediaModel.parentType = "ListItem";
    				    insertDataIntoMediaTable(mediaModel);
    				}

    				// Insert ListItem videos into media table
    				JsonArray itemVideoArray = listItemObject.getAsJsonArray("videos");
    				for (JsonElement itemVideo : itemVideoArray)
    				{
    				    MediaModel mediaModel = gson.fromJson(itemVideo, MediaModel.class);
    				    mediaModel.parentId = listItemId;
    				    mediaModel.parentType = "ListItem";
    				    insertDataIntoMediaTable(mediaModel);
    				}
    	    	}

    			// Insert videos into media table
    			JsonArray videosArray = listObject.getAsJsonArray("videos");
    			for (JsonElement videosItem : videosArray)
                {
    			    MediaModel mediaModel = gson.fromJson(videosItem, MediaModel.class);
    			    mediaModel.parentId = listParentId;
    			    mediaModel.parentType = "List";
    			    insertDataIntoMediaTable(mediaModel);
                }

    			// Insert images into media table
    			JsonArray mediaArray = listObject.getAsJsonArray("media");
    			for (JsonElement mediaItem : mediaArray)
                {
                    MediaModel mediaModel = gson.fromJson(mediaItem, MediaModel.class);
                    mediaModel.parentId = listParentId;
                    mediaModel.parentType = "List";
                    insertDataIntoMediaTable(mediaModel);
                }

    			// getAsJsonArray returns null when the key is absent, so a list without
    			// subSections skips the recursion.
    			JsonArray subsectionListArray = listObject.getAsJsonArray("subSections");

                if (subsectionListArray != null)
                {
                    // Subsections are stored with this List row id as their parent; a NEWS
                    // subsection comes back into parseListItems, so lists can nest to any depth.
                    parseSubSections(subsectionListArray, ctx, listParentId);
                }

                done = done + 1;
                // done resets after each step, so every further step needs another numberInPercent
                // lists.
                if (done == numberInPercent) {
                    parsingProgressInt = parsingProgressInt + 1;
                    updateParsingProgress(parsingProgressInt);
                    done = 0;
                }
			}
		}
		catch (Exception e)
		{
			Log.e("GetJSONParser", "Exception thrown parsing list objects - " + e.toString());
			e.printStackTrace();
		}
	}

    /**
     * Stores map sections. Each one gets a Geolocation row, and each entry in its dataItems names
     * another section by tab_id whose located content is copied into GeolocationItem rows. A
     * top-level call (fromNested false) first replays map subsections queued by parseSubSections,
     * passing their container ids so no new container is made for them. It then clears the queue
     * so they are not replayed again; waiting until now lets the referenced sections exist in
     * SectionContainer.
     */
    public void parseGeolocationItems(JsonArray geolocationJson, Context ctx, long parentId, boolean fromNested)
    {
        // Map sections found in subsections are parsed first, once the top level is reached
        if (fromNested == false && !geoHolder.isEmpty())
        {
            // The recursive calls pass fromNested true, so they never re-enter this block while it
            // iterates over the queue.
            for (int i=0; i < geoHolder.size(); i++)
            {
                GeolocationHolderModel model = geoHolder.get(i);
                parseGeolocationItems(model.itemArray, model.ctx, model.subsectionContainerId, true);
            }
            geoHolder.clear();
        }

        try
        {
            Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();

            // Convert json array to object
            // Go through the items in the parsed geolocationJson array
            for(JsonElement geolocationItem : geolocationJson)
            {
                GeolocationModel geolocationModel = gson.fromJson(geolocationItem, GeolocationModel.class);

                JsonObject geolocationObject = geolocationItem.getAsJsonObject();

                // Get the featured image and insert into image table
                JsonElement featuredImage = geolocationObject.get("featuredImage");
                long featuredImageId = getImageFromJSON(featuredImage);

                // For replayed subsections parentId is the container id from parseSubSections, so
                // no container is inserted.
                long sectionContainerId = parentId;
                if(parentId == -1)
                {
                    // Insert into section container table
                    sectionContainerId = insertIntoSectionContainerTable(geolocationModel.tab_id, geolocationModel.type, geolocationModel.tabText, geolocationModel.tabPosition, geolocationModel.sortPosition, parentId, featuredImageId);
                }

                // Insert into geolocation table
                long geolocationParentId = insertDataIntoGeolocationTable(geolocationModel, sectionContainerId);

                // Insert each geolocation item
                JsonArray geolocationItemsArray = geolocationObject.getAsJsonArray("dataItems");

                Cursor itemCursor;

                // Go through each geolocation item and insert into table
                for(JsonElement datItem : geolocationItemsArray)
                {
                    // Each dataItems element's JSON text is bound as the tab_id parameter; an
                    // element that matches no row is skipped.
                    itemCursor = sqldb.rawQuery("SELECT rowid, type, featuredImageId, tabText FROM SectionContainer WHERE tab_id = ?", new String[] { datItem.toString() });

                    if(itemCursor.moveToFirst())
                    {
                        int rowId = itemCursor.getInt(itemCursor.getColumnIndex("rowid"));
                        int type = itemCursor.getInt(itemCursor.getColumnIndex("type"));
                        String tabText = itemCursor.getString(itemCursor.getColumnIndex("tabText"));

                        // The stored section type picks which table the coordinates are read from.
                        // geolocationParentId is the Geolocation row id, and every resulting
                        // GeolocationItem row points to it.
                        parseIndividualGeolocationItems(rowId, geolocationParentId, SectionType.valueOf(type), tabText);
                    }
                    // The cursor is closed for every element, whether or not a row matched.
                    itemCursor.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies the located entries of one referenced section into GeolocationItem, choosing the
     * source table by type: list items for NEWS, the Contact row for CONTACT, gallery items for
     * GALLERY; other types add nothing. An entry is skipped when a coordinate is empty, unparsable
     * or exactly zero, or when it is inactive. Every call inserts new GeolocationItem rows and
     * never updates existing ones.
     */
    private void parseIndividualGeolocationItems(int rowid, long parentId, SectionType type, String tabText)
    {
        Cursor geolocationItemCursor;

        switch (type) {
            default:
                break;
            case NEWS:

                // The List row for this container gives the parentId that its ListItem rows carry.
                geolocationItemCursor = sqldb.rawQuery("SELECT rowid FROM List WHERE SectionContainerID = '" + rowid + "'", null);

                if (geolocationItemCursor.moveToFirst()) {
                    int parentID = geolocationItemCursor.getInt(geolocationItemCursor.getColumnIndex("rowid"));

                    Cursor listItemCursor = sqldb.rawQuery("SELECT * FROM ListItem WHERE parentId = " + parentID, null);

                    if (listItemCursor.moveToFirst())
                    {
                        do {

                            float latitude = 0.0f;
                            float longitude = 0.0f;

                            try {
                                String latString = listItemCursor.getString(listItemCursor.getColumnIndex("latitude"));
                                String longString = listItemCursor.getString(listItemCursor.getColumnIndex("longitude"));

                                // continue inside a do-while jumps to the moveToNext condition, so
                                // a skipped row still advances the cursor.
                                if (latString.equals("") || longString.equals(""))
                                    continue;

                                latitude = Float.parseFloat(listItemCursor.getString(listItemCursor.getColumnIndex("latitude")));
                                longitude = Float.parseFloat(listItemCursor.getString(listItemCursor.getColumnIndex("longitude")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A coordinate of exactly 0 on either axis counts as missing.
                            if (latitude == 0.0f || longitude == 0.0f)
                                continue;

                            GeolocationItemModel geolocationItemModel = new GeolocationItemModel();
                            geolocationItemModel.latitude = Float.parseFloat(listItemCursor.getString(listItemCursor.getColumnIndex("latitude")));
                            geolocationItemModel.longitude = Float.parseFloat(listItemCursor.getString(listItemCursor.getColumnIndex("longitude")));
                            geolocationItemModel.title = listItemCursor.getString(listItemCursor.getColumnIndex("headline"));
                            geolocationItemModel.imageId = listItemCursor.getInt(listItemCursor.getColumnIndex("imageId"));

                            geolocationItemModel.sectionContainerId = rowid;
                            geolocationItemModel.parentId = parentId;
                            geolocationItemModel.sectionType = SectionType.NEWSITEM;
                            // The item's own tab_id is kept with type NEWSITEM, so the map entry
                            // points at the list item rather than at the section.
                            geolocationItemModel.tab_id = listItemCursor.getInt(listItemCursor.getColumnIndex("tab_id"));

                            int isActive = listItemCursor.getInt(listItemCursor.getColumnIndex("isActive"));

                            if (isActive != 0)
                                insertDataIntoGeolocationItemTable(geolocationItemModel);

                        } while (listItemCursor.moveToNext());
                    }
                    listItemCursor.close();

                    // Subsection containers of this list carry the List row id as parentId, as
                    // stored through parseListItems and parseSubSections.
                    Cursor subsectionCursor = sqldb.rawQuery("SELECT rowid, * FROM SectionContainer WHERE parentId = " + parentID, null);

                    subsectionCursor.getCount();

                    if(subsectionCursor.moveToFirst())
                    {
                        do {
                            int rowId = subsectionCursor.getInt(subsectionCursor.getColumnIndex("rowid"));
                            int t = subsectionCursor.getInt(subsectionCursor.getColumnIndex("type"));

                            // Only stored types 1, 2 and 3 are followed; the recursive call keeps
                            // the same Geolocation parentId, so nested entries join this map.
                            if (t == 1 || t == 2 || t == 3)
                                parseIndividualGeolocationItems(rowId, parentId, SectionType.valueOf(t), subsectionCursor.getString(subsectionCursor.getColumnIndex("tabText")));

                        }while(subsectionCursor.moveToNext());
                    }

                    subsectionCursor.close();
                }

                geolocationItemCursor.close();
                break;

            case CONTACT:

                // Only the first Contact row for the container is used.
                geolocationItemCursor = sqldb.rawQuery("SELECT * FROM Contact WHERE SectionContainerID = '" + rowid + "'", null);

                if(geolocationItemCursor.moveToFirst())
                {
                    float latitude = 0.0f;
                    float longitude = 0.0f;

                    try {
                        String latString = geolocationItemCursor.getString(geolocationItemCursor.getColumnIndex("latitude"));
                        String longString = geolocationItemCursor.getString(geolocationItemCursor.getColumnIndex("longitude"));

                        // Contact coordinates are stored encrypted
                        if (!latString.equals("") && !longString.equals(""))
                        {
                            // Contact coordinates are decrypted from base64 before parsing; a
                            // failure leaves zeros and the contact is skipped.
                            latitude = Float.parseFloat(EncryptionUtils.decryptBase64String(latString));
                            longitude = Float.parseFloat(EncryptionUtils.decryptBase64String(longString));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (latitude != 0.0f && longitude != 0.0f)
                    {
                        GeolocationItemModel geolocationItemModel = new GeolocationItemModel();
                        geolocationItemModel.latitude = latitude;
                        geolocationItemModel.longitude = longitude;
                        // A contact has no headline, so the section's tabText becomes the map
                        // title.
                        geolocationItemModel.title = tabText;
                        geolocationItemModel.imageId = geolocationItemCursor.getInt(geolocationItemCursor.getColumnIndex("featuredImageId"));

                        geolocationItemModel.sectionContainerId = rowid;
                        geolocationItemModel.parentId = parentId;
                        geolocationItemModel.sectionType = SectionType.CONTACT;

                        // For contacts the active flag comes from the section container row,
                        // whereas list and gallery items use their own isActive column.
                        Cursor checkContactSCCursor = sqldb.rawQuery("SELECT rowid,* FROM SectionContainer WHERE rowid = '" + rowid + "'", null);

                        if(checkContactSCCursor.moveToFirst())
                        {
                            int isActive = checkContactSCCursor.getInt(checkContactSCCursor.getColumnIndex("isActive"));

                            if(isActive != 0)
                                // Insert into geolocation item table
                                insertDataIntoGeolocationItemTable(geolocationItemModel);
                        }
                        checkContactSCCursor.close();
                    }
                }
                geolocationItemCursor.close();
                break;

            case GALLERY:

                // The Gallery row for this container gives the parentId stored on its GalleryItems
                // rows.
                geolocationItemCursor = sqldb.rawQuery("SELECT rowid FROM Gallery WHERE SectionContainerID = '" + rowid + "'", null);

                if (geolocationItemCursor.moveToFirst())
                {
                    int galleryParentID = geolocationItemCursor.getInt(geolocationItemCursor.getColumnIndex("rowid"));
                    Cursor galleryItemCursor = sqldb.rawQuery("SELECT * FROM GalleryItems WHERE parentId = " + galleryParentID, null);

                    if (galleryItemCursor.moveToFirst())
                    {
                        do {
                            float latitude = 0.0f;
                            float longitude = 0.0f;

                            try {
                                String latString = galleryItemCursor.getString(galleryItemCursor.getColumnIndex("latitude"));
                                String longString = galleryItemCursor.getString(galleryItemCursor.getColumnIndex("longitude"));

                                // As in the list case, continue still reaches the moveToNext
                                // condition of the do-while.
                                if (latString.equals("") || longString.equals(""))
                                    continue;

                                latitude = Float.parseFloat(galleryItemCursor.getString(galleryItemCursor.getColumnIndex("latitude")));
                                longitude = Float.parseFloat(galleryItemCursor.getString(galleryItemCursor.getColumnIndex("longitude")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (latitude == 0.0f || longitude == 0.0f)
                                continue;

                            GeolocationItemModel geolocationItemModel = new GeolocationItemModel();
                            geolocationItemModel.latitude = Float.parseFloat(galleryItemCursor.getString(galleryItemCursor.getColumnIndex("latitude")));
                            geolocationItemModel.longitude = Float.parseFloat(galleryItemCursor.getString(galleryItemCursor.getColumnIndex("longitude")));
                            geolocationItemModel.title = galleryItemCursor.getString(galleryItemCursor.getColumnIndex("galleryTitle"));
                            geolocationItemModel.imageId = galleryItemCursor.getInt(galleryItemCursor.getColumnIndex("imageId"));

                            geolocationItemModel.sectionContainerId = rowid;
                            geolocationItemModel.parentId = parentId;
                            geolocationItemModel.sectionType = SectionType.GALLERYITEM;
                            geolocationItemModel.tab_id = galleryItemCursor.getInt(galleryItemCursor.getColumnIndex("tab_id"));

                            int isActive = galleryItemCursor.getInt(galleryItemCursor.getColumnIndex("isActive"));

                            if (isActive != 0)
                                // Insert into geolocation item table
                                insertDataIntoGeolocationItemTable(geolocationItemModel);

                        } while (galleryItemCursor.moveToNext());
                    }
                    galleryItemCursor.close();
                }

                geolocationItemCursor.close();
                break;
        }
    }

    /**
     * Same section pattern; the RSS row stores only the feed URL.
     */
    public void parseRSSItems(JsonArray rssJSON, Context ctx, long parentId)
    {
        try
        {
            Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();

            // Go through the items in the parsed rssJSON array
            for(JsonElement rssItem : rssJSON)
            {
                RSSModel rssModel = gson.fromJson(rssItem, RSSModel.class);
                JsonObject rssObject = rssItem.getAsJsonObject();
                
                // Get the featured image and insert into image table
    			JsonElement featuredImage = rssObject.get("featuredImage");    			
    			long featuredImageId = getImageFromJSON(featuredImage);
    			
    			long sectionContainerId = parentId;
    			
    			if(parentId==-1)
    			{
	    			// Insert into section container table
	    			sectionContainerId = insertIntoSectionContainerTable(rssModel.tab_id, rssModel.type, rssModel.tabText, rssModel.tabPosition, rssModel.sortPosition, parentId, featuredImageId);
    			}
    			
    			// Insert into RSS table
    			insertDataIntoRSSItemsTable(rssModel, sectionContainerId);    			
            }
        }
        catch (Exception e)
        {
            Log.e("GetJSONParser", "Exception thrown parsing rss objects - " + e.toString());
            e.printStackTrace();
        }
    }
        
    /**
     * Same section pattern; the Youtube row stores only the channel.
     */
    public void parseYoutubeItems(JsonArray youtubeJSON, Context ctx, long parentId)
    {
        try
        {
            Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();

            // Go through the items in the parsed youtubeJSON array
            for(JsonElement youtubeItem : youtubeJSON)
            {
                YoutubeModel youtubeModel = gson.fromJson(youtubeItem, YoutubeModel.class);
                JsonObject youtubeObject = youtubeItem.getAsJsonObject();
                
                // Get the featured image and insert into image table
    			JsonElement featuredImage = youtubeObject.get("featuredImage");    			
    			long featuredImageId = getImageFromJSON(featuredImage);
    			
    			long sectionContainerId = parentId;
    			
    			if(parentId==-1)
    			{
	    			// Insert into section container table
	    			sectionContainerId = insertIntoSectionContainerTable(youtubeModel.tab_id, youtubeModel.type, youtubeModel.tabText, youtubeModel.tabPosition, youtubeModel.sortPosition, parentId, featuredImageId);
    			}
    			
    			// Insert into Youtube table
    			insertDataIntoYoutubeItemsTable(youtubeModel, sectionContainerId);    			
            }
        }
        catch (Exception e)
        {
            Log.e("GetJSONParser", "Exception thrown parsing youtube objects - " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Inserts one Home row and then one HomeItem row for each entry of its homeItems array, each
     * pointing at the new Home id. No existing Home row is looked up, so each call adds rows; an
     * exception stops the remaining items.
     */
    public void parseHomeItems(JsonObject homeJSON, Context ctx, long parentId)
    {
        try
        {
            Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();

            // Home item
            HomeModel homeModel = gson.fromJson(homeJSON, HomeModel.class);

            // Insert into home table
            long homeId = insertDataIntoHomeTable(homeModel);

            // Insert home items
            JsonArray homeItemArray = homeJSON.getAsJsonArray("homeItems");
            // Go through the items in the parsed homeItems array
            for(JsonElement homeItemJSON : homeItemArray)
            {
                HomeItemModel homeItemModel = gson.fromJson(homeItemJSON, HomeItemModel.class);
                homeItemModel.parentId = homeId;

                // Insert into home item table
                insertDataIntoHomeItemTable(homeItemModel);
            }
        }
        catch (Exception e)
        {
            Log.e("GetJSONParser", "Exception thrown parsing home objects - " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Dispatches each subsection by its stored type, wrapping it in a one-element JsonArray so the
     * array-based section parsers can be reused. NEWS subsections create their own container
     * inside parseListItems. For other types the container is created here with parentId and its
     * id is passed down, so the callee does not create another. MAP subsections are only queued,
     * TWITTER ones are ignored, and an exception stops the rest of the array.
     */
    public void parseSubSections(JsonArray subSectionArray, Context ctx, long parentId)
    {
        try
        {
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            // Go through the subsections and send data to each parseFunction
            for(JsonElement itemObject : subSectionArray)
            {
                SectionContainer sectionContainer = gson.fromJson(itemObject, SectionContainer.class);
                // Converts the stored int type into the enum used by the branches below.
                SectionType type = SectionType.valueOf(sectionContainer.type);

                JsonArray itemArray = new JsonArray();
                // The same element is added, so the section parser reads the fields that were just
                // bound here.
                itemArray.add(itemObject);

                if (type == SectionType.NEWS)
                {
                    parseListItems(itemArray, ctx, parentId, true);
                }
                else
                {
                    JsonObject SCJO = itemObject.getAsJsonObject();
                    JsonElement featuredImageObject = SCJO.get("featuredImage");

                    // Get the image and insert into image table
                    long featuredImageId = getImageFromJSON(featuredImageObject);

                    // parentId is the List row id of the enclosing list, which the geolocation
                    // step later uses to find these containers.
                    long subSectionContainerId = insertIntoSectionContainerTable(sectionContainer.tab_id, sectionContainer.type, sectionContainer.tabText, sectionContainer.tabPosition, sectionContainer.sortPosition, parentId,  featuredImageId);

                    switch (type)
                    {
                        case SIMPLE: // Simple sections
                            parseSimpleItems(itemArray, ctx, subSectionContainerId);
                            break;
                        case RSS:
                            parseRSSItems(itemArray, ctx, subSectionContainerId);
                            break;
                        case FEEDBACK:
                            parseFeedbackItems(itemArray, ctx, subSectionContainerId);
                            break;
                        case CONTACT:
                            parseContactItems(itemArray, ctx, subSectionContainerId);
                            break;
                        case WEB:
                            parseWebItems(itemArray, ctx, subSectionContainerId);
                            break;
                        case GALLERY:
                            parseGalleryItems(itemArray, ctx, subSectionContainerId);
                            break;
                        case YOUTUBE:
                            parseYoutubeItems(itemArray, ctx, subSectionContainerId);
                            break;
                        case MAP:
                            // Map subsections are parsed later, together with the top level geolocation items
                            GeolocationHolderModel geolocationHolderModel = new GeolocationHolderModel();
                            geolocationHolderModel.itemArray = itemArray;
                            geolocationHolderModel.subsectionContainerId = subSectionContainerId;
                            // The queued entry is written by the next top-level
                            // parseGeolocationItems call, which dataParsing makes after the lists
                            // are parsed.
                            geoHolder.add(geolocationHolderModel);
                            break;
                        case TWITTER:
                            break;
                        default:
                            Log.e("GetJSONParser", "Trying to parse subsection with unrecognised type");
                            break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("GetJSONParser", "Exception thrown parsing subsection objects - " + e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * Upserts the AppDetails row for the current app guid with the version numbers and app name;
	 * errors are logged and swallowed, so dataParsing carries on.
	 */
	public void insertDataIntoAppDetailsTable(JSONObject jobj) {
		
		try {
				ContentValues contentValues = new ContentValues();

				contentValues.put("versionNumber", jobj.getInt("versionNumber"));
				contentValues.put("encryptVersion", jobj.getInt("encryptVersion"));
				contentValues.put("appName", jobj.getString("appName"));
				contentValues.put("appguid", GlobalValues.appGuid);
				
				Cursor c = sqldb.rawQuery("SELECT rowid FROM AppDetails WHERE appguid = '" + GlobalValues.appGuid + "'", null);
				
				if(c.moveToFirst())
		        {
					int appDetailsID = c.getInt(c.getColumnIndex("rowid"));
					
					sqldb.update("AppDetails", contentValues, "rowid =" + appDetailsID, null);
		        }
				else
				{
					// Insert into database
					sqldb.insert("AppDetails", null, contentValues);
				}
				
				c.close();
		} catch (Exception e) {
			Log.e("GetJSONParser", "Error In App Details - " + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Upserts one AppSettings row per app id and stores showHomePage as 1 or 0. Exceptions are not
	 * caught here and reach parseAppSettings.
	 */
	public void insertDataIntoAppSettingsTable(AppSettingsModel appSettingsModel)
	{
		ContentValues contentValues = new ContentValues();
    	contentValues.put("AppID", GlobalValues.appGuid);
    	contentValues.put("showHomePage", (appSettingsModel.showHomePage ? 1 : 0));
    	contentValues.put("googleAnalytics", appSettingsModel.googleAnalytics);
    	contentValues.put("headerColour", appSettingsModel.headerColour);
        contentValues.put("pageArticleLayout", appSettingsModel.pageArticleLayout);
    	
    	Cursor c = sqldb.rawQuery("SELECT rowid FROM AppSettings WHERE AppID = '" + GlobalValues.appGuid + "'", null);
    	
    	// If there is already a row for this app ID
    	if(c.moveToFirst())
    	{
    		int appSettingID = c.getInt(c.getColumnIndex("rowid"));
    		
    		//Update database
    		sqldb.update("AppSettings", contentValues, "rowid =" + appSettingID, null);
    	}
    	else
    	{
    		// Insert into database
    		sqldb.insert("AppSettings", null, contentValues);
    	}
    	
    	c.close();
	}

	/**
	 * Upserts a section keyed by app id and tab_id and returns its row id, which each
	 * type-specific table stores as SectionContainerID. Every write marks the row active. parentId
	 * and featuredImageId are written only when not -1; on update, columns left out keep their old
	 * values, so a section whose image is now null keeps its earlier featuredImageId.
	 */
	public long insertIntoSectionContainerTable(long tab_id, int type, String tabText, int tabPosition, int sortPosition, long parentId, long featuredImageId)
	{
		long sectionContainerId;
    	
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("AppID", GlobalValues.appGuid);
    	contentValues.put("isActive", 1);
    	contentValues.put("tab_id", tab_id);
    	contentValues.put("tabPosition", tabPosition);
    	contentValues.put("sortPosition", sortPosition);
    	contentValues.put("tabText", tabText);
    	contentValues.put("type", type);
    	
    	if(parentId!=-1)
    		contentValues.put("parentId", parentId);
    	
    	if(featuredImageId!=-1)
    		contentValues.put("featuredImageId", featuredImageId);
    	
    	// The lookup is scoped to this app, so the same tab_id under another AppID gets its own
    	// row.
    	Cursor c = sqldb.rawQuery("SELECT rowid FROM SectionContainer WHERE AppID = '" + GlobalValues.appGuid + "' AND tab_id = '" + tab_id + "'", null);
    	
    	if(c.moveToFirst())
    	{
    		int rowId = c.getInt(c.getColumnIndex("rowid"));
    		
    		sqldb.update("SectionContainer", contentValues, "rowid = " + rowId, null);
    		
    		sectionContainerId = rowId;
    	}
    	else
    	{    	
    		sectionContainerId = sqldb.insert("SectionContainer", null, contentValues);
    	}
    	c.close();
    	
    	return sectionContainerId;
	}
	
	/**
	 * Upserts the Simple row of a section; an imageId of -1 leaves the column out, so an update
	 * keeps any earlier image.
	 */
	public void insertDataIntoSimpleItemsTable(SimpleModel simpleModel, long sectionContainerId, long imageId)
	{
		ContentValues contentValues = new ContentValues();
    	contentValues.put("SectionContainerID", sectionContainerId);
        contentValues.put("includeImageInLayout", simpleModel.includeImageInLayout);
        contentValues.put("includeTitleInLayout", simpleModel.includeTitleInLayout);
        contentValues.put("includeTextInLayout", simpleModel.includeTextInLayout);
        contentValues.put("imagePosition", simpleModel.imagePosition);
        contentValues.put("titlePosition", simpleModel.titlePosition);
        contentValues.put("textPosition", simpleModel.textPosition);
        
    	contentValues.put("title", simpleModel.title);
    	contentValues.put("text", simpleModel.text);
    	contentValues.put("textHTML", simpleModel.textHTML);
    	contentValues.put("featuredText", simpleModel.featuredText);

    	if(imageId != -1)
    		contentValues.put("imageId", imageId);
    	
    	Cursor c = sqldb.rawQuery("SELECT rowid FROM Simple WHERE SectionContainerID = '" + sectionContainerId + "'", null);
    	
    	// If there is already a row for this section
    	if(c.moveToFirst())
    	{
    		// Get row id
    		int simpleRowID = c.getInt(c.getColumnIndex("rowid"));
    		    		
    		//Update database
    		sqldb.update("Simple", contentValues, "rowid = " + simpleRowID, null);
    	}
    	else
    		sqldb.insert("Simple", null, contentValues);                        
    	
    	c.close();
	}

    /**
     * Upserts the Contact row. The coordinates are stored as received and are decrypted later by
     * the geolocation step. The featured image id is written even when it is -1.
     */
    public void insertDataIntoContactItemsTable(ContactModel contactModel, long sectionContainerId, long featuredImageId)
    {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("SectionContainerID", sectionContainerId);
        contentValues.put("city", contactModel.city);
        contentValues.put("companyName", contactModel.companyName);
        contentValues.put("country", contactModel.country);
        contentValues.put("countyState", contactModel.countyState);
        contentValues.put("email", contactModel.email);
        contentValues.put("houseNumber", contactModel.houseNumber);
        contentValues.put("latitude", contactModel.latitude);
        contentValues.put("longitude", contactModel.longitude);
        contentValues.put("phoneLandline", contactModel.phoneLandline);
        contentValues.put("phoneMobile", contactModel.phoneMobile);
        contentValues.put("postcode", contactModel.postcode);
        contentValues.put("street", contactModel.street);
        contentValues.put("url", contactModel.url);

        contentValues.put("featuredImageId", featuredImageId);

    	Cursor c = sqldb.rawQuery("SELECT rowid FROM Contact WHERE SectionContainerID = '" + sectionContainerId + "'", null);
    	
    	// If there is already a row for this section
    	if(c.moveToFirst())
    	{
    		// Get row id
    		int contactRowID = c.getInt(c.getColumnIndex("rowid"));
    		    		
    		//Update database
    		sqldb.update("Contact", contentValues, "rowid = " + contactRowID, null);
    	}
    	else
    		sqldb.insert("Contact", null, contentValues);                        
    	
    	c.close();
    }
    
    /**
     * Upsert keyed by container id, storing only the email.
     */
    public void insertDataIntoFeedbackItemsTable(FeedbackModel feedbackModel, long sectionContainerId)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("SectionContainerID", sectionContainerId);
        contentValues.put("email", feedbackModel.email);

        Cursor c = sqldb.rawQuery("SELECT rowid FROM Feedback WHERE SectionContainerID = '" + sectionContainerId + "'", null);

        // If there is already a row for this section
        if(c.moveToFirst())
        {
            // Get row id
            int feedbackRowID = c.getInt(c.getColumnIndex("rowid"));

            //Update database
            sqldb.update("Feedback", contentValues, "rowid = " + feedbackRowID, null);
        }
        else
            sqldb.insert("Feedback", null, contentValues);

        c.close();
    }

    /**
     * Upsert keyed by container id, storing only the web view URL.
     */
    public void insertDataIntoWebItemsTable(WebModel webModel, long sectionContainerId)
	{
		ContentValues contentValues = new ContentValues();
    	contentValues.put("SectionContainerID", sectionContainerId);
    	contentValues.put("webViewURL", webModel.webViewURL);
    	
    	Cursor c = sqldb.rawQuery("SELECT rowid FROM Web WHERE SectionContainerID = '" + sectionContainerId + "'", null);
    	
    	// If there is already a row for this section
    	if(c.moveToFirst())
    	{
    		// Get row id
    		int webRowID = c.getInt(c.getColumnIndex("rowid"));
    		    		
    		//Update database
    		sqldb.update("Web", contentValues, "rowid = " + webRowID, null);
    	}
    	else
    		sqldb.insert("Web", null, contentValues);
    	
    	c.close();
	}

    /**
     * Upserts the Gallery row of a section and returns its row id for use as the items' parentId;
     * a second call with the same container id updates the same row and returns the same id.
     */
    public long insertDataIntoGalleryTable(GalleryModel galleryModel, long sectionContainerId)
    {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("SectionContainerID", sectionContainerId);

    	contentValues.put("flickrOption", galleryModel.flickrOption);
    	contentValues.put("flickrId", galleryModel.flickrId);
    	contentValues.put("flickrAPISecret", galleryModel.flickrAPISecret);
    	contentValues.put("flickrAPIKey", galleryModel.flickrAPIKey);
    	contentValues.put("flickrUserName", galleryModel.flickrUserName);
    	contentValues.put("galleryOption", galleryModel.galleryOption);
    	
    	Cursor c = sqldb.rawQuery("SELECT rowid FROM Gallery WHERE SectionContainerID = '" + sectionContainerId + "'", null);
    	
    	long galleryContainerId;
    	
    	// If there is already a row for this section
    	if(c.moveToFirst())
    	{
    		// Get row id
    		int galleryRowID = c.getInt(c.getColumnIndex("rowid"));
    		    		
    		//Update database
    		sqldb.update("Gallery", contentValues, "rowid = " + galleryRowID, null);
    		
    		galleryContainerId = galleryRowID;
    	}
    	else
    	{
    		galleryContainerId = sqldb.insert("Gallery", null, contentValues);
    	}
    	
    	c.close();
    	
    	return galleryContainerId;
    }
    
    /**
     * Upserts a gallery item keyed only by tab_id, not by app id or parent, and marks it active.
     */
    public void insertDataIntoGalleryItemTable(GalleryItemModel galleryItemModel)
    {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("AppID", GlobalValues.appGuid);
    	contentValues.put("tab_id", galleryItemModel.tab_id);
    	contentValues.put("isActive", 1);
    	contentValues.put("galleryTitle", galleryItemModel.galleryTitle);
    	contentValues.put("galleryText", galleryItemModel.galleryText);
    	contentValues.put("galleryTextHTML", galleryItemModel.galleryTextHTML);
    	contentValues.put("parentId", galleryItemModel.parentId);
    	contentValues.put("sortPosition", galleryItemModel.sortPosition);
    	contentValues.put("imageId", galleryItemModel.imageId);
    	contentValues.put("latitude", galleryItemModel.latitude);
    	contentValues.put("longitude", galleryItemModel.longitude);
    	
    	Cursor c = sqldb.rawQuery("SELECT rowid FROM GalleryItems WHERE tab_id = '" + galleryItemModel.tab_id + "'", null);
    	
    	// If there is already a row for this section
    	if(c.moveToFirst())
    	{
    		// Get row id
    		int galleryItemRowID = c.getInt(c.getColumnIndex("rowid"));
    		
    		//Update database
    		sqldb.update("GalleryItems", contentValues, "rowid = " + galleryItemRowID, null);
    	}
    	else
    	{
    		sqldb.insert("GalleryItems", null, contentValues);
    	}
    	c.close();
    }

    /**
     * Upserts the List row of a section and returns its row id. For example, displayHero false
     * with layout 1 stores 1. With displayHero true, layout 1 stores 5, and layout 0 or any other
     * value stores 4.
     */
    public long insertDataIntoListTable(ListModel listModel, long sectionContainerId)
    {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("SectionContainerID", sectionContainerId);
    	
    	// The heros have been split into two different values so need mapping to easy lookup of correct layout
    	if (listModel.displayHero == false)
    	    contentValues.put("layout", listModel.layout);
    	else
    	{
            if (listModel.layout == 0)
                contentValues.put("layout", 4);
            else if (listModel.layout == 1)
                contentValues.put("layout", 5);
            else
                contentValues.put("layout", 4);
    	}
    	
        Cursor c = sqldb.rawQuery("SELECT rowid FROM List WHERE SectionContainerID = '" + sectionContainerId + "'", null);

        long listContainerId;

        // If there is already a row for this section
        if(c.moveToFirst())
        {
            // Get row id
            int listRowID = c.getInt(c.getColumnIndex("rowid"));

            // Update database
            sqldb.update("List", contentValues, "rowid = " + listRowID, null);

            listContainerId = listRowID;
        }
        else
        {
            listContainerId =  sqldb.insert("List", null, contentValues);
        }

    	c.close();
    	
        return listContainerId;
    }
    
    /**
     * Upserts a list item keyed only by tab_id and returns its row id, which its media rows use as
     * parentId; eventFlag is stored as 1 or 0.
     */
    public long insertDataIntoListItemTable(ListItemModel listItemModel)
    {
        ContentValues contentValues = new ContentValues();
    	contentValues.put("AppID", GlobalValues.appGuid);
    	contentValues.put("tab_id", listItemModel.tab_id);
    	contentValues.put("isActive", 1);
    	contentValues.put("headline", listItemModel.headline);
    	contentValues.put("descriptionHTML", listItemModel.descriptionHTML);
    	contentValues.put("eventFlag", (listItemModel.eventFlag ? 1 : 0));
    	contentValues.put("eventDate", listItemModel.eventDate);
    	contentValues.put("sortPosition", listItemModel.sortPosition);
    	contentValues.put("parentId", listItemModel.parentId);
    	contentValues.put("imageId", listItemModel.imageId);
    	contentValues.put("latitude", listItemModel.latitude);
    	contentValues.put("longitude", listItemModel.longitude);
    	contentValues.put("featuredText", listItemModel.featuredText);

    	Cursor c = sqldb.rawQuery("SELECT rowid FROM ListItem WHERE tab_id = '" + listItemModel.tab_id + "'", null);
    	
    	long listItemId;
    	
    	// If there is already a row for this section
    	if(c.moveToFirst())
    	{
    		// Get row id
    		int listItemRowID = c.getInt(c.getColumnIndex("rowid"));
    		
    		//Update database
    		sqldb.update("ListItem", contentValues, "rowid = " + listItemRowID, null);
    		
    		listItemId = listItemRowID;
    	}
    	else
    	{
    	    // Insert into database
    		listItemId = sqldb.insert("ListItem", null, contentValues);
    	}
    	
    	c.close();    	
    	return listItemId;
    }

    /**
     * Upserts the Geolocation row of a section and returns its row id, which every GeolocationItem
     * of that map uses as parentId.
     */
    public long insertDataIntoGeolocationTable(GeolocationModel model, long sectionContainerId)
    {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("SectionContainerId", sectionContainerId);
    	contentValues.put("displayNearest", model.displayNearest);
        contentValues.put("displayAR", model.displayAR);

        Cursor c = sqldb.rawQuery("SELECT rowid FROM Geolocation WHERE SectionContainerID = '" + sectionContainerId + "'", null);

        long geolocationContainerId;

        // If there is already a row for this section
        if(c.moveToFirst())
        {
            // Get row id
            int geolocationRowID = c.getInt(c.getColumnIndex("rowid"));

            // Update database
            sqldb.update("Geolocation", contentValues, "rowid = " + geolocationRowID, null);

            geolocationContainerId = geolocationRowID;
        }
        else
        {
            // Insert into database
            geolocationContainerId =  sqldb.insert("Geolocation", null, contentValues);
        }

        c.close();

        return geolocationContainerId;
    }

    /**
     * Always inserts and returns the new row id, without looking for an existing row; the section
     * type is converted through SectionType.valueOf before it is stored.
     */
    public long insertDataIntoGeolocationItemTable(GeolocationItemModel model)
    {
    	ContentValues contentValues = new ContentValues();
        contentValues.put("isActive", 1);
    	contentValues.put("AppID", GlobalValues.appGuid);
    	contentValues.put("SectionContainerId", model.sectionContainerId);
    	contentValues.put("parentId", model.parentId);
    	contentValues.put("latitude", model.latitude);
    	contentValues.put("longitude", model.longitude);
    	contentValues.put("title", model.title);
        Log.i("MAPTEST", "parser isActive set to 1 for title = " + model.title);
    	contentValues.put("imageId", model.imageId);
    	contentValues.put("sectionType", SectionType.valueOf(model.sectionType));
        contentValues.put("tab_id", model.tab_id);

        // Insert into database
        return sqldb.insert("GeolocationItem", null, contentValues);
    }

    public void insertDataIntoRSSItemsTable(RSSModel rssModel, long sectionContainerId)
    {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("SectionContainerID", sectionContainerId);
    	contentValues.put("rssFeedURL", rssModel.rssFeedURL);
    	
    	Cursor c = sqldb.rawQuery("SELECT rowid FROM RSS WHERE SectionContainerID = '" + sectionContainerId + "'", null);
    	
    	// If there is already a row for this section
    	if(c.moveToFirst())
    	{
    		// Get row id
    		int rssRowID = c.getInt(c.getColumnIndex("rowid"));
    		    		
    		//Update database
    		sqldb.update("RSS", contentValues, "rowid = " + rssRowID, null);
    	}
    	else
    		sqldb.insert("RSS", null, contentValues);
    	
    	c.close();
    }
    
    public void insertDataIntoYoutubeItemsTable(YoutubeModel youtubeModel, long sectionContainerId)
    {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("SectionContainerID", sectionContainerId);
    	contentValues.put("youtubeChannel", youtubeModel.youtubeChannel);
    	
    	Cursor c = sqldb.rawQuery("SELECT rowid FROM Youtube WHERE SectionContainerID = '" + sectionContainerId + "'", null);
    	
    	// If there is already a row for this section
    	if(c.moveToFirst())
    	{
    		// Get row id
    		int youtubeRowID = c.getInt(c.getColumnIndex("rowid"));
    		    		
    		//Update database
    		sqldb.update("Youtube", contentValues, "rowid = " + youtubeRowID, null);
    	}
    	else
    		sqldb.insert("Youtube", null, contentValues);
    	
    	c.close();
    }

    /**
     * Always inserts a new Home row and returns its id for the HomeItem rows.
     */
    public long insertDataIntoHomeTable(HomeModel model)
    {
        ContentValues contentValues = new ContentValues();

        contentValues.put("AppID", GlobalValues.appGuid);
        contentValues.put("layout", model.layout);
        contentValues.put("title", model.title);

        // Insert into database
        return sqldb.insert("Home", null, contentValues);
    }

    /**
     * Always inserts; the row links to its Home through parentId.
     */
    public void insertDataIntoHomeItemTable(HomeItemModel model)
    {
        ContentValues contentValues = new ContentValues();

        contentValues.put("parentId", model.parentId);
        contentValues.put("dataItemId", model.dataItemId);
        contentValues.put("sortOrder", model.sortOrder);

        // Insert into database
        sqldb.insert("HomeItem", null, contentValues);
    }

    /**
     * Upserts media keyed by app id and name, with the name bound as a parameter; String.valueOf
     * turns a null name into the text null. Parents that share a file name share one row, and the
     * last write sets its parentId and parentType.
     */
    public void insertDataIntoMediaTable(MediaModel mediaModel)
    {
        ContentValues contentValues = new ContentValues();
    	contentValues.put("AppID", GlobalValues.appGuid);
    	contentValues.put("isActive", 1);
    	contentValues.put("baseURL", mediaModel.baseURL);
    	contentValues.put("name", mediaModel.name);
    	contentValues.put("originalName", mediaModel.originalName);
    	contentValues.put("type", mediaModel.type);
        contentValues.put("parentId", mediaModel.parentId);
        contentValues.put("parentType", mediaModel.parentType);

    	Cursor c = sqldb.rawQuery("SELECT rowid FROM Media WHERE AppID = '" + GlobalValues.appGuid + "' AND name = ?", new String[] { String.valueOf(mediaModel.name) });
    	
    	// If there is already a row for this name
    	if(c.moveToFirst())
    	{
    		// Get row id
    		int mediaRowID = c.getInt(c.getColumnIndex("rowid"));
    		
    		//Update database
    		sqldb.update("Media", contentValues, "rowid = " + mediaRowID, null);
    	}
    	else
    	{
    		// Insert into database
    		sqldb.insert("Media", null, contentValues);
    	}    	
    	c.close();        	
    }

    /**
     * Upserts an image keyed by app id and name and returns the existing or new row id, so
     * sections that name the same image share one id.
     */
    public long insertImageIntoImageTable(ImageModel image)
    {
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("AppID", GlobalValues.appGuid);
    	contentValues.put("isActive", 1);
    	contentValues.put("name", image.name);
    	contentValues.put("imageResizeBaseURL", image.imageResizeBaseURL);

        long imageID;

    	Cursor c = sqldb.rawQuery("SELECT rowid FROM Image WHERE AppID = '" + GlobalValues.appGuid + "' AND name = ?", new String[] { String.valueOf(image.name) });
    	
    	// If there is already a row for this name
    	if(c.moveToFirst())
    	{
    		// Get row id
    		int imageRowID = c.getInt(c.getColumnIndex("rowid"));
    		
    		//Update database
    		sqldb.update("Image", contentValues, "rowid = " + imageRowID, null);

            imageID = imageRowID;
    	}
    	else
    	    imageID = sqldb.insert("Image", null, contentValues);

    	c.close();

        return imageID;
    }

    /**
     * Turns an image element into an Image row id, or -1 for JSON null; callers treat -1 as no
     * image.
     */
    public long getImageFromJSON(JsonElement image)
    {
        long imageId;
        ImageModel imageObject;

        Gson gson = new GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .create();

        // A JSON null returns -1 without touching the database.
        if(image.isJsonNull())
        {
            imageId = -1;
        }
        else
        {
            imageObject = gson.fromJson(image, ImageModel.class);
            imageId = this.insertImageIntoImageTable(imageObject);
        }

        return imageId;
    }
}
