/*
 * Shows the track-info dialog with only the track's own title and description after closing dialog
 * 3, and clears the artist, album, year and Shoutcast fields.
 */
package com.garvalix.mp3.offline.surah.alkahf;

final class TrackInfoFallback implements Runnable {
	final Audio453538 activity;
	final AudioItem track;

	TrackInfoFallback(Audio453538 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.prepareTrackInfo();
		// Here the reset runs before the fields are set, unlike in TrackInfoCallback.
		activity.resetTrackInfoState();
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
