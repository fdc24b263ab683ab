/*
 * Implements a pump cost-comparison screen that sets a conventional configuration against an SCT
 * one, using fixed per-size price, time and power tables. The inputs are held in static fields:
 * pump size from the spinner, pump and stator counts from two seek bars, yearly operating hours
 * from a text field, and currency, rate, electricity, staff and schedule values returned by
 * SettingsActivity. Every input change ends in fillTables, which recomputes investment,
 * maintenance and energy costs for both variants and writes them into a costs table and a
 * 3/5/10-year totals table. The inputs are loaded from the "privator" preferences in onCreate and
 * written back there in onStop.
 */
package com.privator.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.privator.R;
import com.privator.data.DataProxy;
import com.privator.helper.Helper;
import com.privator.views.EditTextBackButton;

import java.util.Locale;

/**
 * Listens to its own ViewSwitcher for swipe gestures and to both seek bars, which it tells apart
 * by their view tags.
 */
public class CalculatorActivity extends Activity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener
{
	// Calculator output
	TextView									costs01;
	TextView									costs02;
	TextView									costs10;
	TextView									costs11;
	TextView									costs12;
	TextView									costs20;
	TextView									costs21;
	TextView									costs22;
	TextView									costs30;
	TextView									costs31;
	TextView									costs32;
	TextView									costs40;
	TextView									costs41;
	TextView									costs42;
	TextView									savings01;
	TextView									savings02;
	TextView									savings03;
	TextView									savings10;
	TextView									savings11;
	TextView									savings12;
	TextView									savings13;
	TextView									savings20;
	TextView									savings21;
	TextView									savings22;
	TextView									savings23;
	TextView									savings30;
	TextView									savings31;
	TextView									savings32;
	TextView									savings33;
	TextView									textAnzahl;
	TextView									textStator;
	TextView									anzahlPumpen;
	TextView									anzahlStator;
	TextView									textBaugroesse;
	TextView									textBetriebsstunden;
	EditTextBackButton							editBetriebsstunden;
	TextView									headerText;
	ImageView									arrowNext;
	ImageView									arrowPrevious;
	SeekBar										seekAnzahl;
	SeekBar										seekStator;
	Button										settingsButton;
	Spinner										spinner;
	TableLayout									costsTable;
	TableLayout									savingsTableLayout;
	TextView									savingsTableTitle;
	
	// Shared Preferences
	SharedPreferences							prefs;
	
	// local variables
	DataProxy									proxy;
	/**
	 * Static, so the values are shared by every instance and persist within the process, but
	 * onCreate overwrites them from preferences with these same numbers as defaults. amountStators
	 * counts half stators, so the default 2 stands for 1.0.
	 */
	static int									sizeIndex				= 0;
	static int									amountHours				= 8008;
	static int									amountPumps				= 1;
	static int									amountStators			= 2;
	static int									currencyItem			= 0;
	static double								rate					= 1;
	static double								costsElectricity		= 0.11;
	static double								costsStaff				= 75.0;
	static double								hoursDay				= 22;
	static int									daysWeek				= 7;
	/**
	 * Results of the latest fillTables run; each pair holds the conventional value and the SCT
	 * value.
	 */
	double										invCostsKonv;
	double										invCostsSct;
	double										checkRepairCostsKonv	= 0;
	double										checkRepairCostsSct		= 0;
	double										powerCostsKonv			= 0;
	double										powerCostsSct			= 0;
	double										pumpWorkCostsKonv;
	double										pumpWorkCostsSct;
	float										downX;
	ViewSwitcher								tableFlipper;
	
	boolean										foreground				= true;
	
	// Begin Konstant Features
	private static final int					KONV_VALUES				= 0;
	/**
	 * Row indexes into every two-row cost table below: row 0 holds conventional figures and row 1
	 * holds SCT figures.
	 */
	private static final int					SCT_VALUES				= 1;
	
	/**
	 * Divide the stator demand to give rotor demand, so rotors are needed half as often as stators
	 * for conventional pumps and a quarter as often for SCT.
	 */
	private static final int					ROTOR_YEAR_NEED_KONV_DIVISOR	= 2;
	private static final int					ROTOR_YEAR_NEED_SCT_DIVISOR		= 4;
	/**
	 * Scales the SCT stator demand relative to the conventional one; with 1.0 stators selected,
	 * SCT uses 0.7.
	 */
	private static final double					STATOR_SCT_MULTIPLIER	= 0.7;
	
