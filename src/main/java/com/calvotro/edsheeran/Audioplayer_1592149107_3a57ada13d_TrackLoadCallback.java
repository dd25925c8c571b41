/*
 * Bridges TrackLoader to the activity. Each load result goes to onTrackInfoLoaded together with
 * the item, and selected status messages are stored in lastErrorMessage.
 */
package com.calvotro.edsheeran;

final class Audioplayer_1592149107_3a57ada13d_TrackLoadCallback implements TrackLoader.LoadCallback {
	final Audioplayer_1592149107_3a57ada13d activity;
	final AudioItem item;

	Audioplayer_1592149107_3a57ada13d_TrackLoadCallback(Audioplayer_1592149107_3a57ada13d activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
            activity.onTrackInfoLoaded(item, result);
        }

	@Override
	public final void onStatus(String error, int errorType) {
			//Only the messages of error types -3 and -1 are kept.
			if(errorType == -3 || errorType == -1) {
				// Other error types leave the stored message as it was.
				activity.lastErrorMessage = error;
			}//if
		}
}
