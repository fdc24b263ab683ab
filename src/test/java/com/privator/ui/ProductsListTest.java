/*
 * Exercises the product list of category 0 under a German locale: row texts and icons, the
 * calculator notice, opening a subtopic and going back, and the imprint menu entry. It then checks
 * what tapping and long-pressing a document does without and with a mounted card. Each test builds
 * a fresh activity with start() and addresses rows through the position constants.
 */
package com.privator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privator.R;
import com.privator.TestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ProductsListTest extends TestSupport {

	/**
	 * Row positions in the top-level list of category 0, which has five rows; in the card test
	 * FILM is the document that is not loaded.
	 */
	private static final int SCT = 0, BROCHURE = 1, FILM = 2, CALCULATOR = 3;

	private ProductsList start() {
		// catNr selects the category shown; going back from a subtopic starts the list again with
		// the same number.
		return Robolectric.buildActivity(ProductsList.class, new Intent().putExtra("catNr", 0)).setup().get();
	}

	private static void click(ListView list, int position) {
		// Passes the position as both position and id, so the listener gets the same value
		// whichever it reads.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void listsTopicsWithIconsAndOpensSubtopicsAndCalculator() {
		ProductsList products = start();
		ShadowActivity shadow = shadowOf(products);
		ListView list = (ListView) products.findViewById(R.id.productsListView);
		assertEquals(5, list.getCount());
		assertEquals("Prospekt", ((TextView) list.getChildAt(BROCHURE).findViewById(R.id.item_product_content)).getText());
		assertNotNull(((ImageView) list.getChildAt(BROCHURE).findViewById(R.id.item_product_image)).getDrawable());
		// After the icon file is deleted the adapter is asked for a fresh view instead of reusing
		// the laid-out row, which shows that the icon is looked up on each getView call.
		com.privator.data.Config.getInstance().getTargetFile("extra/prospekt.png", null).delete();
		View row = list.getAdapter().getView(BROCHURE, null, list);
		assertNull("a missing icon file leaves the icon out", ((ImageView) row.findViewById(R.id.item_product_image)).getDrawable());

		click(list, CALCULATOR);
		// The calculator is not opened directly: a dialog titled Hinweis comes first, and
		// CalculatorActivity is started only after its positive button and idle().
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hinweis", shadowOf(notice).getTitle());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(CalculatorActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		click(list, SCT);
		// Tapping SCT fills the same list with its two subtopics instead of starting an activity;
		// back then starts ProductsList again with catNr 0.
		assertEquals(2, list.getCount());
		assertEquals("SCT-Datenblatt", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		products.onBackPressed();
		Intent category = shadow.getNextStartedActivity();
		assertEquals(ProductsList.class.getName(), category.getComponent().getClassName());
		assertEquals(0, category.getIntExtra("catNr", -1));

		selectImprintInMenu(products);
		assertEquals(ImprintActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutCardOnlyHintsAreShown() {
		ListView list = (ListView) start().findViewById(R.id.productsListView);
		// Without mountCard() both a tap and a long-press on a document only show the insert-card
		// toast.
		click(list, BROCHURE);
		assertEquals("Bitte legen Sie eine SD-Karte ein.", ShadowToast.getTextOfLatestToast());
		// Clearing the toasts makes the next assertion prove that the long-press showed its own
		// toast rather than the one left by the tap.
		ShadowToast.reset();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(BROCHURE), BROCHURE, BROCHURE);
		assertEquals("Bitte legen Sie eine SD-Karte ein.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withCardOpensAndSharesLoadedDocuments() {
		mountCard();
		ProductsList products = start();
		ShadowActivity shadow = shadowOf(products);
		ListView list = (ListView) products.findViewById(R.id.productsListView);
		// The brochure resolves to the German copy; a tap views it as PDF and a long-press shares
		// the same file through a chooser that wraps ACTION_SEND.
		File brochure = com.privator.data.Config.getInstance().getTargetFile("prospekt.pdf", "de");

		click(list, BROCHURE);
		Intent view = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(brochure), view.getData());

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(BROCHURE), BROCHURE, BROCHURE);
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Uri.fromFile(brochure), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		click(list, FILM);
		assertEquals("Dieser Inhalt wurde noch nicht geladen.", ShadowToast.getTextOfLatestToast());

		// checkActivities(true) makes starting an intent fail when no activity handles it, as on a
		// device without a PDF viewer; the list answers with a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(list, BROCHURE);
		assertEquals("Auf diesem Ger\u00e4t ist kein Programm zum Anzeigen von PDF-Dateien installiert.",
				ShadowToast.getTextOfLatestToast());
	}
}
