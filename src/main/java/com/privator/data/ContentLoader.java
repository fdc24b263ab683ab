package com.privator.data;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class ContentLoader {

	class InputStreamDescriptor {
		public InputStream is;
		public long lastModified;

		InputStreamDescriptor(InputStream is, long lastModified) {
			this.is = is;
			this.lastModified = lastModified;
		}

	}

	private static String MENU = DataProxy.getMenuString();
	private static String ZIPFILE = DataProxy.getZipString();

	/**
	 * 8 * 1024 * 4 = 32768 bytes, the size of the one buffer shared by every download this loader
	 * runs.
	 */
	private static final int CHUNK_SIZE = 8 * 1024 * 4;

	ArrayList<String> downloadableFilesEn;

	ArrayList<String> downloadableFilesDe;


	/**
	 * Indicates the current download state of the object. Loading the menu and checking the content are only
	 * started when the state is Finished
	 * 
	 */
	DownloadState state = DownloadState.Finished;

	Config config;
	/** Handle for webclient */
	private DefaultHttpClient httpClient;
	byte[] fileIOBuffer = new byte[CHUNK_SIZE];

	/** Utility class for parsing date information received via HTTP header */
	SimpleDateFormat dateParser = null;

	boolean all = false;
	Activity activity;


	/** Reference to the single data proxy used by the application */
	DataProxy proxy;
	DownloadListener listener;
	private ArrayList<String> languages;

	ContentLoader(Activity act, DownloadListener dlist) {
		activity = act;
		listener = dlist;
		config = Config.getInstance();

		httpClient = new DefaultHttpClient();
		// Locale.US keeps the English day and month names of the Last-Modified header parseable
		// whatever the device locale is; the header time is read as GMT.
		dateParser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		dateParser.setTimeZone(TimeZone.getTimeZone("GMT"));

		downloadableFilesDe = new ArrayList<String>();
		downloadableFilesEn = new ArrayList<String>();

	}

	public void loadFiles(ArrayList<String> langs) {
		// A copy, so that later changes to the caller's list do not reach a running download.
		languages = new ArrayList<String>(langs);
		state = DownloadState.LoadingContent;
		Thread downloadThread = new Thread(new DownloadThread(), "Downloader");
		downloadThread.setPriority(4);
		downloadThread.start();

	}

	private void sendUpdateNotification() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				listener.downloadStateUpdated();
			}

		};
		activity.runOnUiThread(r);
	}

	private void sendFinishedNotification() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				listener.downloadFinished();
			}

		};
		activity.runOnUiThread(r);
	}

	public void loadMenu() {
		if (state == DownloadState.Finished) {
			state = DownloadState.LoadingMenu;
			Thread downloadThread = new Thread(new DownloadThread(), "Downloader");
			downloadThread.start();
			// Blocks the caller until the menu and zip are on disk, so initDataBase can open the
			// file right after this returns. If a run is already active, nothing is loaded and the
			// call returns at once.
			try {
				downloadThread.join();
			}
			catch (InterruptedException e) {
				Log.e("Loader", "join() failed with " + e);
			}
		}
	}



	/**
	 * Unlike loadMenu, this returns without waiting; results arrive through the listener.
	 */
	public void checkContent() {
		if (state == DownloadState.Finished) {
			state = DownloadState.CheckContent;
			Thread downloadThread = new Thread(new DownloadThread(), "Downloader");
			downloadThread.start();
		}
	}


	class DownloadThread implements Runnable {
		private static final String LOG_TAG = "Downloader";

		/** The job and languages this thread was started for, taken when it is created */
		final DownloadState job = state;
		final ArrayList<String> langs = languages;

		/** Indicates whether a new menu is available */
		boolean isCurrentMenu = false;

		@Override
		public void run() {
			// One thread at a time: they share the queues, the buffer and the date parser.
			synchronized (ContentLoader.this) {
				// Fetched here rather than in the constructor, because the loader is built inside the
				// DataProxy constructor, before getInstance has stored the instance.
				if (proxy == null) proxy = DataProxy.getInstance();
				if (job == DownloadState.LoadingMenu) {
					loadFile(null, MENU);
					loadFile(null, ZIPFILE);
					sendUpdateNotification();
				}
				else if (job == DownloadState.CheckContent) {
					checkContent();
				}
				else if (job == DownloadState.LoadingContent) {
					loadContent();
				}

				// Reset after every branch so that loadMenu and checkContent can start again.
				state = DownloadState.Finished;
			}
		}

		private void loadContent() {

				for (String language : langs) {
					if (language.equals("en")) {
						// Stops as soon as downloading is no longer allowed; files not yet loaded
						// stay queued for the next call. Each file is removed only after its
						// loadFile call returns, whatever the outcome.
						while (!downloadableFilesEn.isEmpty() && Config.getInstance().canDownload()) {
							String targetName = downloadableFilesEn.get(0);
							loadFile("en", targetName);
							downloadableFilesEn.remove(targetName);
							sendUpdateNotification();
						}
					}
					else if (language.equals("de")) {
						while (!downloadableFilesDe.isEmpty() && Config.getInstance().canDownload()) {
								String targetName = downloadableFilesDe.get(0);
								loadFile("de", targetName);
								downloadableFilesDe.remove(targetName);
								sendUpdateNotification();
						}
					}
				}
				// Sent once, after all requested languages; languages other than "en" and "de" are
				// passed over.
				sendFinishedNotification();

		}


		protected void checkContent() {
			ArrayList<String> downloadables = new ArrayList<String>();
			ArrayList<String> removables = new ArrayList<String>();
			for (String lang : proxy.getAllLanguages()) {
				File root = config.getTargetFile("", lang);
				// The folder is created first so that list() returns a directory listing.
				if (!root.exists()) root.mkdirs();
				final List<String> files = Arrays.asList(root.list());
				// Delete existing obsolete files
				removables.clear();
				removables.addAll(files);
				List<String> obsoleteFiles = new ArrayList<String>(removables);
				final List<String> required = proxy.getContent(lang);
				// A menu that cannot be read for this language leaves its files and queue as they are.
				if (required == null) continue;
				// Every file on disk that the menu no longer names for this language is deleted.
				obsoleteFiles.removeAll(required);
				for (String fileName : obsoleteFiles) {
					config.getTargetFile(fileName, lang).delete();
				}

				downloadables.clear();

				for (String fileName : required) {
					if (fileName.startsWith("http")) {
						// Skip content stored as an URL
						continue;
					}
					if (!isInsideFolder(root, config.getTargetFile(fileName, lang))) {
						// Skip content that would be stored outside the language folder
						continue;
					}
					InputStream is = null;
					// With load false the request is aborted after the headers, so only the
					// Last-Modified date is used.
					InputStreamDescriptor isd = getSourceStream(lang, fileName, false);
					if (isd != null) {
						is = isd.is;
					}
					if (is != null) {
						long remoteDate = isd.lastModified;
						// A missing local file has lastModified 0, so any file with a positive
						// server date is queued.
						long localDate = config.getTargetFile(fileName, lang).lastModified();
						if (remoteDate > localDate) {
							downloadables.add(fileName);
						}
						try {
							isd.is.close();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Only "de" and "en" have a queue; the list of each is replaced, not extended.
				if (lang.equals("de")) {
					downloadableFilesDe.clear();
					downloadableFilesDe.addAll(downloadables);
				}
				else if (lang.equals("en")) {
					downloadableFilesEn.clear();
					downloadableFilesEn.addAll(downloadables);
				}

			}
			DataProxy.setLastCheck(System.currentTimeMillis());
			sendUpdateNotification();

		}

		/**
		 * lang is null for the menu and the zip. Nothing is written when the server answers other
		 * than 200 or the local copy is at least as new. A download broken off midway is deleted, so
		 * that the next check queues it again.
		 */
		protected void loadFile(String lang, String targetName) {
			InputStream is = null;
			FileOutputStream os = null;
			try {
				InputStreamDescriptor isd = getSourceStream(lang, targetName, true);
				if (isd != null) {
					is = isd.is;
				}
				if (is != null) {
					long remoteDate = isd.lastModified;
					os = getTargetStream(lang, targetName, remoteDate);
					if (os != null) {
						// Cached topics are dropped before the menu file is overwritten so no
						// TopicData built from the old database stays in use.
						if (targetName.equals(MENU)) {
							proxy.cleanTopics();
						}
						downloadStream(is, os);
						// The archive is unpacked into the language's extra/ folder only after it
						// has been fully written.
						if (targetName.equals(ZIPFILE)) {
							File zipFile = config.getTargetFile(targetName, lang);
							if (zipFile.exists()) {
								UnzipTool unzip = new UnzipTool(zipFile.getAbsolutePath(), config.getTargetPath("extra/",
										lang));
								unzip.unzip();
							}
						}
					}
				}
			}
			catch (IOException e) {
				config.getTargetFile(targetName, lang).delete();
			}
			finally {
				try {
					if (os != null) os.close();
					if (is != null) is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private void downloadStream(InputStream is, FileOutputStream os) throws IOException {
			int bytesRead;
			do {
				bytesRead = 0;
				try {
					bytesRead = is.read(fileIOBuffer);
				}
				catch (IOException e) {
					e.printStackTrace();
					// A broken connection ends the download; loadFile deletes the partial file.
					throw e;
				}
				if (bytesRead < 0) {
					break;
				}
				try {
					os.write(fileIOBuffer, 0, bytesRead);
				}
				catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			while (true);
		}

		private InputStreamDescriptor getSourceStream(String lang, String targetName, boolean load) {
			InputStream is = null;
			long time = 0;
			HttpResponse response;
			String urlString = "";
			try {
				urlString = Config.getInstance().getDownloadURLString(targetName, lang);
			}
			catch (InvalidKeyException e1) {
				e1.printStackTrace();
			}
			catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}
			Log.i(LOG_TAG, "Get " + urlString);

			HttpGet get;
			try {
				get = new HttpGet(urlString);
				response = httpClient.execute(get);
				if(response.getStatusLine().getStatusCode() != 200){
					// Only a non-200 answer returns null; other failures return a descriptor whose
					// stream may be null, so callers check both. The abort frees the connection for the
					// next request.
					get.abort();
					return null;
				}
				// If the header is missing or cannot be parsed, the exception is caught and the
				// descriptor carries a null stream and time 0.
				Header[] headers = response.getHeaders("Last-Modified");
				Date modified = dateParser.parse(headers[0].getValue());
				time = modified.getTime();
				is = response.getEntity().getContent();
				if (!load) {
					get.abort();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return new InputStreamDescriptor(is, time);
		}

		private FileOutputStream getTargetStream(String lang, String targetName, long remoteDate) {
			FileOutputStream os = null;
			// Test whether current file is newer than remote file
			File testFile;
			if (targetName.equals(MENU)) {
				isCurrentMenu = true;
			}
			testFile = config.getTargetFile(targetName, lang);
			if (testFile.exists()) {
				long localDate = testFile.lastModified();
				// A written file gets the time of writing as its date, which is later than the
				// server's Last-Modified, so it is skipped until the server copy changes again.
				if (localDate >= remoteDate) {
					isCurrentMenu = false;
					return null;
				}
				if (!isCurrentMenu) {
					testFile.delete();
				}
			}
			File targetFile = config.getTargetFile(targetName, lang);
			makeDirsIfNecessary(targetFile);
			try {
				os = new FileOutputStream(targetFile);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return os;
		}

		private boolean isInsideFolder(File base, File file) {
			try {
				String basePath = base.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				// Canonical paths resolve ".." and links. The separator is appended so that, with
				// base /files/de, a file at /files/de2/x.pdf is rejected.
				return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
			}
			catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		private void makeDirsIfNecessary(File destFile) {
			File parent = destFile.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
		}

	}

}
