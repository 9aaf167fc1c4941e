/*
 * Drives the Audio453538 activity and AudioService together under Robolectric. Tests click rows,
 * buttons and menu items on the activity. deliver() then hands each service intent the activity
 * started to its target, and idle() advances the main looper's clock so progress, track ends and
 * decoder errors happen in simulated time. setUp makes the fake decoder report every track as 5000
 * ms long and ready at once, and binds the service before any test launches the activity.
 * Assertions read the service's state, position and playlist, and the texts and visibility of the
 * controls.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Application app;
	/**
	 * The instance returned by Host.bindServices. deliver() calls its onStartCommand directly, so
	 * commands reach this same object the assertions read.
	 */
	private AudioService service;
	private Audio453538 activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The host's decoder: every track lasts 5 s and is ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
		service = Host.bindServices(app);
	}

	private void launch() {
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// and can be clicked.
		activity = Robolectric.buildActivity(Audio453538.class).setup().get();
	}

	// The host's part: the intents started for AudioService and the playlist manager reach them.
	private void deliver() {
		Intent intent;
		// The loop runs until the started-service queue is empty. It handles intents in start
		// order and idles the looper after each one, so a service started by a handled intent is
		// picked up in the same call. Intents for any other component are consumed and dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (Audio453538_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
				// handleIntent runs the manager's work on the test thread, so its result is in
				// place before the looper is idled.
				Robolectric.buildIntentService(Audio453538_PlaylistManager.class, intent).create().handleIntent();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void idle(long millis) {
		// idleFor moves the clock forward and runs every task that falls due in that span. For
		// example, idle(2000) after a tap makes time_current read "0:02".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void click(int id) {
		// deliver() follows every click, so the service has acted on the click before the test
		// asserts.
		activity.findViewById(id).performClick();
		deliver();
	}

	private View row(int position) {
		// getChildAt indexes attached child views, not adapter positions. The two agree only while
		// the list is unscrolled and its first rows are laid out.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
	}

	private void tapRow(int position) {
		row(position).performClick();
		deliver();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String sharedText() {
		// getNextStartedActivity removes the intent from the queue, so each call reads the next
		// share that was sent.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tappedRowPlaysAndTheControlsActOnIt() {
		launch();
		// Row 1 is the second track. Its 5000 ms duration shows as "0:05".
		tapRow(1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		idle(2000);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		idle(500);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		// The position is in seconds. It is 2 after 2000 ms of play, not 0, so play went on from
		// the pause point.
		assertEquals("resumed, not restarted", 2, service.getPosition());
		assertEquals(AudioService.State.Playing, service.getState());

		click(R.id.next);
		assertEquals("Track 3", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// The test calls the listener directly with fromUser true. Progress 4 is a time in
		// seconds: after 10 ms of idling, the service position is 4 and the label reads "0:04".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4, true);
		idle(10);
		assertEquals(4, service.getPosition());
		assertEquals("0:04", text(R.id.time_current));

		// stop is an options-menu item, not a view, so click() does not apply and deliver() is
		// called by hand.
		shadowOf(activity).clickMenuItem(R.id.stop);
		deliver();
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void aTrackEndAdvancesByTheRepeatMode() {
		launch();
		// Row 2 is the last track. 6000 ms runs past its 5000 ms end while repeat is still at its
		// starting mode.
		tapRow(2);
		idle(6000);
		assertEquals("off: the last track ends playback", AudioService.State.Stopped, service.getState());

		// Each press moves to the next repeat mode. This first press gives one-track repeat, and
		// the press below gives all-tracks repeat.
		click(R.id.indicator_repeat);
		// Playback stopped above, so the row is tapped again to start the track that will repeat.
		tapRow(2);
		idle(6000);
		assertEquals("one track: the track starts again", 2, service.getPlaylist().currentIndex());
		assertEquals(AudioService.State.Playing, service.getState());

		click(R.id.indicator_repeat);
		// Another 5000 ms lets the track end once more, now under all-tracks repeat, so index 2
		// wraps to 0.
		idle(5000);
		assertEquals("all tracks: the first track follows the last", 0, service.getPlaylist().currentIndex());
		assertEquals("Track 1", text(R.id.track_title));
	}

	@Test
	public void aDecoderErrorShowsItsMessageAndStops() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			MediaInfo info = new MediaInfo(5000, 0);
			// The error falls 1000 ms into playback, so idle(1500) passes it while the track would
			// still be playing.
			info.scheduleErrorAtOffset(1000, 1, 0);
			return info;
		});
		launch();
		tapRow(0);
		idle(1500);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("Unable to play Track 1", text(R.id.track_title));
	}

	@Test
	public void prevWithoutAPlaylistSaysSo() throws Exception {
		// A saved playlist is loaded in the background, and until it comes there is none.
		try (FileOutputStream out = app.openFileOutput("Audio453538_playlist.json", Context.MODE_PRIVATE)) {
			// The file exists, so the activity starts a load. No deliver() runs between launch and
			// the prev click, so the load is still queued and the activity has no playlist when
			// prev is pressed.
			out.write("{}".getBytes());
		}
		launch();
		click(R.id.prev);
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reloadingTheSavedPlaylistKeepsThePlayingTrack() throws Exception {
		Resources res = app.getResources();
		// The id is the activity's class name and the tracks are the resource tracks, so the saved
		// playlist matches the one the activity would build.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio453538.class.getName(), "Saved");
		builder.path = "Audio453538/playlist_879029_391844_453538";
		builder.addTracks(res.getStringArray(R.array.Audio453538_track_files), res.getStringArray(R.array.Audio453538_track_titles),
				res.getStringArray(R.array.Audio453538_track_descriptions), res.getStringArray(R.array.Audio453538_track_types));
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(Playlist.FILE_NAME, 0))) {
			// The playlist is written in FileStore form to Playlist.FILE_NAME, where the
			// activity's load looks for it.
			new Playlist.FileStore(builder.build()).write(out);
		}
		ActivityController<Audio453538> controller = Robolectric.buildActivity(Audio453538.class).setup();
		activity = controller.get();
		deliver();
		tapRow(1);
		// Back on screen, the activity loads the saved playlist again while Track 2 plays.
		controller.stop().restart().start().resume();
		// next from Track 2 gives Track 3 only if the second load kept the playing index. A reload
		// that reset to the start would give Track 2.
		deliver();
		click(R.id.next);
		assertEquals("Track 3", text(R.id.track_title));
	}

	@Test
	public void modeButtonsAndMenusSetStoredModesThatReachTheService() {
		launch();
		// The first shuffle press turns shuffle on, and the first repeat press below moves repeat
		// from off to one track.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The mode is stored as its enum name under REPEAT_MODE, in the preferences file named
		// after AudioActivity.
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.garvalix.mp3.offline.surah.alkahf.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The test calls onPrepareOptionsMenu directly so the check marks are read from the stored
		// modes. This shows that a mode set by a button and a mode set from the menu both appear
		// there.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void shuffleCopiesItsOrderToTheServicePlaylist() {
		// The service holds another playlist of the same tracks, so the activity keeps its own.
		Resources res = app.getResources();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("other", null);
		builder.addTracks(res.getStringArray(R.array.Audio453538_track_files), res.getStringArray(R.array.Audio453538_track_titles),
				res.getStringArray(R.array.Audio453538_track_descriptions), res.getStringArray(R.array.Audio453538_track_types));
		// The service is given its own Playlist object before launch, so the activity and the
		// service hold different objects with the same tracks.
		service.setPlaylist(builder.build());
		launch();
		click(R.id.indicator_shuffle);
		// The test reads the adapter's playlist field directly to get the activity's own copy.
		Playlist own = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
		assertTrue(own != service.getPlaylist());
		assertNotNull(own.order);
		// The identity check above shows the objects differ, and this equality shows the shuffled
		// order was copied across.
		assertEquals(own.order, service.getPlaylist().order);
	}

	@Test
	public void shareSendsTheTrackBeingPlayedOrTheRowsTrack() {
		launch();
		tapRow(1);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		// The toolbar share uses the playing track, Track 2. The row menu below shares the row's
		// own track, Track 1, even while Track 2 plays.
		assertEquals("Listening to Track 2", sharedText());

		// The long click opens an AlertDialog list, and the loop clicks the item titled Share
		// wherever it sits.
		row(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if ("Share".contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		assertEquals("Listening to Track 1", sharedText());
	}
}
