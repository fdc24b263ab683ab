/*
 * Extracts a zip entry by entry into targetDir. Directory entries become folders, and file entries
 * are streamed through one 8 KB buffer after their parent folders are made. Errors are logged
 * rather than thrown, so callers cannot tell a failed unzip from a finished one.
 */
package com.privator.data;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks every entry of a zip archive into a target folder, making folders as needed.
 */
class UnzipTool {

	private String zipPath;
	private String targetDir;

	UnzipTool(String zipPath, String targetDir) {
		this.zipPath = zipPath;
		this.targetDir = targetDir;
	}

	public void unzip() {
		byte[] buffer = new byte[8192];
		try {
			final ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				final File target = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Needed for archives that list files without separate folder entries.
				target.getParentFile().mkdirs();
				final OutputStream out = new FileOutputStream(target);
				int length;
				// read returns -1 at the end of the current entry, and getNextEntry then moves on
				// to the next one.
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
				out.close();
			}
			in.close();
		}
		catch (IOException e) {
			Log.e("UnzipTool", "Unzipping " + zipPath + " failed with " + e);
		}
	}

}
