/*
 * An activity that plays either a YouTube video or a locally decrypted media file in a video view
 * sized to a 4:3 box. onCreate builds the view and its controller, and onResume uses the
 * "isYoutube" extra to choose the path. streamYoutubeVideo parses a ytpl or ytv URI and starts
 * QueryYouTubeTask, which resolves a stream URL that initMedia plays. streamSavedMedia instead
 * runs LoadVideo, which decrypts a MediaModel into videoFile before playVideo plays it. onPause
 * stops playback, deletes the decrypted file and cancels any running task, so each resume loads
 * the video again.
 */
package com.raldevia.youtubeplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.MediaModel;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.io.File;

/**
 * YouTube video player class.
 * This class creates video view and streams videos accordingly depending on their type(youtube or other links)
 */
public class MediaStream extends SherlockActivity{

	/**
	 * Scheme to identify a YouTube playlist
	 */
	public static final String SCHEME_YOUTUBE_PLAYLIST = "ytpl";
	
	/**
	 * Scheme to identify a YouTube video
	 */
	public static final String SCHEME_YOUTUBE_VIDEO = "ytv";

	/**
	 * Base URL for YouTube playlist atom feed requests
	 */
	static final String YOUTUBE_PLAYLIST_ATOM_FEED_URL = "http://gdata.youtube.com/feeds/api/playlists/";

	/**
	 * Base URL for YouTube video information requests
	 */
	static final String YOUTUBE_VIDEO_INFORMATION_URL = "http://www.youtube.com/get_video_info?&video_id=";
	
	// Task for querying information about a YouTube video via the YouTube data API
	protected QueryYouTubeTask mQueryYouTubeTask;
	
	/**
	 * Id of the video being streamed
	 */
	protected String mVideoId = null;

	static String desc = "";
	/**
	 * Static, so a videoURL extra stored here outlives this activity instance; only
	 * streamYoutubeVideo writes it.
	 */
	static String path = "";
	static String descriptions = "";
	/**
	 * video play variables
	 */
	private VideoViewCustom vv;
	private MediaController mc;
	private MediaModel mediaModel;
	private File videoFile;
	/**
	 * The current decrypt task; LoadVideo.onCancelled compares itself with this field to tell
	 * whether a newer task has replaced it.
	 */
	private LoadVideo loadVideo;
	/**
	 * True from LoadVideo.onPreExecute until its onPostExecute; onPause reads it to decide whether
	 * loadVideo still needs cancelling.
	 */
	private boolean videoLoading;
	
	String groupDisplay = "";

	String accessKey = "";
	String accessSecret = "";

	SharedPreferences settings;
	SharedPreferences app_preferences;
	
	/**
	 * Stream URL written by QueryYouTubeTask on its worker thread and read by initMedia on the UI
	 * thread; it is null when resolution failed.
	 */
	private String url="";

	public Boolean flag=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.youtube_view_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("");

		
		LinearLayout mainVideoLinear = (LinearLayout)findViewById(R.id.videoviewcontainer);
		
		// The view is built in code so that setSizeOfVideoView can give it the forced size its
		// onMeasure reports.
		vv = new VideoViewCustom(this);
		mc = new MediaController(this);
		vv.setMediaController(mc);
		vv.setPadding(5, 0, 5, 0);
		
		// Must run after vv exists, because it writes vv's forced dimensions and its surface size.
		setSizeOfVideoView();
		
