/*
 * Lists topics from the DataProxy tree, starting from the subtopic at index catNr under the "Root"
 * topic. fillProducts copies a topic's children into topicDataArray, and their identifiers into
 * idents. populateListView then binds a new adapter over that same list, so the two are called in
 * that order whenever the shown level changes. A tap on a tree element either opens a calculator
 * notice or descends one level by setting subcategory and refilling. Other topic types open a
 * downloaded video or PDF, and a long press sends a downloaded file by mail. Back from a
 * subcategory level starts a new instance at the same catNr.
 */
package com.privator.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.privator.R;
import com.privator.data.Config;
import com.privator.data.DataProxy;
import com.privator.data.TopicData;
import com.privator.data.TopicViewType;

import java.io.File;
import java.util.ArrayList;

public class ProductsList extends Activity
{
	TextView badge;
	ImageView calcBtn;
	static ImageView downloadImage;
	static TextView downloadText;
	
	boolean foreground = true;
	boolean land;
	boolean subcategory = false;
	int selectedItem = -1;
	/**
	 * Index of the Root subtopic shown at the top level. It is read from the "catNr" extra in
	 * onCreate (0 if missing) and passed on when the activity restarts from a subcategory level.
	 */
	public static int catNr = 0;
	public static boolean showContact = false;
	
	RelativeLayout indicator;
	LinearLayout itemLayout;
	LinearLayout buttonLayout;
	LinearLayout secondaryLayout;
	TextView headerText;
	Spinner spinner;
	Button language;
	ArrayList<String> products;
	
	TopicData root;
	/**
	 * Filled in parallel with topicDataArray by fillProducts, one identifier per listed topic, in
	 * the same order.
	 */
	ArrayList<String> idents;
	/**
	 * Backing list of every adapter made by populateListView, so a ListView position indexes this
	 * list directly.
	 */
	ArrayList<TopicData> topicDataArray;
	private static  DataProxy proxy;
	private Config config;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//full screen
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		setContentView(R.layout.products_list);
		
		DataProxy.setActivity(this);
		proxy = DataProxy.getInstance();
		
		// initDataBase runs only when dbReferenceExist reports no reference yet; setActivity above
		// is called before getInstance.
		if (!proxy.dbReferenceExist())
			proxy.initDataBase();
		
		config = Config.getInstance();
        
		idents = new ArrayList<String>();
		topicDataArray = new ArrayList<TopicData>();
		root = proxy.topicDataWithIdentifier("Root");
		
		headerText = (TextView) findViewById(R.id.headerTextProductsMenu);
		headerText.setText(proxy.translate("Inhalt"));
		
		language = (Button) findViewById(R.id.btnInfo);
		language.setText(proxy.translate("Sprache"));
		
		// Must be read before fillProducts, which uses it to pick the top-level topic; a missing
		// extra gives 0, the first subtopic of Root.
		catNr = getIntent().getIntExtra("catNr", 0);
		
