package com.privator.data;

/**
 * ContentLoader delivers both callbacks on the UI thread through runOnUiThread.
 */
public interface DownloadListener {
	/**
	 * Used to inform client objects on completion of downloading
	 */
	public void downloadFinished();

	/**
	 * Used to inform client objects on changes of the download state
	 */
	public void downloadStateUpdated();

}
