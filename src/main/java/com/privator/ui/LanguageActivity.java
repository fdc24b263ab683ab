/*
 * Lets the user switch the content language. It lists the two translated language names, tags each
 * row with its code and highlights the row whose code equals proxy.getLanguage(). A tap reads the
 * tapped row's tag, flags a settings change and shows the busy indicator. A worker thread then
 * passes the code to setLanguage and restarts the app from SplashScreen.
 */
package com.privator.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privator.R;
import com.privator.data.DataProxy;

import java.util.ArrayList;

public class LanguageActivity extends Activity{

	DataProxy proxy;
	ArrayList<String> listEntrys;
	TextView headerText;
	ListView lv;
	RelativeLayout indicator;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setFormat(PixelFormat.RGBA_8888);
		
		setContentView(R.layout.language_layout);
		
		// Set the Context so we can later access all activity methods (in DataBase)
        DataProxy.setActivity(this);
		
		// Get an instance of the DataBase
		proxy = DataProxy.getInstance();
        if(!proxy.dbReferenceExist())
        	proxy.initDataBase();
        
        headerText = (TextView)findViewById(R.id.headerTextLanguage);
		headerText.setText(proxy.translate("Sprache"));
        
        // The add order fixes the row order; the adapter later maps each label back to "de" or
        // "en" by comparing it with the same translations.
        listEntrys = new ArrayList<String>();
        
        listEntrys.add(proxy.translate("Deutsch"));
        listEntrys.add(proxy.translate("Englisch"));
        
        lv = (ListView)findViewById(R.id.listViewLanguage);
        ArrayAdapter<String> arrayAdapter = new MyListAdapter();
        lv.setAdapter(arrayAdapter);
        
        registerClickCallback();
        
        indicator = (RelativeLayout)findViewById(R.id.indicatorlang);
        
	}
	
	 private void registerClickCallback() {
	        ListView list = (ListView)findViewById(R.id.listViewLanguage);
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        	
	            @Override
	        public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {

	            	// Marks the tapped row as checked right away, before the restart begins.
	            	list.setItemChecked(position, true);
	                
	            	TextView language = (TextView)viewClicked.findViewById(R.id.item_language);
	            	
					// The code comes from the tag the adapter set, not from the visible label, so
					// it does not depend on the current translation.
					String lang = language.getTag().toString();
					
				    refreshDB(lang);
				}
	            
	            
	        });
	    }
	    
	    /**
	     * changeSettings runs on the UI thread before the worker starts, so the flag is already
	     * set when setLanguage runs. The worker requests a garbage collection, switches the
	     * language and starts SplashScreen with FLAG_ACTIVITY_CLEAR_TOP, which finishes activities
	     * above an existing SplashScreen.
	     */
	    private void refreshDB(final String lang)
		{
			indicator.setVisibility(View.VISIBLE);
			DataProxy.changeSettings(true);
			Thread proxyThread = new Thread(new Runnable()
		    {
		    	@Override
		    	public void run()
		    	{
		                    System.gc();
		                    proxy.setLanguage(lang);
		    				
		    					
		    					Intent intent = new Intent(LanguageActivity.this, SplashScreen.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
								startActivity(intent);	
		    	}
		    });
			proxyThread.start();
		}
	
	/**
	 * Detaches each background's callback, then empties every group after its children have been
	 * handled.
	 */
	private void unbindDrawables(View view) {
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
	
	public void onDestroy() {
	    // Release drawable callbacks held by the view hierarchy
	    unbindDrawables(getWindow().getDecorView());
	    super.onDestroy();
	}
	
    /**
     * Tags each row with its language code and draws the active language in red with white text.
     */
    private class MyListAdapter extends ArrayAdapter<String>{
    	
		public MyListAdapter() {
			super(LanguageActivity.this, R.layout.language_list_row, listEntrys);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			//Make sure we have a View to work with (may have been given null)
			View itemView = convertView;
			if (itemView == null){
				itemView = getLayoutInflater().inflate(R.layout.language_list_row, parent, false);
			}
			
			// Find the Language to work with.
			String currentLanguage = listEntrys.get(position);
			
			// Fill in the language text and highlight the active language
			TextView language = (TextView)itemView.findViewById(R.id.item_language);
			if(currentLanguage.equals(proxy.translate("Deutsch")))
				language.setTag("de");
			else if(currentLanguage.equals(proxy.translate("Englisch")))
				language.setTag("en");
			// Example: when getLanguage() returns "en", the row tagged "en" turns red with white
			// text and the "de" row keeps its layout colours.
			if(proxy.getLanguage().equals(language.getTag().toString()))
			{
				itemView.setBackgroundResource(R.color.red);
				language.setTextColor(Color.WHITE);
			}
				language.setText(currentLanguage);
			
			return itemView;
		}
	}
}
