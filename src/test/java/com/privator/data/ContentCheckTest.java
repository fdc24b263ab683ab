/*
 * Runs the content check that SplashScreen starts, then checks its effects on disk and in
 * DataProxy's download counts. The first test edits the bundled menu and places files by hand,
 * then compares the queued counts and which files survive. The second removes tables from the menu
 * and checks that startup still completes and English files stay.
 */
package com.privator.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.privator.TestSupport;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The content check that SplashScreen starts, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentCheckTest extends TestSupport {

	@Test
	public void queuesNewerServerFilesAndDeletesObsoleteOnes() throws Exception {
		mountCard();
		startServer();
		Config config = Config.getInstance();
		File menu = placeBundledMenu();
		// Entries the server lacks or that point outside the folder come first, so the others follow them.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(menu.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("insert into topics_de (pk, id, parentID, type, title, icon, content) values "
				+ "(-1, 'Fehlt', 'Service', 2, 'Fehlt', 'handbuch.png', 'fehlt.pdf'), "
				+ "(0, 'Aussen', 'Service', 2, 'Aussen', 'handbuch.png', '../aussen.pdf')");
		db.close();
		File obsolete = config.getTargetFile("alt.pdf", "de");
		obsolete.getParentFile().mkdirs();
		// An empty German file that the check is expected to delete.
		new FileOutputStream(obsolete).close();
		File current = config.getTargetFile("brochure.pdf", "en");
		current.getParentFile().mkdirs();
		// An empty English file that the check is expected to keep.
		new FileOutputStream(current).close();

		startSplash(null);
		// lastCheck turns positive once the check has recorded its time.
		waitFor(() -> DataProxy.getLastCheck() > 0);

		DataProxy proxy = DataProxy.getInstance();
		assertEquals(5, proxy.getNumDownloads("de"));
		assertEquals(4, proxy.getNumDownloads("en"));
		assertFalse(obsolete.exists());
		assertTrue(current.exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With the card removed, no download is offered at all, whatever was queued.
		assertEquals(0, proxy.getNumDownloads());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "de-rDE")
	public void menuWithoutTranslationsAndEnglishTopicsStillStartsAndKeepsEnglishFiles() throws Exception {
		mountCard();
		Config config = Config.getInstance();
		File menu = placeBundledMenu();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(menu.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// With translation and topics_en gone, the check has to cope with missing tables instead
		// of failing startup.
		db.execSQL("drop table translation");
		db.execSQL("drop table topics_en");
		db.close();
		File english = config.getTargetFile("brochure.pdf", "en");
		english.getParentFile().mkdirs();
		new FileOutputStream(english).close();

		startSplash(null);
		waitFor(() -> DataProxy.getLastCheck() > 0);
		// A missing English table must not make English files look obsolete.
		assertTrue(english.exists());
	}
}
