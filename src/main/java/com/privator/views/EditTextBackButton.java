/*
 * Keeps its own reference to the key listener so that onKeyPreIme can pass Back events to it;
 * while the soft keyboard is shown, it would otherwise consume them.
 */
package com.privator.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that hands the Back key to its OnKeyListener before the soft keyboard takes it, so Back stores the
 * typed value.
 */
public class EditTextBackButton extends EditText {

	private OnKeyListener keyListener;

	public EditTextBackButton(Context context) {
		super(context);
	}

	public EditTextBackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextBackButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnKeyListener(OnKeyListener listener) {
		keyListener = listener;
		super.setOnKeyListener(listener);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && keyListener != null) {
			// The listener's return value is ignored and the event still goes to super, so the
			// keyboard closes as usual. The listener sees both the down and the up event, so a
			// listener meant to act once should check the action.
			keyListener.onKey(this, keyCode, event);
		}
		return super.onKeyPreIme(keyCode, event);
	}

}
