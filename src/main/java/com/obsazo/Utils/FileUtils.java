package com.obsazo.Utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Opens files in a viewer app. isOBB and dataPath are set by AndroidBridge.SetAndroidOBB.
 */
public class FileUtils {

	/**
	 * When true, paths name entries of the expansion file at dataPath.
	 */
	public static boolean isOBB = false;
	public static String dataPath = "";

	/**
	 * Shows the file in a viewer app for its MIME type. An entry of the expansion file is copied
	 * out to the app's cache first, since no viewer can read inside it.
	 */
	public static void OpenFile(String pathToFile, String type, Activity activity) {

		File file = new File(pathToFile);
		if (isOBB) {
			try {
				file = CopyFromOBB(pathToFile, activity);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		activity.startActivity(intent);
	}

	private static File CopyFromOBB(String entryName, Activity activity) throws IOException {

		ZipFile zip = new ZipFile(dataPath);
		try {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null) {
				throw new IOException(entryName + " is not in " + dataPath);
			}
			File file = new File(activity.getExternalCacheDir(), new File(entryName).getName());
			InputStream in = zip.getInputStream(entry);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			return file;
		} finally {
			zip.close();
		}
	}
}
