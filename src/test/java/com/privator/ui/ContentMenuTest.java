/*
 * Checks ContentMenu in German: its button labels and targets, the imprint menu entry, and whether
 * the downloads entry appears with and without a server. It also checks that a destroyed menu no
 * longer reacts to finished downloads.
 */
package com.privator.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privator.R;
import com.privator.TestSupport;
import com.privator.data.DataProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ContentMenuTest extends TestSupport {

	@Test
	public void showsTranslatedEntriesThatOpenTheirScreens() throws Exception {
		ContentMenu menu = Robolectric.buildActivity(ContentMenu.class).setup().get();
		ShadowActivity shadow = shadowOf(menu);
		Button content = (Button) menu.findViewById(R.id.btn_content);
		assertEquals("Inhalt", content.getText().toString());
		content.performClick();
		assertEquals(ContentList.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		Button language = (Button) menu.findViewById(R.id.btnInfo);
		assertEquals("Sprache", language.getText().toString());
		language.performClick();
		assertEquals(LanguageActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		selectImprintInMenu(menu);
		assertEquals(ImprintActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// Without a content server nothing is queued, so the downloads entry stays hidden.
		waitFor(() -> DataProxy.getLastCheck() > 0);
		assertEquals(View.GONE, menu.findViewById(R.id.download_text).getVisibility());
	}

	@Test
	public void destroyedMenuNoLongerStartsContentChecks() throws Exception {
		ActivityController<ContentMenu> controller = Robolectric.buildActivity(ContentMenu.class).setup();
		// Lets the first check, which the menu starts, finish before the menu is destroyed.
		waitFor(() -> DataProxy.getLastCheck() > 0);
		// Joins and idles now, so that the first check's results cannot be mistaken for a new one.
		finishThreads();
		controller.destroy();
		// Reset to 0 so that any new check would show up as a positive value.
		DataProxy.setLastCheck(0);
		// This call is what would lead to another check; after destroy it must not.
		DataProxy.getInstance().downloadFinished();
		joinDownloads();
		assertEquals(0, DataProxy.getLastCheck());
	}

	@Test
	public void downloadsEntryShowsQueuedFilesAndOpensDownloadScreen() throws Exception {
		// The card and the server give the check files to queue.
		mountCard();
		startServer();
		ContentMenu menu = Robolectric.buildActivity(ContentMenu.class).setup().get();
		TextView downloads = (TextView) menu.findViewById(R.id.download_text);
		waitFor(() -> downloads.getVisibility() == View.VISIBLE);
		assertEquals("Downloads verf\u00fcgbar", downloads.getText().toString());
		downloads.performClick();
		assertEquals(DownloadActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
