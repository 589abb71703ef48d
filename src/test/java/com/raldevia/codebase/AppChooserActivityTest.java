package com.raldevia.codebase;

import static com.raldevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldatro.NewsApp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppChooserActivityTest {

	private static AppChooserActivity chooser() throws Exception {
		server();
		logIn(launch(), "reader@example.com", "secret1");
		return startNext(AppChooserActivity.class);
	}

	@Test
	public void listsEachAppWithItsIconAndName() throws Exception {
		ListView list = (ListView) chooser().findViewById(R.id.appChooserList);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Demo Carousel", ((TextView) row.findViewById(R.id.list_item_text)).getText().toString());
		final ImageView icon = (ImageView) row.findViewById(R.id.list_item_image);
		// the server's icon2.png is 16 x 12, the placeholder 32 x 32
		waitUntil("icon", () -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight() == 12);
	}

	@Test
	public void signOutForgetsTheAccountAndItsApps() throws Exception {
		AppChooserActivity chooser = chooser();
		shadowOf(chooser).clickMenuItem(R.id.signOutBtn);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chooser.getString(R.string.log_out_dialog), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LoginActivity login = startNext(LoginActivity.class);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getAll().isEmpty());
		assertEquals(0, GlobalValues.getDatabaseHelper().getSQLDatabase().rawQuery("SELECT * FROM Apps", null).getCount());
	}
}
