/*
 * Fills the track-info fields of an Audio361859 from a TrackInfo result and the item, then shows
 * dialog 2 after removing dialog 3. A null result leaves artist, album and year empty, and the
 * shoutcast field is cleared in every case.
 */
package com.ralreria.Jannine;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio361859 audio;
	final AudioItem item;
	TrackInfoCallback(Audio361859 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshPlaylistView();
		audio.showDialog(2);
	}
}
