/*
 * Removes dialog id 3 and shows a long toast saying track info could not be fetched. It holds only
 * the activity, with no item.
 */
package com.ralreria.Jannine;

final class TrackInfoErrorRunnable implements Runnable
{
   final Audio361867 activity;

   TrackInfoErrorRunnable(Audio361867 mainActivity)
   {
      activity = mainActivity;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      android.widget.Toast.makeText(activity,
            R.string.unable_to_get_track_info,
            android.widget.Toast.LENGTH_LONG)
            .show();
   }
}
