/*
 * Fills the fields for an item with no fetched details: title and description come from the item,
 * the other fields are cleared, and dialog 2 is shown once dialog 3 is removed.
 */
package com.ralreria.Jannine;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio361859 audio;
	final AudioItem item;
	TrackInfoFallbackRunnable(Audio361859 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.refreshPlaylistView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
