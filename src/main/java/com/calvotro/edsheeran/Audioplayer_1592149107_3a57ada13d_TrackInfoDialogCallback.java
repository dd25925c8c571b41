/*
 * Callback that starts playback once track info arrives. It copies artist, genre and running time
 * into the activity, or blanks them when trackInfo is null, then refreshes the view and starts
 * streaming.
 */
package com.calvotro.edsheeran;

final class Audioplayer_1592149107_3a57ada13d_TrackInfoDialogCallback implements DialogCallback {
	final Audioplayer_1592149107_3a57ada13d activity;
	final AudioItem item;

	Audioplayer_1592149107_3a57ada13d_TrackInfoDialogCallback(Audioplayer_1592149107_3a57ada13d activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	activity.removeDialog(3);
    	activity.releaseClient();
        activity.mCurrentItem = item.title;
    	if(trackInfo != null) {
	        activity.artist = trackInfo.artist;
	        activity.genre = trackInfo.genre;
	        activity.runningTime = trackInfo.runningTime;
    	} else {
    		activity.artist = "";
            activity.genre = "";
            activity.runningTime = "";
    	}//if/else
        // Year is blanked in both cases because TrackInfo's fields are not used for it.
        activity.year = "";
        activity.albumArt = item.albumArt;

        activity.updatePlayView();
        activity.playing = true;
        activity.beginStreamingAudio();	 
        activity.showDialog(2);
    }
}
