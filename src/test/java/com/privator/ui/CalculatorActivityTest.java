/*
 * Drives CalculatorActivity in US English through its spinner, seek bars, hours field, table
 * switcher and menu, and checks the cost tables. The chosen inputs must survive into a new
 * activity instance. A second test reads the computed fields directly against worked numbers and a
 * currency change made through onActivityResult. The helpers type into focused fields with Enter
 * and fake a horizontal swipe.
 */
package com.privator.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.privator.R;
import com.privator.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class CalculatorActivityTest extends TestSupport {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Types into a field that has the focus and presses Enter, as on the device. */
	static void enter(EditText field, String value) {
		field.requestFocus();
		// Robolectric's activity reports the focus it is told, not the window's.
		shadowOf((Activity) field.getContext()).setCurrentFocus(field);
		field.setText(value);
		// Sends Enter so that the field's key handling takes the new text.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private static void swipe(View view, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		// Down and up happen at the same time and height and differ only in x; going from the
		// right edge to 0 reads as a swipe to the next table.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	@Test
	public void recomputesTablesFromInputsAndKeepsThem() throws Exception {
		ActivityController<CalculatorActivity> controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
		CalculatorActivity calc = controller.get();
		View root = calc.getWindow().getDecorView();
		// 651 is 454 plus 196.875, which is 650.875 rounded, and 555 is 554.95 rounded, matching
		// the fields checked in the second test.
		assertEquals("1,154", text(root, R.id.costs_table_11));
		assertEquals("651", text(root, R.id.costs_table_21));
		assertEquals("555", text(root, R.id.costs_table_31));

		Spinner sizes = (Spinner) calc.findViewById(R.id.calculator_spinner);
		// Calls the listener directly to choose position 1, which raises the first row to 1,383.
		sizes.getOnItemSelectedListener().onItemSelected(sizes, null, 1, 1);
		assertEquals("1,383", text(root, R.id.costs_table_11));
		((SeekBar) calc.findViewById(R.id.seekPumpen)).setProgress(1);
		// Progress 1 shows two pumps, and the first row doubles from 1,383 to 2,766.
		assertEquals("2", text(root, R.id.pumpenAnzahl));
		assertEquals("2,766", text(root, R.id.costs_table_11));
		((SeekBar) calc.findViewById(R.id.seekStator)).setProgress(3);
		assertEquals("2.0", text(root, R.id.pumpenStator));

		EditText hours = (EditText) calc.findViewById(R.id.editTextBetriebsstunden);
		enter(hours, "9000");
		// 9000 is above the allowed maximum, so the field is set to 8,736 and a toast says why.
		assertEquals("8,736", hours.getText().toString());
		assertEquals("Maximum value exceeded.", ShadowToast.getTextOfLatestToast());
		enter(hours, "");
		// An empty entry becomes 0, and the third row drops to 0 with it.
		assertEquals("0", hours.getText().toString());
		assertEquals("0", text(root, R.id.costs_table_31));

		ViewSwitcher tables = (ViewSwitcher) calc.findViewById(R.id.calculator_flipper);
		View next = calc.findViewById(R.id.btnCalcDirRight), previous = calc.findViewById(R.id.btnCalcDirLeft);
		next.performClick();
		assertEquals(1, tables.getDisplayedChild());
		// At the last table the right arrow hides and the left one shows.
		assertEquals(View.INVISIBLE, next.getVisibility());
		assertEquals(View.VISIBLE, previous.getVisibility());
		previous.performClick();
		assertEquals(0, tables.getDisplayedChild());
		// A right-to-left swipe from the first table moves forward again.
		swipe(tables, tables.getWidth() - 1, 0);
		assertEquals(1, tables.getDisplayedChild());
		assertEquals(View.VISIBLE, previous.getVisibility());

		selectImprintInMenu(calc);
		assertEquals(ImprintActivity.class.getName(), shadowOf(calc).getNextStartedActivity().getComponent().getClassName());

		// After a full teardown, a fresh instance must restore the size, the pump count and the
		// hours.
		controller.pause().stop().destroy();
		CalculatorActivity reopened = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
		assertEquals(1, ((Spinner) reopened.findViewById(R.id.calculator_spinner)).getSelectedItemPosition());
		assertEquals("2", text(reopened.getWindow().getDecorView(), R.id.pumpenAnzahl));
		assertEquals("0", ((EditText) reopened.findViewById(R.id.editTextBetriebsstunden)).getText().toString());
	}

	@Test
	public void costFormulasMatchWorkedExamples() {
		CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
		assertEquals(1154.0, calc.invCostsKonv, 1e-9);
		// Material 454 plus staff 196.875 at 75 per hour.
		assertEquals(454 + 196.875, calc.checkRepairCostsKonv, 1e-9);
		assertEquals(554.95, calc.powerCostsKonv, 0.01);
		// SCT: 0.7 stators and 0.175 rotors, 1.1295 hours of work.
		assertEquals(0.7 * 132 + 0.175 * 518 + 1.1295 * 75, calc.checkRepairCostsSct, 1e-9);

		Intent dollar = new Intent().putExtra("currencyItem", 1).putExtra("rate", 1.0)
				.putExtra("costsElectricity", 0.11).putExtra("costsStaff", 75.0)
				.putExtra("hoursDay", 22.0).putExtra("daysWeek", 7);
		// Request code 0 and result code 1, with currencyItem 1 and a rate of 1.0.
		calc.onActivityResult(0, 1, dollar);
		// Power costs grow by 1.34 squared, which is 1.7956, taking 554.95 to about 996.47.
		assertEquals(554.95 * 1.34 * 1.34, calc.powerCostsKonv, 0.01);
	}
}