	/**
	 * Applied twice, so a factor of 1.7956 in all, to power costs when currencyItem is 1.
	 */
	private static final double					HORSE_POWER_MULTIPLIER	= 1.34;
	
	/**
	 * Each table has 12 columns indexed by sizeIndex, in the same order as the sizes array, so any
	 * new size needs a column in every table.
	 */
	private static final double[][]				pumpCosts				= {
			// Konv
		{ 1154.0, 1383.0, 1911.0, 2682.0, 3207.0, 4286.0, 8472.0, 1208.0, 1389.0, 1925.0, 2825.0,
				4391.0 },
		// SCT
		{ 1407.0, 1683.0, 2318.0, 3273.0, 3903.0, 5223.0, 10401.0, 1510.0, 1736.0, 2406.0,
				3531.0, 5489.0 } };
	private static final double[][]				statorCosts				= {
			// Konv
		{ 163.0, 237.0, 346.0, 516.0, 680.0, 784.0, 1661.0, 195.0, 241.0, 364.0, 625.0, 894.0 },
		// SCT
		{ 132.0, 193.0, 280.0, 418.0, 542.0, 634.0, 1343.0, 188.0, 233.0, 353.0, 606.0, 868.0 } };
	private static final double[][]				halfGelCosts			= {
			// Konv
		{ 99.0, 107.0, 134.0, 165.0, 165.0, 228.0, 325.0, 99.0, 107.0, 134.0, 165.0, 165.0 },
		// SCT
		{ 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0 } };
	private static final double[][]				rotCosts				= {
			// Konv
		{ 483.0, 768.0, 1157.0, 1756.0, 2473.0, 3572.0, 4114.0, 531.0, 774.0, 1150.0, 1860.0,
				3656.0 },
		// SCT
		{ 518.0, 822.0, 1218.0, 1852.0, 2543.0, 3688.0, 4305.0, 551.0, 803.0, 1175.0, 1883.0,
				3666.0 } };
	// in Stunden
	private static final double[][]				timeNeedStatorChange	= {
			// Konv
		{ 1.0, 1.25, 1.5, 2.0, 2.5, 2.5, 3.0, 1.0, 1.25, 1.5, 2.0, 2.5 },
		// SCT
		{ 0.16, 0.16, 0.25, 0.25, 0.3, 0.5, 0.5, 0.16, 0.16, 0.25, 0.25, 0.3 } };
	// in Stunden
	private static final double[][]				addTimeNeedStatorChange	= {
			// Konv
		{ 1.25, 1.5, 1.75, 2.0, 2.5, 3.0, 3.0, 1.25, 1.5, 1.75, 2.0, 2.5 },
		// SCT
		{ 0.1, 0.1, 0.1, 0.15, 0.2, 0.2, 0.25, 0.1, 0.1, 0.1, 0.15, 0.2 } };
	private static final double[][]				numOfServiceTechnicans	= {
			// Konv
		{ 1, 1, 2, 2, 2, 2, 2, 1, 1, 2, 2, 2 },
		// SCT
		{ 1, 1, 1, 1, 1, 1.5, 2, 1, 1, 1, 1, 1 } };
	// in kW
	private static final double[][]				powRequirement			= {
			// Konv
		{ 0.63, 1.3, 2.1, 4.5, 6.0, 8.6, 15.9, 0.46, 1.1, 1.8, 3.3, 7.0 },
		// SCT
		{ 0.59, 1.2, 1.9, 4.2, 5.7, 7.4, 15.4, 0.4, 0.9, 1.6, 2.9, 6.1 } };
	
	/**
	 * Spinner labels whose positions become sizeIndex, the column index into all the cost tables.
	 */
	String[]									sizes					=
																		{ "5-6LS", "10-6LS",
			"17-6LS", "35-6LS", "52-6LS", "70-6LS", "130-6LS", "2-12S", "5-12S", "10-12S",
			"17-12S", "35-12S"								};
	
	// End Konstant Features
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Landscape layouts go fullscreen; the check reads the current configuration, so rotating
		// recreates the activity and applies it again.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.calculator_layout);
		
		// The activity is registered with DataProxy before the singleton is fetched. The database
		// is initialised only when the proxy reports no existing reference.
		DataProxy.setActivity(this);
		proxy = DataProxy.getInstance();
		if (!proxy.dbReferenceExist())
		{
			proxy.initDataBase();
		}
		
