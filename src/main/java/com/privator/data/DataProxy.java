package com.privator.data;

import android.app.Activity;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Access point to database and content files. All Views created in the parents activity have to retreive data over
 * DataProxy class
 * 
 */
public class DataProxy implements DownloadListener {
	
	/** Names of SQLite file and zip archive with additional content */
	static String MENU = "seepexmenu.sql";
	private static String ZIPFILE = "seepexfiles.zip";
	
	private static boolean settingsChanged = false;
	
	private static long lastCheck = 0;
	
	public static long getLastCheck() {
		return lastCheck;
	}

	public static void setLastCheck(long last) {
		lastCheck = last;
	}

	/**
	 * Returns a single instance of DataProxy
	 */
	public static synchronized DataProxy getInstance() {
		if (dataProxy == null) {
			dataProxy = new DataProxy();
		}
		return dataProxy;
	}

	public static boolean settingsChanged() {
		return settingsChanged;
	}

	public static void changeSettings(boolean sc) {
		DataProxy.settingsChanged = sc;
	}
	
	private static Activity activity;
	
	public static void setActivity(Activity act) {
		activity = act;
	}

	public static Activity getActivity() {
		return activity;
	}


	/**
	 * Creates the proxy; the shared instance is obtained via getInstance()
	 */
	DataProxy() {
		// The loader is created before the instance is stored in dataProxy, so it must not call
		// getInstance while it is being built.
		loader = new ContentLoader(activity, this);
		config = Config.getInstance();
		allLanguages = new ArrayList<String>();
		allLanguages.add("de");
		allLanguages.add("en");
		// language is static, so a choice made earlier survives a new instance.
		if (language == null) initLanguage(); //  Set default language only once
		topics = new HashMap<String, TopicData>();
	}
	
	/** Reference to the single instance of DataProxy */
	private static DataProxy dataProxy;
	/** Handle for downloading */
	private static ContentLoader loader;
	/** Reference to the configuration singleton */
	static Config config;

	/** Handle to database */
	SQLiteDatabase database;

	/** All loaded topics */
	HashMap<String, TopicData> topics;

	/** Currently active language - ISO 639-1 reference */
	static String language;

	/** List of all supported languages - ISO 639-1 references */
	List<String> allLanguages;

	/** Register of client objects which will be notified on state changes in subclasses */
	private ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();


	/**
	 * Returns the data for the topic with the traversal tag 'identifier'. If this data is not yet loaded from
	 * database, it is loaded into cached list first
	 * 
	 * @param identifier
	 *            Traversal tag of topic
	 * @return Data object for the loaded topic
	 */
	public TopicData topicDataWithIdentifier(final String identifier) {
		// Topics are cached per identifier until setLanguage or cleanTopics drops them.
		TopicData retval = topics.get(identifier);
		if (retval == null) {
			retval = new TopicData(database, identifier);
			topics.put(identifier, retval);
		}
		return retval;
	}

