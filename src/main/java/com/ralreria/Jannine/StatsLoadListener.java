/*
 * Passes the loaded stats for one item to showTrackInfo on an Audio361859; messages whose error
 * number is -3 or -1 keep their HTML in lastHtml, and all others are dropped.
 */
package com.ralreria.Jannine;

final class StatsLoadListener implements StreamInfoFetchTask
		.DownloadListener {
	final Audio361859 audio;
	final AudioItem item;
	StatsLoadListener(Audio361859 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		audio.showTrackInfo(item, stats);
	}

	@Override
	public final void onMessage(String html, int errnum) {
		switch (errnum) {
			case -3:
			case -1:
				audio.lastHtml = html;
				break;
		}
	}
}
