/*
 * Shows the company contact details, with each text passed through proxy.translate, and turns the
 * phone view, the mail view and the contact button into actions that dial, compose an email or
 * open a web page. A long press on the imprint table opens a login dialog. When Config accepts the
 * credentials, the settings change is flagged and refreshDB rebuilds the database on a worker
 * thread and then returns to SplashScreen. chooseLanguage opens LanguageActivity, and onDestroy
 * detaches view drawables.
 */
package com.privator.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.privator.R;
import com.privator.data.Config;
import com.privator.data.DataProxy;

import java.util.Locale;

public class ImprintActivity extends Activity
{
	
	TextView headerText;
	DataProxy proxy;
	Config config;
	private TextView loginMessage;
	boolean foreground = true;

	private TextView call, mail, imprint01, imprint02, imprint03, 
        imprint04, imprint05, imprint06, imprint07, imprint09, imprint12, imprint13;
	
	private Button contactButton;
	
	private TableLayout layout;
	
	Button language;
	
	RelativeLayout indicator;
	
	 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Fullscreen only when the screen is created in landscape; unlike the download screen,
        // there is no configuration handler here to change it later.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setFormat(PixelFormat.RGBA_8888);
		
		setContentView(R.layout.imprint_layout);
		
		config = Config.getInstance();
		

		
		// Set the Context so we can later access all activity methods (in DataBase)
        DataProxy.setActivity(this);
		
		// Get an instance of the DataBase
		proxy = DataProxy.getInstance();
        if(!proxy.dbReferenceExist())
        	proxy.initDataBase();
		
		// call Contact Button
        call = (TextView) findViewById(R.id.imprint08);
        call.setText(proxy.translate("Tel +49.2041.996-0"));
        
        mail = (TextView) findViewById(R.id.imprint10);
        mail.setText(proxy.translate("info@privator.com"));
        
        imprint01 = (TextView)findViewById(R.id.imprint01);
        // Upper-cased with the device's default locale after translation.
        imprint01.setText(proxy.translate("privator").toUpperCase(Locale.getDefault()));
        
        imprint02 = (TextView)findViewById(R.id.imprint02);
        imprint02.setText(" "+proxy.translate("GmbH"));
        
        imprint03 = (TextView)findViewById(R.id.imprint03);
        imprint03.setText(proxy.translate("Scharnhölzstraße 344"));

        imprint04 = (TextView)findViewById(R.id.imprint04);
        imprint04.setText(proxy.translate("46240 Bottrop"));
        
        imprint07 = (TextView)findViewById(R.id.imprint07);
        imprint07.setText(proxy.translate("Germany"));
        
        imprint12 = (TextView)findViewById(R.id.imprint12);
        imprint12.setText(proxy.translate("Rechtsform: GmbH, HRB 9350 Gelsenkirchen"));
        
        imprint13 = (TextView)findViewById(R.id.imprint13);
        imprint13.setText(proxy.translate("Geschäftsführender Gesellschafter: Max Mustermann"));
        
