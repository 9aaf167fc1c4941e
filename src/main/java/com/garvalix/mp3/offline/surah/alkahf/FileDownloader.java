/*
 * Runs each download request on one worker thread, in the order the requests arrive, and reports
 * every step as a local broadcast. onStartCommand records the URI in queued before handing the
 * work to the executor. A cancel request only marks a queued URI in cancelled, and the worker
 * polls that mark before it starts and between reads. When a request ends, the worker clears both
 * marks and stops the service once nothing is left queued.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, and broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE),
 * each with the request's extras. A response whose type is in UNACCEPTABLE_MIME_TYPES is refused.
 * CANCEL stops the request for FROM_URI while it waits or runs; a stopped file is removed.
 */
public class FileDownloader extends Service {
	private static final String PREFIX = "com.garvalix.mp3.offline.surah.alkahf.";

	/**
	 * A single thread keeps downloads strictly one at a time, first in, first out.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	// Both guarded by this service. queued holds the URIs taken and not yet finished.
	private final Set<String> queued = new HashSet<>();
	private final Set<String> cancelled = new HashSet<>();
	/**
	 * The newest start id; stopSelf with it ends the service only if no later start has arrived
	 * since.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		synchronized (this) {
			lastStartId = startId;
			if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
				// A cancel for a URI that is not queued is ignored while other downloads remain;
				// when nothing is queued, this start is ended at once so the service does not
				// linger.
				if (queued.contains(fromUri)) {
					cancelled.add(fromUri);
				} else if (queued.isEmpty()) {
					stopSelf(startId);
				}
				return START_NOT_STICKY;
			}
			queued.add(fromUri);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				download(intent, fromUri);
				synchronized (FileDownloader.this) {
					// Both marks are cleared so a later request for the same URI starts unmarked.
					queued.remove(fromUri);
					cancelled.remove(fromUri);
					if (queued.isEmpty()) {
						stopSelf(lastStartId);
					}
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdown lets the running download and already submitted tasks finish but accepts no new
		// ones.
		executor.shutdown();
		super.onDestroy();
	}

	private synchronized boolean isCancelled(String fromUri) {
		return cancelled.contains(fromUri);
	}

	private void download(Intent request, String fromUri) {
		// A request cancelled while it waited ends here with CANCELLED and never sends
		// DOWNLOADING.
		if (isCancelled(fromUri)) {
			send(request, "CANCELLED");
			return;
		}
		send(request, "DOWNLOADING");
		File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error(request, getString(R.string.download_failed, connection.getResponseCode() + " " + connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			// Parameters are dropped and the case is folded, so "Audio/MPEG; charset=x" is
			// compared as "audio/mpeg".
			type = type == null ? "" : type.replaceAll(";.*", "").trim().toLowerCase(Locale.ROOT);
			ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type)) {
				error(request, getString(R.string.download_refused_type, type));
				return;
			}
			// -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			// With lastProgress at 0, a chunk read at uptime 900 ms broadcasts; a chunk 300 ms
			// after the last broadcast is skipped.
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// The check follows each read, so the chunk read just before a cancel is
					// discarded.
					if (isCancelled(fromUri)) {
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// At most two PROGRESS broadcasts a second
					if (SystemClock.uptimeMillis() - lastProgress >= 500) {
						lastProgress = SystemClock.uptimeMillis();
						Intent progress = broadcast(request, "PROGRESS");
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			if (isCancelled(fromUri)) {
				file.delete();
				send(request, "CANCELLED");
			} else {
				send(request, "DOWNLOADED");
			}
		} catch (IOException e) {
			// Any I/O failure, including one on TO_PATH itself, deletes the file at TO_PATH and
			// reports ERROR.
			file.delete();
			error(request, getString(R.string.download_failed, e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent broadcast(Intent request, String name) {
		// Every broadcast copies all of the request's extras, so receivers can tell which download
		// it concerns by FROM_URI or TO_PATH.
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void send(Intent request, String name) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, name));
	}

	private void error(Intent request, String message) {
		Intent intent = broadcast(request, "ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
