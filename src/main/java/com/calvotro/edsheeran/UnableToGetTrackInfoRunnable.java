/*
 * Removes dialog 3 from the activity, then shows the unable_to_get_track_info string as a long
 * toast on that activity.
 */
package com.calvotro.edsheeran;

import android.widget.Toast;

// Unable to get track info runnable class
final class UnableToGetTrackInfoRunnable implements Runnable
{
  final Audioplayer_1592149834_509e405d0a activity;
  
  UnableToGetTrackInfoRunnable(Audioplayer_1592149834_509e405d0a activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
