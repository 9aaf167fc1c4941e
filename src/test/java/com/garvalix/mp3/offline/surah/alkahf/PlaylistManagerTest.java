/*
 * Tests Audio453538_PlaylistManager as an IntentService. The activity or the test starts an
 * intent, started() takes it from the shadow application's queue, and run() handles it on the test
 * thread and then drains the main looper. Results are read from the manager's persisted status,
 * from the status extra of local broadcasts collected in setUp, and from the rows the activity
 * shows. save() writes a two-track playlist in the app's own format and then rewrites its JSON
 * timestamp to age it; write() replaces the file with any bytes. setUp clears the static current
 * playlist so a playlist set by an earlier test is not seen.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's load, expand and save, as Audio453538 starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Milliseconds in one day, used to backdate the saved timestamp.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private Application app;
	private AudioService playback;
	/**
	 * Broadcasts are kept in arrival order. lastStatus relies on this to find the latest one of an
	 * action.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Audio453538_PlaylistManager.setCurrentPlaylist(null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
		playback = Host.bindServices(app);
		IntentFilter filter = new IntentFilter(Audio453538_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio453538_PlaylistManager.BROADCAST_ERROR);
		// An intent filter matches only if it lists every category the intent carries, so
		// broadcasts sent with CATEGORY_DEFAULT need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@Test
	public void savedPlaylistLoadsFreshAndShowsFromTheStart() throws Exception {
		save(0);
		Audio453538 activity = Robolectric.buildActivity(Audio453538.class).setup().get();
		// The activity starts the load during setup. run() performs it now, before the assertions.
		run(started(Audio453538_PlaylistManager.ACTION_LOAD));

		assertEquals(PlaylistStatus.FRESH, status());
		// The rows come from the saved file, "Mine 1" and "Mine 2", not from the three resource
		// titles.
		assertEquals(Arrays.asList("Mine 1", "Mine 2"), shownTitles(activity));
	}

	@Test
	public void staleFileIsExpandedFromTheArraysAndSavedAgain() throws Exception {
		// A save two days old is reported as STALE, while save(0) counts as FRESH.
		save(2 * DAY);
		Audio453538 activity = Robolectric.buildActivity(Audio453538.class).setup().get();
		run(started(Audio453538_PlaylistManager.ACTION_LOAD));
		assertEquals("STALE", lastStatus(Audio453538_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));
		// A PLAY of the third track that waits for this playlist (as one sent after a download)
		Intent play = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio453538.class.getName())
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, loadIntent(), 0));
		// The service receives PLAY directly. Its pending intent points at the same load intent
		// the test builds in loadIntent().
		playback.onStartCommand(play, 0, 1);

		// started() skips any queued intents with other actions until it reaches the expansion the
		// stale load led to.
		run(started(Audio453538_PlaylistManager.ACTION_EXPAND));
		assertEquals(PlaylistStatus.SAVED, status());
		// The player gets the expanded playlist and plays the track that waited for it.
		assertEquals(AudioService.State.Playing, playback.getState());
		assertEquals(2, playback.getPlaylist().currentIndex());
		List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio453538_track_titles));
		assertEquals(titles, shownTitles(activity));

		Playlist.FileStore store = new Playlist.FileStore();
		store.load(app, Playlist.FILE_NAME);
		// The timestamp is less than a day old, so the expanded playlist was saved again and did
		// not keep the backdated time.
		assertTrue(System.currentTimeMillis() - store.timestamp < DAY);
		Playlist saved = new Playlist(store, app);
		assertEquals(Audio453538.class.getName(), saved.id);
		// The rebuilt playlist keeps the assets folder that its tracks play from.
		assertEquals("Audio453538/playlist_879029_391844_453538", saved.folder);
		assertEquals(titles.size(), saved.size());
		assertEquals(titles.get(0), saved.trackAt(0).title);
	}

	@Test
	public void loadsAndCancelsThatGiveNoPlaylistReportWhy() throws Exception {
		// No file has been written yet, so the load reports NOT_FOUND both in the stored status
		// and in a broadcast.
		run(loadIntent());
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals("NOT_FOUND", lastStatus(Audio453538_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));

		// Bytes that do not parse as a playlist give ERROR_LOADING.
		write("not a playlist".getBytes(StandardCharsets.UTF_8));
		run(loadIntent());
		assertEquals(PlaylistStatus.ERROR_LOADING, status());

		save(0);
		IntentServiceController<Audio453538_PlaylistManager> manager =
				Robolectric.buildIntentService(Audio453538_PlaylistManager.class, loadIntent()).create();
		// The cancel is delivered through onStartCommand before handleIntent. It is therefore in
		// effect when the load runs, so even a valid saved file ends as CANCELLED_LOADING.
		manager.get().onStartCommand(new Intent(Audio453538_PlaylistManager.ACTION_CANCEL), 0, 1);
		manager.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertEquals("CANCELLED_LOADING", lastStatus(Audio453538_PlaylistManager.BROADCAST_ERROR));

		// A cancel that comes before an expansion starts reports the cancel alone.
		Audio453538_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
		// The broadcast count is taken before the expansion so the test can check that exactly one
		// broadcast follows.
		int before = broadcasts.size();
		manager = Robolectric.buildIntentService(Audio453538_PlaylistManager.class,
				new Intent(Audio453538_PlaylistManager.ACTION_EXPAND, null, app, Audio453538_PlaylistManager.class)).create();
		manager.get().onStartCommand(new Intent(Audio453538_PlaylistManager.ACTION_CANCEL), 0, 1);
		manager.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(before + 1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", lastStatus(Audio453538_PlaylistManager.BROADCAST_ERROR));
	}

	private Intent loadIntent() {
		// The intent names the manager explicitly and carries the file name for the load to read.
		Intent intent = new Intent(Audio453538_PlaylistManager.ACTION_LOAD, null, app, Audio453538_PlaylistManager.class);
		intent.putExtra(Audio453538_PlaylistManager.EXTRA_FILENAME, Playlist.FILE_NAME);
		return intent;
	}

	/** Saves two tracks of our own as the app does, then backdates the save time by age. */
	private void save(long age) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio453538.class.getName(), "Mine");
		builder.path = "Audio453538/playlist_879029_391844_453538";
		Playlist playlist = builder.addTracks(new String[] {"1.mp3", "2.mp3"}, new String[] {"Mine 1", "Mine 2"},
				new String[] {"d1", "d2"}, new String[] {"ASSET", "ASSET"}).build();
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(Playlist.FILE_NAME, 0))) {
			new Playlist.FileStore(playlist).write(out);
		}
		// The FileStore output is JSON with a long "timestamp". Reading it back and subtracting
		// age makes save(2 * DAY) look as if it was saved two days earlier.
		JSONObject root = new JSONObject(new String(Files.readAllBytes(
				app.getFileStreamPath(Playlist.FILE_NAME).toPath()), StandardCharsets.UTF_8));
		root.put("timestamp", root.getLong("timestamp") - age);
		write(root.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void write(byte[] bytes) throws Exception {
		try (FileOutputStream out = app.openFileOutput(Playlist.FILE_NAME, 0)) {
			out.write(bytes);
		}
	}

	/** The next intent that the app started for the manager with this action. */
	private Intent started(String action) {
		Intent intent;
		// The loop consumes and discards intents with other actions. The assertion fails once the
		// queue runs dry without a match.
		do {
			intent = shadowOf(app).getNextStartedService();
			assertNotNull("no " + action, intent);
		} while (!action.equals(intent.getAction()));
		return intent;
	}

	private void run(Intent intent) {
		Robolectric.buildIntentService(Audio453538_PlaylistManager.class, intent).create().handleIntent();
		// The looper is idled so main-thread posts, such as local broadcast delivery, happen
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PlaylistStatus status() {
		return Audio453538_PlaylistManager.readStatus(app);
	}

	private String lastStatus(String action) {
		// The last match wins, so earlier broadcasts of the same action are ignored.
		Intent last = null;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		assertNotNull(action, last);
		return last.getStringExtra(Audio453538_PlaylistManager.EXTRA_STATUS);
	}

	private List<String> shownTitles(Audio453538 activity) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// RecyclerView creates row views only on layout. A 480 by 4000 exact size leaves room for
		// every row here, so the child count equals the item count.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}
}
