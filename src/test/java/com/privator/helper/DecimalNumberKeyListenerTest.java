/*
 * Feeds typed text to DecimalNumberKeyListener's filter as if it were appended to a field. It
 * checks that dot mode and comma mode each allow only one separator, and that comma mode turns a
 * typed dot into a comma.
 */
package com.privator.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecimalNumberKeyListenerTest {

	private static CharSequence type(boolean dot, String typed, String field) {
		// Inserts at the end of the field, since dstart and dend both equal its length. A null
		// result keeps the typed text, and an empty result drops it.
		SpannableStringBuilder dest = new SpannableStringBuilder(field);
		return DecimalNumberKeyListener.getInstance(dot).filter(typed, 0, typed.length(), dest, dest.length(),
				dest.length());
	}

	@Test
	public void acceptsOneSeparatorOnly() {
		assertNull(type(true, "5", "1.2"));
		assertEquals("", type(true, ".", "1.2"));
		assertEquals("", type(true, ",", "12"));
		assertEquals("", type(false, ",", "1,2"));
		// Pasting 1.5 after 3. keeps the digits and drops the second separator.
		assertEquals("15", type(true, "1.5", "3.").toString());
	}

	@Test
	public void commaModeTurnsTypedDotIntoComma() {
		assertEquals(",", type(false, ".", "12").toString());
		assertEquals("1,5", type(false, "1.5", "").toString());
		assertEquals("", type(false, ".", "1,2"));
	}
}
