/*
 * Immutable track description, built through Builder and passed between components as a
 * Parcelable. Two kinds of equality coexist: equals compares every field exactly, while
 * isSameTrack and hashCode go by type and the normalized url.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. An ASSET's url is a file name under the playlist's folder in the
 * app's assets; a STREAM or LIVE_STREAM's url is a network address.
 */
public class AudioItem implements Parcelable {
	/**
	 * The track kinds, named as in the Audio453538_track_types array.
	 */
	public enum Type {
		ASSET,
		STREAM,
		LIVE_STREAM;

		public boolean isLive() {
			return this == LIVE_STREAM;
		}
	}

	public final String url;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	public final Type type;

	AudioItem(Builder b) {
		url = b.url;
		title = b.title;
		description = b.description;
		album = b.album;
		artist = b.artist;
		year = b.year;
		// A null type defaults to ASSET, so a Builder left without a type plays from the assets.
		type = b.type != null ? b.type : Type.ASSET;
	}

	/**
	 * The url and title are blank, the other text fields stay null and the type is ASSET.
	 */
	public static AudioItem empty() {
		Builder b = new Builder();
		b.url = "";
		b.title = "";
		return b.build();
	}

	/**
	 * The url as compared between tracks: trimmed, and "" for null.
	 */
	public static String normalize(String url) {
		return url == null ? "" : url.trim();
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Matches urls that differ only by surrounding spaces or letter case, e.g. " Track1.mp3"
		// and "track1.mp3" of the same type; a null item never matches.
		return a != null && b != null && a.type == b.type
				&& normalize(a.url).equalsIgnoreCase(normalize(b.url));
	}

	/**
	 * A live stream's title labels the station rather than the track, so its url is shared with it.
	 */
	public boolean hasLabel() {
		return type.isLive();
	}

	public boolean isStreamable() {
		return type == Type.STREAM || type == Type.LIVE_STREAM;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return type == other.type && Objects.equals(url, other.url)
				&& Objects.equals(title, other.title)
				&& Objects.equals(description, other.description)
				&& Objects.equals(album, other.album)
				&& Objects.equals(artist, other.artist)
				&& Objects.equals(year, other.year);
	}

	@Override
	public int hashCode() {
		// Equal items have identical urls, so hashing the normalized url always gives them the
		// same hash.
		return normalize(url).hashCode() * 31 + type.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the order CREATOR reads them back; the constructor guarantees a
		// non-null type, so its name can always be written.
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			Builder b = new Builder();
			b.url = in.readString();
			b.title = in.readString();
			b.description = in.readString();
			b.album = in.readString();
			b.artist = in.readString();
			b.year = in.readString();
			// valueOf throws for an unknown or null name, so the parcel must come from
			// writeToParcel.
			b.type = Type.valueOf(in.readString());
			return b.build();
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public static class Builder {
		public String url;
		public String title;
		public String description;
		public String album;
		public String artist;
		public String year;
		public Type type;

		public AudioItem build() {
			return new AudioItem(this);
		}
	}
}
