/*
 * Shows one YouTube item as a list row. The constructor inflates row_youtube into this layout and
 * looks up the title, description and image views once. setYoutubeItemModel then fills them from a
 * model, handing the thumbnail URL to the shared media loader.
 */
package com.raldevia.customviews;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.YoutubeItemModel;
import com.jaldatro.NewsApp.R;

public class YoutubeItemView extends LinearLayout{
	private TextView textView;
  private TextView description;
	private ImageView imageView;
	
	public YoutubeItemView(Context context) {
		super(context);
		inflate(getContext(), R.layout.row_youtube, this);
		this.textView = (TextView) findViewById(R.id.text);
    this.description = (TextView) findViewById(R.id.description);
		this.imageView = (ImageView) findViewById(R.id.image);
	}
	
	public void setYoutubeItemModel(YoutubeItemModel youtubeItem) {
		this.textView.setText(youtubeItem.title);
    this.description.setText(youtubeItem.description);
		GlobalValues.getMediaLoader().displayImageFromURL(youtubeItem.thumbURL, this.imageView, 0);
	}

}
