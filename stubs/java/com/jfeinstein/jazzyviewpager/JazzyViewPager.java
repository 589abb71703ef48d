package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** Stand-in for JazzyViewPager: a plain support ViewPager; the transition effect is not drawn. */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		RotateDown
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
	}

	// The real pager keeps each page's view to animate it; a plain transition needs none.
	public void setObjectForPosition(Object obj, int position) {
	}
}
