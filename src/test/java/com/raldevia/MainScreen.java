package com.raldevia;

import static com.raldevia.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;

import java.util.ArrayList;
import java.util.List;

/** Reading and driving MainActivity's screen in tests. */
public final class MainScreen {

	/** The fragment in the main frame once pending transactions have run. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T shown(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		main.getSupportFragmentManager().executePendingTransactions();
		return (T) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** Taps a drawer row and returns the fragment it opened. */
	public static <T extends Fragment> T tapDrawer(MainActivity main, int row) {
		ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
		return shown(main);
	}

	/** Taps a drawer row, waits until a fragment of that type shows, and returns its view. */
	public static View openSection(MainActivity main, int row, Class<?> type) {
		tapDrawer(main, row);
		waitUntil("section " + row, () -> type.isInstance(shown(main)));
		return shown(main).getView();
	}

	/** Taps a view and returns the fragment shown then. */
	public static <T extends Fragment> T tap(MainActivity main, View v) {
		v.performClick();
		return shown(main);
	}

	public static void back(MainActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shown(main);
	}

	/** Taps the list or page tile of the section's first child and returns the fragment it opened. */
	public static <T extends Fragment> T tapFirstTile(MainActivity main) {
		return tap(main, shown(main).getView().findViewWithTag(0));
	}

	/** Sets the stored list layout of the news section with that server id. */
	public static void setListLayout(int tabId, int layout) {
		GlobalValues.getDatabaseHelper().getSQLDatabase().execSQL(
				"UPDATE List SET layout = ? WHERE SectionContainerID = (SELECT rowid FROM SectionContainer WHERE tab_id = ?)",
				new Object[] { layout, tabId });
	}

	/** Waits until the image view shows a picture from the server (16 px wide, unlike the placeholders). */
	public static void waitForImage(final ImageView image) {
		waitUntil("image", () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 16);
	}

	/** The visible texts of the TextViews with that id under the view, in layout order. */
	public static List<String> texts(View root, int id) {
		List<String> found = new ArrayList<String>();
		collect(root, id, found);
		return found;
	}

	private static void collect(View v, int id, List<String> found) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v.getId() == id && v instanceof TextView)
			found.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, found);
	}
}
