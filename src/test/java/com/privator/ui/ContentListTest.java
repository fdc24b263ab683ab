/*
 * Opens ContentList in US English and checks the three root categories and where a tap leads.
 * Service opens ProductsList with its position as catNr, and Contact and the options menu both
 * open ImprintActivity.
 */
package com.privator.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.privator.R;
import com.privator.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class ContentListTest extends TestSupport {

	@Test
	public void listsRootCategoriesThatOpenProductsOrImprint() {
		ContentList categories = Robolectric.buildActivity(ContentList.class).setup().get();
		ShadowActivity shadow = shadowOf(categories);
		ListView list = (ListView) categories.findViewById(R.id.categoryListView);
		assertEquals(3, list.getCount());
		assertEquals("Products", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Service", ((TextView) list.getChildAt(1)).getText().toString());
		assertEquals("Contact", ((TextView) list.getChildAt(2)).getText().toString());

		// Clicks position 1; the started intent carries that position as catNr.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// getNextStartedActivity also removes the intent, so each check sees only the start that
		// followed its own click.
		Intent products = shadow.getNextStartedActivity();
		assertEquals(ProductsList.class.getName(), products.getComponent().getClassName());
		assertEquals(1, products.getIntExtra("catNr", 0));
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(ImprintActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		selectImprintInMenu(categories);
		assertEquals(ImprintActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