		// Shared Preference
		prefs = getSharedPreferences("privator", MODE_PRIVATE);
		// Keys and defaults must match the ones written in onStop. Floats are widened back into
		// the double fields.
		sizeIndex = prefs.getInt("sizeIndex", 0);
		amountHours = prefs.getInt("amountHours", 8008);
		amountPumps = prefs.getInt("amountPumps", 1);
		amountStators = prefs.getInt("amountStators", 2);
		currencyItem = prefs.getInt("currencyItem", 0);
		rate = prefs.getFloat("rate", 1);
		costsElectricity = prefs.getFloat("costsElectricity", (float) 0.11);
		costsStaff = prefs.getFloat("costsStaff", (float) 75.0);
		hoursDay = prefs.getFloat("hoursDay", (float) 22.0);
		daysWeek = prefs.getInt("daysWeek", 7);
		
		// Layout Items
		savingsTableLayout = (TableLayout) findViewById(R.id.calculator_table_savings);
		costsTable = (TableLayout) findViewById(R.id.calculator_table_costs);
		savings01 = (TextView) findViewById(R.id.savings_table_01);
		savings02 = (TextView) findViewById(R.id.savings_table_02);
		savings03 = (TextView) findViewById(R.id.savings_table_03);
		savings10 = (TextView) findViewById(R.id.savings_table_10);
		savings11 = (TextView) findViewById(R.id.savings_table_11);
		savings12 = (TextView) findViewById(R.id.savings_table_12);
		savings13 = (TextView) findViewById(R.id.savings_table_13);
		savings20 = (TextView) findViewById(R.id.savings_table_20);
		savings21 = (TextView) findViewById(R.id.savings_table_21);
		savings22 = (TextView) findViewById(R.id.savings_table_22);
		savings23 = (TextView) findViewById(R.id.savings_table_23);
		savings30 = (TextView) findViewById(R.id.savings_table_30);
		savings31 = (TextView) findViewById(R.id.savings_table_31);
		savings32 = (TextView) findViewById(R.id.savings_table_32);
		savings33 = (TextView) findViewById(R.id.savings_table_33);
		costs01 = (TextView) findViewById(R.id.costs_table_01);
		costs02 = (TextView) findViewById(R.id.costs_table_02);
		costs10 = (TextView) findViewById(R.id.costs_table_10);
		costs11 = (TextView) findViewById(R.id.costs_table_11);
		costs12 = (TextView) findViewById(R.id.costs_table_12);
		costs20 = (TextView) findViewById(R.id.costs_table_20);
		costs21 = (TextView) findViewById(R.id.costs_table_21);
		costs22 = (TextView) findViewById(R.id.costs_table_22);
		costs30 = (TextView) findViewById(R.id.costs_table_30);
		costs31 = (TextView) findViewById(R.id.costs_table_31);
		costs32 = (TextView) findViewById(R.id.costs_table_32);
		costs40 = (TextView) findViewById(R.id.costs_table_40);
		costs41 = (TextView) findViewById(R.id.costs_table_41);
		costs42 = (TextView) findViewById(R.id.costs_table_42);
		
		// Tables
		savings01.setText(proxy.translate("Konventionell").toUpperCase(Locale.getDefault()));
		savings02.setText(proxy.translate("SCT").toUpperCase(Locale.getDefault()));
		savings03.setText(proxy.translate("Ersparnis").toUpperCase(Locale.getDefault()));
		savings10.setText("3 " + proxy.translate("Jahre").toUpperCase(Locale.getDefault()));
		savings20.setText("5 " + proxy.translate("Jahre").toUpperCase(Locale.getDefault()));
		savings30.setText("10 " + proxy.translate("Jahre").toUpperCase(Locale.getDefault()));
		costs01.setText(proxy.translate("Konventionell").toUpperCase(Locale.getDefault()));
		costs02.setText(proxy.translate("SCT").toUpperCase(Locale.getDefault()));
		costs10.setText(proxy.translate("Investitionskosten").toUpperCase(Locale.getDefault()));
		// Phones get shorter translations for the two long row labels.
		if(proxy.getDeviceType().equals("phone"))
		{
			costs20.setText(proxy.translate("Wartung, Reparatur p.a.").toUpperCase(Locale.getDefault()));
			costs40.setText(proxy.translate("Kosten/Bh pro Pumpe").toUpperCase(Locale.getDefault()));
		}
		else
		{
			costs20.setText(proxy.translate("Wartungs-/Reparaturkosten p.a.").toUpperCase(Locale.getDefault()));
			costs40.setText(proxy.translate("Betriebskosten pro Pumpe/h").toUpperCase(Locale.getDefault()));
		}
		costs30.setText(proxy.translate("Energiekosten p.a.").toUpperCase(Locale.getDefault()));
		
