/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast over
 * the activity.
 */
package com.calvotro.edsheeran;

import android.widget.Toast;

final class Audioplayer_1592149107_3a57ada13d_UnableToGetTrackInfoRunnable implements Runnable {
	final Audioplayer_1592149107_3a57ada13d activity;

	Audioplayer_1592149107_3a57ada13d_UnableToGetTrackInfoRunnable(Audioplayer_1592149107_3a57ada13d activity) {
		this.activity = activity;
	}

@Override
		public final void run() {
	        activity.removeDialog(3);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
