/*
 * Fetches a stream server's 7.html status page on a background thread and parses its
 * comma-separated body into a ShoutcastInfo. The result goes to the handler on the main thread
 * together with a validity flag. valid is written in doInBackground and read in onPostExecute,
 * which AsyncTask runs afterwards.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's stats from its server's 7.html page, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,name". A page that does not read
 * so is reported as not valid; a server that cannot be reached gives valid with null info.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo, MetadataHandler> {
	interface Listener {
		void onError(String html, int errorCode);

		void onInfo(ShoutcastInfo info);
	}

	private boolean valid = true;

	MetadataFetchTask(MetadataHandler handler) {
		super(handler);
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		String page;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// The server answers a player's request with the stream itself, and a browser's with the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				page = out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		ShoutcastInfo info = parse(page);
		valid = info != null;
		return info;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		handler.onMetadataLoaded(valid, info);
	}

	/**
	 * Null when the page has no body or fewer than six numbers; the name is the rest, or empty.
	 */
	static ShoutcastInfo parse(String page) {
		String lower = page.toLowerCase(Locale.ROOT);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// A body tag with attributes is not matched by "<body>", so such a page, like one lacking
		// either tag, gives null.
		if (start < 0 || end < start) {
			return null;
		}
		// start + 6 skips "<body>"; the limit of 7 keeps commas in the name, so
		// "12,1,40,100,9,128,Talk, Music" gives the name "Talk, Music".
		String[] parts = page.substring(start + 6, end).split(",", 7);
		if (parts.length < 6) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
				parts.length > 6 ? parts[6].trim() : "");
	}
}
