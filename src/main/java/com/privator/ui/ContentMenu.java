/*
 * Start screen that shows a translated header, language and content buttons, and a download notice
 * with a busy indicator. It registers with the shared DataProxy as a DownloadListener in onCreate
 * and unregisters in onDestroy. The downloadFinished and downloadStateUpdated callbacks show or
 * hide the notice based on the download count for the current language. onResume shows the notice
 * when downloads exist; otherwise it hides it and, if the last check is older than an hour, shows
 * the indicator and runs proxy.checkContent on a new thread. Tapping the notice opens
 * DownloadActivity.
 */
package com.privator.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privator.R;
import com.privator.data.DataProxy;
import com.privator.data.DownloadListener;

public class ContentMenu extends Activity implements DownloadListener {

	private static DataProxy proxy;
	Button content;
	TextView headerText;
	RelativeLayout indicator;
	/**
	 * Static, so every instance shares one text and image, reassigned by the most recent onCreate.
	 */
	static TextView downloadText;
	static ImageView downloadImage;
	Button language;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		int currOrientation = getResources().getConfiguration().orientation;

		if (currOrientation == Configuration.ORIENTATION_LANDSCAPE) {

			// hides the status bar in landscape
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
		}

		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.content_menu);
		
		DataProxy.setActivity(this);
		
		proxy = DataProxy.getInstance();
		
		if (!proxy.dbReferenceExist()) {
			
			proxy.initDataBase();
					
		}
		
		// Paired with removeDownloadListener in onDestroy.
		proxy.addDownloadListener(this);

		headerText = (TextView) findViewById(R.id.headerTextContentMenu);
		headerText.setText(proxy.translate("privator.com"));

		language = (Button) findViewById(R.id.btnInfo);

		language.setText(proxy.translate("Sprache"));

		content = (Button) findViewById(R.id.btn_content);
		content.setText(proxy.translate("Inhalt"));

		indicator = (RelativeLayout) findViewById(R.id.indicator);

		downloadText = (TextView) findViewById(R.id.download_text);
		downloadText.setText(proxy.translate("Downloads verf\u00fcgbar"));
		// Both click handlers check the total from getNumDownloads() without a language, while
		// visibility uses the count for the current language.
		downloadText.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
            	
            	// Taps do nothing when no downloads are pending.
            	if (proxy.getNumDownloads() > 0) {

        			startDownloadActivity();

        		}
            	
            }
        }); 
		
		downloadImage = (ImageView) findViewById(R.id.download_image);
		
		downloadImage.setImageResource(R.drawable.button_download);
		
		downloadImage.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
            	
            	if (proxy.getNumDownloads() > 0) {

        			startDownloadActivity();

        		}
            	
            }
        }); 
		
	}

	@Override
	protected void onResume() {

		super.onResume();
		
		if (proxy.getNumDownloads(proxy.getLanguage()) > 0) {
			
			downloadText.setVisibility(View.VISIBLE);
			
			downloadImage.setVisibility(View.VISIBLE);
			
			
		} else {
			
			downloadText.setVisibility(View.GONE);
			
			downloadImage.setVisibility(View.GONE);
			
			// check for new content at most once an hour
			long difference = 3600 * 1000;
			
			// 3600 * 1000 is 3,600,000 ms; with the last check 59 minutes ago the sum is still
			// ahead of the current time and nothing runs, while after 61 minutes the check starts.
			if (DataProxy.getLastCheck() + difference < System
					.currentTimeMillis()) {
				
				// The indicator stays visible until a listener callback sets it to INVISIBLE.
				indicator.setVisibility(View.VISIBLE);
				
				// checkContent runs on a separate thread so onResume returns without waiting for
				// it.
				Thread contentCheck = new Thread(new Runnable() {
					
					@Override
					public void run() {

						proxy.checkContent();

					}

				});

				contentCheck.start();
				
			}
			
		}
		
	}

	/**
	 * Same recursive release as in ContentList: background callbacks are cleared and child views
	 * removed depth-first.
	 */
	private void unbindDrawables(View view) {
		
		if (view.getBackground() != null) {
			
			view.getBackground().setCallback(null);
			
		}
		
		if (view instanceof ViewGroup) {
			
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				
				unbindDrawables(((ViewGroup) view).getChildAt(i));
				
			}
			
			try {
				
				((ViewGroup) view).removeAllViews();
				
			} catch (UnsupportedOperationException e) {
				
				// some view groups (e.g. AdapterView) do not support removing children
				
			}
			
		}
		
	}

	@Override
	public void onDestroy() {
		
		// The proxy stops calling into this activity once it is destroyed.
		proxy.removeDownloadListener(this);
		
		// release references to drawables to avoid leaks
		unbindDrawables(getWindow().getDecorView());
		
		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.main_menu, menu);
		
		MenuItem imprint = menu.findItem(R.id.imprint);

		String itemTitle = proxy.translate("Impressum");
		
		imprint.setTitle(itemTitle);
		
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Refreshes the translated imprint title each time the menu opens; assumes imprint is the
		// menu's first item.
		menu.getItem(0).setTitle(proxy.translate("Impressum"));
		
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {

		case R.id.imprint:
			
			Intent intent = new Intent(this, ImprintActivity.class);
			
			startActivity(intent);
			
			break;

		default:

			result = super.onOptionsItemSelected(item);

		}

		return result;

	}

	public void chooseLanguage(View v) {

		Intent intent = new Intent(this, LanguageActivity.class);
		
		startActivity(intent);

	}

	/**
	 * Opens the category list; the View argument is unused.
	 */
	public void startContentListActivity(View v) {

		Intent intent = new Intent(this, ContentList.class);
		
		startActivity(intent);

	}
	
	/**
	 * Shared by both click handlers of the download notice.
	 */
	public void startDownloadActivity() {
		
		Intent intent = new Intent(this, DownloadActivity.class);
		
		startActivity(intent);

	}

	@Override
	public void downloadFinished() {
		
		// INVISIBLE keeps the indicator's layout space, unlike the GONE used for the notice.
		indicator.setVisibility(View.INVISIBLE);
		
		if (proxy.getNumDownloads(proxy.getLanguage()) == 0) {
			
			downloadImage.setVisibility(View.GONE);

			downloadText.setVisibility(View.GONE);
			
			// With nothing left to download for this language, the content check is started again,
			// here on the calling thread.
			proxy.checkContent();

		} else {
			
			downloadImage.setVisibility(View.VISIBLE);
			
			downloadText.setVisibility(View.VISIBLE);
			
		}
		
	}

	@Override
	public void downloadStateUpdated() {

		// Same visibility update as downloadFinished but without starting another content check.
		indicator.setVisibility(View.INVISIBLE);
		
		if (proxy.getNumDownloads(proxy.getLanguage()) == 0) {
			
			downloadImage.setVisibility(View.GONE);

			downloadText.setVisibility(View.GONE);

		} else {
			
			downloadImage.setVisibility(View.VISIBLE);
			
			downloadText.setVisibility(View.VISIBLE);
			
		}
		
	}

}