		// The list is filled first so that the adapter built next already holds the entries; the
		// listeners are attached after the adapter is set.
		fillProducts(root);
		populateListView();
		registerClickCallback();
	}
	
	@Override
	public void onBackPressed() //called when the backbutton is pressed
	{
		// super.onBackPressed finishes this instance. From a subcategory a fresh instance is
		// started, and its subcategory field starts false, so it shows the top level for the same
		// catNr again.
		super.onBackPressed();
		
		if (subcategory)
		{
			Intent restarter = new Intent(getApplicationContext(), ProductsList.class);
			restarter.putExtra("catNr", catNr);
			startActivity(restarter);
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// onStart and onResume both rebuild the adapter and reattach the listeners, so a first
		// launch sets the adapter three times.
		populateListView();
		registerClickCallback();
	}
	
	public void onResume()
	{
		super.onResume();
		populateListView();
		registerClickCallback();
	}
	
	public void onDestroy()
    {
    	// Releases background drawables and child views of the whole window before the activity is
    	// torn down.
    	unbindDrawables(getWindow().getDecorView());
    	super.onDestroy();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	//called when the options menu is used
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Takes the first item of main_menu and replaces its title with the translation each time
		// the menu is about to show.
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
	
	/**
	 * In subcategory mode the given topic itself is looked up again by identifier; otherwise the
	 * parameter is treated as the root and its subtopic at catNr is used. For example, catNr 2 at
	 * the top level lists the children of Root's third subtopic. Its children then replace the
	 * contents of both lists in order, so a topic with zero subtopics leaves an empty list.
	 */
	public void fillProducts(TopicData root)
	{
		TopicData tempData;

		if (subcategory)
			tempData = proxy.topicDataWithIdentifier(root.identifier);
		else
			tempData = proxy.topicDataWithIdentifier(root.getSubtopic(catNr).identifier);
		
		//smaller header text for SCT on phones
		boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
		if (proxy.translate(tempData.identifier).equals("SCT") && !isTablet)
			headerText.setTextSize(16);
		headerText.setText(proxy.translate(tempData.topicTitle));
		
		int tempLength = tempData.getNumSubtopics();
		
		// Cleared in place rather than replaced, because each adapter wraps this same list object.
		idents.clear();
		topicDataArray.clear();
		for (int j = 0; j < tempLength; j++)
		{
			idents.add(tempData.getSubtopic(j).identifier);
			topicDataArray.add(tempData.getSubtopic(j));
		}
	}
	
	/**
	 * Finishes after starting LanguageActivity, so returning from that screen does not come back
	 * to this instance.
	 */
	public void chooseLanguage(View v)
	{
		Intent intent = new Intent(this, LanguageActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void registerClickCallback()
    {
		ListView list = (ListView) findViewById(R.id.productsListView);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener ()
		{
			public void onItemClick(AdapterView<?> parent, final View viewClicked, int position, long id)
			{
				// position indexes topicDataArray directly, because the adapter is built over that
				// list.
				TopicData data = topicDataArray.get(position);
				
		    	if (data.topicType != TopicViewType.TopicTypeTreeElem) //shows the content for video and pdf
		    	{
					showTopicContent(data);
				}
		    	else //shows calculator or subcategory
				{
					// Same entry as data, since the adapter returns items from topicDataArray.
					TopicData selectedTopic = (TopicData) parent.getItemAtPosition(position);
					
					// The calculator entry is recognised by either identifier; the calculator
					// starts only from the dialog's positive button, not from the tap itself.
					if (selectedTopic.identifier.equals("Rechner") || selectedTopic.identifier.equals("Calculator"))
					{
						LayoutInflater factory = LayoutInflater.from(ProductsList.this);
						final View infoView = factory.inflate(R.layout.calc_info_layout, null);
						AlertDialog.Builder alert = new AlertDialog.Builder(ProductsList.this);
						
						TextView infoText = (TextView) infoView.findViewById(R.id.calc_infotext);
						infoText.setText(proxy.translate("Rechner-Hinweis-Text1") + "\n\n" + proxy.translate("Rechner-Hinweis-Text2"));
						alert.setTitle(proxy.translate("Rechner-Hinweis-Titel"));
						alert.setView(infoView);
						alert.setPositiveButton(proxy.translate("OK"), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								startCalculatorActivity();
							}
						});
						alert.show();
					}
					else
					{
						// Setting subcategory switches fillProducts to list the tapped topic's own
						// children and switches the adapter to the categories_list_row layout.
						subcategory = true;
						fillProducts(data);
						populateListView();
					}
				}
			}
		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// With internal memory in use no file is looked up; only a notice is shown.
				if (config.usingInternalMemory())
				{
					Toast.makeText(ProductsList.this, proxy.translate("SD-Karte-Hinweis"), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Same file lookup as showTopicContent: the topic's content resolved for the
					// current language.
					final File path = Config.getInstance().getTargetFile(topicDataArray.get(position).content, DataProxy.getInstance().getLanguage());
					
					if (path.exists())
					{
						// Each %n in the format string becomes the platform line separator, giving
						// a blank line between greeting, body and closing.
						String additionalInfo = String.format(proxy.translate("Sehr geehrter Benutzer,") +"%n %n" + 
						proxy.translate("Mit dieser Mail erhalten Sie Informationen von privator.") +"%n %n" + proxy.translate("Mit freundlichen Gr\u00fc\u00dfen"));
						
						Uri uri = Uri.fromFile(path);
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("application/pdf");
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "privator");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, additionalInfo);
						emailIntent.putExtra(Intent.EXTRA_STREAM,uri);
						// The chooser lets the user pick the app that receives the PDF attachment;
						// its title is translated.
						ProductsList.this.startActivity(Intent.createChooser(emailIntent, proxy.translate("Sende Mail")+"..."));
					}
					else
					{
						Toast.makeText(ProductsList.this, proxy.translate("Dieser Inhalt wurde noch nicht geladen."), Toast.LENGTH_SHORT).show();
					}
				}
				
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}
	
	//start calculator activity
	private void startCalculatorActivity()
	{
		Intent calculatorIntent = new Intent(this, CalculatorActivity.class);
		startActivity(calculatorIntent);
	}
	
	//shows the topic
	private void showTopicContent(TopicData data)
	{
		// The internal-memory check comes first for every topic type. Only video and PDF topics
		// are opened; any other type does nothing here.
		if (config.usingInternalMemory())
		{
			Toast.makeText(this, proxy.translate("SD-Karte-Hinweis"), Toast.LENGTH_SHORT).show();
		}
		else if (data.topicType == TopicViewType.TopicTypeVideo)
		{
			File path = Config.getInstance().getTargetFile(data.content, DataProxy.getInstance().getLanguage());
			if (path.exists())														// only open the downloaded files
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(path), "video/*");
				startActivity(intent);
			}
			else
				Toast.makeText(this, proxy.translate("Dieser Inhalt wurde noch nicht geladen."), Toast.LENGTH_SHORT).show();
		}
		else if (data.topicType == TopicViewType.TopicTypePdf)
		{
			File path = Config.getInstance().getTargetFile(data.content, DataProxy.getInstance().getLanguage());
			if (path.exists())														// only open the downloaded files
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(path), "application/pdf");
				// The start is wrapped because the device may have no PDF viewer;
				// ActivityNotFoundException then produces a long notice instead.
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException exception)
				{
					Toast.makeText(this, proxy.translate("PDF-Hinweis-Text"), Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, proxy.translate("Dieser Inhalt wurde noch nicht geladen."), Toast.LENGTH_SHORT).show();
		}
	}
	
	// shows in the listView
	private void populateListView()
	{
		// A new adapter is made on each call, always over the current topicDataArray.
		ArrayAdapter<TopicData> adapter = new MyListAdapter();
		ListView list = (ListView) findViewById(R.id.productsListView);
		list.setAdapter(adapter);
	}
	
	//puts the information in the listView
	private class MyListAdapter extends ArrayAdapter<TopicData>
	{
		public MyListAdapter()
		{
			super(ProductsList.this, R.layout.products_list_row, topicDataArray);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View itemView = convertView;
			
			// Top-level rows use products_list_row with title and icon; subcategory rows use
			// categories_list_row with the title only.
			if (!subcategory)
			{
				if (itemView == null)
				{
					itemView = getLayoutInflater().inflate(R.layout.products_list_row, parent, false);
				}
				String currentProduct = topicDataArray.get(position).identifier;
				
				TextView product = (TextView) itemView.findViewById(R.id.item_product_content);
				product.setText(topicDataArray.get(position).topicTitle);
				
				// The icon comes from a fresh lookup by identifier, not from the list entry
				// itself.
				TopicData topic = proxy.topicDataWithIdentifier(currentProduct);
				Drawable icon = topic.getIcon();
	    		
				ImageView image = (ImageView) itemView.findViewById(R.id.item_product_image);
	    		image.setImageDrawable(icon);
			}
			else
			{
				if (itemView == null)
				{
					itemView = getLayoutInflater().inflate(R.layout.categories_list_row, parent, false);
				}
				
				String currentCategory = topicDataArray.get(position).topicTitle;
				TextView category = (TextView) itemView.findViewById(R.id.item_category_content);
				category.setText(currentCategory);
			}

			return itemView;
		}
	}
	
	//free the memory
	private void unbindDrawables(View view)
    {
		// Clears each background drawable's callback, recursing through children before removing
		// them. removeAllViews throws UnsupportedOperationException on an AdapterView; the catch
		// ends that branch once its children have been visited.
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		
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
}
