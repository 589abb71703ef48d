package com.raldevia.helpers;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager narrower than itself so the neighbouring pages show at its sides.
 * Touches anywhere in the container are passed on to the pager.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

	private ViewPager mPager;
	private boolean mNeedsRedraw = false;
	private Point mCenter = new Point();
	private Point mInitialTouch = new Point();

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Pages outside the pager's bounds must still be drawn
		setClipChildren(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mPager = (ViewPager) getChildAt(0);
	}

	public ViewPager getViewPager() {
		return mPager;
	}

	/**
	 * The indicator becomes the pager's listener in setViewPager, so the container listens through it.
	 */
	public void setupOnPageChangeListener(LinePageIndicator indicator) {
		indicator.setOnPageChangeListener(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCenter.x = w / 2;
		mCenter.y = h / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Move the gesture so it starts in the middle of the pager
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mInitialTouch.x = (int) ev.getX();
			mInitialTouch.y = (int) ev.getY();
		}
		ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
		return mPager.dispatchTouchEvent(ev);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The side pages lie outside the pager, so the container redraws them while it scrolls
		if (mNeedsRedraw) {
			invalidate();
		}
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
	}
}
