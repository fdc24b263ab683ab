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

import java.io.File;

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
		DownloadActivity download = controller.create().start().get();
		download.onBackPressed();
		assertFalse("Back is refused until the counts are in", download.isFinishing());

		controller.resume().visible();
		ListView list = (ListView) download.findViewById(R.id.filesListView);
		TextView german = (TextView) list.getChildAt(0).findViewById(R.id.download_status);
		TextView english = (TextView) list.getChildAt(1).findViewById(R.id.download_status);
		waitFor(() -> german.getText().toString().equals("6 Dateien"));
		assertEquals("6 Dateien", english.getText().toString());
		Button load = (Button) download.findViewById(R.id.btnDownload);
		assertEquals(View.GONE, load.getVisibility());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(download.getResources().getColor(R.color.red),
				((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
		assertEquals(download.getResources().getColor(R.color.white), german.getCurrentTextColor());
		assertEquals(View.VISIBLE, load.getVisibility());
		assertEquals("Laden", load.getText().toString());

		load.performClick();
		download.onBackPressed();
		assertFalse("Back is refused while loading", download.isFinishing());
		waitFor(download::isFinishing);
		com.privator.data.Config config = com.privator.data.Config.getInstance();
		assertTrue(config.getTargetFile("zertifikat.pdf", "de").exists());
		assertTrue(config.getTargetFile("pumpe.mp4", "de").exists());
		assertFalse(config.getTargetFile("certificate.pdf", "en").exists());
		assertEquals(0, DataProxy.getInstance().getNumDownloads("de"));
		assertEquals(6, DataProxy.getInstance().getNumDownloads("en"));
	}
}
