package com.mivorio.dev614192.app737400;

import android.widget.Toast;

/**
 * To mimic workings of anonymous inner class
 * handling failed TrackInfoListener callback.
 */
final class TrackInfoFailureRunnable implements Runnable {
	final Audio256633 outer;
	
	TrackInfoFailureRunnable(Audio256633 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of the track info dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
