/*
 * Edits cost settings that arrive as intent extras: currency, exchange rate, electricity and staff
 * costs, operating hours per day and days per week. They are handed back as the activity result
 * when back is pressed. Costs are held in EUR in static fields: fillTable multiplies them by the
 * current rate for display, and the key listener divides entered costs by it. Each edit field
 * carries a string tag, and the shared SettingsOnKeyListener uses it to decide which value an
 * Enter or Back press writes. The spinner listener is attached in onStart, after onCreate has set
 * the initial selection.
 */
package com.privator.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privator.R;
import com.privator.data.DataProxy;
import com.privator.helper.DecimalNumberKeyListener;
import com.privator.helper.Helper;
import com.privator.views.EditTextBackButton;

import java.text.NumberFormat;
import java.util.Locale;

public class SettingsActivity extends Activity
{
	TextView textCurrency;
	TextView textCurrencyVal;
	TextView textEnergy;
	TextView textPers;
	TextView textHoursDay;
	TextView textDaysWeek;
	
	EditTextBackButton editCurrencyVal;
	EditTextBackButton editEnergy;
	EditTextBackButton editPers;
	EditTextBackButton editHoursDay;
	EditTextBackButton editDaysWeek;
	
	TextView headerText;
	
	TableLayout settingsTable;
	Button imprint;
	
	boolean foreground = true;
	
	/**
	 * Parallel with currVal: a spinner position indexes both, e.g. position 1 gives "USD" with
	 * rate 1.15.
	 */
	static String currName[] = {"EUR", "USD", "GBP"};
	static double currVal[] = {1.00, 1.15, .74};
	
	Spinner currencySpinner;
	
	DataProxy proxy;
	
	/**
	 * Index into currName and currVal; 0 is EUR, whose rate the key listener pins at 1.0.
	 */
	static int currencyItem = 0;
	static double currencyVal; 		// exchange rate relative to EUR
	static double energyCost;		// electricity costs per kWh in EUR
	static double persCost;			// costs per hour of personnel in EUR
	static double hoursDay;
	/**
	 * Whole days only: the key listener truncates input, e.g. 5.9 becomes 5.
	 */
	static int daysWeek;
	
	Intent intent;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//full screen
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		setContentView(R.layout.settings_layout);
		
		settingsTable = (TableLayout)findViewById(R.id.settings_table);
		
		DataProxy.setActivity(this);
		proxy = DataProxy.getInstance();
		
		if (!proxy.dbReferenceExist())
			proxy.initDataBase();
		
		intent = getIntent();
		// Defaults apply when an extra is missing: rate 1.0, electricity 0.11, staff 75.0, 22
		// hours and 7 days.
		currencyItem = intent.getIntExtra("currencyItem", 0);
		currencyVal = intent.getDoubleExtra("rate", 1.0);
		energyCost = intent.getDoubleExtra("costsElectricity", 0.11);
		persCost = intent.getDoubleExtra("costsStaff", 75.0);
		hoursDay = intent.getDoubleExtra("hoursDay", 22.0);
		daysWeek = intent.getIntExtra("daysWeek", 7);
		
		textCurrency = (TextView) findViewById(R.id.settings_table_currency);
		textCurrency.setText(proxy.translate("W\u00e4hrung"));
		
		textCurrencyVal = (TextView) findViewById(R.id.settings_table_currencyVal);
		textCurrencyVal.setText(proxy.translate("Kurs: 1 EUR ="));
		
		textEnergy = (TextView) findViewById(R.id.settings_table_energy);
		textEnergy.setText(proxy.translate("Stromkosten (pro kWh)"));
		
		textPers = (TextView) findViewById(R.id.settings_table_pers);
		textPers.setText(proxy.translate("Personalkosten (pro h)"));
		
		textHoursDay = (TextView) findViewById(R.id.settings_table_hoursDay);
		textDaysWeek = (TextView) findViewById(R.id.settings_table_daysWeek);
		
		if (proxy.getDeviceType().equals("phone"))
		{
			textHoursDay.setText(proxy.translate("Betriebsstunden / Tag"));
			textDaysWeek.setText(proxy.translate("Betriebstage / Woche"));
		}
		else
		{
			textHoursDay.setText(proxy.translate("Betriebsstunden pro Pumpe/Tag"));
			textDaysWeek.setText(proxy.translate("Betriebstage pro Pumpe/Woche"));
		}
		
		editCurrencyVal = (EditTextBackButton) findViewById(R.id.settings_table_currencyValEdit);
		// These tags are matched as strings in SettingsOnKeyListener.onKey, so a renamed tag needs
		// the same change there.
		editCurrencyVal.setTag("currencyVal");
		
