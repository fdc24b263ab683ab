package com.privator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.privator.data.Config;
import com.privator.data.DataProxy;
import com.privator.stubs.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

/** Resets the app's singletons between tests and waits for its background threads. */
public abstract class TestSupport {

	protected ContentServer server;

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
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Downloader")) thread.join(10000);
		}
		idle();
		if (server != null) server.stop();
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected void startServer() throws Exception {
		server = new ContentServer(new File("stubs"), ContentServer.PORT);
		server.start();
	}

	protected static void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
