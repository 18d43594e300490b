package com.ralreria.Jannine;

/**
 * Fallback that shows the track info dialog with only the item's title and description and empty
 * fields in place of fetched data.
 */
final class Audio361866_TrackInfoFallbackRunnable implements Runnable {
	Audio361866_TrackInfoFallbackRunnable(Audio361866 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		// The progress dialog is removed before the track info dialog opens, as in the listener path.
		owner.removeDialog(Audio361866.PROGRESS_DIALOG);
		owner.stopRefreshAnimation();
		// This runs before showingTrackInfo is set to true, the reverse of the listener path's
		// order.
		owner.refreshPlaylistAdapter();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		// Set only after the views are refreshed, just before the dialog opens.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio361866.AUDIO_INFO_DIALOG);
	}

	final Audio361866 owner;
	final AudioItem item;
}
