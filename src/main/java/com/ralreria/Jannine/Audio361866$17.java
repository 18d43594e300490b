package com.ralreria.Jannine;

/**
 * Fills the track info fields and shows dialog 2; with null track info the artist, album and year
 * become empty strings, not null.
 */
final class Audio361866$17 implements TrackInfoListener {
	Audio361866$17(Audio361866 audio361866, AudioItem audioItem) {
		owner = audio361866;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first so two dialogs never overlap.
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		// Set before the adapter refresh so the list draws in track info mode.
		owner.showingTrackInfo = true;
		owner.refreshPlaylistAdapter();
		owner.showDialog(2);
	}

	final Audio361866 owner;
	final AudioItem item;
}
