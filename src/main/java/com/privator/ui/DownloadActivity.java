/*
 * Lets the user pick which language content sets to download and shows how many files each set
 * holds. On create the screen registers itself as a DownloadListener with the shared DataProxy and
 * builds one list row per language. Each resume or handled configuration change that happens while
 * no download runs calls checkContent, which shows the spinners, takes the wake lock and asks the
 * proxy to check content. downloadStateUpdated then marks the screen ready, fills in the
 * per-language file counts and lets onCheck reveal the download button. startDownload passes the
 * codes gathered from the checked rows to loadFiles, and downloadFinished closes the screen.
 */
package com.privator.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privator.R;
import com.privator.data.DataProxy;
import com.privator.data.DownloadListener;
import com.privator.views.CustomTextView;

import java.util.ArrayList;

public class DownloadActivity extends Activity implements DownloadListener{

	DataProxy proxy;
	ArrayList<String> listEntrys;
	ArrayList<String> languages;
	/**
	 * Language codes ("de", "en") of the rows checked right now; rebuilt from scratch on every row
	 * tap and handed to loadFiles.
	 */
	ArrayList<String> langsToDownload;
	/**
	 * Status and progress views collected by the adapter as rows are bound, so the callbacks can
	 * update rows without looking them up again.
	 */
	ArrayList<TextView> downloadStatus;
	ArrayList<ProgressBar> progressBars;
	ArrayList<CheckBox> checkBoxes;
	TextView headerText;
	/**
	 * Partial wake lock that keeps the CPU running during a content check or a download; it is
	 * acquired in checkContent and in startDownload.
	 */
	PowerManager.WakeLock wakeLock;
	/**
	 * Until the first row tap this is an empty array, so onCheck keeps the button hidden; after
	 * that it is the ListView's own checked-state array.
	 */
	SparseBooleanArray checkedPositions;
	Button downloadButton;
	/**
	 * ready turns true only in downloadStateUpdated and is cleared before each new check; loading
	 * runs from startDownload until downloadFinished. Together they gate downloading and the back
	 * button.
	 */
	boolean ready = false;
	boolean loading = false;
	/**
	 * Stays true until the first row tap; while it is true, the adapter writes the placeholder
	 * status text into each bound row.
	 */
	boolean firstRun = true;
	ArrayAdapter<String> adapter;
	ListView lv;
	int downloads;
	TextView downloadHinweis;
	RelativeLayout indicator;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // Fullscreen only in landscape; onConfigurationChanged sets or clears the flag again when
        // the orientation changes later.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setFormat(PixelFormat.RGBA_8888);
		
		setContentView(R.layout.download_layout);
		
		// Set the Context so we can later access all activity methods (in DataBase)
        DataProxy.setActivity(this);
		
		// Get an instance of the DataBase
		proxy = DataProxy.getInstance();
        if(!proxy.dbReferenceExist())
        	proxy.initDataBase();
        // Registered before any check starts, so the callbacks for the first check, which onResume
        // starts, reach this activity; onDestroy removes the listener again.
        proxy.addDownloadListener(this);
        // Keeps the screen on while this activity is shown, separate from the partial wake lock,
        // which only keeps the CPU awake.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Screen");
        
        
        
        headerText = (TextView)findViewById(R.id.headerTextDownload);
		headerText.setText(proxy.translate("Download"));
        
        downloadHinweis = (TextView)findViewById(R.id.download_hinweis_text);
        downloadHinweis.setText(proxy.translate("Bitte achten Sie darauf, dass Sie eine aktive WLAN Verbindung haben, um zusätzliche Kosten zu vermeiden!"));
		
        downloadButton = (Button)findViewById(R.id.btnDownload);
        downloadButton.setText(proxy.translate("Laden"));
		
        // ListView
        languages = new ArrayList<String>();
        downloadStatus = new ArrayList<TextView>();
        progressBars = new ArrayList<ProgressBar>();
        langsToDownload = new ArrayList<String>();
        checkedPositions = new SparseBooleanArray();
 
        
        //Add Languages
        languages.add(proxy.translate("Deutsch"));
        // Row order fixes the positions, German at 0 and English at 1, which the click handler
        // relies on; the adapter maps the translated labels back to codes.
        languages.add(proxy.translate("Englisch"));
        
        populateListView();
        // Rows bind lazily when the list is laid out, so progressBars and downloadStatus are still
        // empty here and fill as rows appear.
        registerClickCallback();
        
