/*
 * Fills the activity's track-info fields from the fetched metadata, using blanks when none came
 * back, then closes dialog 3 and shows dialog 2.
 */
package com.garvalix.mp3.offline.surah.alkahf;

final class TrackInfoCallback implements TrackMetadataCallback {
	final Audio453538 activity;
	final AudioItem track;

	TrackInfoCallback(Audio453538 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onMetadata(TrackMetadata info) {
		activity.removeDialog(3);
		activity.prepareTrackInfo();
		activity.trackInfoTitle = track.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path has no stream data, so the Shoutcast field is always cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoState();
		activity.showDialog(2);
	}
}
