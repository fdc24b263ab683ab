/*
 * Shows a splash activity that opens the shared DataProxy database, sets orientation-specific
 * background, texts and logo layout, and then runs a SplashThread. That thread waits about a
 * second, lets the proxy check content and stores the download count, then messages the UI
 * handler, which reveals the translated "next" button. Clicking it starts ContentMenu with that
 * count. On a later resume the splash either repeats this setup when settings changed or finishes
 * itself.
 */
package com.privator.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privator.R;
import com.privator.data.DataProxy;

public class SplashScreen extends Activity {

	/**
	 * Captured from the logo's initial layout params in onCreate; the landscape values start equal
	 * to the portrait ones, and setBackground reapplies them on every orientation change.
	 */
	static int landMargin, portMargin, landWidth, portWidth;
	/**
	 * Built on the UI thread, so handleMessage runs there; it is the only place the button becomes
	 * visible.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			next.setText(proxy.translate("weiter"));
			next.setVisibility(View.VISIBLE);
		}
	};
	static DataProxy proxy;
	/**
	 * started stays true until the button is clicked, which lets onResume tell a return from
	 * ContentMenu apart from the first resume.
	 */
	boolean started = true, land;
	int numDownloads, percent;
	ImageView logo, image;
	Button next;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (land) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.splash);
		image = (ImageView) findViewById(R.id.splashImage);
		logo = (ImageView) findViewById(R.id.splash_logo);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logo
				.getLayoutParams();
		portMargin = params.topMargin;
		landMargin = portMargin;
		portWidth = params.width;
		landWidth = portWidth;
		// The proxy receives this activity before getInstance is called, and the database is
		// opened only when no reference exists or it is closed.
		DataProxy.setActivity(this);
		proxy = DataProxy.getInstance();
		if (!proxy.dbReferenceExist() || !proxy.isOpen())
			proxy.initDataBase();

		setBackground();
		next = (Button) findViewById(R.id.splash_button);
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/GT-Pressura-Regular.otf");
		next.setTypeface(font);
		// Kept hidden until SplashThread has set numDownloads, so ContentMenu never receives a
		// count before the check.
		next.setVisibility(View.INVISIBLE);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				started = false;
				Intent i = new Intent(SplashScreen.this, ContentMenu.class);
				i.putExtra("numDownloads", numDownloads);
				startActivity(i);
			}
		});
		SplashThread thread = new SplashThread(handler);
		thread.start();

	}

	@Override
	public void onResume() {
		super.onResume();
		System.gc();
		// On a return, changed settings rerun the whole setup and check, and changeSettings(false)
		// makes the following return finish the splash instead.
		if (!started) {
			if (DataProxy.settingsChanged()) {
				started = true;
				DataProxy.setActivity(this);
				proxy = DataProxy.getInstance();
				if (!proxy.dbReferenceExist() || !proxy.isOpen())
					proxy.initDataBase();
				setBackground();
				next.setVisibility(View.INVISIBLE);
				DataProxy.changeSettings(false);
				SplashThread thread = new SplashThread(handler);
				thread.start();
			} else
				finish();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Orientation comes from the current resources rather than from newConfig.
		land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (land) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setBackground();
		super.onConfigurationChanged(newConfig);

	}

	private void setBackground() {
		TextView splashText = (TextView) findViewById(R.id.splash_text);
		TextView splashText2 = (TextView) findViewById(R.id.splash_text2);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logo
				.getLayoutParams();
		boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
		if (land) {
			params.width = landWidth;
			params.topMargin = landMargin;
			if (isTablet)
				image.setBackgroundResource(R.drawable.hintergrund_pumpe_land_720);
			else
				image.setBackgroundResource(R.drawable.hintergrund_pumpe_land);
			splashText.setText(proxy.translate("Willkommen"));
			splashText2
					.setText(proxy.translate("bei privator Exzenterschneckenpumpen"));
		} else {
			params.width = portWidth;
			params.topMargin = landMargin;
			if (isTablet)
				image.setBackgroundResource(R.drawable.hintergrund_pumpe_720);
			else
				image.setBackgroundResource(R.drawable.hintergrund_pumpe);
			// Portrait joins both translated lines into the first text view and empties the
			// second.
			splashText.setText(proxy.translate("Willkommen") + "\n"
					+ proxy.translate("bei privator Exzenterschneckenpumpen"));
			splashText2.setText("");
		}
		logo.setLayoutParams(params);

	}

	private class SplashThread extends Thread {
		Handler handler;

		SplashThread(Handler h) {
			handler = h;
		}

		/**
		 * Runs off the UI thread; an interrupt only ends the wait early. The count is written to
		 * the outer field before the empty message is sent.
		 */
		public void run() {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
			}
			proxy.checkContent();
			numDownloads = proxy.getNumDownloads();
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}
	}

	/**
	 * Recursively detaches callbacks from each background drawable and empties every ViewGroup;
	 * groups such as AdapterView throw UnsupportedOperationException from removeAllViews, which is
	 * ignored.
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
			}
			catch (UnsupportedOperationException e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		unbindDrawables(getWindow().getDecorView());
		super.onDestroy();
	}
}
