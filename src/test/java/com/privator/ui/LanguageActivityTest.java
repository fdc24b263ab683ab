/*
 * Runs the language picker under a German locale, checks that the active language is the
 * highlighted first row, then picks English and follows the restart intent into the splash screen
 * to see its English text.
 */
package com.privator.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.privator.R;
import com.privator.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class LanguageActivityTest extends TestSupport {

	@Test
	public void highlightsActiveLanguageAndRestartsInTheChosenOne() throws Exception {
		LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		ListView list = (ListView) languages.findViewById(R.id.listViewLanguage);
		// getChildAt reads the rows that setup() laid out; German is expected at position 0 and
		// English at 1.
		TextView german = (TextView) list.getChildAt(0);
		TextView english = (TextView) list.getChildAt(1);
		assertEquals("Deutsch", german.getText().toString());
		// Language names follow the active locale, so English is listed as "Englisch" under
		// de-rDE.
		assertEquals("Englisch", english.getText().toString());
		assertEquals(languages.getResources().getColor(R.color.red), ((ColorDrawable) german.getBackground()).getColor());
		assertEquals(Color.WHITE, german.getCurrentTextColor());
		// The inactive row has no background at all, not a transparent one.
		assertEquals(null, english.getBackground());

		list.performItemClick(english, 1, 1);
		ShadowActivity shadow = shadowOf(languages);
		// The restart intent can be started after the click returns, so the test waits until one
		// is queued; peek leaves it in place for getNextStartedActivity.
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent restart = shadow.getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
		SplashScreen splash = startSplash(restart);
		assertEquals("Welcome\nto privator progressive cavity pumps",
				((TextView) splash.findViewById(R.id.splash_text)).getText().toString());
	}
}
