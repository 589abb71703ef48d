package com.raldevia.helpers;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ViewPagerIndicator's line indicator under the app's PageIndicator interface.
 */
public class LinePageIndicator extends com.viewpagerindicator.LinePageIndicator implements PageIndicator {

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
