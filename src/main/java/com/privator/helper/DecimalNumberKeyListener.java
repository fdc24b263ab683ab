/*
 * Restricts text input to a decimal number with at most one separator. getInstance caches one
 * listener per mode. With dot set, only '.' is a separator; otherwise both ',' and '.' count, and
 * a typed '.' becomes ','. filter first lets the base class drop characters outside the accepted
 * set. It then looks for an existing separator in the destination text around the edit and strips
 * or rewrites separators in the incoming text.
 */
package com.privator.helper;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

public class DecimalNumberKeyListener extends NumberKeyListener {

	private static DecimalNumberKeyListener[] instances = new DecimalNumberKeyListener[2];

	/**
	 * Index 10 holds the separator of each set; only the comma set has an index 11, which filter
	 * reads only when dot is false.
	 */
	private static final char[][] CHARACTERS = new char[][] {

	new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ',', '.' },

	new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.' } };

	private char[] mAccepted;

	private boolean dot;

	@Override

	protected char[] getAcceptedChars() {

		return mAccepted;

	}

	public DecimalNumberKeyListener(int kind) {

		dot = kind == 1;

		mAccepted = CHARACTERS[kind];

	}

	public static DecimalNumberKeyListener getInstance(boolean dot) {

		int kind = dot ? 1 : 0;

		// Lazily creates and caches the listener for each mode, so repeated calls return the same
		// object.
		return DecimalNumberKeyListener.instances[kind] != null ? DecimalNumberKeyListener.instances[kind]
				: (DecimalNumberKeyListener.instances[kind] = new DecimalNumberKeyListener(
						kind));

	}

	public int getInputType() {

		return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

	}

	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		// Filter special number format

		CharSequence out = super.filter(source, start, end, dest, dstart, dend);

		// If Key Listener : If anything other than 0-9 or . or , pressed, do
		// not allow input

		if (out != null) {

			source = out;

			start = 0;

			end = out.length();

		}

		SpannableStringBuilder filtered = null;

		CharSequence result = null;

		int dlen = dest.length();

		// Find the position of the decimal . or , in the destination

		int decimalStart = -1;

		for (int i = 0; i < dstart; i++) {

			char c = dest.charAt(i);

			// The text being replaced (dstart to dend) is skipped, so replacing the existing
			// separator is allowed.
			if (c == mAccepted[10] || !dot && c == mAccepted[11]) {

				decimalStart = i;

			}

		}

		for (int i = dend; i < dlen; i++) {

			char c = dest.charAt(i);

			if (c == mAccepted[10] || !dot && c == mAccepted[11]) {

				decimalStart = i;

			}

		}

		// If the source contains a . or , you can't add another

		for (int i = end - 1; i >= start; i--) {

			char c = source.charAt(i);

			boolean stripChar = false;

			// Scanning backwards keeps the last separator of the incoming text and deletes earlier
			// ones, and deleting from the back leaves lower indices valid; e.g. pasting "1.2.3"
			// into an empty field in dot mode yields "12.3".
			if (c == mAccepted[10] || !dot && c == mAccepted[11]) {

				if (decimalStart >= 0) {

					// Discard

					stripChar = true;

				} else {

					decimalStart = i;

					if (!dot && c == mAccepted[11]) {

						// in , format a typed . is replaced by , and the rest of the input is kept

						if (filtered == null) {

							filtered = new SpannableStringBuilder(source, start, end);

							result = filtered;

						}

						filtered.replace(i - start, i + 1 - start, ",");

					}

				}

			}

			if (stripChar) {

				if (end == start + 1) {

					// A single rejected separator is dropped by returning an empty string, as when
					// typing ',' into "12,5".
					return "";

				}

				if (filtered == null) {

					filtered = new SpannableStringBuilder(source, start, end);

					result = filtered;

				}

				filtered.delete(i - start, i + 1 - start);

			}

		}

		if (result == null) {

			// If nothing was rewritten, the base class's result is returned; null from it means
			// the input is accepted unchanged.
			result = out;

		}

		return result;

	}

}
