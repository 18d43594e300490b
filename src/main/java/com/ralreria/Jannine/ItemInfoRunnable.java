/*
 * Shows info for an item without fetched data: it removes dialog id 3, hides progress and
 * refreshes the playlist view. It then sets title and description from the item, blanks every
 * other track field and opens dialog id 2.
 */
package com.ralreria.Jannine;

final class ItemInfoRunnable implements Runnable
{
   final Audio361867 activity;
   final AudioItem item;

   ItemInfoRunnable(Audio361867 mainActivity, AudioItem item)
   {
      activity = mainActivity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      activity.hideRefreshProgress();
      activity.refreshPlaylistView();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.refreshTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
