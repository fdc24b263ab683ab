/*
 * Plain JUnit test of Helper's number formatting under two default locales. It restores the
 * JVM-wide default afterwards so that other tests see the original.
 */
package com.privator.helper;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class HelperTest {

	private final Locale original = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(original);
	}

	@Test
	public void onlyGermanyGetsGermanSeparators() {
		Locale.setDefault(Locale.GERMANY);
		assertEquals("1.234,50", Helper.formatDecimalString(1234.5));
		assertEquals("1.234", Helper.formatDecimalStringWithout(1234.5));
		Locale.setDefault(new Locale("de", "AT"));
		assertEquals("1,234.50", Helper.formatDecimalString(1234.5));
		// 1234.5 gave 1.234 but 1235.5 gives 1,236, so a half does not always round up.
		assertEquals("1,236", Helper.formatDecimalStringWithout(1235.5));
	}
}
