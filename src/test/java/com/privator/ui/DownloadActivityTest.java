/*
 * Runs DownloadActivity in German. After a check against ContentServer, it waits for per-language
 * file counts, selects the German row, loads it, and checks which files land on disk and what the
 * counts say afterwards. Two more tests cover destroying the activity mid-load, which must release
 * its wake lock, and a server that cuts a response short, whose partial file must not remain. Back
 * is refused while counting and while loading.
 */
package com.privator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.privator.R;
import com.privator.TestSupport;
import com.privator.data.DataProxy;
import com.privator.stubs.ContentServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class DownloadActivityTest extends TestSupport {

	@Test
	public void countsChecksAndDownloadsTheChosenLanguage() throws Exception {
		mountCard();
		startServer();
		startSplash(null);
		waitFor(() -> DataProxy.getLastCheck() > 0);
		ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class);
		// Created and started but not resumed, a state in which the counts are not in yet.
		DownloadActivity download = controller.create().start().get();
		download.onBackPressed();
		assertFalse("Back is refused until the counts are in", download.isFinishing());

		controller.resume().visible();
		ListView list = (ListView) download.findViewById(R.id.filesListView);
		// Row 0 is German and row 1 English; each status text holds that language's count.
		TextView german = (TextView) list.getChildAt(0).findViewById(R.id.download_status);
		TextView english = (TextView) list.getChildAt(1).findViewById(R.id.download_status);
		waitFor(() -> german.getText().toString().equals("6 Dateien"));
		assertEquals("6 Dateien", english.getText().toString());
		Button load = (Button) download.findViewById(R.id.btnDownload);
		// The load button stays hidden until a row is selected.
		assertEquals(View.GONE, load.getVisibility());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// A selected row turns red with white text.
		assertEquals(download.getResources().getColor(R.color.red),
				((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
		assertEquals(download.getResources().getColor(R.color.white), german.getCurrentTextColor());
		assertEquals(View.VISIBLE, load.getVisibility());
		assertEquals("Laden", load.getText().toString());

		load.performClick();
		download.onBackPressed();
		assertFalse("Back is refused while loading", download.isFinishing());
		// The activity finishes itself once loading is done.
		waitFor(download::isFinishing);
		com.privator.data.Config config = com.privator.data.Config.getInstance();
		assertTrue(config.getTargetFile("zertifikat.pdf", "de").exists());
		assertTrue(config.getTargetFile("pumpe.mp4", "de").exists());
		// Only the German row was chosen, so English files stay absent and the English count stays
		// at 6.
		assertFalse(config.getTargetFile("certificate.pdf", "en").exists());
		assertEquals(0, DataProxy.getInstance().getNumDownloads("de"));
		assertEquals(6, DataProxy.getInstance().getNumDownloads("en"));
	}

	/** Waits for the counts, checks the German row and taps Laden. */
	private static void loadGermanOnceCounted(DownloadActivity download) throws InterruptedException {
		waitFor(() -> download.ready);
		ListView list = (ListView) download.findViewById(R.id.filesListView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		download.findViewById(R.id.btnDownload).performClick();
	}

	@Test
	public void destroyWhileLoadingReleasesTheWakeLock() throws Exception {
		// There is no card and no server here, so only the wake lock handling is under test, not
		// whether files arrive.
		ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
		DownloadActivity download = controller.get();
		loadGermanOnceCounted(download);
		// The Downloader thread is waited for first, so the lock is checked after the thread's
		// last step.
		joinDownloads();
		controller.destroy();
		assertFalse(download.wakeLock.isHeld());
	}

	@Test
	public void downloadBrokenOffMidwayIsNotKept() throws Exception {
		mountCard();
		com.privator.data.Config config = com.privator.data.Config.getInstance();
		// The menu is put on the card so it need not come from this server, which cuts every
		// answer short.
		placeBundledMenu();
		// Announces 100 bytes of an old file, sends 10 and closes the connection.
		try (ServerSocket socket = new ServerSocket(ContentServer.PORT, 50, InetAddress.getLoopbackAddress())) {
			// Listens on ContentServer.PORT on loopback and answers each connection the same way
			// until the socket is closed.
			new Thread(() -> {
				while (true) {
					try (Socket connection = socket.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						// Skips the request line and headers, up to the empty line that ends them.
						while (!request.readLine().isEmpty()) {
						}
						connection.getOutputStream().write(("HTTP/1.1 200 OK\r\nLast-Modified: Mon, 01 Jan 2024 00:00:00 GMT\r\n"
								+ "Content-Length: 100\r\nConnection: close\r\n\r\n0123456789").getBytes());
					}
					catch (IOException e) {
						// accept fails once the try block closes the socket, which ends this
						// thread.
						return;
					}
				}
			}).start();
			DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
			loadGermanOnceCounted(download);
			waitFor(download::isFinishing);
		}
		// The partial 10-byte file must be gone after the activity finishes.
		assertFalse(config.getTargetFile("prospekt.pdf", "de").exists());
	}
}
