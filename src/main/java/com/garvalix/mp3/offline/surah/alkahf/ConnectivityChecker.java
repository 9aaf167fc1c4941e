/*
 * Reports whether the device has a connected network and whether a download can start, reaching
 * the connectivity service through the process's application object, so callers need no context.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network checks for the cache. Its callers pass no context, so the process's application is
 * taken from ActivityThread.
 */
public class ConnectivityChecker {
	public static boolean isAvailable() {
		ConnectivityManager cm = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, which counts as
		// offline.
		return info != null && info.isConnected();
	}

	/** A download also needs writable external storage, where the cache folder lies. */
	public static boolean canDownload() {
		return isAvailable() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static Context application() {
		try {
			// currentApplication is static, hence the null receiver; a reflective failure becomes
			// an IllegalStateException.
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
