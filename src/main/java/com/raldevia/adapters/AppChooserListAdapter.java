/*
 * Builds the rows a user taps to pick one app from a list of LoginModel entries. On tablets each
 * row holds one entry. On phones, exactly two entries give one tall full-width row each, and any
 * other count packs two entries side by side per row. Names, icon URLs and GUIDs all pass through
 * EncryptionUtils.decryptChooserString before use. A tap stores the chosen GUID in
 * GlobalValues.appGuid and starts SplashScreen, and the activity finishes when the list holds
 * fewer than two entries.
 */
package com.raldevia.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.SplashScreen;
import com.raldevia.databasemodel.LoginModel;
import com.raldevia.helpers.CustomScreenDimensions;
import com.raldevia.imageloader.BorderedImageView;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.util.List;

public class AppChooserListAdapter extends BaseAdapter{
	private List<LoginModel> dataList = null;
	private Activity activity = null;
	private int displayWidth;
	
	public AppChooserListAdapter(List<LoginModel> data, Activity activity){
		dataList = data;
		this.activity = activity;
		CustomScreenDimensions cd = Utils.getScreenDimensions(activity);
		displayWidth = cd.getWidth();
	}
	
	@Override
	public int getCount() {
		// Tablets show one row per entry. Phones show one row per entry when there are exactly
		// two, and otherwise the count returned by Utils.roundUp(size, 2).
		if (GlobalValues.isTablet)
		{
			return dataList.size();
		}
		else
		{
			return dataList.size() == 2 ? dataList.size() : Utils.roundUp(dataList.size(), 2);
		}
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		LoginModel data = dataList.get(position);
		data.hashCode();
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Every branch below replaces rowView with a freshly built row, so convertView remains
		// only if building throws before the first assignment.
		View rowView = convertView;
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (!GlobalValues.isTablet)
		{
			// Set up Small Physical Layout Size
			if (dataList.size() == 2)
			{
				// Exactly two apps: one full-width item per row
				try
				{
					rowView = inflater.inflate(R.layout.list_item_small, null);
					TextView txtTitle = (TextView)rowView.findViewById(R.id.list_item_text);
					ImageView imgNews = (ImageView)rowView.findViewById(R.id.list_item_image);	
					Typeface font = Typeface.createFromAsset(activity.getAssets(), "Montserrat-Regular.otf");
					txtTitle.setTypeface(font);
					txtTitle.setText(EncryptionUtils.decryptChooserString(dataList.get(position).name));
					// The left, top and right padding are raw pixels, while the bottom is 40dp
					// converted to pixels for the current density.
					txtTitle.setPadding(20, 20, 20, Utils.dpToPx(activity.getResources(), 40));
					CustomScreenDimensions sd = Utils.getScreenDimensions(activity);
					int imgWidth = sd.getWidth();
					// Visible height is the screen height minus the action bar and status bar.
					// Halving it lets the two rows fill the screen; for example, 1920 - 168 - 72 =
					// 1680 gives each image 840 px.
					int imgHeight = sd.getHeight() - Utils.getActionBarHeight(activity) - Utils.getStatusBarHeight(activity);
					RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(imgWidth, imgHeight/2);
					imgNews.setLayoutParams(paramsImage);
					GlobalValues.getMediaLoader().displayImageFromURL(EncryptionUtils.decryptChooserString(dataList.get(position).appIcon), imgNews, position); 
					rowView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The position comes from the tag set on the row at the end of
							// getView, not from the enclosing position.
							LoginModel appModel = dataList.get(Integer.parseInt(v.getTag().toString()));
							try
							{
							GlobalValues.appGuid = EncryptionUtils.decryptChooserString(appModel.appGUID);
							Intent i = new Intent(activity, com.raldevia.codebase.SplashScreen.class);
							i.putExtra("IsUpdate", false);
							activity.startActivity(i);
							// Finish if only a single app
							if (dataList.size() < 2)
								activity.finish();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					});
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				// Otherwise two items side by side per row
				try
				{
					// Each of the two cells gets half the display width minus 20. For 1080 px that
					// is 520, giving a 520x260 title and a 520x540 image.
					int displayItemWidth = (displayWidth/2) - 20;
					// Row position p shows entries 2p and 2p+1.
					int index = position * 2;
					rowView = new LinearLayout(activity);
					((LinearLayout)rowView).setOrientation(LinearLayout.HORIZONTAL);
					for (int i = 0; i < 2; i++)
					{
						// A per-iteration copy is needed because index is incremented after each
						// cell, and the listener must keep the entry it was built for.
						final int tempIndex = index;
						View item = inflater.inflate(R.layout.app_library_item, null);
						AbsListView.LayoutParams layoutparams = new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
						rowView.setLayoutParams(layoutparams);
						item.setPadding(10, 10, 10, 10);
						TextView txtTitle = (TextView)item.findViewById(R.id.app_library_name);
						txtTitle.setSingleLine(false);
						txtTitle.setLines(2);
						LinearLayout.LayoutParams titleParms = new LinearLayout.LayoutParams(displayItemWidth,displayItemWidth/2);
						txtTitle.setLayoutParams(titleParms);
						Typeface font = Typeface.createFromAsset(activity.getAssets(), "Montserrat-Regular.otf");
						txtTitle.setTypeface(font, Typeface.NORMAL);
						BorderedImageView biImage = (BorderedImageView)item.findViewById(R.id.app_library_icon);
						LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(displayItemWidth,displayItemWidth+20);
						biImage.setLayoutParams(paramsImage);
						txtTitle.setText(EncryptionUtils.decryptChooserString(dataList.get(index).name));
						GlobalValues.getMediaLoader().displayImageFromURL(EncryptionUtils.decryptChooserString(dataList.get(index).appIcon), biImage, tempIndex);
						item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try
								{
									// Only this paired-cell path sets isDownloadAllowed before
									// opening the splash screen.
									GlobalValues.isDownloadAllowed = true;
									GlobalValues.appGuid = EncryptionUtils.decryptChooserString(dataList.get(tempIndex).appGUID);
									Intent i = new Intent(activity, com.raldevia.codebase.SplashScreen.class);
									i.putExtra("IsUpdate", false);
									activity.startActivity(i);
									// Finish if only a single app
									if (dataList.size() < 2)
										activity.finish();
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						});
						((LinearLayout)rowView).addView(item);
						index++;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		else{
			// Set up Tablet Layout Size
			try
			{
				// On tablets each row shows one entry with its description hidden.
				rowView = inflater.inflate(R.layout.row_newsmain, null);
				TextView txtTitle = (TextView)rowView.findViewById(R.id.txtTitle);
				txtTitle.setMaxLines(2);
				TextView txtDetail = (TextView)rowView.findViewById(R.id.txtDesc); 
				ImageView imgNews = (ImageView)rowView.findViewById(R.id.imgNewsRow);
				LoginModel category = dataList.get(position);
				// Only a decrypted icon string containing "http" is loaded as a URL; anything else
				// shows the bundled placeholder.
				if(EncryptionUtils.decryptChooserString(category.appIcon).contains("http"))
				{
					GlobalValues.getMediaLoader().displayImageFromURL(EncryptionUtils.decryptChooserString(category.appIcon), imgNews, position); 
				}
				else
				{
					imgNews.setImageDrawable(activity.getResources().getDrawable(R.drawable.placeholderimage));
				}
				txtTitle.setText(EncryptionUtils.decryptChooserString(category.name));
				txtDetail.setVisibility(View.GONE);
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LoginModel appModel = dataList.get(Integer.parseInt(v.getTag().toString()));
						try
						{
							GlobalValues.appGuid = EncryptionUtils.decryptChooserString(appModel.appGUID);
							Intent i = new Intent(activity, com.raldevia.codebase.SplashScreen.class);
							i.putExtra("IsUpdate", false);
							activity.startActivity(i);
							// Only the tablet path also broadcasts "stop_image_async" after
							// starting the splash screen.
							Intent intent = new Intent("stop_image_async");
							activity.getApplicationContext().sendBroadcast(intent);
							// Finish if only a single app
							if (dataList.size() < 2)
								activity.finish();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			catch(Exception ex)
			{
				Log.e("AppChooserListAdapter", "Exception Thrown Getting View - " + ex.toString());
			}
		}
		// The single-entry row click handlers read this tag back; paired cells use their captured
		// tempIndex instead.
		rowView.setTag(position);
		return rowView;
	}
}
