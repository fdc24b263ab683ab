/*
 * Shows the titles of the Root topic's subtopics as a list. Tapping an entry opens ProductsList
 * with its position, or ImprintActivity for the entry titled with the translation of "Kontakt".
 * onCreate registers the activity with DataProxy, initialises the database if needed, builds the
 * title list once and translates the header and button texts. onResume rebuilds the adapter and
 * click listener over that same list, and the options menu offers only the imprint screen.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.privator.R;
import com.privator.data.DataProxy;
import com.privator.data.TopicData;

import java.util.ArrayList;

public class ContentList extends Activity {

	/**
	 * Static, so it is shared by all instances and replaced on each onCreate.
	 */
	private static DataProxy proxy;
	TopicData root;
	ArrayList<String> categories;
	TextView headerText;
	Button language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		int currOrientation = getResources().getConfiguration().orientation;

		if (currOrientation == Configuration.ORIENTATION_LANDSCAPE) {

			// The orientation is read only here, at creation.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
		}

		// Requests a 32-bit window surface.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.categories_list);

		// Done before getInstance and the database check, both of which then work on the shared
		// proxy.
		DataProxy.setActivity(this);

		proxy = DataProxy.getInstance();

		if (!proxy.dbReferenceExist()) {

			proxy.initDataBase();

		}

		root = proxy.topicDataWithIdentifier("Root");

		categories = new ArrayList<String>();
		
		int catLength = root.getNumSubtopics();

		categories.clear();

		// Titles are added in subtopic order, so list position i is subtopic i of Root.
		for (int i = 0; i < catLength; i++) {

			categories.add(root.getSubtopic(i).topicTitle);

		}

		headerText = (TextView) findViewById(R.id.headerTextContentMenu);
		headerText.setText(proxy.translate("Inhalt"));

		language = (Button) findViewById(R.id.btnInfo);

		language.setText(proxy.translate("Sprache"));

		populateListView();

		registerClickCallback();

	}

	@Override
	public void onResume() {

		super.onResume();

		// Called again on every resume, the first time right after onCreate; the category titles
		// themselves are not reloaded here.
		populateListView();

		registerClickCallback();

	}

	@Override
	public void onDestroy() {

		// release references to drawables to avoid leaks
		unbindDrawables(getWindow().getDecorView());

		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.main_menu, menu);
		
		MenuItem imprintItem = menu.findItem(R.id.imprint);
		
		String itemTitle = proxy.translate("Impressum");
		
		imprintItem.setTitle(itemTitle);

		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Runs each time the menu is shown, unlike onCreateOptionsMenu, so the title follows a
		// language change; it assumes the imprint item is the first in the menu.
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

			// Items other than the imprint are left to the framework's handling.
			result = super.onOptionsItemSelected(item);

		}

		return result;

	}

	public void chooseLanguage(View v) {

		// The View argument is not used.
		Intent intent = new Intent(this, LanguageActivity.class);

		startActivity(intent);

	}

	private void registerClickCallback() {

		ListView list = (ListView) findViewById(R.id.categoryListView);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View viewClicked,
					int position, long id) {

				Intent productsIntent = new Intent(ContentList.this,
						ProductsList.class);

				Intent contactIntent = new Intent(ContentList.this,
						ImprintActivity.class);

				// The contact entry is recognised by its translated text rather than by its
				// position, so it still matches if the list order changes.
				if (String.valueOf(parent.getItemAtPosition(position)).equals(
						proxy.translate("Kontakt"))) {

					startActivity(contactIntent);

				} else {

					// The position equals the subtopic index because categories mirrors Root's
					// subtopics.
					productsIntent.putExtra("catNr", position);

					startActivity(productsIntent);

				}

			}

		});

	}

	private void populateListView() {

		// A new adapter is created on each call, backed by the categories list.
		ArrayAdapter<String> adapter = new MyListAdapter();

		ListView categoriesListView = (ListView) findViewById(R.id.categoryListView);

		categoriesListView.setAdapter(adapter);

	}

	private void unbindDrawables(View view) {

		// Clearing the callback stops the background drawable from holding a reference to the
		// view.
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

	private class MyListAdapter extends ArrayAdapter<String> {

		public MyListAdapter() {

			super(ContentList.this, R.layout.categories_list_row, categories);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a row view handed back by the list when one exists.
			View itemView = convertView;

			if (itemView == null) {

				// Inflated with attachToRoot false so the list adds the row itself while the
				// parent's layout parameters still apply.
				itemView = getLayoutInflater().inflate(
						R.layout.categories_list_row, parent, false);

			}

			// find category to work with

			String currentCategory = categories.get(position);

			// fill view

			TextView category = (TextView) itemView
					.findViewById(R.id.item_category_content);

			category.setText(currentCategory);

			return itemView;

		}

	}
	
	
}
