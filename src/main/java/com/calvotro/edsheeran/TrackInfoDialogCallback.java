/*
 * Copies fetched TrackInfo and the AudioItem's title and description into the activity's info
 * fields, then shows dialog 2 after removing dialog 3 and clearing the track request.
 */
package com.calvotro.edsheeran;

// Track info dialog callback class
final class TrackInfoDialogCallback implements DialogCallback
{
  final Audioplayer_1592149834_509e405d0a activity;
  
  private final AudioItem item;
  
  TrackInfoDialogCallback(Audioplayer_1592149834_509e405d0a activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audioplayer_1592149834_509e405d0a.clearTrackRequest(activity);
    activity.infoTitle = item.title;
    // A null trackInfo blanks artist, album and year instead of failing, so the dialog still opens
    // with the title and description.
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoYear = trackInfo.year;
    } else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Audioplayer_1592149834_509e405d0a.applyTrackInfo(activity);
    activity.showingTrackInfo = true;
    Audioplayer_1592149834_509e405d0a.refreshViews(activity);
    activity.showDialog(2);
  }
}
