/*
 * Fills the activity's track info fields using only the AudioItem's title and description, then
 * shows dialog 2 after removing dialog 3 and clearing the pending track request.
 */
package com.calvotro.edsheeran;

// Show track info runnable class
final class ShowTrackInfoRunnable implements Runnable
{
  final Audioplayer_1592149834_509e405d0a activity;
  
  private final AudioItem item;
  
  ShowTrackInfoRunnable(Audioplayer_1592149834_509e405d0a activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audioplayer_1592149834_509e405d0a.clearTrackRequest(activity);
    Audioplayer_1592149834_509e405d0a.refreshViews(activity);
    activity.infoTitle = item.title;
    // Artist, album, year and comment are set to empty strings so values left from an earlier
    // track do not appear.
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Audioplayer_1592149834_509e405d0a.applyTrackInfo(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