        indicator = (RelativeLayout)findViewById(R.id.indicatorDownload);
        
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A resume during a download does not restart the check, which would reset ready and show
		// the spinners again over a running download.
		if(!loading)
		{
			ready = false;
			checkContent();
		}
		
	}
	
	/**
	 * Puts every collected row back into its computing state and starts a new content check; the
	 * wake lock taken here is released in downloadStateUpdated.
	 */
	private void checkContent()
	{
		for (ProgressBar bar : progressBars)
		{
			bar.setVisibility(View.VISIBLE);
		}
		for (TextView status : downloadStatus)
		{
			status.setText(proxy.translate("Anzahl wird berechnet..."));
		}
		wakeLock.acquire();
		proxy.checkContent();
	}
	
	/**
	 * Android calls this instead of restarting only for changes the activity handles itself. It
	 * applies the fullscreen rule for the new orientation and, if no download runs, checks content
	 * again.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
            	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else
            {
            	this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if(!loading)
            {
				ready = false;
				checkContent();
			}
            
    }   
	
	/**
	 * Starts the download only when the check has finished and no download runs, and holds the
	 * wake lock until downloadFinished. A tap before downloadStateUpdated arrives leaves ready
	 * false and shows the wait toast instead.
	 */
	public void startDownload(View v)
	{	
			
		if(ready && !loading)
		{
			loading = true;
			wakeLock.acquire();
			indicator.setVisibility(View.VISIBLE);
			
			proxy.loadFiles(langsToDownload);
		}
		else
		{
			Toast toast = Toast.makeText(this, proxy.translate("Bereite Downloads vor..."), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	
	/**
	 * Shows the button only when at least one position in checkedPositions is true and the check
	 * has finished. For example, {0:true, 1:false} with ready true gives VISIBLE; the same array
	 * with ready false, or {0:false, 1:false}, gives GONE.
	 */
	public void onCheck()
	{
		boolean selected = false;
		for (int i = 0; i < checkedPositions.size(); i++) 
		{
		    if (checkedPositions.valueAt(i))
		    	selected = true;
		}
		
		if(selected && ready)
			downloadButton.setVisibility(View.VISIBLE);
		
		else
			downloadButton.setVisibility(View.GONE);
	}
	
	/**
	 * Walks the view tree depth first, detaching each background drawable from its view and then
	 * emptying each group, so the drawables cannot keep the destroyed views alive.
	 */
	private void unbindDrawables(View view) 
	{
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        try
	        {
	        	((ViewGroup) view).removeAllViews();
	        }
	        catch(UnsupportedOperationException ex)
	        {
	        	// Could be thrown by adapter-wrapped view's, not implementing removeAllViews 
	        }
	        
	    }
	}
	
	public void onDestroy() 
	{
	    proxy.removeDownloadListener(this);
	    // No callback releases the wake lock after that, so every acquire still held is released here.
	    while (wakeLock.isHeld())
	    	wakeLock.release();

	    // Drawables are detached before super.onDestroy, while the window and its view tree are
	    // still reachable.
	    unbindDrawables(getWindow().getDecorView());
	    super.onDestroy();
	}

	
	@Override
	public void downloadFinished()
	{
		// Guarded because releasing a lock that is not held throws; finish then closes the screen,
		// since nothing is left to do once loading ends.
		if(wakeLock.isHeld())
        	wakeLock.release();
		loading = false;
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is ignored during a check or a download, so the screen cannot be left while the
		// proxy is still working for it.
		if(ready && !loading)
		{
			super.onBackPressed();

		}
		else
		{
			// Disable back Button
		}
		
	}
	
	@Override
	public void downloadStateUpdated()
	{
		// Releases the acquire made in checkContent; ready must be set before onCheck so the
		// button can appear for rows that are already checked.
		if(wakeLock.isHeld())
			wakeLock.release();
		
		ready = true;
		
		onCheck();
		
		// The tag set by the adapter picks which count is shown. For example, a status tagged "en"
		// shows getNumDownloads("en") followed by the translated word, and a status with another
		// tag or no tag is left unchanged.
		for (ProgressBar bar : progressBars)
		{
			bar.setVisibility(View.GONE);
		}
		for (TextView status : downloadStatus)
		{
			if (String.valueOf(status.getTag()).equals("de"))
				status.setText(proxy.getNumDownloads("de")+" "+proxy.translate("Dateien"));
			else if (String.valueOf(status.getTag()).equals("en"))
				status.setText(proxy.getNumDownloads("en")+" "+proxy.translate("Dateien"));
		}
	}
	
	/**
	 * Each tap reads the list's check states again, rebuilds langsToDownload from them, recolours
	 * the rows and then lets onCheck update the button.
	 */
	private void registerClickCallback() {
		final ListView list = (ListView)findViewById(R.id.filesListView);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		
			@Override
		public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
				
				
				// checkedPositions is replaced by the ListView's own array, so onCheck reads the same
				// states the list shows.
				checkedPositions= list.getCheckedItemPositions();
				// Rebuild the selection from the current check states
				langsToDownload.clear();
				
				for (int i = 0; i < checkedPositions.size(); i++) 
				{
				    // A checked row 0 or 1 turns red with white text and adds its code. Example:
				    // states {0:true, 1:true} give ["de","en"]; unchecking row 0 then leaves
				    // {0:false, 1:true}, so row 0 falls to the white branch and only "en" remains.
				    if (checkedPositions.keyAt(i) == 0 && checkedPositions.valueAt(i))
				    {
				    	// red
				    	list.getChildAt(0).setBackgroundResource(R.color.red);
				    	LinearLayout layout = (LinearLayout)list.getChildAt(0);
				    	for (int j = 0; j < layout.getChildCount(); j++)
				    	{
				    		View v = layout.getChildAt(j);
				    		// Only CustomTextView children are recoloured; other children keep
				    		// their colours.
				    		if(v instanceof CustomTextView)
				    		{
				    			TextView tv = (TextView)v;
				    			tv.setTextColor(getResources().getColor(R.color.white));
				    		}
				    	}
				    	langsToDownload.add("de");
				    }
				    else if(checkedPositions.keyAt(i) == 1 && checkedPositions.valueAt(i))
				    {
				    	// red

				    	list.getChildAt(1).setBackgroundResource(R.color.red);
				    	LinearLayout layout = (LinearLayout)list.getChildAt(1);
				    	for (int j = 0; j < layout.getChildCount(); j++)
				    	{
				    		View v = layout.getChildAt(j);
				    		if(v instanceof CustomTextView)
				    		{
				    			TextView tv = (TextView)v;
				    			tv.setTextColor(getResources().getColor(R.color.white));
				    		}
				    	}
				    	langsToDownload.add("en");
				    }
				    else
				    {
				    	// white
				    	list.getChildAt(checkedPositions.keyAt(i)).setBackgroundResource(R.color.white);
				    	// Any entry other than a checked row 0 or 1, so an unchecked row, has just
				    	// been set white and gets black text here.
				    	LinearLayout layout = (LinearLayout)list.getChildAt(checkedPositions.keyAt(i));
				    	for (int j = 0; j < layout.getChildCount(); j++)
				    	{
				    		View v = layout.getChildAt(j);
				    		if(v instanceof CustomTextView)
				    		{
				    			TextView tv = (TextView)v;
				    			tv.setTextColor(getResources().getColor(R.color.black));
				    		}
				    	}
				    }
				}
				onCheck();
				// From now on getView keeps whatever status text a row already has instead of
				// writing the placeholder.
				firstRun = false;
			}
			
			
		});
	}
		
	private void populateListView() {
		adapter = new MyListAdapter();
		ListView fileListView = (ListView) findViewById(R.id.filesListView);
		fileListView.setAdapter(adapter);
		
	}
	
	/**
	 * Binds each language label to a row, tags the label and status view with the language code,
	 * and records the row's status and progress views for the activity's callbacks.
	 */
	private class MyListAdapter extends ArrayAdapter<String> {
		
		public MyListAdapter() {
			super(DownloadActivity.this, R.layout.download_list_row, languages);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View itemView = convertView;
			// A row is inflated only when the list has no recycled view to reuse.
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(R.layout.download_list_row, parent, false);
			}

			// Find the Language to work with.
			String currentLanguage = languages.get(position);
			
			// Fill in text-language
			TextView language = (TextView)itemView.findViewById(R.id.download_language_text);
			
			// Display the initial Status
			String currentStatus = proxy.translate("Anzahl wird berechnet...");
			TextView status = (TextView)itemView.findViewById(R.id.download_status);
			// After the first tap, rebinding leaves the status text alone, so a count already
			// shown is not replaced by the placeholder.
			if(firstRun)
				status.setText(currentStatus);
			
			// Fill in ProgressBar
			progressBars.add((ProgressBar)itemView.findViewById(R.id.download_progress_bar));
			// Labels are compared with the same translations used to fill the list, which turns
			// the translated "Deutsch" back into "de" and the translated "Englisch" into "en".
			if (currentLanguage.equals(proxy.translate("Deutsch")))
			{	
				language.setTag("de");
				status.setTag("de");
			}
			else if (currentLanguage.equals(proxy.translate("Englisch")))
			{
				language.setTag("en");
				status.setTag("en");
			}
				
			language.setText(currentLanguage);
			downloadStatus.add(status);
			
			return itemView;
		}
		
	}
    
}
