/*
 * Lists a channel's uploaded videos, shown as a horizontal pager with a line indicator in
 * landscape or a vertical list in portrait. setupView reads the screen width and orientation,
 * sizes the pager, then looks up the section's encoded channel name in the Youtube table. Only
 * when a name is found does getYoutubeContent decode it, fetch the channel's JSON feed off the
 * main thread, parse it into youtubeItems and call setAdapterToList. When the appGuid check fails,
 * onCreateView returns null.
 */
package com.raldevia.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raldevia.adapters.YoutubeListAdapter;
import com.raldevia.adapters.YoutubePagerAdapter;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.YoutubeItemModel;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.helpers.LinePageIndicator;
import com.raldevia.helpers.PagerContainer;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeFragment extends SherlockFragment {
	private View fragmentView;
	private String youtubeChannel;
	private ListView videoList;
	private PagerContainer mContainer;
	private LinePageIndicator mIndicator;
	private ViewPager pager;
	private SherlockFragmentActivity fragmentActivity;
	/**
	 * The pager shows 1 row by 2 columns, which is 2 items per page. currentPage is the page the
	 * pager and indicator open on.
	 */
	private int pagerRows=1, pagerColumn = 2, itemsPerPage = 2, width = 0, currentPage, orientation;
	/**
	 * The list is filled by the task's onPostExecute and handed to whichever adapter matches the
	 * orientation.
	 */
	private ArrayList<YoutubeItemModel> youtubeItems;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(GlobalValues.appGuid != null && !GlobalValues.appGuid.equals("null") && !GlobalValues.appGuid.equals("")){
			fragmentView =  inflater.inflate(R.layout.youtube_fragment, container, false);
			setupView();
		}
		return fragmentView;
	}

	@Override public void onPause() {
		super.onPause();
	
	}
	@SuppressLint("NewApi") private void setupView(){
		((MainActivity) getActivity()).setActionBarTitle(getArguments().getString("title"));
		youtubeItems = new ArrayList<YoutubeItemModel>();
		videoList = (ListView) fragmentView.findViewById(R.id.listVideo);
		mContainer = (PagerContainer) fragmentView.findViewById(R.id.pager_container);
		mIndicator = (LinePageIndicator) fragmentView.findViewById(R.id.indicator);
		CustomScreenDimensions screenDimensions = Utils.getScreenDimensions(getActivity());
		width = screenDimensions.getWidth();
		orientation = screenDimensions.getOrientation();
		// Landscape shows the pager and its indicator and hides the list, and portrait does the
		// opposite.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			mContainer.setVisibility(View.VISIBLE);
			mIndicator.setVisibility(View.VISIBLE);
			videoList.setVisibility(View.GONE);
		} else{
			mContainer.setVisibility(View.GONE);
			mIndicator.setVisibility(View.GONE);
			videoList.setVisibility(View.VISIBLE);
		}
		pager = mContainer.getViewPager();
		pager.setPageMargin(0);
		pager.setClipChildren(true);
		// The pager takes 90 percent of the screen width, so a 1280 px wide screen gives 1152 px.
		pager.getLayoutParams().width = (int) (width * 0.9F);
		final float density = getResources().getDisplayMetrics().density;
		mIndicator.setSelectedColor(0xff888888);
		mIndicator.setUnselectedColor(0xffdddddd);
		// Sizes are converted from dp to pixels. At density 2.0 this gives an 8 px stroke and 60
		// px lines.
		mIndicator.setStrokeWidth(4 * density);
		mIndicator.setLineWidth(30 * density);

		if(youtubeItems.size() == 0){
			// The fetch starts only when getData found a non-null channel, and otherwise the view
			// stays empty.
			if(getData()){
				new getYoutubeContent().execute();
			}
		}else{
			setAdapterToList();
		}
	}
	private void setAdapterToList(){
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			YoutubePagerAdapter pagerAdapter = new YoutubePagerAdapter((SherlockFragmentActivity) getActivity(), youtubeItems, pagerRows, pagerColumn, itemsPerPage );
			pager.setAdapter(pagerAdapter);
			// Setting the offscreen limit to the page count keeps every page alive, so swiping
			// never rebuilds pages.
			pager.setOffscreenPageLimit(pagerAdapter.getCount());
			pager.setCurrentItem(currentPage, false);
			if(mIndicator != null){
				// The container forwards page changes to the indicator, which starts on
				// currentPage.
				mContainer.setupOnPageChangeListener(mIndicator);
				mIndicator.setViewPager(pager, currentPage);
			}
		} else{
			YoutubeListAdapter listAdapter = new YoutubeListAdapter (youtubeItems, (SherlockFragmentActivity) getActivity());
			videoList.setAdapter(listAdapter);	
			listAdapter.notifyDataSetChanged();
		}
	}
	private boolean getData(){
		boolean result = false;
		try{
			SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
			// Only the first matching row is read. If no row matches, youtubeChannel keeps its
			// previous value, which is initially null.
			Cursor cursor = db.rawQuery("SELECT rowid, * FROM Youtube WHERE SectionContainerID = "+ getArguments().getInt("sectionId") , null);
			if(cursor.moveToFirst()){
				youtubeChannel = cursor.getString(cursor.getColumnIndex("youtubeChannel"));
			}
			cursor.close();
			if(youtubeChannel != null){
				result = true;
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	private class getYoutubeContent extends AsyncTask<Void, Void, String>{
		ProgressDialog dialog;
		@Override protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created on the UI thread before the fetch and dismissed at the end of
			// onPostExecute.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading.....");
			dialog.show();
		}
		@Override protected String doInBackground(Void... params) {
			String response = null;
			HttpClient httpClient;
			HttpUriRequest httpRequest;
			HttpResponse httpResponse;
			try {
				// The decoded channel overwrites the field and becomes the user path segment of
				// the feed request below.
				youtubeChannel = EncryptionUtils.decryptBase64String(youtubeChannel);
				httpClient = new DefaultHttpClient();
				httpRequest = new HttpGet("https://gdata.youtube.com/feeds/api/users/" + youtubeChannel + "/uploads?alt=jsonc&v=2");
				httpResponse = httpClient.execute(httpRequest);
				response = Utils.inputStreamToString(httpResponse.getEntity().getContent());

			} catch (Exception e) {
				e.printStackTrace();
			}
			// On any failure this returns null, the JSON parse in onPostExecute then fails, and
			// the no-videos dialog is shown.
			return response;
		}
		@Override protected void onPostExecute(String response) {
			super.onPostExecute(response);
			boolean noItems = false;
			JSONObject json, data,item;
			try {
				// The expected shape is data.items[], where each item has title, description, id,
				// thumbnail.hqDefault and content."5".
				json = new JSONObject(response);
				data = json.getJSONObject("data");
				JSONArray items= new JSONArray(data.getString("items"));
				for(int i=0;i<items.length();i++){
					YoutubeItemModel youtubeModel = new YoutubeItemModel();
					try{
						item = new JSONObject(items.getString(i));
						youtubeModel.title = item.getString("title");
						youtubeModel.description = item.getString("description");
						youtubeModel.videoId = item.getString("id");
						youtubeModel.thumbURL = item.getJSONObject("thumbnail").getString("hqDefault");
						youtubeModel.videoURL = item.getJSONObject("content").getString("5");
						// An item is added only after all five fields have been read, so a partly
						// bad item adds nothing.
						youtubeItems.add(youtubeModel);
					}catch(Exception e){
						// A malformed first item means the feed has no usable videos; later bad items are skipped
						if(i == 0){
							noItems = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				noItems = true;
				e.printStackTrace();
			}
			// Even after the error dialog, setAdapterToList still runs, so the view gets whatever
			// items were parsed, possibly none.
			if(noItems){
				AlertDialog.Builder noDataAlertDialog = new AlertDialog.Builder(getActivity());
				noDataAlertDialog.setTitle("Youtube Error");
				noDataAlertDialog.setMessage("No videos available for this feed.");
				noDataAlertDialog.setPositiveButton("OK", null);
				noDataAlertDialog.show();
			}
			setAdapterToList();
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}
}
