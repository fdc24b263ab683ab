/*
 * Base class for the Robolectric tests. Before each test it clears the static state of DataProxy
 * and Config through reflection. After each test it waits for threads named Downloader, runs what
 * they posted to the main looper and stops any ContentServer the test started. Helpers mount the
 * card, copy the bundled menu into place, start SplashScreen, drive the options menu and poll
 * conditions while idling the looper.
 */
package com.privator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;

import com.privator.R;
import com.privator.data.Config;
import com.privator.data.DataProxy;
import com.privator.stubs.ContentServer;
import com.privator.ui.SplashScreen;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** Resets the app's singletons between tests and waits for its background threads. */
public abstract class TestSupport {

	/**
	 * Set only by startServer; it stays null in tests without a server, which finishThreads
	 * checks.
	 */
	protected ContentServer server;

	/**
	 * Each test starts with no DataProxy, no chosen language, no past check and nobody logged in.
	 * The Config instance holds no state of its own and is kept.
	 */
	@Before
	public void resetApp() throws Exception {
		set(DataProxy.class, "dataProxy", null);
		set(DataProxy.class, "language", null);
		set(DataProxy.class, "lastCheck", 0L);
		set(DataProxy.class, "settingsChanged", false);
		set(Config.class, "username", null);
		set(Config.class, "password", null);
	}

	@After
	public void finishThreads() throws Exception {
		// Joining first lets the threads post their results, idle then runs those results, and
		// only then is the server stopped.
		joinDownloads();
		idle();
		if (server != null) server.stop();
	}

	/** Waits for the loader's threads without running what they posted to the main looper. */
	protected static void joinDownloads() throws InterruptedException {
		// Each thread is given at most ten seconds; one still running after that is left alone,
		// and no failure is raised.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Downloader")) thread.join(10000);
		}
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The target is null, so only static fields can be set this way.
		field.set(null, value);
	}

	protected void startServer() throws Exception {
		// Serves the files under the stubs folder on ContentServer.PORT.
		server = new ContentServer(new File("stubs"), ContentServer.PORT);
		server.start();
	}

	/** Puts a copy of the bundled menu where the app keeps its menu, as a start without a server leaves it. */
	protected static File placeBundledMenu() throws IOException {
		// The path is resolved through Config, so the file lands on the card only if mountCard was
		// called first.
		File menu = Config.getInstance().getTargetFile(DataProxy.getMenuString(), null);
		menu.getParentFile().mkdirs();
		// Files.copy refuses an existing target, so calling this twice in one test throws.
		Files.copy(new File("src/main/assets", DataProxy.getMenuString()).toPath(), menu.toPath());
		return menu;
	}

	protected static void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	protected static void idle() {
		// Runs every task already queued on the main looper, including tasks posted by background
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts SplashScreen and waits until its content check has shown the button. */
	protected static SplashScreen startSplash(Intent intent) throws InterruptedException {
		// setup takes the activity through create, start, resume and visible.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
		View next = splash.findViewById(R.id.splash_button);
		// If the button never appears, waitFor fails the test after ten seconds.
		waitFor(() -> next.getVisibility() == View.VISIBLE);
		return splash;
	}

	/** Creates and prepares the options menu as the window does, then selects its imprint entry. */
	protected static void selectImprintInMenu(Activity activity) {
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		// Follows the window's order: the menu is filled, then prepared, then an item is chosen.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.imprint));
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check delivers the results that background threads posted since
			// the last round.
			idle();
			if (condition.getAsBoolean()) return;
			// Fails the test once ten seconds have passed; the condition always gets one more
			// check after each idle.
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