		editEnergy = (EditTextBackButton) findViewById(R.id.settings_table_energyEdit);
		editEnergy.setTag("energy");
		
		editPers = (EditTextBackButton) findViewById(R.id.settings_table_persEdit);
		editPers.setTag("pers");
		
		editHoursDay = (EditTextBackButton) findViewById(R.id.settings_table_hoursDayEdit);
		editHoursDay.setTag("hoursDay");
		
		editDaysWeek = (EditTextBackButton) findViewById(R.id.settings_table_daysWeekEdit);
		editDaysWeek.setTag("daysWeek");
		
		// One listener per field; the listener holds no state of its own, so the instances behave
		// the same.
		editCurrencyVal.setOnKeyListener(new SettingsOnKeyListener());
		editEnergy.setOnKeyListener(new SettingsOnKeyListener());
		editPers.setOnKeyListener(new SettingsOnKeyListener());
		editHoursDay.setOnKeyListener(new SettingsOnKeyListener());
		editDaysWeek.setOnKeyListener(new SettingsOnKeyListener());
		
		headerText = (TextView) findViewById(R.id.headerTextSettings);
		headerText.setText(proxy.translate("Weitere Einstellungen"));
		
		imprint = (Button) findViewById(R.id.btnInfo);
		imprint.setText(proxy.translate("Kontakt"));
		
