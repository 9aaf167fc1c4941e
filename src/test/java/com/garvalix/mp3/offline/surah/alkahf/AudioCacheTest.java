/*
 * Drives AudioCacheService and FileDownloader end to end against a local HTTP server, with
 * Robolectric playing the system. Each test binds the cache service through Audio453538 and queues
 * command intents with startService. It then calls runUntil, which pops each started-service
 * intent, runs it on the matching service or records it, and idles the main looper until a
 * condition on the broadcasts or the cache state holds. setUp resets the static registry and
 * broadcast manager before anything registers, and tearDown releases the receiver, services and
 * server.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService run through its intents as the activity sends them, bound through the
 * activity's own connection. The test is the host: it hands each started service its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Package prefix of every action and extra name the services use, so the strings built here
	 * match theirs exactly.
	 */
	private static final String P = "com.garvalix.mp3.offline.surah.alkahf.";
	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Counts requests the server answers. It is atomic because the handler runs on pool threads
	 * while the asserts read it on the test thread.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Every matching local broadcast in arrival order, filled on the main looper when runUntil
	 * idles it.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * PLAY intents that runUntil took off the queue instead of running AudioService.
	 */
	private final List<Intent> played = new ArrayList<>();
	private ServiceController<AudioCacheService> cache;
	private ServiceController<FileDownloader> downloader;
	/**
	 * Each start command gets the next id, so ids never repeat within a test.
	 */
	private int startId;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The registry and the broadcast manager are static: each test starts as a new process, so
		// the services that earlier tests left behind receive nothing here.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// Nulling the private static instance makes getInstance below build a fresh manager for
		// this test's application.
		Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
		manager.setAccessible(true);
		manager.set(null, null);
		// Port 0 lets the system pick a free port, which is read back into base; the loopback
		// address keeps the server local.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool lets other requests be served while a slow response is still streaming.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			String path = ex.getRequestURI().getPath();
			// /slow paths stream 1024 chunks of 1024 bytes with a 20 ms pause each, about 20 s in
			// all. That is twice runUntil's 10 s limit, so a cancel always meets a running
			// transfer.
			boolean slow = path.startsWith("/slow");
			// Other paths answer with their own path plus " audio", for example "/a.mp3 audio",
			// which the tests compare with the saved file.
			byte[] body = (path + " audio").getBytes();
			// .html paths get a text/html type, which the cache service answers with an ERROR
			// broadcast naming that type.
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length must match the bytes written: 1 << 20 = 1048576 for slow paths,
			// the body length otherwise.
			ex.sendResponseHeaders(200, slow ? 1 << 20 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; slow && i < 1024; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(20);
				}
				// After the loop a slow response is already complete, so it writes an empty array
				// here.
				out.write(slow ? new byte[0] : body);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		// The six broadcasts the cache service sends, named with the same prefix as the actions.
		for (String a : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" }) {
			filter.addAction(P + "AudioCache.broadcast." + a);
		}
		// A filter rejects an intent that carries a category it lacks, so the default category is
		// added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The services are created but not started; runUntil hands each start command to these
		// same instances.
		cache = Robolectric.buildService(AudioCacheService.class).create();
		downloader = Robolectric.buildService(FileDownloader.class).create();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager is a static singleton that outlives the test
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		cache.destroy();
		downloader.destroy();
		// A delay of 0 closes the server at once, ending any slow response still streaming.
		server.stop(0);
	}

	/** Launches Audio453538, which binds the cache service on start. */
	private AudioCacheService bind() {
		// The binder is registered before the activity starts, so its bindService connects to this
		// controller's instance.
		Host.bindServices(app, cache.get());
		Robolectric.buildActivity(Audio453538.class).setup();
		// Idling delivers the posted service connections before the service is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return cache.get();
	}

	private Intent command(String action, String url) {
		// An explicit intent to AudioCacheService that carries the URL in the FROM_URI extra, not
		// in the data field.
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		return intent.putExtra(P + "extra.FROM_URI", url);
	}

	/** Runs every started service and the main looper until done holds. */
	private void runUntil(BooleanSupplier done) throws Exception {
		// A ten-second budget per call: the assertion fails the test instead of hanging when the
		// awaited state never comes.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent next = shadowOf(app).getNextStartedService();
			String name = next == null ? "" : next.getComponent().getClassName();
			// With nothing queued, idling runs broadcasts and main-thread posts, and the short
			// sleep gives the server and download threads time to progress.
			if (next == null) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			} else if (name.equals(AudioCacheService.class.getName())) {
				// Start flags are 0, and startId grows with every command, as the system gives
				// each start a new id.
				cache.withIntent(next).startCommand(0, ++startId);
			} else if (name.equals(FileDownloader.class.getName())) {
				downloader.withIntent(next).startCommand(0, ++startId);
			} else if (name.startsWith(P + "AudioCache")) {
				Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), next)
						.create().handleIntent().destroy();
			} else if ((P + "audio.action.PLAY").equals(next.getAction())) {
				played.add(next);
			}
		}
	}

	private List<Intent> sent(String name) {
		List<Intent> list = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
				list.add(intent);
			}
		}
		return list;
	}

	@Test
	public void downloadsTwoTracksIntoTheCacheFolderAndSavesTheMap() throws Exception {
		AudioCacheService service = bind();
		String a = base + "a.mp3";
		String b = base + "b.mp3";
		// As the context menu's handlers 11 (play when downloaded) and 12 send them
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		// Only the first download asks for autoplay; once its PendingIntent is sent, it queues the
		// PLAY intent that runUntil records.
		app.startService(command("DOWNLOAD", a).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
		app.startService(command("DOWNLOAD", b));
		runUntil(() -> sent("DOWNLOADED").size() == 2 && sent("SAVED").size() == 1);

		for (String url : new String[] { a, b }) {
			File file = new File(service.getFilePath(url));
			assertEquals(service.cacheMap.getDirectory(), file.getParent());
			assertEquals(url.substring(base.length() - 1) + " audio", new String(Files.readAllBytes(file.toPath())));
			assertTrue(service.getCacheItem(url).downloaded);
			assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
		}
		// Reading the map back from disk proves the SAVED broadcast followed a real write.
		AudioCacheMap saved = AudioCacheLoader.read(app.getFileStreamPath("audio_cache.dat"));
		assertTrue(saved.getItem(a).downloaded && saved.getItem(b).downloaded);
		// Only the autoplay download produced a PLAY intent.
		assertEquals(1, played.size());
		assertEquals(P + "audio.action.PLAY", played.get(0).getAction());
	}

	@Test
	public void cachedTrackIsNotFetchedAgainAndDeleteRemovesIt() throws Exception {
		AudioCacheService service = bind();
		String a = base + "a.mp3";
		app.startService(command("DOWNLOAD", a));
		runUntil(() -> sent("DOWNLOADED").size() == 1);
		File file = new File(service.getFilePath(a));

		// A second request for a cached URL is answered with ALREADY_IN_CACHE, and the single
		// server hit shows nothing was fetched again.
		app.startService(command("DOWNLOAD", a));
		runUntil(() -> sent("ALREADY_IN_CACHE").size() == 1);
		assertEquals(1, hits.get());
		// An answer from the cache counts no download, so the next download's end saves the map.
		app.startService(command("DOWNLOAD", base + "b.mp3"));
		runUntil(() -> sent("DOWNLOADED").size() == 2 && sent("SAVED").size() == 2);

		// DELETE removes the file, clears the downloaded flag and reports the removed path in
		// TO_PATH.
		app.startService(command("DELETE", a));
		runUntil(() -> sent("DELETED").size() == 1);
		assertFalse(file.exists());
		assertFalse(service.getCacheItem(a).downloaded);
		assertEquals(file.getPath(), sent("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void htmlPageEndsInErrorAndCancelStopsASlowDownload() throws Exception {
		AudioCacheService service = bind();
		String page = base + "page.html";
		String slow = base + "slow.mp3";
		app.startService(command("DOWNLOAD", page));
		// The wait is on the item's state. The asserts then take the last ERROR broadcast, which
		// names the page in FILE and the refused type in its message.
		runUntil(() -> service.getCacheItem(page).state == CacheItem.CacheState.ERROR);
		List<Intent> errors = sent("ERROR");
		assertTrue(errors.get(errors.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(page, errors.get(errors.size() - 1).getStringExtra(P + "extra.FILE"));
		// A refused page leaves no file behind.
		assertFalse(new File(service.getFilePath(page)).exists());

		app.startService(command("DOWNLOAD", slow));
		// Waiting for DOWNLOADING means the cancel meets a transfer in progress.
		runUntil(() -> service.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
		// As the context menu's handler 13 sends it
		Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		// The cancel goes to FileDownloader, not to the cache service, and is keyed by the same
		// URL extra.
		app.startService(cancel.putExtra(P + "extra.FROM_URI", slow));
		runUntil(() -> service.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
		// Cancelling also removes the partial file.
		assertFalse(new File(service.getFilePath(slow)).exists());
	}

	@Test
	public void savedCacheLoadsIntoANewService() throws Exception {
		AudioCacheService first = bind();
		String a = base + "a.mp3";
		// Fields are set directly, with no download, so SAVE_CACHE writes known values.
		first.setCacheFlag(a, true);
		first.setProgress(a, 42);
		first.setStatus(a, CacheItem.CacheState.PAUSED);
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		runUntil(() -> sent("SAVED").size() == 1);
		// Once the first service is destroyed, only the saved file carries the state.
		cache.destroy();

		// Registering null empties the registry slot the wait below watches, so the wait ends only
		// after LOAD_CACHE has filled it from the file.
		AudioCacheService.registerCache("audio_cache.dat", null);
		cache = Robolectric.buildService(AudioCacheService.class).create();
		Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
		app.startService(load.putExtra(P + "extra.FILENAME", "audio_cache.dat"));
		runUntil(() -> AudioCacheService.getCache("audio_cache.dat") != null);
		// bind() launches the activity against the new service, whose map came from the file.
		CacheItem item = bind().getCacheItem(a);
		assertTrue(item.downloaded);
		assertEquals(42, item.progress);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
	}

	@Test
	public void legacyCacheIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
		String x = base + "x.mp3";
		String y = base + "y.mp3";
		// Three one-byte files in the maps' cache folder give the maps real files to point at and
		// to delete.
		File dir = new File(AudioCacheMap.EMPTY.getDirectory());
		dir.mkdirs();
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++) {
			paths[i] = new File(dir, i + ".mp3").getPath();
			Files.write(new File(paths[i]).toPath(), new byte[1]);
		}
		// x is in both maps with different files; y is only in the current map.
		AudioCacheMap legacy = new AudioCacheMap(null);
		AudioCacheMap current = new AudioCacheMap(null);
		legacy.setPath(x, paths[0]);
		current.setPath(x, paths[1]);
		current.setPath(y, paths[2]);
		// The legacy pass marks x downloaded twice; each current pass marks y and x.
		for (AudioCacheMap map : new AudioCacheMap[] { legacy, current, current }) {
			map.setDownloaded(map == legacy ? x : y, true);
			map.setDownloaded(x, true);
		}
		// The legacy map goes under the activity-named file, and the current one under
		// audio_cache.dat.
		File legacyFile = app.getFileStreamPath("Audio453538_cache.dat");
		AudioCacheSaver.write(legacy, legacyFile);
		AudioCacheSaver.write(current, app.getFileStreamPath("audio_cache.dat"));

		// No command is sent, so launching the activity through bind is what starts the merge.
		AudioCacheService service = bind();
		// Waits until the legacy file is gone and one deletion has been broadcast.
		runUntil(() -> !legacyFile.exists() && sent("DELETED").size() == 1);
		// For a URL in both maps the legacy entry wins and the current file for x is deleted and
		// reported; y keeps its current entry.
		assertEquals(paths[0], service.getFilePath(x));
		assertEquals(paths[2], service.getFilePath(y));
		assertTrue(service.getCacheItem(y).downloaded);
		assertEquals(paths[1], sent("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(paths[1]).exists());
		// The legacy name is then reported as not found and has no registry entry.
		assertTrue(AudioCacheService.wasNotFound(app, "Audio453538_cache.dat"));
		assertNull(AudioCacheService.getCache("Audio453538_cache.dat"));
	}
}
