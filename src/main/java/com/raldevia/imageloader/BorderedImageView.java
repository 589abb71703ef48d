/*
 * Draws a fixed-width gray rectangular outline over an ImageView's normal content in onDraw, using
 * a Paint built once at construction.
 */
package com.raldevia.imageloader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jaldatro.NewsApp.R;

public class BorderedImageView extends ImageView {
	private static final int PADDING = 0;

	private static final float STROKE_WIDTH = 3;

	private Paint mBorderPaint;
	private Context ctx;

	/**
	 * Each shorter constructor delegates to the three-argument one, so ctx is already set when
	 * initBorderPaint needs it for the color resource.
	 */
	public BorderedImageView(Context context) {
		this(context, null);
		ctx = context;
	}

	public BorderedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		ctx = context;
		setPadding(0, 0, 0, 0);
	}

	public BorderedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
		initBorderPaint();
	}

	private void initBorderPaint() {
		mBorderPaint = new Paint();
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(ctx.getResources().getColor(R.color.color_gray));
		mBorderPaint.setStrokeWidth(STROKE_WIDTH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// PADDING is 0, so the rectangle spans exactly the view's bounds from (0, 0) to (width,
		// height).
		canvas.drawRect(PADDING, PADDING, getWidth() + PADDING, getHeight() + PADDING, mBorderPaint);
	}
}
