package com.ralreria.Jannine;

/**
 * Failure codes -3 and -1 keep the returned HTML on the owner; other codes are ignored and nothing
 * is shown.
 */
final class Audio361866$16 implements StreamInfoFetchTask.DownloadListener {
	Audio361866$16(Audio361866 audio361866, AudioItem audioItem) {
		owner = audio361866;
		item = audioItem;
	}

	@Override
	public void onStatsLoaded(ListenerStats stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public void onMessage(String badHtml, int errorDetails) {
		// Any other code is dropped, so the user gets no track info or message from this listener.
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
