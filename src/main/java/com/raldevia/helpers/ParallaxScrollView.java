package com.raldevia.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView over a background view that it moves at half its own scroll speed. The content is
 * expected to start with a transparent spacer as tall as the background; touches on that spacer go
 * to the background, so its buttons can be tapped.
 */
public class ParallaxScrollView extends ScrollView {

	private View backgroundView;
	private boolean touchOnBackground;

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBackgroundView(View view) {
		backgroundView = view;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (backgroundView != null) {
			backgroundView.setTranslationY(-t / 2f);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (backgroundView == null) {
			return super.dispatchTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchOnBackground = ev.getY() + getScrollY() < backgroundView.getHeight() && dispatchToBackground(ev);
			return touchOnBackground || super.dispatchTouchEvent(ev);
		}
		if (touchOnBackground) {
			return dispatchToBackground(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean dispatchToBackground(MotionEvent ev) {
		MotionEvent event = MotionEvent.obtain(ev);
		event.offsetLocation(getLeft() - backgroundView.getLeft() - backgroundView.getTranslationX(),
				getTop() - backgroundView.getTop() - backgroundView.getTranslationY());
		boolean handled = backgroundView.dispatchTouchEvent(event);
		event.recycle();
		return handled;
	}
}