		mainVideoLinear.addView(vv);

	}

	public void streamYoutubeVideo(){
		try{

			Uri lVideoIdUri = getIntent().getExtras().getParcelable("youtubeUri");
			
			
			// Check for a video ID
			if ( lVideoIdUri == null )
			{
				Log.i(getClass().getSimpleName(), "No video ID was specified in the intent.  Closing video activity.");
				finish();
			}

			// Determine what kind of video ID was passed to the activity
			String lVideoSchemeStr = lVideoIdUri.getScheme();
			String lVideoIdStr = lVideoIdUri.getEncodedSchemeSpecificPart();
			if ( lVideoIdStr == null )
			{
				Log.i(getClass().getSimpleName(), "No video ID was specified in the intent.  Closing video activity.");
				finish();
			}
			if ( lVideoIdStr.startsWith("//") )
			{
				// Strips only when something follows the slashes; a bare // counts as no id.
				if ( lVideoIdStr.length() > 2 )
				{
					lVideoIdStr = lVideoIdStr.substring(2);
				}
				else
				{
					Log.i(getClass().getSimpleName(), "No video ID was specified in the intent.  Closing video activity.");
					finish();
				}
			}
			YouTubeId lYouTubeId = null;
			// Schemes are compared case-insensitively, and any scheme other than ytpl or ytv
			// leaves lYouTubeId null.
			if ( (lVideoSchemeStr != null) && (lVideoSchemeStr.equalsIgnoreCase(SCHEME_YOUTUBE_PLAYLIST)) )
			{
				lYouTubeId = new PlaylistId(lVideoIdStr);
			}
			else if ( (lVideoSchemeStr != null) && (lVideoSchemeStr.equalsIgnoreCase(SCHEME_YOUTUBE_VIDEO)) )
			{
				lYouTubeId = new VideoId(lVideoIdStr);
			}
			if ( lYouTubeId == null )
			{
				Log.i(getClass().getSimpleName(), "Unable to extract video ID from the intent.  Closing video activity.");
				finish();
				return;
			}

			Log.e("youtube id 000", "" + lYouTubeId);
			// Query the YouTube data API to get information about the identified video
			mQueryYouTubeTask = (QueryYouTubeTask) new QueryYouTubeTask().execute(lYouTubeId);

			try{
				// Copied only for a non-null, non-empty extra; otherwise groupDisplay keeps its
				// empty default.
				if ( (this.getIntent().getExtras().getString("groupDisplay")!="") && (this.getIntent().getExtras().getString("groupDisplay")!=null) && (this.getIntent().getExtras().getString("groupDisplay").length()>0)){

					groupDisplay = this.getIntent().getExtras().getString("groupDisplay");
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}

			try{
				if (this.getIntent().getExtras().getString("videoURL") != null){
					path = this.getIntent().getExtras().getString("videoURL");
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}

		}catch (Exception ex){
			
			// Any failure here, including one from missing extras, is only logged, and the
			// activity stays open without playing.
			Log.e("MediaStream", "Error streaming youtube: " + ex.toString());
			ex.printStackTrace();

		}
	}
	
	/**
	 * Reads the MediaModel extra, shows its originalName as the title and starts decrypting it;
	 * with no model it shows an error and closes.
	 */
	public void streamSavedMedia(){
		
		try{
			
				mediaModel =  getIntent().getExtras().getParcelable("MediaModel");
				if (mediaModel != null) {
					
					getSupportActionBar().setTitle(mediaModel.originalName);
					// Storing the task lets onPause cancel it and lets the task tell whether it is
					// still current.
					loadVideo = (LoadVideo) new LoadVideo().execute();
				} else {
					
					Toast.makeText(this,
							getResources().getString(R.string.mediastream_error),
							Toast.LENGTH_SHORT).show();
					finish();
				}
			
			
			
		}catch (Exception ex){
			
			Log.e("MediaStream", "Error streaming media: " + ex.toString());
			ex.printStackTrace();
			Toast.makeText(MediaStream.this, "A problem was encountered. Please try again", Toast.LENGTH_LONG).show();
			finish();
		}
		
	}
	
	/**
	 * Called from LoadVideo.onPostExecute on the UI thread after videoFile is set; the completion
	 * listener is installed before playback starts.
	 */
	private void playVideo() {
		
		showScreenWhenFinished(Uri.parse(videoFile.getAbsolutePath()));
		vv.setVideoURI(Uri.parse(videoFile.getAbsolutePath()));
		mc.show();
		vv.start();

	}
	
	// play screen when completed
		private void showScreenWhenFinished(final Uri uri) {
			// On completion the player is reset and the same file is loaded again, started and
			// paused at once, so it stays ready to replay from the controller.
			vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.reset();
					
					vv.setVideoURI(uri);
					vv.start();
					vv.pause();
				}
			});
		}
	
	// the decrypted media file is deleted when the user leaves the video
		@Override
		protected void onPause() {
			super.onPause();

			if (videoFile != null) {
				// Playback stops and the URI is cleared before the delete, so the player no longer
				// reads the file.
				vv.stopPlayback();
				vv.setVideoURI(null);
				videoFile.delete();
			}
			
			// A task that is still decrypting is cancelled; its onCancelled deletes any file it
			// produced.
			if (videoLoading) {
				loadVideo.cancel(true);
			}

			// onResume queries the stream again
			if (mQueryYouTubeTask != null) {
				mQueryYouTubeTask.cancel(true);
			}
		}


		@Override
		protected void onResume() {
			super.onResume();
			try{
				// Runs on every resume, after onPause has cancelled tasks and deleted the file, so
				// the video is resolved or decrypted again and plays from the start.
				if (this.getIntent().getExtras().getBoolean("isYoutube")) {
					streamYoutubeVideo();
				} else {
					streamSavedMedia();
				}
			}catch(Exception ex){
				ex.printStackTrace();
				Toast.makeText(this, getResources().getString(R.string.mediastream_error), Toast.LENGTH_SHORT).show();
				finish();
			}
			
		}
		
		// Actionbar click listener
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			boolean success = false;

			switch (item.getItemId()) {
			// action bar back button pressed
			case android.R.id.home:
				success = true;
				finish();
				break;

			default:
				success = super.onOptionsItemSelected(item);
				break;
			}

			return success;
		}
		
		// Action bar back button click
		public void onClickBack(View v) {
			finish();
		}
		
	/**
	 * Plays the url stored by QueryYouTubeTask; a null url makes Uri.parse throw, and the empty
	 * catch swallows it, so nothing plays.
	 */
	public void initMedia(){      //initialization of vid object.
	    try{
	    	Uri uri = Uri.parse(url);
	    	  vv.setVideoURI(uri);
	    	  vv.start();
	    	  vv.requestFocus();  
	      }catch(Exception e){}
	  }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(getClass().getName(), "back button pressed");
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Fits a 4:3 box to the screen with integer division. In landscape, an 800 px height minus
	 * bars of 56 and 24 gives 720 and a width of (720/3)*4 = 960. In portrait, a width of 1081
	 * gives a height of (1081/4)*3 = 810.
	 */
	private void setSizeOfVideoView() {
		
		

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int ht = dm.heightPixels;
		int wt = dm.widthPixels;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ht = ht - Utils.getActionBarHeight(MediaStream.this) - Utils.getStatusBarHeight(MediaStream.this);
			wt = (ht / 3) * 4;
		} else {
			ht = (wt / 4) * 3;
		}
		vv.setDimensions(wt, ht);
		// The surface holder gets the same size, so its buffer matches the forced view dimensions.
		vv.getHolder().setFixedSize(wt, ht);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the box for the new orientation whenever this callback is delivered.
		setSizeOfVideoView();
	}
	
	/**
	 * A VideoView whose onMeasure ignores the parent's measure specs and reports exactly the size
	 * given to setDimensions; before that call it measures 0 by 0.
	 */
	public class VideoViewCustom extends VideoView {

		public VideoViewCustom(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public VideoViewCustom(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public VideoViewCustom(Context context) {
			super(context);
		}

		private int mForceHeight = 0;

		private int mForceWidth = 0;

		public void setDimensions(int w, int h) {
			this.mForceHeight = h;
			this.mForceWidth = w;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(mForceWidth, mForceHeight);
		}

	}

	/**
	 * Task for querying information about a YouTube video via the YouTube data API
	 */
	private class QueryYouTubeTask extends AsyncTask<YouTubeId, Void, Uri>
	{
		/**
		 * Chooses format 18 when Wi-Fi has an IP address, when the mobile network is one of the
		 * listed types and connected, or when any active network is connected; otherwise it keeps
		 * 17. It then turns the id into a video id and builds the stream URL.
		 */
		@Override
		protected Uri doInBackground(YouTubeId... pParams)
		{
			// Check for cancel
			if ( isCancelled() )
			{
				return null;
			}

			Uri lUri = null;
			String lUriStr = null;
			try
			{	
				// Determine which format to retrieve
				String lYouTubeFmtQuality = "17";
				String lYouTubeVideoId = null;
				
				WifiManager myWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
				TelephonyManager myTelephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);

				if((myWifiManager.isWifiEnabled() && (myWifiManager.getConnectionInfo()!=null) && (myWifiManager.getConnectionInfo().getIpAddress()!=0)) 
						|| (
								( myTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS 
								|| myTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA 
								|| myTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA 
								|| myTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA 
								|| myTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_0
								|| myTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EVDO_A)
								&& (myTelephonyManager.getDataState()==TelephonyManager.DATA_CONNECTED)
						)
						|| checkInternetConnection()){
					
					lYouTubeFmtQuality = "18";
				}
				 

				if (pParams[0] instanceof PlaylistId)
				{
					// A playlist id is first turned into a single video id by YouTubeUtility
					// before any URL is built.
					lYouTubeVideoId = YouTubeUtility.queryLatestPlaylistVideo((PlaylistId) pParams[0]);
				}
				else if (pParams[0] instanceof VideoId)
				{
					lYouTubeVideoId = pParams[0].getId();
				}
				// Written on the worker thread; nothing in this activity reads it back.
				mVideoId = lYouTubeVideoId;
				Log.e("mVideoId id 000", "" + mVideoId);
				// Check for cancel
				if ( isCancelled() )
				{
					return null;
				}

				// Determine YouTube video URL

				lUriStr = YouTubeUtility.calculateYouTubeUrl(lYouTubeFmtQuality, true, lYouTubeVideoId);

				// Check for cancel
				if ( isCancelled() )
				{
					return null;
				}

				// Check the format
				if ( lYouTubeFmtQuality.equals("17"))
				{
					
				}

			}
			catch ( Exception e )
			{
				// On failure lUriStr stays null, so url becomes null and initMedia plays nothing.
				Log.e(getClass().getSimpleName(), "Error occurred while retrieving information from YouTube.", e);
			}
			
			// Written before returning, so onPostExecute on the UI thread sees it when it calls
			// initMedia.
			url = lUriStr;

			// Store the resulting Uri object
			if ( lUriStr != null )
			{
				lUri = Uri.parse(lUriStr);
			}

			return lUri;
		}

		@Override
		protected void onPostExecute(Uri pResult)
		{
			super.onPostExecute(pResult);

			// Stream the video
			initMedia();
		}
	}
	
	/**
	 * Decrypts mediaModel into a file off the UI thread and then plays it; videoLoading brackets
	 * the run so onPause knows whether to cancel.
	 */
	private class LoadVideo extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			videoLoading = true;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The decrypted file goes into the shared field that playVideo plays and that onPause
			// and onCancelled delete.
			videoFile = GlobalValues.getMediaLoader().decryptMediaItem(mediaModel);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before playVideo, so a later onPause deletes the file without cancelling a
			// finished task.
			videoLoading = false;
			playVideo();
		}

		@Override
		protected void onCancelled() {
			// Cancelled by onPause: a file decrypted after the pause is deleted here, unless a
			// newer LoadVideo already writes it again.
			if (loadVideo == this && videoFile != null) {
				videoFile.delete();
			}
		}
	}
	
	/**
	 * Returns true only when an active network exists and reports both available and connected; it
	 * is the last alternative for choosing format 18.
	 */
	private boolean checkInternetConnection()
	{
		ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMgr.getActiveNetworkInfo() != null
			&& conMgr.getActiveNetworkInfo().isAvailable()
			&& conMgr.getActiveNetworkInfo().isConnected()  )
		{
			return true;
		}
		else
		{ 
			Log.v("TAG","internet connection not present");
			return false; 
		}
	}
	
	
	
}
