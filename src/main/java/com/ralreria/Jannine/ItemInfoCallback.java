/*
 * A listener that, once track info arrives, fills the activity's track-info fields from the item
 * and the result. It removes dialog id 3 and ends by opening dialog id 2. A null result blanks
 * artist, album and year instead of failing, and the shoutcast field is always cleared.
 */
package com.ralreria.Jannine;

final class ItemInfoCallback implements TrackInfoListener
{
final Audio361867 activity;
final AudioItem item;

ItemInfoCallback(Audio361867 mainActivity, AudioItem item)
{
	activity = mainActivity;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
	activity.removeDialog(3);
	activity.hideRefreshProgress();
	activity.trackInfoTitle = item.title;
	if(trackInfo != null)
	{
	activity.trackInfoArtist = trackInfo.artist;
	activity.trackInfoAlbum = trackInfo.album;
	activity.trackInfoYear = trackInfo.year;
	}
	else
	{
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
	}
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	activity.refreshTrackInfoViews();
	activity.showingTrackInfo = true;
	activity.refreshPlaylistView();
	activity.showDialog(2);
}
}
