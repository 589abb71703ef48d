package com.raldevia;

import static com.raldevia.TestSupport.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.MediaModel;
import com.raldevia.fragments.ItemsListFragment;
import com.raldevia.fragments.PageFragment;

import java.io.IOException;

/** Reaches article 1071 "Open day" of the first app and its attachments as a reader does. */
public final class ArticleSupport {

	/** Opens app row 0, the News section (drawer row 7) and its first tile, article 1071. */
	public static PageFragment openArticle() throws IOException {
		MainActivity main = openApp(0);
		((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 7, 7);
		waitUntil("news list", () -> MainScreen.shown(main) instanceof ItemsListFragment);
		return MainScreen.tapFirstTile(main);
	}

	/** The article's media bubble: 0 the PDF, 1 the video. */
	public static View bubble(PageFragment page, int index) {
		return ((ViewGroup) page.getView().findViewById(R.id.page_media_linearLayout)).getChildAt(index * 2);
	}

	/** Taps a bubble and waits until its item is stored and the bubble shows it done. */
	public static void download(View bubble) {
		bubble.performClick();
		waitUntil("download", () -> bubble.findViewById(R.id.downloadIndicatorMediaBubble).getLayoutParams().height
				== ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public static MediaModel pdf() {
		return media("doc1071", 4, "Brochure.pdf");
	}

	public static MediaModel video() {
		return media("vid1071", 3, "Clip.mp4");
	}

	private static MediaModel media(String name, int type, String originalName) {
		MediaModel m = new MediaModel();
		m.name = name;
		m.type = type;
		m.originalName = originalName;
		return m;
	}
}
