/*
 * Receives stream-info download results for one AudioItem: loaded stats go to the owner's
 * showTrackInfo, and for error details -3 or -1 the bad HTML text is stored on the owner.
 */
package com.ralreria.Jannine;

final class Audio361866_ItemLoadCallback implements StreamInfoFetchTask.DownloadListener {
	Audio361866_ItemLoadCallback(Audio361866 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onStatsLoaded(ListenerStats stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public void onMessage(String badHtml, int errorDetails) {
		switch (errorDetails) {
			case -3:
			case -1:
				owner.lastBadHtml = badHtml;
				break;
		}
	}

	final Audio361866 owner;
	final AudioItem item;
}
