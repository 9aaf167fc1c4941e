/*
 * Owns a single MediaPlayer and the current playlist. Commands arrive as start intents. playIndex
 * releases any old player, builds a new one for the chosen track and prepares it asynchronously,
 * and onPrepared starts it. On completion the playlist advances and playIndex runs again, or the
 * service stops. Each state change is copied into the playlist and broadcast locally, and the
 * static instance lets playlists loaded elsewhere reach the service through its main-thread
 * handler.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garvalix.mp3.offline.surah.alkahf.Playlist.RepeatMode;
import com.garvalix.mp3.offline.surah.alkahf.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the playlist's folder, anything
 * else by its url or path. It is bound by the activity (START) and driven by the PLAY, PAUSE,
 * STOP, PREV and NEXT intents. What it does goes out as local broadcasts; positions are seconds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.garvalix.mp3.offline.surah.alkahf.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	// The running service, for the playlist manager's static calls
	private static volatile AudioService instance;

	/**
	 * Where the next track starts, in seconds. The player seeks there once the track is prepared,
	 * and it goes back to 0.
	 */
	public int startTrack;

	/**
	 * Playlist deliveries are posted here so they run on the main thread, where commands and the
	 * player's callbacks also run.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	/**
	 * True when the current source is a network stream; it matters only while a track is loaded,
	 * as isStreaming checks.
	 */
	private boolean streaming;
	private boolean starting = true;
	// A PLAY that waits for its playlist to come back from the playlist manager
	private int pendingTrack = -1;
	private String pendingPlaylistId;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Only its own reference is cleared, so a newer service that has already registered keeps
		// its place.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			starting = false;
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			// Pause applies only while playing, so a request during Preparing is dropped.
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null) {
				// PREV and NEXT move the playlist first and then play the index it reports; an
				// invalid index makes playIndex stop the service.
				playlist.previous();
				playIndex(playlist.currentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.Trigger.MANUAL);
				playIndex(playlist.currentIndex());
			}
		}
		// With START_NOT_STICKY, a killed service is not recreated until a new command arrives.
		return START_NOT_STICKY;
	}

	/**
	 * A paused track is resumed when the intent names it again. An intent for another playlist
	 * (one sent after a download) has that playlist loaded by the manager first, and plays when
	 * onPlaylistLoaded hands it over.
	 */
	private void play(Intent intent) {
		// A missing index means 0, and -1 asks for the first track in play order.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// The load intent is used only when the named playlist differs from the current one; the
		// index and id wait here until deliver hands that playlist back.
		if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingTrack = index;
			pendingPlaylistId = playlistId;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingTrack = -1;
				sendError(getString(R.string.error_no_playlist));
			}
			return;
		}
		if (playlist == null) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		// Without a current track, play starts at the first track in play order.
		if (index == -1 && playlist.advance(Playlist.Trigger.MANUAL)) {
			index = playlist.currentIndex();
		}
		// A resume needs the same index and a matching track, so a slot that now holds another
		// track restarts from the beginning instead.
		if (state == State.Paused && playlist.currentIndex() == index
				&& AudioItem.isSameTrack(currentItem, playlist.trackAt(index))) {
			player.start();
			setState(State.Playing);
			return;
		}
		playIndex(index);
	}

	private void playIndex(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		// Releasing first means only one player exists at a time.
		releasePlayer();
		playlist.setCurrent(index);
		AudioItem item = playlist.trackAt(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset urls are relative to the playlist folder, e.g. folder "audio" and url
				// "1.mp3" open "audio/1.mp3"; a null or empty folder uses the url as it is.
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// setDataSource takes what it needs before it returns, so the descriptor is
					// closed at once.
					afd.close();
				}
				streaming = false;
			} else {
				player.setDataSource(item.url);
				streaming = item.isStreamable();
			}
		} catch (IOException e) {
			// An asset that cannot be opened or a bad url goes to fail, which names the track and
			// leaves the service running in Stopped, unlike stop.
			fail();
			return;
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		// Listeners get the new track and the Preparing state before prepareAsync, so the UI can
		// show loading until onPrepared.
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
		player.prepareAsync();
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(State.Stopped);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
		// stop also ends the service, so a later PLAY has to start it again.
		stopSelf();
	}

	// The track could not be played: the error names it, and the player stops.
	private void fail() {
		// The title is read before currentItem is cleared; otherwise the message would show
		// no_track.
		String title = getTrackTitle();
		releasePlayer();
		currentItem = null;
		setState(State.Stopped);
		sendError(getString(R.string.audio_error_playing, title));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startTrack > 0) {
			// startTrack is in seconds and MediaPlayer works in milliseconds, e.g. 90 seeks to
			// 90000 ms.
			mp.seekTo(startTrack * 1000);
			startTrack = 0;
		}
		mp.start();
		setState(State.Playing);
	}

	/**
	 * At a track's end the playlist moves on by its repeat and shuffle modes; when it has no
	 * track left to play, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.Trigger.AUTOMATIC)) {
			playIndex(playlist.currentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// The playlist carries the state too, so whoever holds the playlist sees it without
			// asking the service.
			playlist.state = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private void sendError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Hands a playlist from the manager (a worker thread) to the running service. A PLAY that
	 * waits for this playlist starts now.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		deliver(loaded);
	}

	static void onPlaylistExpanded(Playlist expanded) {
		deliver(expanded);
	}

	private static void deliver(final Playlist p) {
		// instance is read once, so the posted runnable acts on that service even if instance
		// changes later.
		final AudioService service = instance;
		if (service != null && p != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// The playlist is taken only when it answers a waiting PLAY with the same id
					// and a valid index; otherwise it is dropped and never replaces the current
					// playlist.
					if (service.pendingTrack >= 0 && p.id != null && p.id.equals(service.pendingPlaylistId)
							&& p.isValidIndex(service.pendingTrack)) {
						int index = service.pendingTrack;
						// Clearing pendingTrack first makes a second delivery of the same playlist
						// do nothing.
						service.pendingTrack = -1;
						service.playlist = p;
						service.playIndex(index);
					}
				}
			});
		}
	}

	/**
	 * Drops a PLAY still waiting for its playlist, since a client now sets the playlist itself.
	 * With announce, the state and track title are sent again for a newly bound client.
	 */
	public void reset(boolean announce) {
		pendingTrack = -1;
		pendingPlaylistId = null;
		if (announce) {
			// Setting the current state again reuses setState's broadcast without changing
			// anything.
			setState(state);
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem != null ? getTrackTitle() : ""));
		}
	}

	public void seekTo(int seconds) {
		if (isLoaded()) {
			// Only a Playing or Paused track is moved, e.g. 75 seconds becomes 75000 ms;
			// onSeekComplete then broadcasts the new position.
			player.seekTo(seconds * 1000);
		}
	}

	public String playAction() {
		return ACTION_PLAY;
	}

	public String pauseAction() {
		return ACTION_PAUSE;
	}

	public String stopAction() {
		return ACTION_STOP;
	}

	public String prevAction() {
		return ACTION_PREV;
	}

	public String nextAction() {
		return ACTION_NEXT;
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title, its url when it has none, or no_track without a track.
	 */
	public String getTrackTitle() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	public boolean isLoaded() {
		// Preparing does not count as loaded, so position and duration read -1 until playback
		// begins.
		return player != null && (state == State.Playing || state == State.Paused);
	}

	public boolean isPlaying() {
		return player != null && state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	/**
	 * True until the first PLAY reaches the service.
	 */
	public boolean isStarting() {
		return starting;
	}

	public boolean isStreaming() {
		return isLoaded() && streaming;
	}

	// Seconds, or -1 without a loaded track
	public int getPosition() {
		// Integer division truncates, e.g. 59999 ms reads as 59 seconds.
		return isLoaded() ? player.getCurrentPosition() / 1000 : -1;
	}

	public int getDuration() {
		return isLoaded() ? player.getDuration() / 1000 : -1;
	}

	public ShuffleMode getShuffleMode() {
		// Without a playlist the modes read as SEQUENTIAL and OFF, and setRepeatMode does nothing.
		return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}
}
