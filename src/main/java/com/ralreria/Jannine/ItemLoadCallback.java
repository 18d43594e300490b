/*
 * Routes a stream info fetch for one item back to the activity. Loaded stats go to showTrackInfo
 * together with the item, while messages are filtered by code, and all other codes are dropped.
 */
package com.ralreria.Jannine;

final class ItemLoadCallback implements StreamInfoFetchTask.DownloadListener
{
   final Audio361867 activity;
   final AudioItem item;

   ItemLoadCallback(Audio361867 mainActivity, AudioItem item)
   {
      activity = mainActivity;
      this.item = item;
   }

   @Override
   public final void onStatsLoaded(ListenerStats stats)
   {
      activity.showTrackInfo(item, stats);
   }

   @Override
   public final void onMessage(String html, int code)
   {
      // keep the returned page only for these two error codes
      switch(code)
      {
         case -3:
         case -1:
            activity.lastBadHtml = html;
            break;
      }
   }
}
