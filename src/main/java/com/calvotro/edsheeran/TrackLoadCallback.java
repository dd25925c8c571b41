package com.calvotro.edsheeran;

// Track load callback class
final class TrackLoadCallback implements TrackLoader.LoadCallback
{

  final Audioplayer_1592149834_509e405d0a activity;
  
  private final AudioItem item;
  
  TrackLoadCallback(Audioplayer_1592149834_509e405d0a audioplayer_1592149834_509e405d0a, AudioItem item)
  {
    activity = audioplayer_1592149834_509e405d0a;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult loadresult)
  {
    // Each result is passed on together with the item given at construction.
    Audioplayer_1592149834_509e405d0a.handleLoadResult(activity, item, loadresult);
  }
  
  /**
   * Only status codes -3 and -1 overwrite loadErrorMessage. Other codes leave the earlier message
   * in place.
   */
  @Override
  public final void onStatus(String s, int i)
  {
    // Keep the message only for these codes
    if (i == -3 || i == -1)
      activity.loadErrorMessage = s;
  }

}
