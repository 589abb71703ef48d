/*
 * Declares a class with one view field and a constructor taking an activity, animator id and
 * target view.
 */
package com.artifex.mupdf;

import android.app.Activity;
import android.view.View;

@SuppressWarnings("unused")
public class SafeAnimatorInflater {
	private View mView;

	public SafeAnimatorInflater(Activity mainView, int animatorId, View targetView) {

	}
}
