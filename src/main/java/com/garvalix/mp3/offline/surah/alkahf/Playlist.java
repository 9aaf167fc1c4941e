/*
 * Keeps one screen's tracks together with the playback cursor and the play order, and converts the
 * lasting part to and from JSON. PlaylistBuilder assembles a new instance from fields or resource
 * arrays. FileStore wraps the saved file's envelope and hands its inner object to the
 * Playlist(FileStore, Context) constructor, while toJson produces that inner object for
 * FileStore.write. advance and previous move current through position and trackAtPosition, which
 * use the shuffled order when SHUFFLE is on.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks with the current track, the play order and the repeat and shuffle modes. The
 * activity and AudioService may share one instance. Audio453538_PlaylistManager saves it to and
 * loads it from a JSON file through FileStore.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * Why the playlist advances: MANUAL is the user's next, AUTOMATIC the end of a track, which
	 * follows the repeat mode.
	 */
	public enum Trigger { MANUAL, AUTOMATIC }

	public enum ExpansionMode { NONE, AUTOMATIC }

	/** The file in the app's files that Audio453538 saves its playlist to. */
	static final String FILE_NAME = "Audio453538_playlist.json";

	/**
	 * Only the fields that toJson writes survive a save and load; the repeat and shuffle modes,
	 * state, current and order come back at their defaults.
	 */
	String id;
	String title;
	String description;
	String source;
	String category;
	int flags;
	/** The assets folder of the tracks; folder is the same path. */
	String path;
	String folder;
	String owner;
	long timestamp;
	ExpansionMode expansionMode = ExpansionMode.NONE;
	PlaylistBuilder.Status loadStatus = PlaylistBuilder.Status.PENDING;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	AudioService.State state = AudioService.State.Stopped;
	List<AudioItem> tracks;
	/** Track indices in shuffled play order; null until shuffle() runs. */
	List<Integer> order;
	/** The current track's index, -1 for none. */
	private int current = -1;

	private Playlist() {
	}

	/**
	 * The playlist that the store has loaded. Content that is not a playlist gives an IOException.
	 */
	Playlist(FileStore store, Context context) throws IOException {
		try {
			// json is FileStore's private field, reachable because both classes are nested in
			// Playlist; a finished load must have filled it.
			JSONObject o = store.json;
			id = text(o, "id");
			title = text(o, "title");
			description = text(o, "description");
			source = text(o, "source");
			category = text(o, "category");
			// optInt and optLong give 0 for a missing key, while getString, getJSONArray and
			// valueOf throw, which ends the load with an IOException.
			flags = o.optInt("flags");
			path = text(o, "path");
			folder = path;
			owner = text(o, "owner");
			timestamp = o.optLong("timestamp");
			// An expansionMode or type name that is not a constant raises
			// IllegalArgumentException, which is caught below along with JSONException.
			expansionMode = ExpansionMode.valueOf(o.getString("expansionMode"));
			JSONArray a = o.getJSONArray("tracks");
			tracks = new ArrayList<>(a.length());
			for (int i = 0; i < a.length(); i++) {
				JSONObject t = a.getJSONObject(i);
				AudioItem.Builder b = new AudioItem.Builder();
				b.url = text(t, "url");
				b.title = text(t, "title");
				b.description = text(t, "description");
				b.album = text(t, "album");
				b.artist = text(t, "artist");
				b.year = text(t, "year");
				b.type = AudioItem.Type.valueOf(t.getString("type"));
				tracks.add(b.build());
			}
			loadStatus = PlaylistBuilder.Status.COMPLETE;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	private static String text(JSONObject o, String name) throws JSONException {
		// Missing keys and JSON null both read as null, matching toJson, where putting a null
		// value removes the key.
		return o.isNull(name) ? null : o.getString(name);
	}

	private JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("title", title);
		o.put("description", description);
		o.put("source", source);
		o.put("category", category);
		o.put("flags", flags);
		o.put("path", path);
		o.put("owner", owner);
		o.put("timestamp", timestamp);
		o.put("expansionMode", expansionMode.name());
		JSONArray a = new JSONArray();
		for (int i = 0; i < size(); i++) {
			AudioItem item = tracks.get(i);
			JSONObject t = new JSONObject();
			t.put("url", item.url);
			t.put("title", item.title);
			t.put("description", item.description);
			t.put("album", item.album);
			t.put("artist", item.artist);
			t.put("year", item.year);
			// Every track must have a type, since name() is called on it.
			t.put("type", item.type.name());
			a.put(t);
		}
		o.put("tracks", a);
		return o;
	}

	static boolean hasSavedPlaylist(Context context) {
		// Checks only that the file exists, not that it parses.
		return context.getFileStreamPath(FILE_NAME).exists();
	}

	static void logDebug() {
		Log.d("Playlist", "merging playlist into the service's");
	}

	/** Same id: the same playlist, maybe in another version. */
	boolean matches(Playlist other) {
		// Playlists with null ids never match, not even the same instance.
		return other != null && id != null && id.equals(other.id);
	}

	int size() {
		return tracks != null ? tracks.size() : 0;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	AudioItem trackAt(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	String urlAt(int index) {
		AudioItem item = trackAt(index);
		return item != null ? item.url : null;
	}

	boolean isPlayable(int index) {
		AudioItem item = trackAt(index);
		// An empty url counts as unplayable, like a missing one.
		return item != null && item.url != null && item.url.length() > 0;
	}

	int currentIndex() {
		return current;
	}

	AudioItem currentTrack() {
		return trackAt(current);
	}

	void setCurrent(int index) {
		// An out-of-range index clears the cursor to -1 instead of throwing.
		current = isValidIndex(index) ? index : -1;
	}

	/**
	 * Moves to the next track in play order and returns whether there is one. At the end a manual
	 * advance wraps; at a track's completion ONE_TRACK stays, ALL_TRACKS wraps and OFF stops.
	 */
	boolean advance(Trigger trigger) {
		int n = size();
		if (n == 0) {
			return false;
		}
		// ONE_TRACK replays a track only on completion and only when one is current; with no
		// current track it falls through and picks the first in play order.
		if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
			return true;
		}
		// With no current track, position() is -1, so the advance lands on play-order position 0.
		int position = position() + 1;
		// Example with 3 tracks, sequential, current 2: position 3 wraps to 0 on a manual advance,
		// while an automatic one with repeat OFF returns false and leaves current at 2.
		if (position >= n) {
			if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		current = trackAtPosition(position);
		return true;
	}

	/** Moves to the previous track in play order, wrapping to the last. */
	boolean previous() {
		int n = size();
		if (n == 0) {
			return false;
		}
		// With no current track, position() is -1, so -2 wraps to the last track.
		int position = position() - 1;
		if (position < 0) {
			position = n - 1;
		}
		current = trackAtPosition(position);
		return true;
	}

	/** A new random play order that starts with the current track. */
	void shuffle() {
		order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		// With the current track first, the next advance goes on from the second entry, so nothing
		// is replayed at once.
		if (current != -1) {
			order.remove(Integer.valueOf(current));
			order.add(0, current);
		}
	}

	private boolean isShuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		// A missing order, or one left over from a different track count, is rebuilt here, so
		// switching to SHUFFLE needs no explicit shuffle() call.
		if (order == null || order.size() != size()) {
			shuffle();
		}
		return true;
	}

	/** The current track's place in play order, -1 for none. */
	private int position() {
		return isShuffled() ? order.indexOf(current) : current;
	}

	private int trackAtPosition(int position) {
		return isShuffled() ? order.get(position) : position;
	}

	/**
	 * Builds a playlist from its fields and tracks, either in one go (Audio453538's onCreate) or
	 * from the four resource arrays through addTracks (the manager's EXPAND), which a cancel stops.
	 */
	static class PlaylistBuilder {
		enum Status { PENDING, COMPLETE, CANCELLED }

		enum BuildState { PENDING, RUNNING, FINISHED, CANCELLED }

		String id;
		String title;
		String description;
		String source;
		String category;
		int flags;
		String path;
		String owner;
		long timestamp;
		ExpansionMode expansionMode = ExpansionMode.NONE;
		ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
		RepeatMode repeat = RepeatMode.OFF;
		List<AudioItem> tracks;
		/**
		 * volatile so that a cancel from another thread is seen by a running addTracks or build.
		 */
		volatile Status status = Status.PENDING;
		volatile BuildState state = BuildState.PENDING;

		/** The screen's playlist: its class is the id and its title the title. */
		PlaylistBuilder(Context context) {
			this(context.getClass().getName(), context instanceof Activity
					? String.valueOf(((Activity) context).getTitle()) : null);
		}

		PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * One track per entry of the four arrays, each type an AudioItem.Type name. As in
		 * Audio453538's onCreate, arrays of different lengths add no tracks.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) {
				return this;
			}
			state = BuildState.RUNNING;
			// The track list is replaced on every call, so addTracks never appends to earlier
			// tracks.
			tracks = new ArrayList<>();
			// Unequal lengths still end as COMPLETE, with an empty list.
			if (files.length == titles.length && files.length == descriptions.length
					&& files.length == types.length) {
				for (int i = 0; i < files.length; i++) {
					// A cancel mid-loop keeps the tracks added so far and leaves status CANCELLED,
					// as cancel set it.
					if (isCancelled()) {
						return this;
					}
					AudioItem.Builder b = new AudioItem.Builder();
					b.url = files[i];
					b.title = titles[i];
					b.description = descriptions[i];
					// A type that names no AudioItem.Type throws IllegalArgumentException out of
					// addTracks.
					b.type = AudioItem.Type.valueOf(types[i]);
					tracks.add(b.build());
				}
			}
			timestamp = System.currentTimeMillis();
			status = Status.COMPLETE;
			return this;
		}

		void cancel() {
			state = BuildState.CANCELLED;
			status = Status.CANCELLED;
		}

		boolean isCancelled() {
			return state == BuildState.CANCELLED;
		}

		/** Null once cancelled. */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = id;
			p.title = title;
			p.description = description;
			p.category = category;
			p.flags = flags;
			p.owner = owner;
			// The assets folder is also the playlist's source, so a rebuild that copies the
			// source keeps the folder.
			p.path = path != null ? path : source;
			p.folder = p.path;
			// Example: path null and source "audio" make path, folder and source all "audio"; with
			// both null, all three stay null.
			p.source = source != null ? source : p.path;
			p.timestamp = timestamp;
			p.expansionMode = expansionMode;
			p.shuffleMode = shuffle;
			p.repeatMode = repeat;
			p.loadStatus = status;
			// The playlist shares the builder's track list rather than a copy.
			p.tracks = tracks;
			state = BuildState.FINISHED;
			return p;
		}
	}

	/**
	 * The saved form of a playlist: a JSON object with the save time ("timestamp") and the
	 * playlist ("playlist"). The manager writes it to a stream it opens and loads it from the
	 * app's files.
	 */
	static class FileStore {
		enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * volatile so that a cancel set from another thread is seen by a running load.
		 */
		volatile State state = State.PENDING;
		/** The save time. */
		long timestamp;
		private JSONObject json;
		private Playlist playlist;

		FileStore() {
		}

		FileStore(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the file from the app's files. A missing file gives FileNotFoundException, content
		 * that is not JSON an IOException; a cancel stops the read.
		 */
		void load(Context context, String fileName) throws IOException {
			// A cancel before or during the read returns without setting json, so callers check
			// isCancelled before building a Playlist from the store.
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			// A missing file or a read failure leaves state at RUNNING; only malformed JSON sets
			// FAILED.
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
				JSONObject root = new JSONObject(bytes.toString("UTF-8"));
				timestamp = root.getLong("timestamp");
				json = root.getJSONObject("playlist");
				// A cancel that arrives after parsing stays CANCELLED rather than being
				// overwritten by FINISHED, though json and timestamp are already set.
				if (!isCancelled()) {
					state = State.FINISHED;
				}
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		/** Writes the playlist with the current time as its save time. */
		void write(DataOutputStream out) throws IOException {
			try {
				timestamp = System.currentTimeMillis();
				JSONObject root = new JSONObject();
				root.put("timestamp", timestamp);
				// Needs the FileStore(Playlist) constructor; the no-argument one leaves playlist
				// null and serves loading only.
				root.put("playlist", playlist.toJson());
				// Neither flushes nor closes out; the stream stays the caller's to close.
				out.write(root.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
