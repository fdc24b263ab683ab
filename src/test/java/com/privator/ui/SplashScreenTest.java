/*
 * Starts the splash screen with no server, with a server but no local menu, and with an older
 * local menu beside a newer server copy. The tests check which menu and icons end up on disk and
 * that the weiter button opens ContentMenu.
 */
package com.privator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.privator.R;
import com.privator.TestSupport;
import com.privator.data.Config;
import com.privator.data.DataProxy;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app at its launcher activity, SplashScreen, as the device does. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest extends TestSupport {

	@Test
	@org.robolectric.annotation.Config(qualifiers = "de-rDE")
	public void withoutServerFallsBackToBundledMenuAndOpensStartScreen() throws Exception {
		SplashScreen splash = startSplash(null);
		// Without a server the bundled menu and icons are still written to their target files, so
		// later screens can find them.
		assertTrue(Config.getInstance().getTargetFile(DataProxy.getMenuString(), null).exists());
		assertTrue(Config.getInstance().getTargetFile("extra/sct.png", null).exists());
		assertEquals("Willkommen\nbei privator Exzenterschneckenpumpen",
				((TextView) splash.findViewById(R.id.splash_text)).getText().toString());

		Button next = (Button) splash.findViewById(R.id.splash_button);
		assertEquals("weiter", next.getText().toString());
		next.performClick();
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals(ContentMenu.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void withServerDownloadsMissingMenuAndUnpacksIcons() throws Exception {
		startServer();
		startSplash(null);
		// Only the server's later menu has the certificate, and only its archive the icon.
		assertEquals(2, DataProxy.getInstance().topicDataWithIdentifier("Service").getNumSubtopics());
		assertTrue(Config.getInstance().getTargetFile("extra/zertifikat.png", null).exists());
	}

	@Test
	public void newerServerMenuReplacesOlderLocalOne() throws Exception {
		mountCard();
		startServer();
		File menu = placeBundledMenu();
		// The local menu's time is set to 1000 ms after the epoch, so the server's Last-Modified
		// is newer and its menu, with two Service subtopics, replaces the local one.
		menu.setLastModified(1000);
		startSplash(null);
		assertEquals(2, DataProxy.getInstance().topicDataWithIdentifier("Service").getNumSubtopics());
	}
}
