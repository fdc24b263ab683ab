/*
 * Download jobs; a loader in Finished accepts a new menu load or content check.
 */
package com.privator.data;

enum DownloadState {
	LoadingMenu, LoadingContent, CheckContent, Finished;
}