	/**
	 * Translates a string into the current language
	 * 
	 * @param word
	 *            String to be translated
	 * @return Translated string
	 */
	public String translate(String word) {
		String retval = word;
		String query = "";
		// Any language other than "de" reads the "en" column. The word is bound as a parameter;
		// with no matching row it is returned unchanged.
		if (language.equals("de")) {
			query = "select rowid as _id, de from translation where title == ?";	
		}
		else if (language.equals("en")) {
			query = "select rowid as _id, en from translation where title == ?";
		}
		else query = "select rowid as _id, en from translation where title == ?";
		final String[] bind = { word };
		final Cursor cursor = getCursor(query, bind);
		// A menu without a translation table leaves the word unchanged.
		if (cursor == null) return retval;
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			retval = cursor.getString(1);
		}
		cursor.close();
		return retval;
	}

	/**
	 * Returns null when the menu cannot be read for the language, so that no file is taken for obsolete.
	 */
	public List<String> getContent(String lang) {
		ArrayList<String> retval = new ArrayList<String>();
		// lang becomes part of the table name, so it must be one of allLanguages.
		final String query = "select distinct content from topics_" + lang;
		final String[] bind = {};
		final Cursor cursor = getCursor(query, bind);
		if (cursor == null) return null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String file = cursor.getString(0);
			// Null entries and entries of one character or less are not content file names.
			if ((file != null) && (file.length() > 1)) {
				retval.add(file);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return retval;
	}
	
	public void checkContent() {
		loader.checkContent();
	}

	/**
	 * Sets the current language
	 * 
	 * @param lang
	 *            Identification tag for language (cf. ISO 639-1)
	 */
	public void setLanguage(String lang) {
		language = lang;
		topics.clear();
	}

	/**
	 * Gets the current language
	 * 
	 * @return Identification tag for language (cf. ISO 639-1)
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Getter method for all supported languages
	 * 
	 * @return List of available languages
	 */
	public List<String> getAllLanguages() {
		return allLanguages;
	}

	/**
	 * Counts the scheduled downloads; returns 0 when files from the server cannot be downloaded
	 * 
	 * @return Number of downloads scheduled
	 */
	public int getNumDownloads() {
		int retval = loader.downloadableFilesEn.size() + loader.downloadableFilesDe.size();
		// Queued files count as 0 while downloading is not allowed.
		if (!Config.getInstance().canDownload()) retval = 0;
		return retval;
	}
	
	/**
	 * Counts the scheduled downloads for a specific language; returns 0 when files from the server cannot be
	 * downloaded
	 * 
	 * @return Number of downloads scheduled
	 */
	public int getNumDownloads(String lang) {
		int retval = 0;
		if (lang.equals("en")) {
			retval = loader.downloadableFilesEn.size();
		}
		else if (lang.equals("de")) {
			retval = loader.downloadableFilesDe.size();
		}
		if (!Config.getInstance().canDownload()) retval = 0;
		return retval;
	}

	/**
	 * Public accessor for execution of content loader. All attempts to load files for a set of languages create a new
	 * execution item without canceling the old items
	 * 
	 * @param langs
	 *            Array with language identifiers, "en" or "de"
	 */
	public void loadFiles(ArrayList<String> langs) {
		// Each call starts a new download thread; running ones are not stopped.
		loader.loadFiles(langs);
	}

	
	
	/**
	 * Adds a client object to the register for state broadcasts. Each download state change will be reported to the
	 * client in the listener's implementation
	 * <code>downloadStateUpdated</code>
	 * 
	 * @param listener
	 *            Object implementing the DownloadListener interface
	 */
	public void addDownloadListener(DownloadListener listener) {
		downloadListeners.add(listener);
	}

	/**
	 * Removes a client object to the register for state broadcasts.
	 * 
	 * @param listener
	 *            Object implementing the DownloadListener interface
	 */
	public void removeDownloadListener(DownloadListener listener) {
		downloadListeners.remove(listener);
	}

	/**
	 * Checks whether their is an open connection to the database
	 * 
	 * @return Value of database.isOpen()
	 */
	public boolean isOpen() {
		return database.isOpen();
	}

	/** Closes connection to the database (cf. Android SQLiteDatabase API) */
	public void close() {
		database.close();
	}

	@Override
	public void downloadFinished() {
		for (DownloadListener listener : downloadListeners) {
			listener.downloadFinished();
		}
	}

	@Override
	public void downloadStateUpdated() {
		for (DownloadListener listener : downloadListeners) {
			listener.downloadStateUpdated();
		}
	}

	public static String getMenuString() {
		return MENU;
	}
	
	public static String getZipString() {
		return ZIPFILE;
	}
	
	
	public void deleteOldMenu(){
		// A null language gives the shared location used by initDataBase for the menu and zip.
		String pathSQL = config.getTargetPath(MENU, null);
		String pathZIP = config.getTargetPath(ZIPFILE, null);
		File sqlFile = new File(pathSQL);
		File zipFile = new File(pathZIP);
		sqlFile.delete();
		zipFile.delete();
	}

	public void initDataBase() {
		final String asset = config.getAssetString(MENU); //  Name of local SQLite file in assets directory
		final String path = config.getTargetPath(MENU, null); //  Target location of SQLite file
		final File menuFile = new File(path);
		//	Assure that database is only accessed when there is an activity context
		if (activity != null) {
			// Set up the connection to the local database in a few steps:
			// - If there is a local copy in the application files directory, update it only
			// if the newer file
			// can be downloaded
			// - If there is no local copy in the application files directory, download the newer file
			// - If the downloading fails, copy the local database out of the application's assets
			checkMenu(menuFile); // Check if database can be updated. In positive case an update is launched
			try {
				// Opened read-only; the file is replaced by downloads rather than written through
				// this handle.
				database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}
			catch (SQLiteException e) {
				if (!menuFile.getParentFile().exists()) {
					menuFile.getParentFile().mkdirs();
				}
				try {
					loader.loadMenu();
					// Time 0 makes the next menu check treat the local copy as older than any
					// server copy, so it is downloaded again.
					menuFile.setLastModified(0);
					database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				}
				catch (Exception e1) {
					// if download fails, use preloaded db as fallback
					Log.e("DataProxy", "Exception name: " + e1);
					// Fallback: the menu bundled in the assets is copied to the target path, then
					// the icons into extra/ and, only with an SD card, the bundled contents for
					// each language. An IOException here ends the activity.
					try {
						final AssetManager assets = activity.getResources().getAssets();
						final InputStream in = assets.open(asset); // Look for menu file in library
						final OutputStream out = new FileOutputStream(path);
						byte[] buffer = new byte[1024];
						int length;
						while ((length = in.read(buffer)) > 0) {
							out.write(buffer, 0, length);
						}
						out.flush();
						out.close();
						in.close();
						database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY
								| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
						for (String lang : allLanguages) {
							final String[] icons = assets.list("extra");
							if (!config.getTargetFile("extra", null).exists()) config.getTargetFile("extra", null).mkdirs();
							for (String icon : icons) {
								final InputStream in1 = assets.open("extra/"+icon);
								final OutputStream out1 = new FileOutputStream(config.getTargetPath("extra/"+icon, null));
								byte[] buffer1 = new byte[1024];
								int length1;
								while ((length1 = in1.read(buffer1)) > 0) {
									out1.write(buffer1, 0, length1);
								}
								out1.flush();
								out1.close();
								in1.close();
							}
							if (config.isSDCardPresent()) {
								final String[] contents = assets.list("contents");
								if (!config.getTargetFile("", lang).exists()) config.getTargetFile("", lang).mkdirs();
								for (String content : contents) {
									try {
									final InputStream in1 = assets.open("contents/"+content);
									final OutputStream out1 = new FileOutputStream(config.getTargetPath(content, lang));
									byte[] buffer1 = new byte[1024];
									int length1;
									while ((length1 = in1.read(buffer1)) > 0) {
										out1.write(buffer1, 0, length1);
									}
									out1.flush();
									out1.close();
									in1.close();
									}
									catch (Exception e2) {
										//  Skip content files that cannot be copied
									}
								}
							}
						}
					}
					catch (IOException e2) {
						activity.finish();
					}
				}
			}
			Collections.sort(allLanguages);
		}
	}

	/**
	 * Analyse default language setting and choose either the default english setting or the locale dependent German
	 * setting
	 */
	public void initLanguage() {
		if (Locale.getDefault().toString().startsWith("de")) {
			language = "de";
		}
		else if (Locale.getDefault().toString().startsWith("en")) {
			language = "en";
		}
		else
			language = "en";
	}



	/**
	 * Launches an update of the local menu if it exists; the loader replaces it only when the remote file is newer
	 * 
	 * @param menuFile
	 *            Reference to local menu database
	 */
	public void checkMenu(File menuFile) {
		if (menuFile.exists()) {
			loader.loadMenu();
		}
	}

	/**
	 * Returns null when the query fails.
	 */
	private Cursor getCursor(String query, String[] bind) {
		Cursor cursor;
		try {
			cursor = database.rawQuery(query, bind);
		}
		catch (SQLiteException e) {
			cursor = null;
			e.printStackTrace();
		}
		return cursor;
	}

	/** Clears store of loaded topic data elements */
	public void cleanTopics() {
		topics = new HashMap<String, TopicData>();
	}
	
	public boolean dbReferenceExist() {
		return database != null;
	}
	
	public String getDeviceType() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Diagonal in inches from pixel size over dpi, e.g. 1280 x 800 px at 160 dpi gives 8 x 5
		// in, sqrt(64 + 25) = 9.4, so "tablet".
		double x = Math.pow(dm.widthPixels/dm.xdpi,2);
		double y = Math.pow(dm.heightPixels/dm.ydpi,2);
		double screenInches = Math.sqrt(x+y);
		if (screenInches > 4.7 ) return "tablet";
		return "phone";
	}

}
