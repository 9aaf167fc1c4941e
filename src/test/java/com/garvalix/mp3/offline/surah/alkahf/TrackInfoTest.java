/*
 * Tests the track-info dialog of the Audio453538 screen under Robolectric. Each test first
 * prepares one track: an asset track gets fake tags through ShadowMediaMetadataRetriever, and a
 * live-stream track is saved in a playlist whose url points at a local HttpServer. The test then
 * long-presses the row, picks the group-6 menu entry, waits for the AlertDialog and reads its text
 * views. The server, the hit counter and the latch are shared by serve and the tests, and tearDown
 * releases the latch so no handler thread stays blocked.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from a row's context menu, for an asset track and for live streams. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private Application app;
	private Audio453538 activity;
	private HttpServer server;
	/**
	 * Counts requests for the stats page, so tests can prove a page was fetched exactly once.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * The server's handler waits on this before answering; with a count of 1, one countDown
	 * releases the current request and every later one.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);
	/** Set: the server answers only once the test lets it. */
	private boolean hold;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Clears the manager's current playlist so the screen starts from the assets or from the
		// file this test saves.
		Audio453538_PlaylistManager.setCurrentPlaylist(null);
		Host.bindServices(app);
	}

	@After
	public void tearDown() {
		// Drops the file-descriptor transform that the asset test installs, so it does not affect
		// later tests.
		DataSource.reset();
		// Frees a handler still blocked because hold was set; stop(0) then closes the server
		// without waiting.
		answer.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void assetTrackShowsItsTitleDescriptionAndTags() throws Exception {
		activity = Robolectric.buildActivity(Audio453538.class).setup().get();
		// The host's decoder knows an asset by its place in the package; only track 1 has tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor afd = app.getAssets().openFd("Audio453538/playlist_879029_391844_453538/track_01.wav")) {
			// Same key the transform gives when the app opens this asset, e.g. start offset 1234
			// gives "asset@1234".
			String source = "asset@" + afd.getStartOffset();
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chapter 18");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		}
		pickTrackInfo(0);
		Dialog info = infoDialog();
		assertEquals(app.getResources().getStringArray(R.array.Audio453538_track_titles)[0], text(info, R.id.title_text));
		assertEquals(app.getResources().getStringArray(R.array.Audio453538_track_descriptions)[0],
				text(info, R.id.description_text));
		assertEquals("Reciter", text(info, R.id.artist_text));
		assertEquals("Chapter 18", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		// Asset tracks keep the stream status section hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		// A new screen, since the host prepares a managed dialog only when it creates it.
		activity = Robolectric.buildActivity(Audio453538.class).setup().get();
		pickTrackInfo(1);
		info = infoDialog();
		assertEquals(app.getResources().getStringArray(R.array.Audio453538_track_titles)[1], text(info, R.id.title_text));
		// Track 2 has no tags, so every tag heading must be hidden.
		for (int heading : new int[] {R.id.artist_heading, R.id.album_heading, R.id.year_heading}) {
			assertEquals(View.GONE, info.findViewById(heading).getVisibility());
		}
	}

	@Test
	public void assetThatCannotBeOpenedToastsAndShowsNoInfo() throws Exception {
		// No asset of this name exists, so opening it fails.
		launchSaved("missing.wav", "ASSET");
		pickTrackInfo(0);
		// Runs the posted work so the toast is made before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The host's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(activity).getDialogById(3));
		// Dialog 3 was still requested even though it is no longer held.
		assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void liveStreamShowsTheStatusLinesOfTheServedPage() throws Exception {
		// Fields are current 3, status 1, peak 10, max 100, unique 2, bitrate 128 and name "Radio,
		// One". The comma inside the name shows the name is everything after the sixth comma.
		launchSaved(serve("<HTML><BODY>3,1,10,100,2,128,Radio, One</BODY></HTML>"), "LIVE_STREAM");
		pickTrackInfo(0);
		Dialog info = infoDialog();
		String nl = System.getProperty("line.separator");
		// The title is the track title, a blank line, then the stream name.
		assertEquals("Live" + nl + nl + "Radio, One", text(info, R.id.title_text));
		assertEquals(app.getString(R.string.metadata_status_online) + nl
				+ app.getString(R.string.metadata_current_listeners, 3, 2) + nl
				+ app.getString(R.string.metadata_peak_listeners, 10) + nl
				+ app.getString(R.string.metadata_max_listeners, 100) + nl
				+ app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
		assertEquals("On air", text(info, R.id.description_text));
		assertEquals(1, hits.get());
	}

	@Test
	public void badPageShowsEmptyInfoAndIsNotFetchedAgain() throws Exception {
		// The body holds no comma-separated numbers, so parsing fails and the page counts as bad.
		launchSaved(serve("<html><body>Server is busy</body></html>"), "LIVE_STREAM");
		pickTrackInfo(0);
		Dialog info = infoDialog();
		assertEquals("Live", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();

		pickTrackInfo(0);
		assertTrue(infoDialog().isShowing());
		// The second pick shows the dialog with no new request, since the bad page was remembered.
		assertEquals(1, hits.get());
	}

	@Test
	public void unreachableServerShowsEmptyInfoButIsNotMarkedBad() throws Exception {
		String url = serve("");
		// The port is closed before launch, so the fetch fails to connect instead of getting a
		// page.
		server.stop(0);
		server = null;
		launchSaved(url, "LIVE_STREAM");
		pickTrackInfo(0);
		assertEquals("Live", text(infoDialog(), R.id.title_text));
		// A connection failure is not stored as a bad page, unlike the case above.
		assertNull(activity.lastBadHtml);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
		// Keeps the handler blocked, so the task is still running when its progress dialog is
		// cancelled.
		hold = true;
		launchSaved(serve("<html><body>3,1,10,100,2,128,R</body></html>"), "LIVE_STREAM");
		pickTrackInfo(0);
		TrackInfoTask task = activity.pendingTask;
		ShadowDialog.getLatestDialog().cancel();
		// Lets the blocked request finish so the background thread can end.
		answer.countDown();
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds, idling the main looper so the task's main-thread callbacks
		// run.
		while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(task.isCancelled());
		// The latest dialog is not an AlertDialog, so no info dialog followed the cancel.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void statsPageRules() {
		// The spaces in " 5 " are trimmed. Six numbers with no name still parse, giving an empty
		// name.
		ShoutcastInfo info = MetadataFetchTask.parse("<body> 5 ,0,7,50,4,64</body>");
		assertEquals(5, info.currentListeners);
		assertEquals(0, info.status);
		assertEquals(7, info.peakListeners);
		assertEquals(50, info.maxListeners);
		assertEquals(4, info.uniqueListeners);
		assertEquals(64, info.bitrate);
		assertEquals("", info.getName());
		// Without a body tag, with only five numbers, or with a field that is not a number, parse
		// returns null.
		assertNull(MetadataFetchTask.parse("5,0,7,50,4,64,No body"));
		assertNull(MetadataFetchTask.parse("<body>5,0,7,50,4</body>"));
		assertNull(MetadataFetchTask.parse("<body>5,0,x,50,4,64,Name</body>"));
	}

	/** Serves page as the stats page of a local stream server; returns the stream's url. */
	private String serve(String page) throws Exception {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The app asks for /7.html on the stream's host and port, not the stream path itself.
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			try {
				answer.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The body length is known, so the reply is sent with a fixed length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Without hold, requests are answered at once.
		if (!hold) {
			answer.countDown();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** Saves a playlist with one track of the type, starts the app and lets the manager load it. */
	private void launchSaved(String url, String type) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio453538.class.getName(), "Radio");
		Playlist playlist = builder.addTracks(new String[] {url}, new String[] {"Live"},
				new String[] {"On air"}, new String[] {type}).build();
		// Writes the playlist to the file the app reads back when its manager loads.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(Playlist.FILE_NAME, 0))) {
			new Playlist.FileStore(playlist).write(out);
		}
		activity = Robolectric.buildActivity(Audio453538.class).setup().get();
		Intent intent;
		// Skips any other started services until the load request appears.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!Audio453538_PlaylistManager.ACTION_LOAD.equals(intent.getAction()));
		// Runs the load on the test thread, so the playlist is in place before a row is picked.
		Robolectric.buildIntentService(Audio453538_PlaylistManager.class, intent).create().handleIntent();
	}

	/** Long-press on the row, then Track info (group 6). */
	private void pickTrackInfo(int row) {
		// Runs pending main-thread work such as adapter updates.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Without a measure and layout the RecyclerView binds no view holders, and the row lookup
		// finds nothing.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Fills the menu as a long-press on this row would.
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				// Only the first group-6 item is chosen.
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no Track info entry");
	}

	/** Waits for the task and the main looper until the info dialog (2) shows. */
	private Dialog infoDialog() throws Exception {
		// Polls because the info may come from a background task and appear only after later
		// looper runs.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// The AlertDialog check skips the progress dialog shown while fetching.
			if (d instanceof AlertDialog && d.isShowing()) {
				return d;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track info dialog");
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden view fails here rather than returning stale text.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}
}
