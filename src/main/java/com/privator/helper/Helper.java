/*
 * Formats doubles with German separators when the default locale is exactly de_DE and with
 * English-style ones otherwise, so other German locales such as de_AT take the second branch.
 */
package com.privator.helper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Helper {

	public static String formatDecimalString(double val) {

		String localCountry = Locale.getDefault().toString();

		DecimalFormat df;

		DecimalFormatSymbols dfs = new DecimalFormatSymbols();

		if (localCountry.equals("de_DE")) {

			dfs.setDecimalSeparator(',');

			dfs.setGroupingSeparator('.');
			
			// Always two decimals, grouped by thousands: 1234.5 gives "1.234,50" here and
			// "1,234.50" in the else branch.
			df = new DecimalFormat("#,##0.00", dfs);

		} else {
			dfs.setDecimalSeparator('.');

			dfs.setGroupingSeparator(',');
		
			df = new DecimalFormat("#,##0.00", dfs);

		}

		return df.format(val);
		
	}

	public static String formatDecimalStringWithout(double val) {

		String localCountry = Locale.getDefault().toString();

		DecimalFormat df;

		DecimalFormatSymbols dfs = new DecimalFormatSymbols();

		if (localCountry.equals("de_DE")) {

			dfs.setGroupingSeparator('.');
			
			// No fraction digits, so the value is rounded with DecimalFormat's default half-even
			// mode; 1234567.8 gives "1.234.568".
			df = new DecimalFormat("#,###", dfs);

		} else {

			dfs.setGroupingSeparator(',');
		
			df = new DecimalFormat("#,###", dfs);

		}

		return df.format(val);

	}
	
}