        contactButton = (Button)findViewById(R.id.btn_content);
        contactButton.setText(proxy.translate("privator Kontakte weltweit"));
        contactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_VIEW);
				// The scheme is added in code, so the translated text has to be a bare host and
				// path for the URI to work.
				callIntent.setData(Uri.parse("http://"+proxy.translate("www.privator.com/contact.html")));
				startActivity(callIntent);
			}
		});
        
        loginMessage = (TextView)findViewById(R.id.login_message);
        // The login line is filled here only when Config reports a login; otherwise it keeps its
        // layout text until the dialog sets it.
        if(config.isLoggedIn())
        {
	        loginMessage.setText(proxy.translate("Login")+": "+Config.getUsername());
        }
        
        layout = (TableLayout)findViewById(R.id.layoutImprintLongPress);
        
        
        headerText = (TextView)findViewById(R.id.headerTextImprint);
		headerText.setText(proxy.translate("Kontakt"));
		
		language = (Button)findViewById(R.id.btnInfo);
		language.setText(proxy.translate("Sprache"));
		
		indicator = (RelativeLayout)findViewById(R.id.indicatorimpr);

        
		call.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// ACTION_CALL places the call directly, without the dialer asking first, and needs
				// the CALL_PHONE permission; without that permission startActivity throws a
				// SecurityException.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:+00 0000 000-0"));
				startActivity(callIntent);	
			}
		});
		
		mail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(Intent.ACTION_SEND);
			    // The message/rfc822 type limits the chooser to apps that handle email; the
			    // subject and body start empty.
			    i.setType("message/rfc822");
			    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
			    i.putExtra(Intent.EXTRA_SUBJECT, "");
			    i.putExtra(Intent.EXTRA_TEXT   , "");
			    startActivity(Intent.createChooser(i, proxy.translate("Sende Mail")+"..."));
			}
		});
		
		// The long-press dialog is the only place on this screen that checks a login; returning
		// false leaves the long press unconsumed.
		layout.setOnLongClickListener(new View.OnLongClickListener() {
	
            public boolean onLongClick(View v) 
            {
            	
            	LayoutInflater factory = LayoutInflater.from(ImprintActivity.this);
        	    // Inflated with a null parent because the dialog, not this activity's layout,
        	    // hosts the view.
        	    final View entryView = factory.inflate(R.layout.login_layout, null);
        		
        		TextView userLabel = (TextView)entryView.findViewById(R.id.loginUserLabel);
        		userLabel.setText(proxy.translate("Benutzername"));
        		
        		TextView passwordLabel = (TextView)entryView.findViewById(R.id.loginPasswordLabel);
        		passwordLabel.setText(proxy.translate("Passwort"));
            	
            	final AlertDialog.Builder alert = new AlertDialog.Builder(ImprintActivity.this);
     		   final EditText username = (EditText)entryView.findViewById(R.id.loginUser);
     		
     		   final EditText password = (EditText)entryView.findViewById(R.id.loginPassword);

     		    alert.setTitle("Login");          
     		
     		   alert.setView(entryView);

     		   
     		   alert.setPositiveButton(proxy.translate("OK"), new DialogInterface.OnClickListener() {
     		   public void onClick(DialogInterface dialog, int whichButton) {
     			    // Perform action when OK button is pressed
     			   String user, pass;
     			   user = username.getText().toString();
     			   pass = password.getText().toString();
     			   // On success, the label shows the name Config now holds, the settings change is
     			   // flagged and refreshDB restarts from SplashScreen; on failure only the label
     			   // changes and the dialog closes.
     			   if(config.checkLogin(user, pass))
     			   {
     				   // Text-Status
     				   loginMessage.setText(proxy.translate("Login")+": "+Config.getUsername());
     				   DataProxy.changeSettings(true);
     				   refreshDB();
     				   
     			   }
     			   else
     			   {
     				   loginMessage.setText(proxy.translate("Login Fehlgeschlagen"));
     			   }
     			   
     		   }
     		   });
     		
     		   alert.setNegativeButton(proxy.translate("Abbrechen"),
     		   new DialogInterface.OnClickListener() {
     			 public void onClick(DialogInterface dialog, int whichButton) {
     			    // Canceled.
     		
     			 }
     			});
            	
            	alert.show();
            	
            return false;
            }
        });

	}

	public void onDestroy() {
	    // Release drawable callbacks held by the view hierarchy
	    unbindDrawables(getWindow().getDecorView());
	    super.onDestroy();
	}
	
	/**
	 * Shows the busy indicator and runs the database rebuild off the UI thread: deleteOldMenu,
	 * then close, then initDataBase. Afterwards SplashScreen starts with FLAG_ACTIVITY_CLEAR_TOP,
	 * which finishes any activities above an existing SplashScreen in the task.
	 */
	private void refreshDB()
	{
		indicator.setVisibility(View.VISIBLE);
		
		Thread proxyThread = new Thread(new Runnable()
	    {
	    	@Override
	    	public void run()
	    	{
	            	proxy.deleteOldMenu();
					proxy.close();
	            	proxy.initDataBase();
	            	
	            	Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
	    	}
	    });
		proxyThread.start();
	}
	
	/**
	 * Clears each background drawable's callback depth first and empties each group once its
	 * children are handled, so the drawables let go of the destroyed views.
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
	
	/**
	 * Public with a View parameter so it fits a click handler's signature; it only opens
	 * LanguageActivity.
	 */
	public void chooseLanguage(View v){
	  	Intent intent = new Intent(this, LanguageActivity.class);
	  	startActivity(intent);
	}

}
