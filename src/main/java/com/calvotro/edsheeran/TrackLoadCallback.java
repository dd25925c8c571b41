/*
 * Passes a TrackLoader's result for one AudioItem on to the activity's handleLoadResult, and
 * stores the message of some status reports in the activity's loadErrorMessage.
 */
package com.calvotro.edsheeran;

// Track load callback class
final class TrackLoadCallback implements TrackLoader.LoadCallback
{

  final Audioplayer_1592149834_509e405d0a activity;
  
  private final AudioItem item;
  
  TrackLoadCallback(Audioplayer_1592149834_509e405d0a activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1592149834_509e405d0a.handleLoadResult(activity, item, result);
  }
  
  /**
   * For any other status code, loadErrorMessage keeps whatever message was stored last.
   */
  @Override
  public final void onStatus(String message, int status)
  {
    // Keep the message only for these codes
    if (status == -3 || status == -1)
      activity.loadErrorMessage = message;
  }

}
