/*
 * Every constructor, including the ones used when inflating from XML, applies the same font from
 * the app's assets.
 */
package com.privator.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the application's font.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
		setFont();
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont();
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont();
	}

	private void setFont() {
		// A new Typeface is loaded from assets each time a view is built.
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/GT-Pressura-Regular.otf"));
	}

}