		// Seek Bars
		textBaugroesse = (TextView) findViewById(R.id.textBaugroesse);
		textBaugroesse.setText(proxy.translate("Baugröße"));
		textBetriebsstunden = (TextView) findViewById(R.id.textBetriebsstunden);
		textBetriebsstunden.setText(proxy.translate("Betriebsstunden p.a."));
		textAnzahl = (TextView) findViewById(R.id.textPumpenAnzahl);
		textAnzahl.setText(proxy.translate("Anzahl Pumpen: ") + amountPumps);
		anzahlPumpen = (TextView) findViewById(R.id.pumpenAnzahl);
		anzahlPumpen.setText(String.valueOf(amountPumps));
		textStator = (TextView) findViewById(R.id.textPumpenStator);
		// The seek bar state counts halves, so the stator label shows amountStators × 0.5, for
		// example 3 → 1.5.
		textStator.setText(proxy.translate("Statorbedarf: ") + amountStators * 0.5);
		anzahlStator = (TextView) findViewById(R.id.pumpenStator);
		anzahlStator.setText(String.valueOf(amountStators * 0.5));
		
		// Headers
		savingsTableTitle = (TextView) findViewById(R.id.savings_table_title);
		// Picks the currency symbol for the totals title: 0 is €, 1 is $, 2 is £, and any other
		// value shows no symbol. fillTables repeats this on every recalculation.
		if(currencyItem == 0)
		{
			savingsTableTitle.setText((proxy.translate("Gesamtkosten")+" [€]").toUpperCase());
		}
		else if(currencyItem == 1)
		{
			savingsTableTitle.setText((proxy.translate("Gesamtkosten")+" [$]").toUpperCase());
		}
		else if(currencyItem == 2)
		{
			savingsTableTitle.setText((proxy.translate("Gesamtkosten")+" [£]").toUpperCase());
		}
		else
		{
			savingsTableTitle.setText(proxy.translate("Gesamtkosten").toUpperCase());
		}
		headerText = (TextView) findViewById(R.id.headerTextCalc);
		headerText.setText(proxy.translate("Vergleichsrechner"));
		
