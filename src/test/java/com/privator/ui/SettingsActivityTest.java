/*
 * Opens settings from the calculator for a result, edits the fields under a German locale and
 * checks the rule each field keeps. It then hands the result back to the calculator and checks the
 * recalculated operating hours and staff cost. Numbers are shown with a comma as the decimal
 * separator; enter and text come from CalculatorActivityTest.
 */
package com.privator.ui;

import static com.privator.ui.CalculatorActivityTest.enter;
import static com.privator.ui.CalculatorActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.privator.R;
import com.privator.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class SettingsActivityTest extends TestSupport {

	@Test
	public void editsValuesAndReturnsThemToTheCalculator() {
		CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
		calc.findViewById(R.id.settings_button).performClick();
		// Settings is built from the very intent the calculator started for result, so it sees the
		// calculator's values, and that intent later routes the result back.
		Intent toSettings = shadowOf(calc).getNextStartedActivityForResult().intent;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
		View root = settings.getWindow().getDecorView();
		EditText rate = (EditText) settings.findViewById(R.id.settings_table_currencyValEdit);
		EditText pers = (EditText) settings.findViewById(R.id.settings_table_persEdit);
		EditText hoursDay = (EditText) settings.findViewById(R.id.settings_table_hoursDayEdit);
		EditText daysWeek = (EditText) settings.findViewById(R.id.settings_table_daysWeekEdit);
		assertEquals("75,00", pers.getText().toString());
		assertEquals("22,00", hoursDay.getText().toString());
		assertEquals("7", daysWeek.getText().toString());

		enter(rate, "2");
		// While the currency is EUR the rate stays 1,00 whatever is entered.
		assertEquals("EUR keeps rate 1", "1,00", rate.getText().toString());
		Spinner currency = (Spinner) settings.findViewById(R.id.settings_table_currencySpinner);
		// Choosing position 1 sets its rate to 1,15 and converts the money fields, for example
		// staff cost 75,00 × 1,15 = 86,25.
		currency.getOnItemSelectedListener().onItemSelected(currency, null, 1, 1);
		assertEquals("1,15", rate.getText().toString());
		assertEquals("86,25", pers.getText().toString());
		assertEquals("0,13", text(root, R.id.settings_table_energyEdit));
		enter(rate, "0");
		assertEquals("a zero rate is ignored", "1,15", rate.getText().toString());
		// A number that cannot be parsed only raises an error toast; the field's text is not
		// checked here.
		enter(pers, "1,2,3");
		assertEquals("Fehlerhafte Eingabe", ShadowToast.getTextOfLatestToast());
		enter(pers, "115");
		// Entries over the limits end as the limits with a toast: 30 hours become 24,00 and 9 days
		// become 7.
		enter(hoursDay, "30");
		assertEquals("24,00", hoursDay.getText().toString());
		assertEquals("Maximal 24 Stunden pro Tag.", ShadowToast.getTextOfLatestToast());
		enter(daysWeek, "9");
		assertEquals("7", daysWeek.getText().toString());
		assertEquals("Maximal 7 Tage pro Woche.", ShadowToast.getTextOfLatestToast());
		// Back reaches the field's listener before the keyboard takes it.
		enter(daysWeek, "6");
		// setText sends no editor action, so 5 is not yet committed; the pre-IME back key must
		// commit it, because the calculation below expects 5 days.
		daysWeek.setText("5");
		daysWeek.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("5", daysWeek.getText().toString());

		settings.onBackPressed();
		ShadowActivity shadowSettings = shadowOf(settings);
		shadowOf(calc).receiveResult(toSettings, shadowSettings.getResultCode(), shadowSettings.getResultIntent());
		// Operating hours per year are hours per day × days per week × 52: 24 × 5 × 52 = 6240; the
		// German thousands dot is dropped before comparing.
		assertEquals(String.valueOf(24 * 5 * 52), ((EditText) calc.findViewById(R.id.editTextBetriebsstunden)).getText().toString().replace(".", ""));
		// The 115 entered at rate 1,15 comes back as 100 when the calculator's static costsStaff
		// is divided by its rate (115 / 1,15 = 100).
		assertEquals(100.0, CalculatorActivity.costsStaff / CalculatorActivity.rate, 1e-9);

		settings.findViewById(R.id.btnInfo).performClick();
		assertEquals(ImprintActivity.class.getName(), shadowSettings.getNextStartedActivity().getComponent().getClassName());
		selectImprintInMenu(settings);
		assertEquals(ImprintActivity.class.getName(), shadowSettings.getNextStartedActivity().getComponent().getClassName());
	}
}
