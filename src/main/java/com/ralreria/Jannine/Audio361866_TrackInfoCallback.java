package com.ralreria.Jannine;

/**
 * Fills the track info fields and shows the track info dialog; with null track info the artist,
 * album and year become empty strings, not null.
 */
final class Audio361866_TrackInfoCallback implements TrackInfoListener {
	Audio361866_TrackInfoCallback(Audio361866 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed first so two dialogs never overlap.
		owner.removeDialog(Audio361866.PROGRESS_DIALOG);
		owner.stopRefreshAnimation();
		// The title always comes from the item, never from trackInfo.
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
		
		// Shoutcast is blanked on both branches, and the description below always comes from the
		// item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		// Set before the adapter refresh so the list draws in track info mode.
		owner.showingTrackInfo = true;
		owner.refreshPlaylistAdapter();
		owner.showDialog(Audio361866.AUDIO_INFO_DIALOG);
	}

	final Audio361866 owner;
	final AudioItem item;
}
