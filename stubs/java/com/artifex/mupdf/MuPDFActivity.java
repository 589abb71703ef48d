package com.artifex.mupdf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.MediaModel;

import java.io.File;

/**
 * Stand-in for MuPDF's MuPDFActivity: decrypts the "MediaModel" PDF through the app's MediaLoader, as
 * MediaStream does for video, shows its pages from MuPDFCore one under another, titled with the document's
 * name, and deletes the decrypted copy when it closes.
 */
public class MuPDFActivity extends Activity {
	private File pdfFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MediaModel mediaModel = getIntent().getExtras().getParcelable("MediaModel");
		try {
			pdfFile = GlobalValues.getMediaLoader().decryptMediaItem(mediaModel);
			MuPDFCore core = new MuPDFCore(pdfFile.getPath());
			setTitle(mediaModel.originalName);

			LinearLayout pages = new LinearLayout(this);
			pages.setOrientation(LinearLayout.VERTICAL);
			int width = getResources().getDisplayMetrics().widthPixels;
			for (int i = 0; i < core.countPages(); i++) {
				PointF size = core.getPageSize(i);
				int height = (int) (width * size.y / size.x);
				ImageView page = new ImageView(this);
				page.setImageBitmap(core.drawPage(i, width, height, 0, 0, width, height));
				pages.addView(page);
			}
			ScrollView scroll = new ScrollView(this);
			scroll.addView(pages);
			setContentView(scroll);
		} catch (Exception ex) {
			Log.e("MuPDFActivity", "Error opening document: " + ex.toString());
			Toast.makeText(this, "The document could not be opened.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	// the decrypted copy is deleted when the document closes
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pdfFile != null)
			pdfFile.delete();
	}
}
