/*
 * Starts playback of an AudioItem for which no track info is used. It closes dialog 3, releases
 * the client, starts streaming, sets the item's title and album art, blanks the other track
 * fields, refreshes the view, marks playing and shows dialog 2.
 */
package com.calvotro.edsheeran;

final class Audioplayer_1592149107_3a57ada13d_PlayWithoutTrackInfoRunnable implements Runnable {
	final Audioplayer_1592149107_3a57ada13d activity;
	final AudioItem item;

	Audioplayer_1592149107_3a57ada13d_PlayWithoutTrackInfoRunnable(Audioplayer_1592149107_3a57ada13d activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

@Override
	public final void run() {
	        activity.removeDialog(3);
	    	activity.releaseClient();
	        // Streaming begins before the fields are filled, whereas the track-info callback
	        // starts it only after updatePlayView.
	        activity.beginStreamingAudio();	 
	        activity.mCurrentItem = item.title;
	        activity.artist = "";
	        activity.genre = "";
	        activity.runningTime = "";
	        activity.year = "";
	        activity.albumArt = item.albumArt;
	        activity.updatePlayView();
	        activity.playing = true;
	        activity.showDialog(2);
	 }
}