		currencySpinner = (Spinner) findViewById(R.id.settings_table_currencySpinner);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, currName);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		currencySpinner.setAdapter(adapter);
		// currencyItem from the intent indexes currName here, so it must lie between 0 and 2.
		currencySpinner.setPrompt(currName[currencyItem]);
		currencySpinner.setSelection(currencyItem, false);
	}
	
	public void onResume()
	{
		super.onResume();
		
		boolean dot = NumberFormat.getInstance(Locale.getDefault()).format(1.1).equals("1.1");  // check whether the Locale can grok floats 
		DecimalNumberKeyListener dec = DecimalNumberKeyListener.getInstance(dot);  			// if not, use comma instead
		// Only four fields get the decimal listener; editDaysWeek is not given it.
		editCurrencyVal.setKeyListener(dec);
		editEnergy.setKeyListener(dec);
		editPers.setKeyListener(dec);
		editHoursDay.setKeyListener(dec);
		
		//leave the screen when the settings were changed
		if (DataProxy.settingsChanged())
		{
			// The spinner listener is removed first, then onBackPressed returns the current static
			// values as the result and finishes.
			currencySpinner.setOnItemSelectedListener(null);
			onBackPressed();
		}
		
		// Gives focus to a hidden text field, so no edit field is active when the screen returns.
		EditText invisible = (EditText) findViewById(R.id.invisibleTextFieldSettings);
		invisible.getParent().requestChildFocus(findViewById(R.id.invisibleTextFieldSettings), invisible);
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(settingsTable.getWindowToken(), 0); //avoid showing SoftKeyboard automatically
		
		// Runs on every resume, so the fields always show the current static values.
		fillTable();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
        	public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
        	{
            	// Choosing a currency replaces the rate with the table value. fillTable then
            	// converts the stored EUR costs: an energy cost of 0.11 under GBP is shown from
            	// 0.11 * 0.74 = 0.0814.
            	currencyItem = position;
        		currencyVal = currVal[position];
        		fillTable();
        	}
		
        	public void onNothingSelected (AdapterView<?> parent) {}
        });
	}
    
    // put all content into the table
    private void fillTable()
    {
		editCurrencyVal.setText(Helper.formatDecimalString(currencyVal));
		// Both costs are shown in the selected currency; hours and days are written back
		// unconverted.
		editEnergy.setText(Helper.formatDecimalString(energyCost * currencyVal));
		editPers.setText(Helper.formatDecimalString(persCost * currencyVal));
		editHoursDay.setText(Helper.formatDecimalString(hoursDay));
		editDaysWeek.setText(daysWeek+"");
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    getMenuInflater().inflate(R.menu.main_menu, menu);
	    
	    MenuItem imprint = menu.findItem(R.id.imprint);
	    String itemTitle = proxy.translate("Impressum");
	    imprint.setTitle(itemTitle);
	    
	    return true;
	}
	
	//called when the options menu is used
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Takes the first menu item and refreshes its translated title each time the menu opens.
		MenuItem item = menu.getItem(0);
		item.setTitle(proxy.translate("Impressum"));
		return true;
	}
	
	//called when an options menu item is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case R.id.imprint: //start an activity for the imprint
	        	Intent intent = new Intent(this, ImprintActivity.class);
	    		startActivity(intent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	//called when the button "Kontakt" is pressed
	public void startImprintActivity(View v)
	{
		Intent intent = new Intent(this, ImprintActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() //called when the backbutton is pressed
	{
		// The result uses the same extra keys that onCreate reads, so the caller can pass these
		// values back in on the next launch. The result code is 1.
		Intent intent = new Intent();
		intent.putExtra("currencyItem", currencyItem);
		intent.putExtra("rate", currencyVal);
		intent.putExtra("costsElectricity", energyCost);
		intent.putExtra("costsStaff", persCost);
		intent.putExtra("hoursDay", hoursDay);
		intent.putExtra("daysWeek", daysWeek);
		setResult(1, intent);
		super.onBackPressed();
	}
	
	private void unbindDrawables(View view)
    {
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		
        // Clears each background drawable's callback, recursing through children before removing
        // them. removeAllViews throws UnsupportedOperationException on an AdapterView, which ends
        // that branch.
        if (view instanceof ViewGroup) 
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try 
            {
                ((ViewGroup) view).removeAllViews();
            } 
            catch (UnsupportedOperationException e) 
            { 
				return; 
			}
        }
    }
	
	public void onDestroy()
    {
    	// Releases the window's drawables and child views before the activity is torn down.
    	unbindDrawables(getWindow().getDecorView());
    	super.onDestroy();
    }
	
	//Class for on key listener
	class SettingsOnKeyListener implements View.OnKeyListener
	{
		/**
		 * Back is handled on any key action and Enter only on key down. An empty field counts as
		 * 1.0; unparseable text leaves every value as it was and a notice is shown.
		 */
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// Back is accepted for any action, but Enter is accepted only on key down, so Enter's
			// key up does not store the value a second time.
			if ((event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == KeyEvent.KEYCODE_BACK) //Enter key is down or back key
			{
				Double doubleValue = 1.0;
				
				String value = ((EditText)v).getText().toString();
				String tag = v.getTag().toString();
				
				if (!value.equals(""))
				{
					try
					{
						// A comma is accepted as the decimal separator, e.g. "0,25" parses to
						// 0.25.
						doubleValue = Double.parseDouble(value.replace(',', '.'));
					}
					catch (NumberFormatException e) //shows an error if the string could not be changed to a number
					{
						tag = ""; // matches no field below, so fillTable shows the old values again
						Toast.makeText(SettingsActivity.this, proxy.translate("Fehlerhafte Eingabe"), Toast.LENGTH_SHORT).show();
					}
				}
				
				if (tag.equals("currencyVal")) //currency value
				{
					// For EUR the rate stays 1.0 whatever is typed. For other currencies an input
					// of 0 is ignored, keeping the old rate, so the cost divisions below never
					// divide by zero.
					if (currencyItem == 0)
						currencyVal = 1.0;
					else if (doubleValue != 0)
						currencyVal = doubleValue;
				}
				else if (tag.equals("energy")) //cost for electricity
				{
					// Input in the selected currency is stored in EUR: 0.23 entered at rate 1.15
					// stores 0.2.
					energyCost = doubleValue / currencyVal;
				}
				else if (tag.equals("pers")) //cost for staff
				{
					// Same conversion as for energy: the entered hourly cost is divided by the
					// rate and stored in EUR.
					persCost = doubleValue / currencyVal;
				}
				else if (tag.equals("hoursDay")) //hours operating per day
				{
					// Values above 24 are capped at 24 with a notice; anything else is stored
					// unchanged.
					if (doubleValue > 24)
					{
						hoursDay = 24;
						Toast.makeText(SettingsActivity.this, proxy.translate("Maximal 24 Stunden pro Tag."), Toast.LENGTH_SHORT).show();
					}
					else
						hoursDay = doubleValue;
				}
				else if (tag.equals("daysWeek") ) //days operating per week
				{
					// Values above 7 are capped at 7 with a notice; otherwise the value is
					// truncated, e.g. 6.5 becomes 6.
					if (doubleValue > 7)
					{
						daysWeek = 7;
						Toast.makeText(SettingsActivity.this, proxy.translate("Maximal 7 Tage pro Woche."), Toast.LENGTH_SHORT).show();
					}
					else
						daysWeek = doubleValue.intValue();
				}
				
				// Rewrites every field, so capped, pinned or rejected input is replaced by the
				// value actually stored.
				fillTable();
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard of the focused view, then moves focus to the hidden field so
				// no edit field stays active.
				imm.hideSoftInputFromWindow(SettingsActivity.this.getCurrentFocus().getWindowToken(), 0);
				v.getParent().requestChildFocus(findViewById(R.id.invisibleTextFieldSettings), v);
			}
			// Returns false even after handling, so the event is not consumed and the view's own
			// handling of the key still runs.
			return false;
		}
	}
}