		// Spinner
		spinner = (Spinner) findViewById(R.id.calculator_spinner);
		spinner.setPrompt(proxy.translate("Pumpengröße wählen"));
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item, sizes);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		// Restores the saved size. The selection listener is attached only in onStart.
		spinner.setSelection(sizeIndex);
		
		// Edit Text
		editBetriebsstunden = (EditTextBackButton) findViewById(R.id.editTextBetriebsstunden);
		editBetriebsstunden.setOnKeyListener(new View.OnKeyListener()
		{
			
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Because && binds tighter than ||, Enter counts only on key-down, while Back
				// matches both its down and up events.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)
						|| (keyCode == KeyEvent.KEYCODE_BACK))
				{
					// Dots and commas are stripped, so grouped input such as 8.008 or 8,008 parses
					// as 8008.
					String hoursString = ((EditText) v).getText().toString().replace(".", "")
							.replace(",", "");
					// An empty field is treated as 0 hours and written back as "0".
					if (hoursString.equals(""))
					{
						((EditText) v).setText(String.valueOf(0));
						amountHours = 0;
						hoursDay = 0;
					}
					else
					{
						int value;
						try
						{
							value = Integer.parseInt(hoursString);
						}
						catch (NumberFormatException e) // more digits than an int holds are over the cap too
						{
							value = Integer.MAX_VALUE;
						}
						// The cap of 8736 equals 24 × 7 × 52, the same hours × days × 52 shape
						// that onActivityResult uses. Larger input is clamped with a toast.
						if (value > 8736)
						{
							amountHours = 8736;
							Toast.makeText(CalculatorActivity.this,
									proxy.translate("Maximalwert überschritten."), Toast.LENGTH_SHORT)
									.show();
						}
						else
						{
							amountHours = value;
						}
						
						// Typing hours directly zeroes the schedule, so the settings screen
						// receives 0 for both values. onActivityResult recomputes amountHours only
						// when both values it gets back are nonzero.
						daysWeek = 0;
						hoursDay = 0;
					}
					
					// Recalculates, then hides the keyboard and moves focus to the invisible field
					// so the edit text loses its cursor.
					fillTables();
					// hide soft keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					v.getParent().requestChildFocus(findViewById(R.id.invisibleTextFieldCalc), v);
				}
				// Returning false leaves the key event unconsumed, so Back and Enter still get
				// their default handling after the recalculation.
				return false;
			}
		});
		editBetriebsstunden.setText(String.valueOf(amountHours));
		
		// Seek Bars
		seekAnzahl = (SeekBar) findViewById(R.id.seekPumpen);
		seekStator = (SeekBar) findViewById(R.id.seekStator);
		// Pump progress 0..9 maps to 1..10 pumps; stator progress 0..7 maps to 1..8 half-units,
		// shown as 0.5..4.0. The progress is offset by −1 to match onProgressChanged's +1.
		seekAnzahl.setMax(9);
		seekAnzahl.setTag("pumps");
		seekAnzahl.setProgress(amountPumps - 1);
		seekAnzahl.setOnSeekBarChangeListener(this);
		seekStator.setMax(7);
		seekStator.setTag("stats");
		seekStator.setProgress(amountStators - 1);
		seekStator.setOnSeekBarChangeListener(this);
		
		// Arrows for Switcher
		arrowNext = (ImageView) findViewById(R.id.btnCalcDirRight);
		// The arrow flips forward with the slide-from-right animations, then swaps which arrow is
		// visible.
		arrowNext.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				tableFlipper.setInAnimation(CalculatorActivity.this, R.anim.slide_in_right);
				tableFlipper.setOutAnimation(CalculatorActivity.this, R.anim.slide_out_left);
				tableFlipper.showNext();
				changeVisibility();
				
			}
		});
		
		arrowPrevious = (ImageView) findViewById(R.id.btnCalcDirLeft);
		arrowPrevious.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				tableFlipper.setInAnimation(CalculatorActivity.this, R.anim.slide_in_left);
				tableFlipper.setOutAnimation(CalculatorActivity.this, R.anim.slide_out_right);
				tableFlipper.showPrevious();
				changeVisibility();
			}
		});
		
		// Switch Layouts
		tableFlipper = (ViewSwitcher) findViewById(R.id.calculator_flipper);
		tableFlipper.setOnTouchListener(this);
		
		// Button for settings
		settingsButton = (Button) findViewById(R.id.settings_button);
		settingsButton.setText(proxy.translate("Weitere Einstellungen"));
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// When DataProxy reports changed settings, the screen leaves through back handling and its
		// spinner listener is removed, so a selection event during teardown no longer triggers
		// fillTables.
		if(DataProxy.settingsChanged())
		{
			onBackPressed();
			spinner.setOnItemSelectedListener(null);
		}
		else
		{
			// Invisible Textfield Handling
			EditText invisible = (EditText) findViewById(R.id.invisibleTextFieldCalc);
			// Parking focus on the invisible field and hiding the keyboard keeps the hours field
			// from grabbing focus on return. An empty field is normalised to "0" first.
			invisible.getParent().requestChildFocus(findViewById(R.id.invisibleTextFieldCalc),
					invisible);
			
			if (editBetriebsstunden.getText().toString().equals(""))
			{
				editBetriebsstunden.setText("0");
			}
			InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			input.hideSoftInputFromWindow(editBetriebsstunden.getWindowToken(), 0);
			fillTables();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Any selection, including the initial one the spinner reports, stores the position as
		// sizeIndex and recalculates.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				sizeIndex = position;
				fillTables();
			}
			
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Writes the same keys that onCreate reads. commit writes synchronously. The doubles are
		// narrowed to float, so values such as the rate lose precision on the round trip.
		SharedPreferences settings = getSharedPreferences("privator", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("sizeIndex", sizeIndex);
		editor.putInt("amountHours", amountHours);
		editor.putInt("amountPumps", amountPumps);
		editor.putInt("amountStators", amountStators);
		editor.putInt("currencyItem", currencyItem);
		editor.putFloat("rate", (float) rate);
		editor.putFloat("costsElectricity", (float) costsElectricity);
		editor.putFloat("costsStaff", (float) costsStaff);
		editor.putFloat("hoursDay", (float) hoursDay);
		editor.putInt("daysWeek", daysWeek);
		editor.commit();
	}
	
	/**
	 * Walks the view tree depth-first, detaching background drawable callbacks and then removing
	 * children from each group. Children are visited before their parent is emptied, so none are
	 * missed.
	 */
	private void unbindDrawables(View view)
	{
		if(view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if(view instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try
			{
				((ViewGroup) view).removeAllViews();
			} catch(UnsupportedOperationException e)
			{
				// AdapterViews, ListViews and potentially other ViewGroups
				// don't support the removeAllViews operation
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The window tree is unbound before super.onDestroy runs.
		unbindDrawables(getWindow().getDecorView());
		super.onDestroy();
	}
	
	/**
	 * Order matters: the per-variant costs are computed before the per-hour figures that depend on
	 * them. With the defaults (size 0, 1 pump, 1.0 stators, 8008 h, rate 1, 0.11 electricity, 75
	 * staff), the conventional yearly cost is 650.875 + 554.9544 ≈ 1205.83.
	 */
	private void fillTables()
	{
		// Calculate
		textAnzahl.setText(proxy.translate("Anzahl Pumpen") + ": ");
		anzahlPumpen.setText(String.valueOf(amountPumps));
		if(proxy.getDeviceType().equals("phone"))
		{
			textStator.setText(proxy.translate("Statorbedarf") + ": ");
			anzahlStator.setText(String.valueOf(amountStators * 0.5));
		}
		else
		{
			textStator.setText(proxy.translate("Statorbedarf (konventionell)") + ": ");
			anzahlStator.setText(String.valueOf(amountStators * 0.5));
		}
		// Rewrites the hours field with the formatted value. The Enter/Back handler strips dots
		// and commas again on the next parse.
		editBetriebsstunden.setText("" + Helper.formatDecimalStringWithout(amountHours));
		
		invCostsKonv = getInvCostsByValues(CalculatorActivity.KONV_VALUES);
		invCostsSct = getInvCostsByValues(CalculatorActivity.SCT_VALUES);
		
		checkRepairCostsKonv = getCheckRepairCostsByValues(CalculatorActivity.KONV_VALUES);
		checkRepairCostsSct = getCheckRepairCostsByValues(CalculatorActivity.SCT_VALUES);
		
		powerCostsKonv = getPowerCostsByValues(CalculatorActivity.KONV_VALUES);
		powerCostsSct = getPowerCostsByValues(CalculatorActivity.SCT_VALUES);
		
		// Double division, so an amountHours of 0 yields Infinity or NaN rather than throwing. The
		// result is the cost per operating hour per pump.
		pumpWorkCostsKonv = (checkRepairCostsKonv + powerCostsKonv) / amountHours / amountPumps;
		pumpWorkCostsSct = (checkRepairCostsSct + powerCostsSct) / amountHours / amountPumps;
		
		// yearly costs, multiplied below for 3, 5 and 10 years
		double costsYearKonv = checkRepairCostsKonv + powerCostsKonv;
		double costsYearSct = checkRepairCostsSct + powerCostsSct;
		
		// fill tables with calculated values
		savings11.setText(Helper.formatDecimalStringWithout(costsYearKonv * 3));
		savings21.setText(Helper.formatDecimalStringWithout(costsYearKonv * 5));
		savings31.setText(Helper.formatDecimalStringWithout(costsYearKonv * 10));
		
		savings12.setText(Helper.formatDecimalStringWithout(costsYearSct * 3));
		savings22.setText(Helper.formatDecimalStringWithout(costsYearSct * 5));
		savings32.setText(Helper.formatDecimalStringWithout(costsYearSct * 10));
		
		savings13.setText(Helper.formatDecimalStringWithout(costsYearKonv * 3 - costsYearSct * 3));
		savings23.setText(Helper.formatDecimalStringWithout(costsYearKonv * 5 - costsYearSct * 5));
		savings33.setText(Helper.formatDecimalStringWithout(costsYearKonv * 10 - costsYearSct * 10));
		
		costs11.setText(Helper.formatDecimalStringWithout(invCostsKonv));
		costs21.setText(Helper.formatDecimalStringWithout(checkRepairCostsKonv));
		costs31.setText(Helper.formatDecimalStringWithout(powerCostsKonv));
		costs41.setText(Helper.formatDecimalString(pumpWorkCostsKonv));
		
		costs12.setText(Helper.formatDecimalStringWithout(invCostsSct));
		costs22.setText(Helper.formatDecimalStringWithout(checkRepairCostsSct));
		costs32.setText(Helper.formatDecimalStringWithout(powerCostsSct));
		costs42.setText(Helper.formatDecimalString(pumpWorkCostsSct));
		
		// Shrinking and stretching all columns lets long formatted numbers fit the table width.
		savingsTableLayout.setShrinkAllColumns(true);
		savingsTableLayout.setStretchAllColumns(true);
		if(currencyItem == 0)
		{
			savingsTableTitle.setText((proxy.translate("Gesamtkosten")+" [€]").toUpperCase());
		}
		else if(currencyItem == 1)
		{
			savingsTableTitle.setText((proxy.translate("Gesamtkosten")+" [$]").toUpperCase());
		}
		else if(currencyItem == 2)
		{
			savingsTableTitle.setText((proxy.translate("Gesamtkosten")+" [£]").toUpperCase());
		}
		else
		{
			savingsTableTitle.setText(proxy.translate("Gesamtkosten").toUpperCase());
		}
	}
	
	// Show settings dialog
	public boolean onSettingsClick(View item)
	{
		// Cost values are sent divided by rate, and onActivityResult multiplies the returned ones
		// by the new rate. For example, with rate 1.2 and costsStaff 90, 75 is sent, and if 75
		// comes back with rate 1.2 it becomes 90 again.
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("currencyItem", currencyItem);
		intent.putExtra("rate", rate);
		intent.putExtra("costsElectricity", costsElectricity/rate);
		intent.putExtra("costsStaff", costsStaff/rate);
		intent.putExtra("hoursDay", hoursDay);
		intent.putExtra("daysWeek", daysWeek);
		startActivityForResult(intent, 0);
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		// Reads the settings result regardless of requestCode and resultCode. The defaults apply
		// when an extra is absent.
		currencyItem = data.getIntExtra("currencyItem", 0);
		rate = data.getDoubleExtra("rate", 0);
		costsElectricity = data.getDoubleExtra("costsElectricity", 0)*rate;
		costsStaff = data.getDoubleExtra("costsStaff", 0)*rate;
		hoursDay = data.getDoubleExtra("hoursDay", 22);
		daysWeek = data.getIntExtra("daysWeek", 7);
		// Only a full schedule replaces the hours: 22 h × 7 days × 52 weeks = 8008, which is the
		// default amountHours.
		if(hoursDay != 0 && daysWeek != 0)
		{
			amountHours = (int) (hoursDay * daysWeek * 52);
		}
		this.fillTables();
	}
	
	public boolean onTouch(View v, MotionEvent event)
	{
		// Consuming ACTION_DOWN by returning true keeps the switcher receiving the rest of the
		// gesture, including ACTION_UP.
		boolean returnValue = true;
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			downX = event.getX();
		}
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			float distX = event.getX() - downX;
			// A swipe must travel more than a quarter of the switcher's width; at 800 px wide,
			// that is 200 px in either direction.
			int ref = tableFlipper.getWidth() / 4;
			// A rightward swipe (positive distX) calls showNext using the slide-from-left
			// animations, and a leftward swipe calls showPrevious.
			if(distX > ref)
			{
				tableFlipper.setInAnimation(this, R.anim.slide_in_left);
				tableFlipper.setOutAnimation(this, R.anim.slide_out_right);
				tableFlipper.showNext();
				changeVisibility();
				return true;
			}
			else if(distX < -ref)
			{
				tableFlipper.setInAnimation(this, R.anim.slide_in_right);
				tableFlipper.setOutAnimation(this, R.anim.slide_out_left);
				tableFlipper.showPrevious();
				changeVisibility();
				return true;
			}
			// An ACTION_UP shorter than the threshold, and any other action, is reported as not
			// handled.
			returnValue = false;
		}
		else
		{
			returnValue = false;
		}
		return returnValue;
	}
	
	/**
	 * Toggles both arrows on every flip. With a two-child switcher, the arrows stay in step with
	 * the visible table as long as they start in opposite states.
	 */
	private void changeVisibility()
	{
		arrowNext = (ImageView) findViewById(R.id.btnCalcDirRight);
		arrowPrevious = (ImageView) findViewById(R.id.btnCalcDirLeft);
		if(arrowNext.getVisibility() == ImageView.INVISIBLE)
		{
			arrowNext.setVisibility(ImageView.VISIBLE);
		}
		else
		{
			arrowNext.setVisibility(ImageView.INVISIBLE);
		}
		if(arrowPrevious.getVisibility() == ImageView.INVISIBLE)
		{
			arrowPrevious.setVisibility(ImageView.VISIBLE);
		}
		else
		{
			arrowPrevious.setVisibility(ImageView.INVISIBLE);
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		MenuItem imprintItem = menu.findItem(R.id.imprint);
		String itemTitle = proxy.translate("Impressum");
		imprintItem.setTitle(itemTitle);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Retitles the first menu item each time the menu is shown, so it follows the current
		// translation; this relies on the imprint entry being item 0.
		menu.getItem(0).setTitle(proxy.translate("Impressum"));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		// Only the imprint item is handled here; any other item goes to the default handling.
		switch (item.getItemId())
		{
			case R.id.imprint:
				Intent intent = new Intent(this, ImprintActivity.class);
				startActivity(intent);
				result = true;
			break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// The tag set in onCreate distinguishes the bars: "pumps" is the pump count, and every
		// other bar is treated as the stator bar.
		if(seekBar.getTag().equals("pumps"))
		{
			amountPumps = progress + 1;
			anzahlPumpen.setText(String.valueOf(amountPumps));
		}
		else
		{
			amountStators = progress + 1;
			textStator.setText("Statorbedarf: ");
			anzahlStator.setText(String.valueOf(amountStators * 0.5));
		}
		// Runs on every progress change, including programmatic ones such as setProgress in
		// onCreate, so dragging recalculates continuously.
		fillTables();
	}
	
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}
	
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		
	}
	
	private double getInvCostsByValues(int values)
	{
		// Conventional default: 1154 × 1 pump × rate 1 = 1154; the SCT figure is 1407.
		double pumpValue = pumpCosts[values][sizeIndex] * amountPumps;
		double invCosts = pumpValue * rate;
		return invCosts;
	}
	
	private double getCheckRepairCostsByValues(int values)
	{
		// Per year: stator demand statorCon, with rotor demand statorCon / needRotor. Material
		// costs are converted by rate, while staff costs use costsStaff, which is already in the
		// chosen currency.
		double statorCon;
		double needRotor;
		double materialCosts;
		
		if(values == CalculatorActivity.KONV_VALUES)
		{
			needRotor = CalculatorActivity.ROTOR_YEAR_NEED_KONV_DIVISOR;
			// Conventional example at size 0 with 1.0 stators: 1 × 163 + 0.5 × 99 + 0.5 × 483 =
			// 454.
			statorCon = amountStators * 0.5;
			materialCosts = statorCon * statorCosts[values][sizeIndex] * amountPumps
					+ (statorCon / needRotor) * amountPumps
					* halfGelCosts[values][sizeIndex] + (statorCon / needRotor) * amountPumps
					* rotCosts[values][sizeIndex];
		}
		else
		{
			needRotor = CalculatorActivity.ROTOR_YEAR_NEED_SCT_DIVISOR;
			// The SCT branch scales stator demand by 0.7 and has no halfGel term. At size 0 with
			// 1.0 stators: 0.7 × 132 + 0.175 × 518 = 183.05.
			statorCon = amountStators * 0.5 * CalculatorActivity.STATOR_SCT_MULTIPLIER;
			materialCosts = statorCon * statorCosts[values][sizeIndex] * amountPumps
					+ (statorCon / needRotor) * amountPumps
					* rotCosts[values][sizeIndex];
		}
		
		// Hours per year: stator changes plus rotor changes plus a fixed 1 h, times technicians
		// and pumps. Conventional at size 0: (1 + 0.5 × 1.25 + 1) × 1 × 1 = 2.625 h, giving
		// 196.875 at 75 per hour.
		double montageTimePerYear = (statorCon * timeNeedStatorChange[values][sizeIndex]
				+ statorCon / needRotor * addTimeNeedStatorChange[values][sizeIndex] + 1)
				* numOfServiceTechnicans[values][sizeIndex] * amountPumps;
		double staffCostsPerYear = costsStaff * montageTimePerYear;
		
		return (materialCosts * rate) + staffCostsPerYear;
	}
	
	private double getPowerCostsByValues(int values)
	{
		// Energy per year = hours × electricity price × kW × pumps. Default conventional: 8008 ×
		// 0.11 × 0.63 ≈ 554.95. When currencyItem is 1, the result is also multiplied by 1.34 ×
		// 1.34.
		return (currencyItem == 1 ? (amountHours * costsElectricity)
				* powRequirement[values][sizeIndex] * amountPumps * HORSE_POWER_MULTIPLIER * HORSE_POWER_MULTIPLIER
				: (amountHours * costsElectricity)
						* powRequirement[values][sizeIndex] * amountPumps);
	}
}
