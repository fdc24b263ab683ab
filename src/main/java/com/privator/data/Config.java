/*
 * Keeps app-wide state in static fields behind a lazily created singleton: where files are stored,
 * how server URLs are built and who is logged in. getTargetPath picks the card folder while the
 * card is mounted and the activity's files directory otherwise, so one name can resolve to two
 * places as the card state changes. checkLogin stores the credentials before building a signed
 * menu URL with getDownloadURLString, and keeps them only if the server answers 200. isLoggedIn
 * and the URL signing both read those same static fields.
 */
package com.privator.data;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.privator.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Configuration singleton: where content is stored, where it is downloaded from and who is logged in at the
 * content server.
 */
public class Config {

	/** Name of the application's folder on the SD card */
	private static String FOLDER = "privator";

	/** Reference to the single instance of Config */
	private static Config config;

	/** Logged in user; null while nobody is logged in */
	private static String username;
	/**
	 * Password of the logged in user. It is set and cleared together with username and is the HMAC
	 * key in getDownloadURLString.
	 */
	private static String password;

	/**
	 * Returns a single instance of Config
	 */
	public static synchronized Config getInstance() {
		// The method's lock guards lazy creation, so concurrent first calls still share one
		// instance.
		if (config == null) {
			config = new Config();
		}
		return config;
	}

	public static String getUsername() {
		return username;
	}

	public boolean isLoggedIn() {
		// Login state is the username alone. checkLogin sets it before asking the server, so this
		// already reports true during that request.
		return username != null;
	}

	public boolean isSDCardPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public boolean usingInternalMemory() {
		// Without a card, getTargetPath falls back to the files directory.
		return !isSDCardPresent();
	}

	/**
	 * Content files are kept on the SD card only, so downloading is allowed while the card is present.
	 */
	public boolean canDownload() {
		return isSDCardPresent();
	}

	/**
	 * Path of a file in the application's folder on the SD card, or in the files directory without a card. A null
	 * language gives the shared folder of the menu, the zip and the icons.
	 */
	public String getTargetPath(String name, String lang) {
		final File root;
		// The card state is checked on every call, so a path built before a card is mounted or
		// removed differs from one built after.
		if (isSDCardPresent()) {
			root = new File(Environment.getExternalStorageDirectory(), FOLDER);
		}
		else {
			root = DataProxy.getActivity().getFilesDir();
		}
		// Example: with the card mounted, name brochure.pdf and lang en give <external
		// storage>/privator/en/brochure.pdf, and lang null drops the language folder. No folders
		// are created here.
		return root.getAbsolutePath() + "/" + (lang == null ? "" : lang + "/") + name;
	}

	public File getTargetFile(String name, String lang) {
		return new File(getTargetPath(name, lang));
	}

	/** Name of the bundled copy of a file in the application's assets */
	public String getAssetString(String name) {
		return name;
	}

	public float getScreenScaleFactor() {
		// Display density: 1.0 on a baseline screen and 2.0 on one with twice the pixel density.
		return DataProxy.getActivity().getResources().getDisplayMetrics().density;
	}

	/**
	 * URL of a file on the content server. A logged in user signs the path with an HMAC keyed with the password.
	 */
	public String getDownloadURLString(String name, String lang) throws InvalidKeyException,
			UnsupportedEncodingException, NoSuchAlgorithmException {
		final Activity activity = DataProxy.getActivity();
		// Only the name is URL-encoded; the language prefix is used as given. For example, my
		// file.pdf with lang de gives de/my+file.pdf, and this encoded form is what gets signed.
		final String path = (lang == null ? "" : lang + "/") + URLEncoder.encode(name, "UTF-8");
		// The server base string comes from resources and is joined to the path with no separator
		// added.
		String url = activity.getString(R.string.content_server) + path;
		if (isLoggedIn()) {
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(password.getBytes("UTF-8"), "HmacSHA256"));
			final StringBuilder hmac = new StringBuilder();
			for (byte b : mac.doFinal(path.getBytes("UTF-8"))) {
				// %02x turns each signed byte into two lowercase hex digits (-1 gives ff, 10 gives
				// 0a), so the 32-byte SHA-256 result always becomes 64 characters.
				hmac.append(String.format("%02x", b));
			}
			// The username is encoded for the query string; the hmac is hex only and needs no
			// encoding.
			url += "?user=" + URLEncoder.encode(username, "UTF-8") + "&hmac=" + hmac;
		}
		return url;
	}

	/**
	 * Asks the content server for the menu with the given credentials. Only an answer 200 logs the user in.
	 */
	public boolean checkLogin(String user, String pass) {
		// The credentials are stored first, because getDownloadURLString signs only when
		// isLoggedIn sees a username.
		username = user;
		password = pass;
		boolean loggedIn = false;
		try {
			// Requests the menu from the shared folder (lang null), signed with the new
			// credentials.
			final URL url = new URL(getDownloadURLString(DataProxy.getMenuString(), null));
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Any other status, such as 401 or 404, counts as a failed login.
			loggedIn = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			connection.disconnect();
		}
		catch (Exception e) {
			// Network errors and signing errors end up here too, leaving loggedIn false.
			Log.e("Config", "Login failed with " + e);
		}
		// Clears both fields, so a failed attempt also logs out any user who was logged in before.
		if (!loggedIn) {
			username = null;
			password = null;
		}
		return loggedIn;
	}

}
