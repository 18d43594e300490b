package com.ralreria.Jannine;

/**
 * Fallback that shows dialog 2 with only the item's title and description and empty fields in
 * place of fetched data.
 */
final class Audio361866$18 implements Runnable {
	Audio361866$18(Audio361866 audio361866, AudioItem audioItem) {
		owner = audio361866;
		item = audioItem;
	}

	@Override
	public void run() {
		// Dialog 3 is removed before dialog 2 opens, as in the listener path.
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.refreshPlaylistAdapter();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio361866 owner;
	final AudioItem item;
}
